/*
 * Turns entries into list rows showing an image, a title and a subtitle, for use as an Android
 * ArrayAdapter. Each getView call reuses a recycled row or inflates a new one, finds its three
 * child views once through a ViewHolder tag, picks the image from a fixed table of exact titles
 * and then writes both texts.
 */
package com.peltebex.touristapp.home.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.home.NewHomeFragment;
import com.peltebex.touristapp.home.listitem.NewHomeListItem;
import com.peltebex.touristapp.utils.TrueTextView;

import java.util.List;

public class NewHomeAdapter extends ArrayAdapter {
    /**
     * Holds only the holder of the row currently in getView; each call sets it before any use.
     */
    ViewHolder viewHolder;
    Context mContext;
    private List<NewHomeListItem> newHomeItems;
    private int resource;
    private LayoutInflater inflater;

    static class ViewHolder {
        ImageView newHomeImageView;
        TrueTextView newHomeTitle, newHomeSubTitle;
    }

    Handler handle = new Handler();
    // Constructor
    public NewHomeAdapter(Context context, int resource, List<NewHomeListItem> objects) {

        // getCount follows the size of objects, the list handed to super, which bounds position in
        // getView.
        super(context, resource, objects);
        mContext = context;
        newHomeItems = objects;
        this.resource = resource;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the width to set dynamic width of image view
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        double percent_wanting = 0.33292079207920794; // about a third of the screen
        int newWidth = (int) (width * percent_wanting);

        // Entries are read from this static list rather than from objects, so its size must be at
        // least getCount or get(position) throws IndexOutOfBoundsException.
        List<NewHomeListItem> newHomeListItemList = NewHomeFragment.newHomeListItemList;

        // ViewHolder pattern: reuse the views looked up for a recycled row
        if (convertView == null) {

            // New rows are inflated here and tagged with their holder; recycled rows reach the
            // else branch, which gets the same three views back from the tag without searching the
            // view tree.
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.newHomeImageView = (ImageView) convertView.findViewById(R.id.new_home_item_imageview);
            viewHolder.newHomeSubTitle = (TrueTextView) convertView.findViewById(R.id.new_home_sub_title);
            viewHolder.newHomeTitle = (TrueTextView) convertView.findViewById(R.id.new_home_title);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Matching is on the exact, case-sensitive title; "Shops and malls in Bangkok", for
        // instance, maps to the 08 shop image. When no case matches, the image view is not touched
        // and keeps its previous picture, which on a recycled row belongs to another entry; a null
        // title throws NullPointerException in the String switch.
        switch (newHomeListItemList.get(position).getTitle()) {
            case "Art Galleries in Bangkok that should not miss":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_01_art_2x); break;
            case "Places to go for sightseeing in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_02_sightseeing_2x); break;
            case "Activities to do in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_03_activities_2x); break;
            case "Top restaurants in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_04_restaurants_2x); break;
            case "Nightlife, clubs, bars in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_05_nightlife_2x); break;
            case "Must see temples to visit while in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_06_temples_2x); break;
            case "Top accommodations in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_07_accommodations_2x); break;
            case "Shops and malls in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_08_shop_2x); break;
            case "Tour guides and travel agents in Bangkok":
                viewHolder.newHomeImageView.setImageResource(R.drawable.home_img_content_09_tour_2x); break;
        }

        // Both texts are written for new and recycled rows alike, replacing whatever a reused row
        // last showed.
        viewHolder.newHomeSubTitle.setText(newHomeListItemList.get(position).getSubTitle());
        viewHolder.newHomeTitle.setText(newHomeListItemList.get(position).getTitle());


        return convertView;
    }
}
