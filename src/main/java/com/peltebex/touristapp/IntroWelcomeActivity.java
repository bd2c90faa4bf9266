/*
 * Shows a three-page swipeable intro over a three-layer background drawable that cross-fades as
 * pages move, then leads to the main screen. onCreate first reads a stored firstTime preference.
 * Only on the first launch does it build the pager; any later launch goes straight to the main
 * screen. The "appstate" preferences (logged, visited) and a "from" extra decide whether to jump
 * to the last page or leave. When "from" is "profile", bypassLogin is set, and the adapter passes
 * it to the last page as its "bypass" argument. The adapter tags each page view with a background
 * layer index, and the page transformer reads that tag to set the layer's alpha.
 */
package com.peltebex.touristapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.peltebex.touristapp.fragment.intro.IntroPage1;
import com.peltebex.touristapp.fragment.intro.IntroPage2;
import com.peltebex.touristapp.fragment.intro.IntroPage3;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.SharedPreference;

public class IntroWelcomeActivity extends FragmentActivity {
	ViewPager viewPager = null;
	/**
	 * Page count returned by the adapter; indices 0 to 2 are also written out directly in the
	 * listeners below.
	 */
	int numberOfViewPagerChildren = 3;
	int lastIndexOfViewPagerChildren = numberOfViewPagerChildren - 1;
	AppUtils appUtils;
	/**
	 * Set only when launched from the profile screen. The adapter reads it when it builds the last
	 * page, so it must be set before that page is created.
	 */
	boolean bypassLogin = false;
	LayerDrawable background;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Holds the login state flags "logged" and "visited", which the login screen writes.
		SharedPreferences pref = getSharedPreferences("appstate", Context.MODE_PRIVATE);

		setContentView(R.layout.introwelcome_layout);


		String firstTime = SharedPreference.getPreference(IntroWelcomeActivity.this, "firstTime");
		Log.i("Intro", "firstTime : ."+firstTime+".");
		// An empty value marks a first launch, which is recorded and the intro stays. Otherwise
		// the main screen opens and the setup below is skipped.
		if(firstTime.equals("")){
			//first time
			SharedPreference.setPreference(IntroWelcomeActivity.this, "firstTime", "notFirstTime");
		}else{
			//not first time
			gotoMainActivity();
			// finish() does not stop onCreate, so this return is what skips all the view setup
			// below.
			return;
		}
		
		viewPager = (ViewPager)findViewById(R.id.pager); 
		 
		// Set an Adapter on the ViewPager
		final MyAdapter adapter = new MyAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		final Button next = (Button)findViewById(R.id.nextBtn);
		final Button skip = (Button)findViewById(R.id.skipBtn);
		final Button done = (Button)findViewById(R.id.doneBtn);

		Typeface myFont = Typeface.createFromAsset(getAssets(), "TMedium.ttf");
		next.setTypeface(myFont);
		skip.setTypeface(myFont);
		done.setTypeface(myFont);


		// Background layers that fade in and out while swiping
		background = (LayerDrawable) viewPager.getBackground();

		//position start
        background.getDrawable(0).setAlpha(0);
        background.getDrawable(1).setAlpha(0);
        // Start state shows only layer 2. The tags set in isViewFromObject map page 0 to layer 2,
        // so this matches the first page.
        background.getDrawable(2).setAlpha(255);

		final Bundle extras = getIntent().getExtras();
		if (extras !=null && extras.containsKey("from") ) {
			// matches() tests the whole string, so only a value of exactly "profile" takes this
			// branch.
			if(extras.getString("from").matches("profile")){
				bypassLogin = true;
				// Coming from the profile screen ignores the logged and visited flags and shows
				// the intro from the first page.
				setViewPagerTransform();
			}else {
				boolean isLogged = pref.getBoolean("logged", false);
				if(isLogged){
					gotoMainActivity();
					return;
				}
				boolean isVisited = pref.getBoolean("visited", false);
				// A returning visitor who is not logged in lands on the last page, with only layer
				// 0 lit and only the done button shown.
				if (isVisited) {

					//position start
					background.getDrawable(0).setAlpha(255);
					background.getDrawable(1).setAlpha(0);
					background.getDrawable(2).setAlpha(0);

					viewPager.setCurrentItem(2, true);
					setViewPagerTransform();
					next.setVisibility(View.INVISIBLE);
					skip.setVisibility(View.INVISIBLE);
					done.setVisibility(View.VISIBLE);
				} else {
					setViewPagerTransform();
				}
			}
		}else{
			// Same logic as the branch above, used when there is no "from" extra, as on a plain
			// launch.
			boolean isLogged = pref.getBoolean("logged", false);
			if(isLogged){
				gotoMainActivity();
				return;
			}
			boolean isVisited = pref.getBoolean("visited", false);
			if(isVisited){

				//position start
				background.getDrawable(0).setAlpha(255);
				background.getDrawable(1).setAlpha(0);
				background.getDrawable(2).setAlpha(0);

				viewPager.setCurrentItem(2, true);
				setViewPagerTransform();
				next.setVisibility(View.INVISIBLE);
				skip.setVisibility(View.INVISIBLE);
				done.setVisibility(View.VISIBLE);
			}else{
				setViewPagerTransform();
			}
		}
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one page forward with animation; the page change listener then updates the
				// buttons.
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
			}
		});
		
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the last page, index 2.
				viewPager.setCurrentItem(2, true);
			}
		});
		
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Records that done was pressed, under a key separate from firstTime.
				SharedPreference.setPreference(IntroWelcomeActivity.this, "firstTimeButton", "notFirstTime");

				if (extras !=null && extras.containsKey("from") ) {
					if(extras.getString("from").matches("profile")){
						// Coming from the profile screen, finishing returns there without opening
						// a new main screen.
						finish();
					}else {
						Intent i = new Intent(IntroWelcomeActivity.this, MainActivity.class);
						startActivity(i);
						finish();
					}
				}else{
					Intent i = new Intent(IntroWelcomeActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}

			}
		});
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
				// Page 0 has no case, so swiping back to it leaves the buttons in the state set
				// for page 1.
				switch (position) {
					case 1:
						next.setVisibility(View.VISIBLE);
						skip.setVisibility(View.VISIBLE);
						done.setVisibility(View.INVISIBLE);
						break;
					case 2:
						next.setVisibility(View.INVISIBLE);
						skip.setVisibility(View.INVISIBLE);
						done.setVisibility(View.VISIBLE);
						break;

				}
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        }); 
	}

	private void setViewPagerTransform() {
		// The first argument reverses the drawing order. The transformer runs for each attached
		// page on every scroll step.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				// Reads the layer index that isViewFromObject stored as the view's tag.
				int index = (Integer) view.getTag();
                Log.i("intro","index : "+index);
				Drawable currentDrawableInLayerDrawable = background.getDrawable(index);

				// position is the page's offset from the centre in page widths. A page fully off
				// screen clears its layer, and a centred page shows its layer fully.
				if (position <= -1.0f || position >= 1.0f) {
					currentDrawableInLayerDrawable.setAlpha(0);
				} else if (position == 0.0f) {
					currentDrawableInLayerDrawable.setAlpha(255);
				} else {
					// Alpha falls with the square of the offset; for example, position 0.5 gives
					// 255 - 63.75, which the cast turns into 191.
					currentDrawableInLayerDrawable.setAlpha((int) (255-Math.abs(255*Math.pow(position,2))));
				}
			}

		});
	}

	private void gotoMainActivity() {
		Intent i = new Intent(IntroWelcomeActivity.this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Builds pages on demand. FragmentStatePagerAdapter may destroy and recreate them, so the last
	 * page's arguments are rebuilt on each call.
	 */
	class MyAdapter extends FragmentStatePagerAdapter {
	    public MyAdapter(FragmentManager fm) {
	        super(fm);
	    }

		@Override
	    public Fragment getItem(int position) {
			Fragment fragment = null;

			if(position == 0){
				fragment = new IntroPage1();
			}

			if(position == 1){
				fragment = new IntroPage2();
			}

			if(position == 2){
				fragment = new IntroPage3();
				Bundle bun = new Bundle();
				// The "bypass" argument carries bypassLogin to the last page.
				if (bypassLogin){
					bun.putBoolean("bypass",true);
				}else{
					bun.putBoolean("bypass",false);
				}
				fragment.setArguments(bun);
			}

            // Returns null for any position outside 0 to 2; getCount keeps the pager within that
            // range.
            return fragment;
	    }

	    @Override
	    public int getCount() {
	        return numberOfViewPagerChildren;
	    }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// It's important to set the view's tags,
			// so that we can get them later to modify their appearance
			if (object instanceof IntroPage1) {
				// Layers run in reverse page order: page 0 uses layer 2, page 1 uses layer 1 and
				// page 2 uses layer 0.
				view.setTag(2);
			}

			if (object instanceof IntroPage2) {
				view.setTag(1);
			}

			if (object instanceof IntroPage3) {
				view.setTag(0);
			}
			return super.isViewFromObject(view, object);
		}

	}
}
