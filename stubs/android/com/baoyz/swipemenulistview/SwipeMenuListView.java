// Stand-in for com.baoyz.swipemenulistview's SwipeMenuListView: a list whose rows, swiped to the
// left, show the menu the creator makes, as buttons at the row's right end; a tapped button is
// reported with the row's position and the button's index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private PopupWindow open;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
        } else if (ev.getAction() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX, dy = Math.abs(ev.getY() - downY);
            if (-dx > dp(40) && -dx > dy) {
                openMenu(downPosition);
                downPosition = INVALID_POSITION;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * This stub shows the buttons in a popup over the row's right end, while the library slides
     * the row aside to reveal a menu built when the row is created.
     */
    private void openMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (creator == null || row == null) return;
        if (open != null) open.dismiss();
        final SwipeMenu menu = new SwipeMenu();
        creator.create(menu);
        LinearLayout buttons = new LinearLayout(getContext());
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView button = new TextView(getContext());
            button.setText(item.title);
            button.setTextColor(item.titleColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is always dismissed and the listener's return value ignored,
                    // whereas in the library returning true keeps the menu open.
                    open.dismiss();
                    if (listener != null) listener.onMenuItemClick(position, menu, index);
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(item.width, row.getHeight()));
        }
        buttons.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        open = new PopupWindow(buttons, buttons.getMeasuredWidth(), row.getHeight(), true);
        open.showAsDropDown(row, row.getWidth() - buttons.getMeasuredWidth(), -row.getHeight());
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
