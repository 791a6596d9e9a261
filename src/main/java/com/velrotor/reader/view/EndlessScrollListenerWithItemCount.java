package com.velrotor.reader.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for more items when the last visible item comes within a few of the end of the list, until
 * the list holds the total item count (the loading row counts as one item).
 */
public abstract class EndlessScrollListenerWithItemCount extends RecyclerView.OnScrollListener {

    private static final int threshold = 2;
    private final LinearLayoutManager layoutManager;
    private int totalItemCount;

    public EndlessScrollListenerWithItemCount(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        // With 20 items this passes from last visible position 17 on; it fires on every scroll
        // there, so receivers must ignore repeats.
        if (itemCount == 0 || layoutManager.findLastVisibleItemPosition() + threshold < itemCount - 1) {
            return;
        }
        // The loading row makes the list one longer than the items, so a count past the total
        // means all are loaded; before setTotalItemCount the total is 0 and any non-empty list
        // counts as ended.
        if (itemCount > totalItemCount) {
            onEndReached();
        } else {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();

    public abstract void onEndReached();
}
