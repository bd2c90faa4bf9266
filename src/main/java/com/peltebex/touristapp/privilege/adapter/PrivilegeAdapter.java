/*
 * Shows privilege rows with a title, subtitle, thumbnail and a heart toggle that stores favorites
 * per user through DBHelper. The user id is read once from the "appstate" preferences when the
 * adapter is built, and every favorite lookup, insert and delete uses that value. Each bind
 * re-reads the favorite flag from the database, so the heart reflects stored state rather than the
 * item object. Tapping the heart requires a logged-in user per AppUtils; tapping the row reports
 * the item's id and thumbnail URL to OnItemClick.
 */
package com.peltebex.touristapp.privilege.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;

public class PrivilegeAdapter extends ArrayAdapter<PrivilegeListItem> {


    public interface OnItemClick {
        void onClick(String id, String thumbnail);
    }

    DBHelper mydb;
    SharedPreferences pref;
    String uid;
    Context mContext;
    OnItemClick clickListener;
    NetworkConnection connection;
    AppUtils appUtils;

    public PrivilegeAdapter(Context context, OnItemClick listener) {
        // Resource 0 is passed because rows are inflated from privilege_listitem in getView.
        super(context, 0);

        mContext = context;
        clickListener = listener;
        mydb = new DBHelper(mContext);
        pref = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        uid = pref.getString("uid", "");

        // This AppUtils instance is used only to ask whether a user is logged in before a favorite
        // change.
        appUtils = new AppUtils(mContext, null);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.privilege_listitem, null);

            viewHolder = new ViewHolder();
            viewHolder.titleTv = (TrueTextView) convertView.findViewById(R.id.privilegelist_title);
            viewHolder.subTitle = (TrueTextView) convertView.findViewById(R.id.privilegelist_sub);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.privilegelist_thum);
            viewHolder.favoriteBtn = (ImageView) convertView.findViewById(R.id.privilegelist_fav);

            // Thumbnail height is set once per inflated row as 60% of half the screen width. For
            // example, a screenWidth of 1080 gives 540 * 0.6 = 324 pixels.
            double imgWidth = MainActivity.screenWidth / 2 * .6;
            viewHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Integer.valueOf((int) Math.round(imgWidth))));

            convertView.setTag(viewHolder);

        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get each object details
        final PrivilegeListItem item = getItem(position);
        // A final copy of the holder is captured by the heart's click listener, so it can swap the
        // icon on the same row.
        final ViewHolder holder = viewHolder;

        viewHolder.titleTv.setText(item.getTitle());
        viewHolder.subTitle.setText(item.getPrivilegeTitle());

        // The database is the source of truth: the item's flag is overwritten on each bind before
        // the icon is chosen.
        item.setIsFavorite(mydb.hasFavorite(uid, item.getId()));
            if (item.isFavorite()) {
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_red));
            } else {
                viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_grey));
            }

        viewHolder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a login only a toast is shown, and neither the item flag nor the
                // database changes.
                if (!appUtils.isLogged() ) {
                    Toast.makeText(mContext, "Please login to favorite.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The item flag, the database row and the icon are changed together, so a later
                // bind that reads hasFavorite shows the same state. Removal passes the id in a
                // one-element array; adding stores the title, subtitle and thumbnail URL with it.
                if (item.isFavorite()) {
                    item.setIsFavorite(false);
                    String[] id = {item.getId()};

                    mydb.deleteFavorite(uid, id);
                    holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_grey));
                } else {
                    item.setIsFavorite(true);
                    mydb.insertFavorite(uid, item.getId(), item.getTitle(), item.getPrivilegeTitle(), item.getThumbnailURL());
                    holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_red));
                }

            }
        });

        // An empty URL loads the placeholder drawable as the image itself instead of handing
        // Picasso an empty path.
        if (item.getThumbnailURL().matches("")) {
            Picasso.with(mContext).load(R.drawable.placeholder_land).placeholder(R.drawable.placeholder_land).into(viewHolder.thumbnail);
        } else {
            Picasso.with(mContext).load(item.getThumbnailURL()).placeholder(R.drawable.placeholder_land).into(viewHolder.thumbnail);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is fetched again by position when the click happens, using the position
                // captured at bind time.
                clickListener.onClick(getItem(position).getId(), getItem(position).getThumbnailURL());
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are never recycled, so none shows another item's state; any count works.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * Caches the four child views of an inflated row, stored on that row through setTag.
     */
    static class ViewHolder {

        ImageView thumbnail, favoriteBtn;
        TrueTextView subTitle, titleTv;

    }
}
