/*
 * Binds a list of place items to rows showing name, formatted address and rating text, a
 * screen-wide image loaded through Picasso, and a star that toggles the place in the favorites
 * kept by AppUtils. getView inflates the row layout only for a new view and caches its child views
 * in a ViewHolder stored as the view's tag, so rebinding a recycled row skips findViewById. The
 * constructor's list is both handed to ArrayAdapter and kept in fourSquarePlaceListItems, which
 * getView reads by position.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.AppUtils;

import java.util.List;

public class FourSquareItemAdapter extends ArrayAdapter {
    Context mContext;
    private int resource;
    private LayoutInflater inflater;
    private List<FourSquarePlaceListItem> fourSquarePlaceListItems;
    private final static String GET_IMAGE_URL = "https://api.foursquare.com/v2/venues/%s/photos?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160905&limit=1&offset=0";

    /**
     * ArrayAdapter keeps a reference to the list it is given, so items added or removed through
     * the adapter are the same ones getView reads from the field.
     */
    public FourSquareItemAdapter(Context context, int resource, List<FourSquarePlaceListItem> objects) {
        super(context, resource, objects);
        mContext = context;
        fourSquarePlaceListItems = objects;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int finalPosition = position;
        final ViewHolder holder;
        // Only a fresh row is inflated and searched for its children; a recycled row brings its
        // holder back through getTag, so the tag must be set before the row can be reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            holder = new ViewHolder();
            holder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
            holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            holder.itemAddress = (TextView) convertView.findViewById(R.id.item_address);

            holder.ratingTv = (TextView) convertView.findViewById(R.id.ratingTv);
            holder.favoriteBtn = (ImageView) convertView.findViewById(R.id.item_star);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.itemName.setText(fourSquarePlaceListItems.get(position).getName());
        holder.itemAddress.setText(fourSquarePlaceListItems.get(position).getFormattedAddress());
        holder.ratingTv.setText(fourSquarePlaceListItems.get(position).getRating());

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The height is a fixed fraction of the screen width, truncated by the int cast: a
        // 1080-pixel-wide screen gives 1080 * 0.3811881188 ≈ 411.68, so 411 pixels.
        int imageHeight = (int)(width * 0.3811881188);
        // New layout params are set on every bind, so a recycled row never keeps the size it had
        // for another item.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, imageHeight);
        holder.itemImage.setLayoutParams(params);
        if (fourSquarePlaceListItems.get(position).getImageUrl().equals("")) {      //set no image icon if no image
            holder.itemImage.getLayoutParams().width = width;
            holder.itemImage.getLayoutParams().height = imageHeight;
            holder.itemImage.requestLayout();
            Picasso.with(mContext)
                    .load(R.drawable.no_images)
                    .error(R.drawable.no_images)
                    .placeholder(R.drawable.no_images)
                    .resize(width, imageHeight)
                    .into(holder.itemImage);
        } else {
            // Picasso shows the loading drawable until the download finishes and the no-image
            // drawable if it fails; resize scales the bitmap to the same box the view was given.
            Picasso.with(mContext)
                    .load(fourSquarePlaceListItems.get(position).getImageUrl())
                    .error(R.drawable.no_images)
                    .placeholder(R.drawable.loading_map)
                    .resize(width, imageHeight)
                    .into(holder.itemImage);
        }

        // The star is reset from the stored favorite state on every bind, since a recycled row
        // still shows the icon of the item it held before.
        boolean isFav = AppUtils.isFav(fourSquarePlaceListItems.get(finalPosition).getId());
        if (isFav) {
            holder.favoriteBtn.setImageResource(R.drawable.favorite_red);
        } else {
            holder.favoriteBtn.setImageResource(R.drawable.favorite_grey);
        }
        // A new listener is set on every bind so that it captures this call's holder and position;
        // otherwise a recycled row would keep a listener that acts on its earlier item.
        holder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.favoriteBtn.setClickable(false);
                // The favorite state is read again at click time instead of reusing the value from
                // binding, so a change made after the row was bound is honored.
                boolean isFav = AppUtils.isFav(fourSquarePlaceListItems.get(finalPosition).getId());
                if (isFav) {
                    AppUtils.removeFav(fourSquarePlaceListItems.get(finalPosition));
                    holder.favoriteBtn.setImageResource(R.drawable.favorite_grey);
                } else {
                    AppUtils.addFav(fourSquarePlaceListItems.get(finalPosition));
                    holder.favoriteBtn.setImageResource(R.drawable.favorite_red);
                }
                holder.favoriteBtn.setClickable(true);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView itemImage, favoriteBtn;
        TextView itemName, itemAddress, ratingTv;
    }
}
