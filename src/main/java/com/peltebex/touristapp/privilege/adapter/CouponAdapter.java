/*
 * Shows coupon rows in a list, filling each row from a CouponItem. In edit mode each row also
 * offers a delete button that hands its redeem code to the owner's OnItemClick. editMode and the
 * listener are fixed at construction, so every row in one adapter behaves alike.
 */
package com.peltebex.touristapp.privilege.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.listitem.CouponItem;
import com.peltebex.touristapp.utils.TrueTextView;

public class CouponAdapter extends ArrayAdapter<CouponItem> {

    boolean editMode;
    Context mContext;
    OnItemClick clickListener;

    public interface OnItemClick {
        void onDeleteBtnClick(String id);
    }

    public CouponAdapter(Context context, boolean edit, OnItemClick listener) {
        // Resource id 0 is passed because getView inflates coupon_listitem itself and never uses
        // ArrayAdapter's default row view.
        super(context, 0);
        mContext = context;
        editMode = edit;
        clickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Child views are found once per inflated row and cached in a ViewHolder stored as the
        // view's tag, so later binds skip findViewById.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_listitem, null);
            viewHolder.box = (LinearLayout) convertView.findViewById(R.id.box);
            viewHolder.titleTv = (TrueTextView) convertView.findViewById(R.id.coupon_title);
            viewHolder.privilegeTv = (TrueTextView) convertView.findViewById(R.id.coupon_desc);
            viewHolder.redeemCodeTv = (TrueTextView) convertView.findViewById(R.id.coupon_code);
            viewHolder.messageTv = (TrueTextView) convertView.findViewById(R.id.message);
            viewHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.coupon_delete);
            viewHolder.timeTv = (TrueTextView) convertView.findViewById(R.id.couponlist_time);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind, not only on inflation, so a reused row gets it too.
        viewHolder.box.setBackgroundResource(R.drawable.box);

        final CouponItem item = getItem(position);

        viewHolder.titleTv.setText(item.getCouponTitle());
        viewHolder.privilegeTv.setText(item.getCouponDesc());
        viewHolder.redeemCodeTv.setText(item.getRedeemCode());
        viewHolder.messageTv.setText(item.getCouponMessage());
        viewHolder.timeTv.setText(item.getTime());

        // The redeem code serves as the id for deletion. Outside edit mode the delete button keeps
        // the visibility set in the layout.
        if (editMode) {
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
            viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onDeleteBtnClick(item.getRedeemCode());
                }
            });
        }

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
     * Holds one row's child views and is tied to that inflated row through setTag.
     */
    static class ViewHolder {

        TrueTextView titleTv, privilegeTv, redeemCodeTv, messageTv, timeTv;
        ImageView deleteBtn;
        LinearLayout box;

    }

}
