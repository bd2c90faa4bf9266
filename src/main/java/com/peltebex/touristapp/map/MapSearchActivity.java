/*
 * Hosts a search screen whose custom action bar holds a search field and a back button, above a
 * two-tab host that shows a list of places and a map. The tab arguments are copied from the static
 * fields that MapViewFragment.onCreate fills, so that fragment must have run earlier in the
 * process. Several fields are static so that other classes can reach the host, the search field
 * and the action bar view while this activity is alive. The isSaveStated flag, set in
 * onSaveInstanceState and cleared in onResume and onBackPressed, stops a delayed tab switch from
 * running after state has been saved.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.SharedPreference;

import java.util.List;

public class MapSearchActivity extends ActionBarActivity {
    /**
     * Static tab index, so it keeps its value across instances of this activity; the tab change
     * listener sets it to 0 for the list tab and 1 for the map tab.
     */
    static int currentTab;
    LinearLayout layout;
    public static FragmentTabHost fragmentTabHost;
    public static EditText searchField;
    TextView title;
    public static String category;
    RelativeLayout backBtn;
    public static Bundle detailBundle;
    /**
     * Custom action bar view, kept static so that setShowBackBtn can find the back button without
     * an activity reference.
     */
    public static View action;
    /**
     * True between onSaveInstanceState and the next onResume or onBackPressed, and read by the
     * delayed map tab switch.
     */
    public static boolean isSaveStated=false;
    Handler handle=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        layout=(LinearLayout)findViewById(R.id.map_search_layout);

        // The intent extra is null if absent; the value fills the search field and is part of the
        // analytics label sent in onResume.
        category=getIntent().getStringExtra("category");
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.layout_actionbar, null);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView=this.getSupportActionBar().getCustomView();
        action=this.getSupportActionBar().getCustomView();

        title=(TextView)actionBarView.findViewById(R.id.title_text);
        title.setText("");

        searchField=(EditText)actionBarView.findViewById(R.id.search_field);
        searchField.setText(category);

        // Closes the soft keyboard whenever the search field loses focus.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }

            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the search action, show the entered text
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    Toast.makeText(MapSearchActivity.this,"Search "+v.getText()+" !!",Toast.LENGTH_LONG).show();

                    return true;
                }
                return false;
            }


        });
        Typeface myFont = Typeface.createFromAsset(getAssets(), "TMedium.ttf");
        searchField.setTypeface(myFont);
        searchField.setVisibility(View.VISIBLE);

        backBtn=(RelativeLayout)actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener((new View.OnClickListener() {
            public void onClick(View view) {
                // The "isInSearchDetail" preference says whether a detail view is on screen; in
                // that case the back button only resets the flag and sends a back key press, so
                // the activity stays open.
                if(SharedPreference.getPreference(MapSearchActivity.this, "isInSearchDetail").equals("yes")){
                    SharedPreference.setPreference(MapSearchActivity.this, "isInSearchDetail", "no");
                    // Sending both the down and the up event makes the activity's normal key
                    // handling treat it as a full back press, which ends in onBackPressed.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }else{
                    // Clearing these static values stops the map root and the list category from
                    // carrying over into the next search screen.
                    MapVFragment2.root = null;
                    ProvincePOIFragment.category="";
                    finish();

                }
            }

        }));
        backBtn.setVisibility(View.VISIBLE);
        Resources res = getResources();

        fragmentTabHost=new FragmentTabHost(this);
        fragmentTabHost.setup(this, getSupportFragmentManager(),R.layout.mapview);
        // List tab
        Bundle listBundle = new Bundle();

        // These values come from MapViewFragment's static fields, so they are null or false unless
        // that fragment's onCreate has run in this process.
        listBundle.putString("province", MapViewFragment.province);
        listBundle.putString("stateid", MapViewFragment.stateid);
        listBundle.putString("imagetop", MapViewFragment.imageTop);
        listBundle.putBoolean("selectmode", MapViewFragment.selectMode);
        listBundle.putBoolean("isoffline", MapViewFragment.isOffline);
        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec("tab1").setIndicator(
                        res.getString(R.string.list)),
                ProvincePOIFragment.class,listBundle);

        // Map tab
        Bundle mapBundle = new Bundle();

        mapBundle.putString("province", MapViewFragment.province);
        mapBundle.putString("stateid", MapViewFragment.stateid);
        mapBundle.putString("url", MapViewFragment.mapURL);
        mapBundle.putString("filename", MapViewFragment.mapFileName);
        mapBundle.putString("thumnail", MapViewFragment.thumnail);
        mapBundle.putString("imagetop", MapViewFragment.imageTop);
        mapBundle.putBoolean("selectmode", MapViewFragment.selectMode);
        mapBundle.putBoolean("isoffline", MapViewFragment.isOffline);
        mapBundle.putString("lat", MapViewFragment.lat);
        mapBundle.putString("lon", MapViewFragment.lon);
        fragmentTabHost.addTab(
                fragmentTabHost.newTabSpec("tab2").setIndicator(
                        res.getString(R.string.map)),
                MapVFragment2.class, mapBundle );

        // Called before the tab change listener is attached, so currentTab is not updated here.
        fragmentTabHost.setCurrentTab(1);

        for(int i = 0; i < fragmentTabHost.getTabWidget().getChildCount(); i++)
        {

            fragmentTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_ab_touristappv1));

            TextView tv=(TextView)fragmentTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 19);
            tv.setAllCaps(false);
         }

        // Setting a click listener on the map tab's indicator replaces the host's own selection on
        // click, so the switch happens only in the delayed runnable below.
        fragmentTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboardV2();
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // FragmentTabHost commits a fragment transaction when the tab changes, and
                        // committing after onSaveInstanceState throws IllegalStateException, so
                        // the switch is skipped once state has been saved.
                        if(!isSaveStated){
                            fragmentTabHost.setCurrentTab(1);
                        }

                    }
                }, 500);
            }
        });

        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // With the regex "tab1", matches behaves like an exact equality check against the
                // tab id.
                if(tabId.matches("tab1")){
                    hideKeyboardV2();
                    currentTab=0;
                    MainActivity.setShowFilterBtn(true);
                }
                else{

                    hideKeyboardV2();
                    currentTab=1;
                }
            }
        });

        // If currentTab is 1, this call does nothing because tab 1 is already selected, and the
        // next call switches to 0, firing the listener. If currentTab is 0, this call switches and
        // the next does nothing. Either way the list tab ends up selected, with currentTab set to
        // 0 and the filter button shown.
        fragmentTabHost.setCurrentTab(currentTab);
        fragmentTabHost.setCurrentTab(0);


        fragmentTabHost.setClickable(true);
        fragmentTabHost.setFocusableInTouchMode(true);

        layout.addView(fragmentTabHost);


        // Only the presence of the extra counts, not its value; onBackPressed makes the tab widget
        // visible again.
        if(getIntent().hasExtra("hideListMapOrNot"))
            fragmentTabHost.getTabWidget().setVisibility(View.GONE);
    }


    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Unlike hideKeyboard, this uses whichever view has focus and does nothing when no view does.
     */
    public void hideKeyboardV2(){
        View view =this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void onBackPressed() {

        // Resets the shared static state before the default back handling, which may finish the
        // activity.
        isSaveStated=false;

        fragmentTabHost.getTabWidget().setVisibility(View.VISIBLE);

        MapVFragment2.root = null;


        super.onBackPressed();
    }

    private boolean returnBackStack(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();

        if(fragments != null && fragments.size() > 0) {

            for(Fragment fragment : fragments) {
                if(fragment.getChildFragmentManager().getBackStackEntryCount() > 0 ) {


                }
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        if(isSaveStated){
            isSaveStated=false;
        }

        super.onResume();

        AnalyticsApplication.sendGaSearch(MapViewFragment.province+"-"+category,"Android","B","");
    }


    @Override
    protected void onDestroy() {
        // A tab switch still pending would commit on a destroyed activity.
        handle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        isSaveStated=true;

        super.onSaveInstanceState(outState);


    }

    /**
     * Needs onCreate to have set action first; INVISIBLE hides the button but keeps its space in
     * the bar.
     */
    public static RelativeLayout setShowBackBtn(boolean showBack)
    {
        final RelativeLayout backBtn=(RelativeLayout)action.findViewById(R.id.backBtn);
        if(showBack)
        backBtn.setVisibility(View.VISIBLE);
        else
        backBtn.setVisibility(View.INVISIBLE);
        return backBtn;

    }

}
