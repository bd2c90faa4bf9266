/*
 * Binds a list of PackageItem rows to a row layout, drawing each row either as a full-width banner
 * image loaded with Picasso or as three text fields. getView inflates the layout only when no
 * recycled view is offered, caches its child views in a ViewHolder stored as the view's tag, and
 * then picks a branch from the item's type. Both branches size the row to the default display's
 * width, with a fixed fraction of that width as its height. When the "lang" preference is "zh",
 * the _cn thumbnail and text fields are used, and each one falls back to its plain field when the
 * _cn value is empty or the text "null".
 */
package com.peltebex.touristapp.profile.adapter;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.profile.listitem.PackageItem;
import com.peltebex.touristapp.utils.SharedPreference;

import java.util.List;

public class PackageAdapter extends ArrayAdapter{

    /**
     * Context used for inflating rows, reading the display size, reading the "lang" preference and
     * creating Picasso requests.
     */
    Context mContext;
    private LayoutInflater inflater;
    /**
     * Rows are read from this list by position in getView; the same list reference is also handed
     * to the superclass constructor.
     */
    private List<PackageItem> packageItemList;
    /**
     * Layout resource inflated for each new row; it must contain every id looked up below, or the
     * casts and later calls fail.
     */
    private int resource;

    /**
     * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {

        View topLine;
        RelativeLayout packageLayout;
        TextView packageTitle1;
        TextView packageTitle;
        TextView packageDetail;
        ImageView packageBanner;
        ImageView packageArrow;
    }

    public PackageAdapter(Context context, int resource, List<PackageItem> objects) {
        super(context, resource, objects);

        mContext = context;
        packageItemList = objects;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is built once.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(resource, null);

            viewHolder = new ViewHolder();

            viewHolder.topLine = convertView.findViewById(R.id.top_line);
            viewHolder.packageLayout = (RelativeLayout) convertView.findViewById(R.id.package_layout);
            viewHolder.packageTitle1 = (TextView) convertView.findViewById(R.id.package_title1);
            viewHolder.packageTitle = (TextView) convertView.findViewById(R.id.package_title);
            viewHolder.packageDetail = (TextView) convertView.findViewById(R.id.package_detail);
            viewHolder.packageBanner = (ImageView) convertView.findViewById(R.id.package_banner);
            viewHolder.packageArrow = (ImageView) convertView.findViewById(R.id.package_arrow);
            // The holder is attached as the tag here, and the else branch relies on that, since it
            // casts getTag back to ViewHolder for every recycled view.
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The check ignores case, so "Image" also matches; every other type, including null-free
        // values like "text", takes the text branch.
        if (packageItemList.get(position).getType().equalsIgnoreCase("image")){

            // Visibility is set explicitly in both branches because a recycled row may last have
            // shown the other kind of item. INVISIBLE keeps the views' space in the layout.
            viewHolder.packageTitle1.setVisibility(View.INVISIBLE);
            viewHolder.packageTitle.setVisibility(View.INVISIBLE);
            viewHolder.packageDetail.setVisibility(View.INVISIBLE);
            viewHolder.packageArrow.setVisibility(View.INVISIBLE);

            viewHolder.packageBanner.setVisibility(View.VISIBLE);

            // Reads the default display's width in pixels and derives the row height by truncating
            // width times the ratio. For example, a width of 1080 gives 359.55, which the int cast
            // turns into 359.
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height=(int) (width * 0.33292079207920794);

            // Banner and container get the same size, so the image fills the whole row.
            viewHolder.packageBanner.getLayoutParams().height = height;
            viewHolder.packageBanner.getLayoutParams().width = width;

            viewHolder.packageLayout.getLayoutParams().height =height;
            viewHolder.packageLayout.getLayoutParams().width = width;

            // Only the exact stored value "zh" selects the _cn fields; any other value uses the
            // plain fields.
            if (SharedPreference.getPreference(mContext, "lang").equals("zh")){

                Log.i("test", "packageItemList.get(position).getThumbnail_cn() : "+packageItemList.get(position).getThumbnail_cn());

                // An empty string or the literal text "null" both count as having no _cn
                // thumbnail, and the plain thumbnail is loaded instead.
                if (packageItemList.get(position).getThumbnail_cn().equals("")||
                        packageItemList.get(position).getThumbnail_cn().equals("null")){

                    // Picasso shows the placeholder drawable while loading and the error drawable
                    // if the load fails.
                    Picasso.with(mContext)
                            .load(packageItemList.get(position).getThumbnail())
                            .placeholder(R.drawable.page_holder_privilege)
                            .error(R.drawable.no_image_page_holder)
                            .into(viewHolder.packageBanner);

                }else {

                    Picasso.with(mContext)
                            .load(packageItemList.get(position).getThumbnail_cn())
                            .placeholder(R.drawable.page_holder_privilege)
                            .error(R.drawable.no_image_page_holder)
                            .into(viewHolder.packageBanner);

                }

            }else {

                Picasso.with(mContext)
                        .load(packageItemList.get(position).getThumbnail())
                        .placeholder(R.drawable.page_holder_privilege)
                        .error(R.drawable.no_image_page_holder)
                        .into(viewHolder.packageBanner);

            }

        }else {

            // Text rows use the same width-based height as image rows, so both kinds of row are
            // the same size.
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height=(int) (width * 0.33292079207920794);

            viewHolder.packageLayout.getLayoutParams().height = height;
            viewHolder.packageLayout.getLayoutParams().width = width;

            viewHolder.packageTitle1.setVisibility(View.VISIBLE);
            viewHolder.packageTitle.setVisibility(View.VISIBLE);
            viewHolder.packageDetail.setVisibility(View.VISIBLE);
            viewHolder.packageArrow.setVisibility(View.VISIBLE);

            // The banner is hidden but keeps its space, so a recycled image row does not show its
            // old picture behind the text.
            viewHolder.packageBanner.setVisibility(View.INVISIBLE);

            Log.i("test", "in else type text");

            if (SharedPreference.getPreference(mContext, "lang").equals("zh")){

                // Title, description and detail each fall back on their own, so one row can mix a
                // _cn title with a plain description.
                if (packageItemList.get(position).getTitle_cn().equals("")||
                        packageItemList.get(position).getTitle_cn().equals("null")){

                    viewHolder.packageTitle1.setText(packageItemList.get(position).getTitle());

                }else {

                    viewHolder.packageTitle1.setText(packageItemList.get(position).getTitle_cn());

                }

                if (packageItemList.get(position).getDescription_cn().equals("")||
                        packageItemList.get(position).getDescription_cn().equals("null")){

                    viewHolder.packageTitle.setText(packageItemList.get(position).getDescription());

                }else {

                    viewHolder.packageTitle.setText(packageItemList.get(position).getDescription_cn());

                }

                if (packageItemList.get(position).getDetail_cn().equals("")||
                        packageItemList.get(position).getDetail_cn().equals("null")){

                    viewHolder.packageDetail.setText(packageItemList.get(position).getDetail());

                }else {

                    viewHolder.packageDetail.setText(packageItemList.get(position).getDetail_cn());

                }

            }else {

                // Outside "zh" the plain fields are shown even when they are empty.
                viewHolder.packageTitle1.setText(packageItemList.get(position).getTitle());
                viewHolder.packageTitle.setText(packageItemList.get(position).getDescription());
                viewHolder.packageDetail.setText(packageItemList.get(position).getDetail());

            }


        }

        // Returns either the recycled view or the newly inflated one, now filled for this
        // position.
        return convertView;
    }
}
