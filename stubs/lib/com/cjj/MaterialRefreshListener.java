package com.cjj;

/**
 * Stand-in for the listener of the MaterialRefreshLayout library, which no registry here serves.
 */
public interface MaterialRefreshListener {
    void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);
}
