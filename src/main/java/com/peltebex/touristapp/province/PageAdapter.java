/*
 * Binds PlaceListItem rows to a list: each row shows the place name, the address (or "Thailand"
 * when it is empty), an image loaded by Picasso and a favorite star. On every bind the favorite
 * flag is re-read from DBHelper for the uid stored in the "appstate" preferences, so the database,
 * not the item, decides the star. Tapping the star needs a logged-in user per AppUtils. It flips
 * the flag, deletes or inserts the DBHelper row, swaps the drawable and then notifies the
 * OnFavoriteClick listener.
 */
package com.peltebex.touristapp.province;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.peltebex.touristapp.map.MapViewFragment;
import com.peltebex.touristapp.map.PlaceListItem;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PageAdapter extends ArrayAdapter<PlaceListItem> {
	
	Context mContext;
	TrueTextView nameTv,addressTv;
	ImageView image,favorite;
	AppUtils appUtils;
	View itemView;
	DBHelper mydb ;
	OnFavoriteClick favListener;
	SharedPreferences pref;
	/**
	 * Overwritten from preferences on every getView; the star's click handler reads this field
	 * when tapped, so it uses the uid stored by the most recent bind.
	 */
	String uid;
	NetworkConnection connection;
	
	/**
	 * AppUtils gets a null Activity here; this adapter calls only isLogged on it.
	 */
	public PageAdapter(Context context, OnFavoriteClick listener) {
		// Resource id 0 is passed because getView inflates its own layout instead of using
		// ArrayAdapter's default view.
		super(context, 0);
		
		mContext = context;
		mydb = new DBHelper(context);
		pref = mContext.getSharedPreferences("appstate" , Context.MODE_PRIVATE);
		appUtils = new AppUtils(context,null);
		favListener = listener;
	}

	@Override
	  public long getItemId(int position) {
	    // Ids are row positions, so they shift when items are inserted or removed.
	    return position;
	  }
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		final PlaceListItem item;
		ViewHolder viewHolder;
		
		// A new row inflates the layout, caches its child views in a ViewHolder tag and sizes the
		// image; a reused row just takes the cached holder.
		if(itemView == null){
			itemView = LayoutInflater.from(mContext).inflate(R.layout.placelistitem_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView)itemView.findViewById(R.id.item_image);
			viewHolder.nameTv = (TrueTextView)itemView.findViewById(R.id.item_name);
			viewHolder.addressTv = (TrueTextView)itemView.findViewById(R.id.item_address);
			viewHolder.favoriteBtn = (ImageView)itemView.findViewById(R.id.item_star);

			// Image height is 60% of half the screen width: with screenWidth 1080 this is 540 *
			// 0.6 = 324 px, rounded to an int below.
			double height = (MainActivity.screenWidth/2) *0.6;

			viewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) Math.round(height)));

			itemView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)itemView.getTag();
		}

		uid = pref.getString("uid", "");
		
		item = getItem(position);
		// Keyed by the current uid and the place id; an empty uid is used when none is stored.
		item.setIsFavorite(mydb.isPlaceFavorite(uid, item.getId()));

		// Only the favorite case sets a drawable here; otherwise the star keeps the image it
		// already has.
		if(item.isFavorite())
			viewHolder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_red));
		
		// A final copy lets the anonymous click handler below reach this row's views.
		final ViewHolder holder = viewHolder;
		viewHolder.nameTv.setText(item.getName());
		// matches("") is true only for an empty address, so only that case falls back to the fixed
		// label.
		if(!item.getAddress().matches(""))
			viewHolder.addressTv.setText(item.getAddress());
		else
			viewHolder.addressTv.setText("Thailand");


		if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			// Older platforms need the file name part of the URL encoded
			String[] imgTmp = item.getImg().split("/");
			String imgName = imgTmp[imgTmp.length-1];
			try {
				imgName = URLEncoder.encode(imgName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String imgUrl = "";
			for(int i =0; i< imgTmp.length-1 ; i++)
				imgUrl += imgTmp[i] + "/";
			imgUrl += imgName;
			imgUrl = imgUrl.replace(" ", "%20");

			Picasso.with(mContext).load(imgUrl).placeholder(R.drawable.placeholder_land).into(viewHolder.image);

		}else{
			Picasso.with(mContext).load(item.getImg()).placeholder(R.drawable.placeholder_land).into(viewHolder.image);
		}

		viewHolder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// When not logged in, only a toast is shown: no database change and no listener
            	// call.
            	if(appUtils.isLogged()){

            		// The in-memory flag is flipped too, so a second tap on the same row toggles
            		// back.
            		if( item.isFavorite() ){
            			item.setIsFavorite(false);

						//Delete from DB
						String[] id = {item.getId()};
						mydb.deletePlaceFavorite(uid, id);

						holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_grey));

            		}else{
            			item.setIsFavorite(true);
						//Insert to DB
						String province = MapViewFragment.province;
						mydb.insertPlace(uid, item.getId(), item.getName(), item.getAddress(), item.getImg(), province);

						holder.favoriteBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favorite_red));

            		}
					// Fires after either the delete or the insert branch.
					favListener.onFavClick();
            	}
            	else
            		Toast.makeText(mContext, "Please login to favorite", Toast.LENGTH_SHORT).show();
            }
		});
		return itemView;
	}

	
	public interface OnFavoriteClick{
		public void onFavClick();
	}
	
	  static class ViewHolder {
	    TrueTextView nameTv,addressTv;
		ImageView favoriteBtn,image;
	  }
	  
	  @Override
	  public int getViewTypeCount() {
	    // One row layout serves every item.
	    return 1;
	  }

	  @Override
	  public int getItemViewType(int position) {
	    // Rows are never recycled, so none shows another item's state; any count works.
	    return IGNORE_ITEM_VIEW_TYPE;
	  }

}
