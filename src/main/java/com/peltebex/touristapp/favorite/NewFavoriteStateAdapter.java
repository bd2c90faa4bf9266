/*
 * Binds a list of NewFavoriteStateListItem rows into list views, each showing a state name and a
 * place amount in two text views of the layout passed in. A row view is inflated once and gets a
 * ViewHolder stored as its tag. Recycled views reuse that holder, so only the two texts are reset
 * on each call.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.favorite.listitem.NewFavoriteStateListItem;

import java.util.List;

public class NewFavoriteStateAdapter extends ArrayAdapter {
    //Array list of saved place
    private List<NewFavoriteStateListItem> newFavoriteStateListItemList;
    /**
     * Layout inflated for each new row; it must contain state_name and place_amount, or the holder
     * fields stay null and setText throws.
     */
    private int resource;
    Context mContext;


    public NewFavoriteStateAdapter(Context context,int resource,List<NewFavoriteStateListItem> objects) {
        super(context, resource,objects);
        mContext = context;
        this.newFavoriteStateListItemList = objects;
        this.resource = resource;


    }
    //ViewHolder
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        //Check if convertView is value?
        if(convertView == null) {
            // Inflated with no parent, so layout_* attributes on the row's root view are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            viewHolder = new ViewHolder();

            viewHolder.itemName = (TextView)convertView.findViewById(R.id.state_name);
            viewHolder.itemAmount = (TextView)convertView.findViewById(R.id.place_amount);


            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        String stateName = newFavoriteStateListItemList.get(position).getStateName();
        String placeAmount = newFavoriteStateListItemList.get(position).getPlaceAmount();

        viewHolder.itemName.setText(stateName);
        viewHolder.itemAmount.setText(placeAmount);


        //Return view of each intent item
        return convertView;
    }

    //Struct for view
    static class ViewHolder {
        TextView itemName;
        TextView itemAmount;
    }
}
