package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose items are grouped under headers: adjacent items with the same header id share
 * one header.
 */
public interface StickyRecyclerHeadersAdapter {
    /**
     * Equal ids on adjacent positions form one group. The decoration also caches header views by
     * this id.
     */
    long getHeaderId(int position);

    RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent);

    /**
     * A header is bound once per id, with whichever position first needed it, so its content must
     * depend only on the id.
     */
    void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemCount();
}
