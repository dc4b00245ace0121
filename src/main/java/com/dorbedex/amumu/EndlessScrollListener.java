/*
 * Scroll listener that calls onLoadMore for the next page when at most visibleThreshold items lie
 * below the visible ones. A rise in item count marks the pending page as arrived, and a drop
 * restarts counting from initialPage.
 */
package com.dorbedex.amumu;

import android.widget.AbsListView;

abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private boolean loading = true;
    private int visibleThreshold = 10;
    private int initialPage = 0;
    private int currentPage = -1;
    private int previousTotal = 0;

    public abstract void onLoadMore(int page, int totalItemCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (totalItemCount < previousTotal) {
            currentPage = initialPage;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // Example: the first bind of 20 items sets previousTotal to 20 and moves currentPage from
        // -1 to 0, so page 1 is requested next.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
