/*
 * A pulled-down view shows a plain text label that appears without the view following the finger,
 * unlike the library's animated header.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Android-PullToRefresh library, which no registry here serves: a holder of one
 * refreshable view whose pull down, with that view at its top, calls onPullDownToRefresh. A label
 * above it tells the pull and the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /**
         * Never called in this stub; the library calls it for a pull from the end when its mode
         * allows.
         */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The texts of the label above the view.
     */
    public class LoadingLayoutProxy {
        private CharSequence pullLabel = "Pull to refresh", releaseLabel = "Release to refresh", refreshingLabel = "Loading", lastUpdatedLabel = "";

        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedLabel = label;
        }

        public void setPullLabel(CharSequence label) {
            pullLabel = label;
        }

        public void setRefreshingLabel(CharSequence label) {
            refreshingLabel = label;
        }

        public void setReleaseLabel(CharSequence label) {
            releaseLabel = label;
        }
    }

    private final T refreshableView;
    private final TextView header;
    private final LoadingLayoutProxy proxy = new LoadingLayoutProxy();
    private OnRefreshListener2<T> listener;
    private boolean pulling, refreshing;
    private float downY;
    private final int slop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setVisibility(GONE);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Views given in the layout go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) refreshableView).addView(child, params);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return proxy;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling && !refreshing
                && ev.getY() - downY > slop && !refreshableView.canScrollVertically(-1)) {
            pulling = true;
            header.setText(proxy.pullLabel + "\n" + proxy.lastUpdatedLabel);
            header.setVisibility(VISIBLE);
        }
        return pulling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Any move after the touch slop shows the release label and any release refreshes, whereas
        // the library cancels a release short of its header height.
        if (pulling && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            header.setText(proxy.releaseLabel);
        } else if (pulling && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            pulling = false;
            refreshing = true;
            header.setText(proxy.refreshingLabel);
            if (listener != null) listener.onPullDownToRefresh(this);
        }
        return true;
    }
}
