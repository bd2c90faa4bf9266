/*
 * Reads a list of image URLs from the intent and shows them in a ViewPager, one PhotoView per
 * page, each loaded by Picasso with a placeholder. The pager creates and removes pages on demand,
 * so only pages near the current one hold views.
 */
package com.peltebex.touristapp.photoviewer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * A swipeable gallery of the image URLs of the "img" extra, each zoomable.
 */
public class ImageGalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gal);
		// The "img" extra must be present, because a null list would fail in getCount.
		final ArrayList<String> images = getIntent().getStringArrayListExtra("img");
		ViewPager pager = (ViewPager) findViewById(R.id.gal_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				PhotoView photo = new PhotoView(container.getContext());
				Picasso.with(container.getContext()).load(images.get(position)).placeholder(R.drawable.placeholder).into(photo);
				container.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return photo;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view lets the pager drop pages that move out of the range it keeps.
				container.removeView((View) object);
			}
		});
	}
}
