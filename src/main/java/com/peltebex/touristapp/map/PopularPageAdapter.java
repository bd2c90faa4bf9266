/*
 * A ViewPager adapter that turns each string map in a shared list into one image page. The image
 * comes from the entry's "img" URL through Glide, or a transparent drawable is used when that
 * value is empty. When the adapter was built as clickable, tapping an image reports the page index
 * to an OnItemClick callback. The list is kept by reference, so getCount reflects whatever the
 * owner puts in it.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.peltebex.touristapp.R;

import java.util.HashMap;
import java.util.List;

public class PopularPageAdapter extends PagerAdapter{

    /**
     * Receives the zero-based index of the tapped page.
     */
    public interface OnItemClick {
        void onClick(int position);
    }


    Context mContext;
    List<HashMap<String,String>> provinces;
    OnItemClick clickListener;
    boolean clickable = false;
    boolean onlineMode;
    public PopularPageAdapter(Context mContext, List<HashMap<String,String>> provinces, boolean onlineMode, OnItemClick listener, boolean clickable) {
        this.mContext = mContext;
        this.provinces = provinces;
        clickListener = listener;
        this.clickable = clickable;
        this.onlineMode = onlineMode;
    }

    @Override
    public int getCount() {
        return provinces.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough here.
        return view == object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        v = inflater.inflate(R.layout.popular_adapter, container, false);
        ImageView pic = (ImageView) v.findViewById(R.id.imgSelect);

        // matches("") is true only for an empty string. Such an entry gets a transparent image
        // instead of a network load.
        if(!provinces.get(position).get("img").matches("")){
            // The placeholder drawable is shown until Glide finishes loading the URL.
            Glide.with(mContext).load(provinces.get(position).get("img")).placeholder(R.drawable.placeholder).into(pic);
        }
        else{
            Glide.with(mContext).load(R.drawable.transparent).into(pic);
        }

        // The page must be attached to the container before it is returned, or the pager has
        // nothing to show.
        container.addView(v);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each page's listener captures its own final position. Taps do nothing unless the
                // adapter was created as clickable.
                if(clickable)
                    clickListener.onClick(position);
            }
        });

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of R.layout.popular_adapter to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

}
