/*
 * Renders MyMapListItem entries as rows with a thumbnail, the city name and a fixed "Thailand"
 * subtitle. A new row is inflated from province_adapter, and its child views are cached in a
 * ViewHolder tag that reused rows read back. Each bind loads the thumbnail through Picasso,
 * resized to 400 by 400.
 */
package com.peltebex.touristapp.province;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.MyMapListItem;
import com.peltebex.touristapp.utils.TrueTextView;

import java.util.HashMap;
import java.util.List;

public class ProvincePageAdapter extends ArrayAdapter<MyMapListItem> {

	Context mContext;

	OnItemClick clickListener;
	List<HashMap<String,String>> provinces ;
	boolean clickable = false;
	boolean onlineMode;

	/**
	 * Resource id 0 is passed because getView inflates province_adapter itself; items must be
	 * added through ArrayAdapter's own add methods, since this constructor takes no list.
	 */
	public ProvincePageAdapter(Context context) {
		super(context, 0);

		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		
		if(convertView == null){
			 convertView = LayoutInflater.from(mContext).inflate(R.layout.province_adapter, null);
			 
			 viewHolder = new ViewHolder();
			 viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imgSelect);
			 viewHolder.titleTv = (TrueTextView)convertView.findViewById(R.id.mapTitle);
			 viewHolder.subTitleTv = (TrueTextView)convertView.findViewById(R.id.mapSubTitle);

			 convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		MyMapListItem obj = getItem(position);

		// resize(400, 400) scales the image to exactly 400 by 400 pixels whatever the source
		// aspect ratio.
		Picasso.with(mContext).load(obj.getThumnailImage()).resize(400, 400).into(viewHolder.imageView);
		viewHolder.titleTv.setText(obj.getCityName());
		viewHolder.subTitleTv.setText("Thailand");

		return convertView;
	}
	
	 static class ViewHolder {
		    ImageView imageView;
		    TrueTextView titleTv;
		    TrueTextView subTitleTv;
		  }

	@Override
	  public long getItemId(int position) {
	    return position;
	  }

	  @Override
	  public int getViewTypeCount() {
	    // A single row layout is used for every item.
	    return 1;
	  }

	  @Override
	  public int getItemViewType(int position) {
	    // Rows are never recycled, so none shows another item's state; any count works.
	    return IGNORE_ITEM_VIEW_TYPE;
	  }
	  
	
	public interface OnItemClick{
		public void onClick(int pos);
	}

}
