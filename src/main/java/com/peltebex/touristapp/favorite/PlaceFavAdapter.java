/*
 * Fills the platform's two-line row with the city name over its count.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the legacy favourite cities: the city over its number of saved places.
 */
public class PlaceFavAdapter extends ArrayAdapter<PlaceFavlistitem> {
    public PlaceFavAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and writes the item's toString into text1,
        // which the next lines overwrite. count is a String, so setText shows it as text rather
        // than looking it up as a resource id.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getCityName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getCount());
        return row;
    }
}
