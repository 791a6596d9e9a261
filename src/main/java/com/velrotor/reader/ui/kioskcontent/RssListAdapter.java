/*
 * Lists RSS items inside a card, with optional trailing buttons to shrink or expand the list and
 * to open the full RSS screen. When collapsed is false only the first item is shown; when it is
 * true, up to 20 are shown. Row count and view types are derived from the collapsed flag and two
 * button flags, and toggleCollapsed flips the state and redraws every row.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.RssActivity;
import com.velrotor.reader.ui.RssCardHelper;

import java.util.List;

public class RssListAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final BaseActivity activity;
    private final Provisional provisional;
    private final List<FullRSS> rssItems;
    /**
     * Cap on RSS rows shown; it also gives the collapse-button threshold, since maxVisibleItems/10
     * is 2.
     */
    private final int maxVisibleItems = 20;
    private boolean hasCollapseButton;
    private boolean collapsed;
    private boolean hasMoreItemsButton;
    private final OnListCollapsedListener collapseListener;
    private final Resources resources;
    private final RssCardHelper cardHelper;


    public RssListAdapter(BaseActivity activity,
                          Provisional provisional,
                          List<FullRSS> rssItems,
                          boolean showAll,
                          OnListCollapsedListener collapseListener) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.provisional = provisional;
        this.rssItems = rssItems;
        // With 5 items and no showAll: collapsed is false, there is a collapse button and no more
        // button, so one item plus the button is shown. With 30 items and showAll: collapsed is
        // true, there is no collapse button and there is a more button, so 20 items plus that
        // button are shown.
        this.collapsed = rssItems.size() <= 2 || showAll;
        this.hasCollapseButton = this.rssItems.size() > maxVisibleItems/10 && !showAll;
        this.hasMoreItemsButton = this.rssItems.size() > maxVisibleItems && showAll;
        this.collapseListener = collapseListener;
        this.cardHelper = new RssCardHelper(this.activity);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false);
                return new RssCardViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_left_image, parent, false);
                return new RssCardViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_text_only, parent, false);
                return new RssCardViewHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_expand_collapse_button, parent, false);
                viewHolder = new ListButtonViewHolder(view);
                ((ListButtonViewHolder)viewHolder).button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After toggling, a list reduced to one item reports the RSS label to the
                        // listener as the selected category.
                        toggleCollapsed();
                        if (!collapsed && collapseListener != null) {
                            collapseListener.onCategorySelected(Application.getAppResources().getString(R.string.rss));
                        }
                    }
                });
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_more_items_button, parent, false);
                viewHolder = new ListButtonViewHolder(view);
                ((ListButtonViewHolder) viewHolder).button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the RSS screen; no extras are passed.
                        final Intent intent = new Intent(activity, RssActivity.class);
                        activity.startActivity(intent);
                    }
                });
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int listPosition) {
        if (viewHolder instanceof RssCardViewHolder) {
            RssCardViewHolder rssCardViewHolder = (RssCardViewHolder) viewHolder;
            cardHelper.bind(rssItems.get(listPosition), rssItems, provisional, rssCardViewHolder, false);
        }

        // Only the collapse button gets text on bind: "collapse" while the list is long, and "show
        // all news" while it shows one item.
        if (viewHolder instanceof ListButtonViewHolder) {
            int viewType = getItemViewType(listPosition);
            if (viewType == 4) {
                ListButtonViewHolder viewHolderButton = (ListButtonViewHolder)viewHolder;
                viewHolderButton.button.setText(collapsed ? resources.getString(R.string.collapse) :
                        resources.getString(R.string.show_all_news));
            }
        }
    }

    @Override
    public int getItemCount() {
        int nItems = 0;
        if (!collapsed) {
            nItems = 1;
        } else {
            // Don't show more than 20 rss items
            if (rssItems.size() > maxVisibleItems) {
                nItems = hasMoreItemsButton ? 1 : 0;
                nItems += maxVisibleItems;
            } else {
                nItems = rssItems.size();
            }
        }

        nItems += hasCollapseButton ? 1 : 0;
        return nItems;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        // Buttons take the last positions, collapse last and more just before it. Every earlier
        // position indexes rssItems directly, which stays in range because item rows never exceed
        // the list size or 20.
        if (hasCollapseButton && position == getItemCount()-1) {
            viewType = 4;
        } else if (hasMoreItemsButton && position == getItemCount() - (hasCollapseButton ? 2 : 1)) {
            viewType = 5;
        } else {
            FullRSS rss = rssItems.get(position);
            if (rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {
                viewType = getImageLayoutType(rss);
            } else {
                viewType = 3;
            }
        }
        return viewType;
    }

    /**
     * Near-square or tall images, with width under 1.1 times height, use the left-image layout:
     * 100x100 gives 100 < 110, so type 2, while 200x100 gives type 1. Sizes of 0 fall back to type
     * 1.
     */
    protected int getImageLayoutType(FullRSS rss) {
        FullRSS.ImageSize size = rss.getImageSize();
        int layoutType;
        if (size.width > 0 && size.height > 0 && size.width < size.height * 1.1f) {
            layoutType = 2;
        } else {
            layoutType = 1;
        }
        return layoutType;
    }

    /**
     * The more button appears only while the full list is shown and there are more than 20 items;
     * notifyDataSetChanged is needed because the row count changes.
     */
    void toggleCollapsed() {
        collapsed = !collapsed;
        hasMoreItemsButton = rssItems.size() > maxVisibleItems && collapsed;
        notifyDataSetChanged();
    }
}
