/*
 * A ScrollView that swaps an in-content bar for a pinned copy once scrolling passes the bar's top.
 * It also sends message 1 to the given handler whenever the last child's bottom lines up exactly
 * with the visible bottom.
 */
package com.selrilio.plugin;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewFixTop extends ScrollView {

    private View fixedBar, realBar;
    private Handler handler;

    public ScrollViewFixTop(Context context) {
        super(context);
    }

    public ScrollViewFixTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewFixTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both views are needed: realBar's top is the switch point, and fixedBar is only null-checked
     * before realBar is used.
     */
    public void setFixedBar(View fixedBar, View realBar) {
        this.fixedBar = fixedBar;
        this.realBar = realBar;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (fixedBar != null) {
            // For example, with realBar at top 300, scrollY 300 or more shows the pinned bar and
            // 299 shows the original.
            if (getScrollY() >= realBar.getTop()) {
                realBar.setVisibility(GONE);
                fixedBar.setVisibility(VISIBLE);
            } else {
                fixedBar.setVisibility(GONE);
                realBar.setVisibility(VISIBLE);
            }
        }
        //滑到底部,加载更多
        View view = getChildAt(getChildCount() - 1);
        // Distance still hidden below the viewport; 0 means fully scrolled. A handler must be set
        // before the content can reach the bottom.
        int d = view.getBottom() - (getHeight() + getScrollY());
        if (d == 0)
            handler.sendEmptyMessage(1);
    }

}
