/*
 * Caches one measured header view per header id and uses it in two passes. getItemOffsets reserves
 * the header's height above each item that starts a group, and onDrawOver paints the headers into
 * those gaps after the children, pinning the topmost one. The adapter must also be a
 * RecyclerView.Adapter, because the constructor casts it to register an observer that empties the
 * cache. Group boundaries come only from comparing the header ids of neighbouring positions.
 */
package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Draws a header above the first item of each group of a vertical list; the header of the group at
 * the top sticks there until the next group's header pushes it up.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter adapter;
    /**
     * Keyed by header id, so every position with that id reuses one view, bound with the data of
     * the first position that asked for it.
     */
    private final HashMap<Long, View> headers = new HashMap<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
        ((RecyclerView.Adapter) adapter).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only a full onChanged clears the cache; range notifications keep the views
                // already built.
                headers.clear();
            }
        });
    }

    private boolean startsGroup(int position) {
        // Position 0 always starts a group. For example, ids 5, 5, 7 start groups at positions 0
        // and 2.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private View getHeaderView(RecyclerView parent, int position) {
        long id = adapter.getHeaderId(position);
        View header = headers.get(id);
        if (header == null) {
            RecyclerView.ViewHolder holder = adapter.createHeaderViewHolder(parent);
            adapter.bindHeaderViewHolder(holder, position);
            header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The header is measured to the list's inner width and laid out at 0,0, since
            // onDrawOver moves the canvas to place it.
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // The height spec is unspecified, so a WRAP_CONTENT header measures to its content.
            header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED), 0, header.getLayoutParams().height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(id, header);
        }
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no offset.
        outRect.set(0, position != RecyclerView.NO_POSITION && startsGroup(position) ? getHeaderView(parent, position).getHeight() : 0, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int top = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The first visible child always gets a header, even in mid-group, and that header is
            // the sticky one; later children get one only when they start a group.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !startsGroup(position))) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int y = child.getTop() - header.getHeight();
            if (i == 0) {
                // The top group's header sticks, and is pushed up by the next group's header.
                y = Math.max(y, top);
                for (int j = 1; j < parent.getChildCount(); j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && adapter.getHeaderId(nextPosition) != adapter.getHeaderId(position)) {
                        // Example: padding top 0, sticky header 40 high, next group's child top at
                        // 60 with a 40-high header gives min(0, 60 - 40 - 40) = -20, so the sticky
                        // header is pushed 20 px up.
                        y = Math.min(y, next.getTop() - getHeaderView(parent, nextPosition).getHeight() - header.getHeight());
                        break;
                    }
                }
            }
            // save and restore keep this translation from carrying over to the next header.
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), y);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
