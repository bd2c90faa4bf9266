/*
 * Shows place items as grid cells with a title, an address and a thumbnail loaded by Picasso, and
 * reports each cell click to the OnItemClick listener with the item's id. In edit mode each cell
 * also shows a check icon. A click there flips the item's own checked flag before reporting, so
 * the selection lives in the PlaceListItem objects and the icon is redrawn from that flag on each
 * bind. The constructor starts the adapter empty, so items are added through the ArrayAdapter
 * methods.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.PlaceListItem;
import com.peltebex.touristapp.utils.TrueTextView;

public class PlaceFavGridAdapter extends ArrayAdapter<PlaceListItem> {
    Context mContext;
    OnItemClick clickListener;
    /**
     * Read on each getView; no method here changes it after construction.
     */
    boolean editMode;
    public PlaceFavGridAdapter(Context context,boolean editmode,OnItemClick listener) {
        super(context,0);
        mContext = context;
        clickListener = listener;
        editMode = editmode;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot rather than an item and shifts when items
        // are added or removed.
        return position;
    }
    static class ViewHolder {
        TrueTextView titleTv;
        TrueTextView subTitle;
        ImageView thumbnail;
        ImageView favoriteBtn;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.placefav_griditem,null);
            viewHolder.titleTv = (TrueTextView) convertView.findViewById(R.id.placefavgrid_title);
            viewHolder.subTitle = (TrueTextView) convertView.findViewById(R.id.placefavgrid_sub);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.placefavgrid_thum);
            viewHolder.favoriteBtn = (ImageView)convertView.findViewById(R.id.placefavgrid_fav);
            // Hidden by default; only the edit-mode branch makes it visible.
            viewHolder.favoriteBtn.setVisibility(View.INVISIBLE);
            // The thumbnail height is 60% of half the screen width, e.g. a 1080-pixel screen gives
            // 540 × 0.6 = 324 pixels.
            double height = (MainActivity.screenWidth/2)*0.6;
            viewHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(height)));
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PlaceListItem item = getItem(position);
        viewHolder.titleTv.setText(item.getName());
        viewHolder.subTitle.setText(item.getAddress());
        // Items with no image show the plain placeholder; otherwise placeholder_land shows until
        // the image has loaded.
        if(item.getImg() == null) {
            Picasso.with(mContext).load(R.drawable.placeholder).into(viewHolder.thumbnail);
        }else{
            Picasso.with(mContext).load(item.getImg())
                    .placeholder(R.drawable.placeholder_land)
                    .into(viewHolder.thumbnail);
        }
        if(editMode) {
            viewHolder.favoriteBtn.setVisibility(View.VISIBLE);
            if(item.isChecked()){
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_button));
            }else{
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck_button));
            }

            final ViewHolder holder = viewHolder;

            // A new listener replaces any earlier one on each bind, so it captures the item now at
            // this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updates the flag and the icon at once, without notifyDataSetChanged, then
                    // tells the listener which id was toggled.
                    if(item.isChecked()){
                        item.setIsChecked(false);
                        holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck_button));
                    }else{
                        item.setIsChecked(true);
                        holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_button));
                    }
                    clickListener.onClick(item.getId());
                }
            });
        }else{
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(item.getId());
                }
            });
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Rows are never recycled, so no convertView comes back to show another item's holder state,
     * and any count works.
     */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    public interface OnItemClick{
        void onClick(String id);
    }
}
