/*
 * Calls onLoadMore with increasing page numbers as the user scrolls near the end of a grid.
 */
package com.doratv.video.util;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page once the last visible item nears the end, and again only after the list grew. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int THRESHOLD = 2;
    private final GridLayoutManager layoutManager;
    private int page = 1, previousTotal;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // Example: with 12 items the call fires once the last visible index reaches 10, passing
        // page 2 and 12. It then stays silent until the count grows past 12.
        if (total > previousTotal && layoutManager.findLastVisibleItemPosition() >= total - THRESHOLD) {
            previousTotal = total;
            onLoadMore(++page, total);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
