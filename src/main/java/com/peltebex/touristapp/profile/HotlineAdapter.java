package com.peltebex.touristapp.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of hotline or service numbers: the title over the number. A tap on a row hands its title
 * and number to the call action.
 */
public class HotlineAdapter extends ArrayAdapter<HotlineListItem> {
    public interface OnCallAction {
        void onCallClick(String title, String number);
    }

    private final OnCallAction onCallAction;

    public HotlineAdapter(Context context, OnCallAction onCallAction) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        this.onCallAction = onCallAction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final HotlineListItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getNumber());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallAction.onCallClick(item.getTitle(), item.getNumber());
            }
        });
        return row;
    }
}
