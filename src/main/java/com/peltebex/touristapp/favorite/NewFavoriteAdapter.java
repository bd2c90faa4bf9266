/*
 * Binds FourSquarePlaceListItem entries to cells that show a name, an address, a rating and a
 * photo sized to the screen width, each with a check image. Selection lives in checkList, one
 * Boolean per position. It starts all false, is toggled by tapping a row's check image, and
 * callers can read or replace it through getCheckList and setCheckList. setEditMode only changes
 * whether the check image is visible, and it takes effect on the next bind. Photos load through
 * Picasso, and rows whose item has an empty image URL get no image.
 */
package com.peltebex.touristapp.favorite;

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
import com.peltebex.touristapp.map.FourSquarePlaceListItem;

import java.util.ArrayList;
import java.util.List;

public class NewFavoriteAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    Context mContext;
    private int resource;
    private List<FourSquarePlaceListItem> fourSquarePlaceListItems;
    boolean isEditOn = false;
    boolean isChecked = false;
    /**
     * Needs an entry for every position getView is asked for. The constructor fills it only to the
     * initial list size, so a list passed to setCheckList has to match the data size.
     */
    ArrayList<Boolean> checkList = new ArrayList<>();

    private static final String GET_IMAGE_URL = "https://api.foursquare.com/v2/venues" +
            "/%s/photos?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160905" +
            "&limit=1&offset=0";

    public NewFavoriteAdapter(Context context, int resource, List<FourSquarePlaceListItem>
                              objects) {
        super(context, resource, objects);
        mContext = context;
        fourSquarePlaceListItems = objects;
        this.resource = resource;

        // One false per starting item, so no row begins checked.
        for(int i=0; i<objects.size(); i++){
            checkList.add(false);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflates once per new cell and caches its child views in a ViewHolder tag, which
        // recycled cells reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            viewHolder = new ViewHolder();

            viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
            viewHolder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            viewHolder.itemAddress = (TextView) convertView.findViewById(R.id.item_address);
            viewHolder.ratingTv = (TextView) convertView.findViewById(R.id.ratingTv);
            viewHolder.checkBtn = (ImageView) convertView.findViewById(R.id.item_star);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.itemName.setText(fourSquarePlaceListItems.get(position).getName());
        viewHolder.itemAddress.setText(fourSquarePlaceListItems.get(position).getFormattedAddress());
        viewHolder.ratingTv.setText(fourSquarePlaceListItems.get(position).getRating());

        // Image spans the screen width with a fixed height ratio
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        // For example, a display 1080 pixels wide gives 1080 × 0.3811881188 = 411.68, truncated to
        // 411 pixels high.
        final int imageHeight = (int) (width * 0.3811881188);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, imageHeight);
        viewHolder.itemImage.setLayoutParams(layoutParams);

        // getImageUrl must not be null here, because equals is called on its result.
        if (fourSquarePlaceListItems.get(position).getImageUrl().equals("")) {
            // A recycled row drops the photo of the place it showed before.
            Picasso.with(mContext).cancelRequest(viewHolder.itemImage);
            viewHolder.itemImage.setImageDrawable(null);
            viewHolder.itemImage.getLayoutParams().width = width;
            viewHolder.itemImage.getLayoutParams().height = imageHeight;
            viewHolder.itemImage.requestLayout();
        } else {
            // resize makes Picasso scale the bitmap to the same width and height as the view's
            // layout params.
            Picasso.with(mContext)
                    .load(fourSquarePlaceListItems.get(position).getImageUrl())
                    .resize(width, imageHeight)
                    .into(viewHolder.itemImage);
        }

        // The image set here is replaced just below by the checkList state, so edit mode decides
        // only the visibility.
        if (isEditOn) {
            viewHolder.checkBtn.setVisibility(View.VISIBLE);
            viewHolder.checkBtn.setImageResource(R.drawable.uncheck_button);
        } else {
            viewHolder.checkBtn.setVisibility(View.INVISIBLE);
        }

        if (!checkList.get(position)) {
            viewHolder.checkBtn.setImageResource(R.drawable.uncheck_button);
        } else {
            viewHolder.checkBtn.setImageResource(R.drawable.check_button);
        }

        final ViewHolder holder = viewHolder;
        // The listener captures position and holder and is set again on every bind, so a recycled
        // cell toggles the row it currently shows. For example, tapping position 3 while it is
        // false sets checkList[3] true and shows the check image.
        viewHolder.checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBtn.setClickable(false);
                if (checkList.get(position)) {
                    holder.checkBtn.setImageResource(R.drawable.uncheck_button);
                    checkList.set(position, false);
                } else {
                    holder.checkBtn.setImageResource(R.drawable.check_button);
                    checkList.set(position, true);
                }
                holder.checkBtn.setClickable(true);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView itemImage;
        TextView itemName;
        TextView itemAddress;
        TextView ratingTv;
        ImageView checkBtn;
    }

    /**
     * Does not call notifyDataSetChanged, so the visible rows change only when they are next
     * bound.
     */
    public void setEditMode(boolean on){
        isEditOn = on;
    }

    /**
     * Returns the field itself, so changes the caller makes affect later binds.
     */
    public ArrayList<Boolean> getCheckList() {
        return checkList;
    }

    /**
     * Replaces the selection and redraws every row through notifyDataSetChanged.
     */
    public void setCheckList(ArrayList<Boolean> checkList) {
        this.checkList = checkList;
        notifyDataSetChanged();
    }
}
