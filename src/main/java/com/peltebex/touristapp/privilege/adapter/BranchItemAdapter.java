/*
 * Uses the platform's two-line row, with the branch title on the first line and its distance, to
 * one decimal, on the second.
 */
package com.peltebex.touristapp.privilege.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peltebex.touristapp.privilege.listitem.BranchItem;

import java.util.Locale;

/**
 * Rows of a privilege's branches: the branch over its distance from the user.
 */
public class BranchItemAdapter extends ArrayAdapter<BranchItem> {
    public BranchItemAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // getItem reads the items added to this adapter. A distance of 2.56 shows as "2.6 km",
        // with a dot under Locale.US whatever the device language.
        BranchItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(String.format(Locale.US, "%.1f km", item.getDistance()));
        return row;
    }
}
