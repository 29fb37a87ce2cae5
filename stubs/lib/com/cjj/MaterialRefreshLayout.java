package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the MaterialRefreshLayout library, which no registry here serves: a layout around
 * one list that calls onRefresh when the list, at its top, is pulled down, and onRefreshLoadMore
 * when it is pulled up at its end with load-more on. The wave is not drawn.
 */
public class MaterialRefreshLayout extends FrameLayout {
    private MaterialRefreshListener listener;
    private boolean loadMore;
    private boolean refreshing;
    private float downY;
    private int pull; // 1 down, -1 up, 0 none
    private final int slop;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setWaveShow(boolean waveShow) {
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishRefreshLoadMore() {
        refreshing = false;
    }

    // which way the list is being pulled, if it cannot scroll that way itself
    private int track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == 0) {
            View list = getChildAt(0);
            float dy = ev.getY() - downY;
            if (dy > slop && !list.canScrollVertically(-1)) pull = 1;
            else if (dy < -slop && loadMore && !list.canScrollVertically(1)) pull = -1;
        }
        return pull;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && pull != 0 && !refreshing && listener != null) {
            refreshing = true;
            if (pull > 0) listener.onRefresh(this);
            else listener.onRefreshLoadMore(this);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) pull = 0;
        return true;
    }
}
