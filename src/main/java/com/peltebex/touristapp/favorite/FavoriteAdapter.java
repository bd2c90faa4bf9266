/*
 * Binds favorite entries to list rows that show a title, a subtitle and a Picasso-loaded
 * thumbnail, and reports each row tap through OnItemClick with the entry's id and thumbnail URL.
 * The editMode flag is fixed at construction. In edit mode each row also shows a check icon, and a
 * tap toggles the entry's checked flag. Child views are looked up once per inflated row and cached
 * in a ViewHolder stored as the view's tag.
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
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.utils.TrueTextView;

public class FavoriteAdapter extends ArrayAdapter<PrivilegeListItem> {
    Context mContext;
    OnItemClick clickListener;
    boolean editMode;

    public FavoriteAdapter(Context context, boolean editmode, OnItemClick listener) {
        super(context, 0);
        this.mContext = context;
        this.clickListener = listener;
        this.editMode = editmode;
    }

    /**
     * Together with getItemViewType, this gives each position its own view type, so any
     * convertView passed to getView was built for that same position.
     */
    public int getViewTypeCount() {
        return getCount();
    }

    public int getItemViewType(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.favorite_listitem, null);
            viewHolder.titleTv = (TrueTextView) convertView.findViewById(R.id.favoritelist_title);
            viewHolder.subTitle = (TrueTextView) convertView.findViewById(R.id.favoritelist_sub);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.favoritelist_thum);
            viewHolder.favoriteBtn = (ImageView) convertView.findViewById(R.id.favoritelist_fav);
            viewHolder.favoriteBtn.setVisibility(View.INVISIBLE);

            // The thumbnail height is 60% of half the screen width, while its width fills the row.
            // For example, a 1080-pixel-wide screen gives 540 * 0.6 = 324 pixels, rounded to an
            // int.
            double desiredHeight = (MainActivity.screenWidth / 2) * 0.6;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Integer.valueOf((int) Math.round(desiredHeight)));

            viewHolder.thumbnail.setLayoutParams(params);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PrivilegeListItem item = getItem(position);
        viewHolder.titleTv.setText(item.getTitle());
        viewHolder.subTitle.setText(item.getPrivilegeTitle());

        String thum = item.getThumbnailURL();
        // With no URL, the bundled placeholder drawable is loaded instead, so the row still shows
        // an image. A failed remote load falls back to no_images.
        if (thum == null) {
            Picasso.with(mContext)
                    .load(R.drawable.placeholder)
                    .error(R.drawable.no_images)
                    .placeholder(R.drawable.loading_map)
                    .into(viewHolder.thumbnail);
        } else {
            Picasso.with(mContext)
                    .load(item.getThumbnailURL())
                    .error(R.drawable.no_images)
                    .placeholder(R.drawable.loading_map)
                    .into(viewHolder.thumbnail);
        }

        if (editMode) {
            viewHolder.favoriteBtn.setVisibility(View.VISIBLE);
            // The icon follows the checked flag stored on the item itself, so a row rebuilt later
            // still shows the state set by earlier taps.
            if (item.isChecked()) {
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_button));
            } else {
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck_button));
            }

            final ViewHolder holder = viewHolder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped and the icon swapped before the callback runs, so the
                    // item is already updated when the listener is notified.
                    if (item.isChecked()) {
                        item.setIsChecked(false);
                        holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck_button));
                    } else {
                        item.setIsChecked(true);
                        holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_button));
                    }

                    clickListener.onClick(item.getId(),item.getThumbnailURL());
                }
            });
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(item.getId(), item.getThumbnailURL());
                }
            });
        }
        return convertView;
    }

    /**
     * Receives the tapped entry's id and thumbnail URL, which may be null. It is called in both
     * modes, and in edit mode only after the toggle.
     */
    public interface OnItemClick {
        public void onClick(String id,String thumbnailUrl);
    }

    /**
     * Stored on each row with setTag, so the findViewById lookups run only when a row is first
     * inflated.
     */
    static class ViewHolder {
        ImageView thumbnail;
        ImageView favoriteBtn;
        TrueTextView titleTv;
        TrueTextView subTitle;
    }
}
