/*
 * Binds the RSS card of a category list: a header with the RSS label and a nested vertical list
 * driven by a fresh RssListAdapter. Tapping the header toggles that list between one item and the
 * full list unless showAll is set. refreshCard redraws the nested list without rebuilding it.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import android.support.v7.widget.DividerItemDecoration;

import java.util.List;

public class RssListCardHelper {
    private BaseActivity activity;
    /**
     * Holds the layout manager of the most recently bound card; each bind replaces it.
     */
    private LinearLayoutManager layoutManager;
    private final Provisional provisional;
    private final List<FullRSS> rssItems;

    public RssListCardHelper(BaseActivity activity, Provisional provisional, List<FullRSS> rssItems) {
        this.activity = activity;
        this.provisional = provisional;
        this.rssItems = rssItems;
    }

    public void bindCard(final CategoryListCardViewHolder holder, final boolean showAll,
                         OnListCollapsedListener listener) {
        String category = Application.getAppResources().getString(R.string.rss);

        // An empty RSS label hides the header entirely.
        if (!TextUtils.isEmpty(category)) {
            holder.categoryTitle.setVisibility(View.VISIBLE);
            holder.categoryTitle.setText(category);
            holder.categoryTitle.setBackgroundColor(Application.getAppResources().getColor(R.color.breaking_news));
        } else {
            holder.categoryTitle.setVisibility(View.GONE);
        }

        holder.categoryTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is read from the holder at tap time, so after a rebind the tap acts
                // on the adapter set below rather than an older one.
                RssListAdapter adapter = (RssListAdapter) holder.recyclerView.getAdapter();
                if (adapter != null && !showAll) {
                    adapter.toggleCollapsed();
                }
            }
        });

        // A new layout manager and adapter are set on every bind, so a recycled holder never keeps
        // the previous card's list state.
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        // The divider is added only once, so a recycled holder keeps a single divider when it is
        // bound again.
        if (holder.recyclerView.getItemDecorationCount() == 0) {
            holder.recyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.VERTICAL));
        }

        RssListAdapter adapter = new RssListAdapter(activity, provisional, rssItems, showAll, listener);
        holder.recyclerView.setAdapter(adapter);
    }

    /**
     * Call only after bindCard has set an adapter on this holder.
     */
    public void refreshCard(CategoryListCardViewHolder holder) {
        holder.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
