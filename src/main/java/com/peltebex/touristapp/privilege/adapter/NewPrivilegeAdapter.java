/*
 * Binds privilege entries to rows of the layout given as resource, showing each entry's title and
 * loading its thumbnail from the network with Picasso. Items are read by position from the list
 * held in newPrivilegeListItems. Each bind also resizes the image to the full display width, with
 * its height at a fixed ratio of that width.
 */
package com.peltebex.touristapp.privilege.adapter;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.listitem.NewPrivilegeListItem;

import java.util.List;

public class NewPrivilegeAdapter extends ArrayAdapter {

    Context mContext;
    private List<NewPrivilegeListItem> newPrivilegeListItems;
    private LayoutInflater inflater;
    private int resource;

    public NewPrivilegeAdapter(Context context, int resource, List<NewPrivilegeListItem> newPrivilegeListItems) {
        super(context, resource, newPrivilegeListItems);
        this.mContext = context;
        this.newPrivilegeListItems = newPrivilegeListItems;
        this.resource = resource;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder convertHolder;

        if (convertView == null) {
            // The row layout is the resource id handed to the constructor, so the caller must
            // supply one that contains privilegelistitem_image and privilegelistitem_name.
            convertView = LayoutInflater.from(mContext).inflate(resource, null);
            convertHolder = new ViewHolder();

            convertHolder.itemImage = (ImageView) convertView.findViewById(R.id.privilegelistitem_image);
            convertHolder.itemName = (TextView) convertView.findViewById(R.id.privilegelistitem_name);
            convertView.setTag(convertHolder);
        }else{
            convertHolder = (ViewHolder) convertView.getTag();
        }

        // Resetting the image first keeps a reused row from showing the previous entry's picture
        // while the new one loads.
        convertHolder.itemImage.setImageResource(R.drawable.loading);
        Log.i("test5","newPrivilegeListItems.get(position).getTitle(): "+newPrivilegeListItems.get(position).getTitle());
        convertHolder.itemName.setText(newPrivilegeListItems.get(position).getTitle());

        //Find the device width
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Height is a fixed fraction of the display width, truncated by the cast. For example, a
        // 1080-pixel-wide display gives 1080 * 0.3811881188 = 411.68, which becomes 411.
        double temp = (width*0.3811881188);
        int height = (int)temp;

        // Resize image for imageview
        convertHolder.itemImage.getLayoutParams().height = height;
        convertHolder.itemImage.getLayoutParams().width = width;

        Log.i("test","newPrivilegeListItems.get(position).getThumbnail() : "+newPrivilegeListItems.get(position).getThumbnail() );

        // Picasso shows page_holder_privilege until the thumbnail arrives. Because it targets the
        // ImageView, it cancels any earlier request for that same view.
        Picasso.with(mContext).load(newPrivilegeListItems.get(position).getThumbnail()).placeholder(R.drawable.page_holder_privilege).into(convertHolder.itemImage);

        return convertView;
    }

    static class ViewHolder {
        ImageView itemImage;
        TextView itemName;
    }
}
