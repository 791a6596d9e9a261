/*
 * Lists teasers as cards, choosing among three layouts by which images each teaser has, and may
 * append one expand/collapse button row after them. The expanded flag decides the row count; a
 * collapsed list shows only the first teaser plus the button. Tapping the button flips the flag
 * and redraws every row. On collapse it also tells the listener the first teaser's category. Card
 * content is bound by one shared ArticleTeaserCardHelper.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;

import java.util.List;

/* A list view of the teasers in a particular category. Lists with more than two teasers can be collapsed, in which case only the first teaser
 * and an expand button are displayed.
 */
public class TeaserListAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * View type ids; they must stay distinct because onCreateViewHolder switches on them.
     */
    private static final int TEXT_ONLY = 3;
    private static final int IMAGE_LEFT = 2;
    private static final int IMAGE_TOP = 1;
    private static final int EXPAND_COLLAPSE_BUTTON = 4;

    private final List<Teaser> teasers;
    private final ArticleTeaserCardHelper teaserCardHelper;
    private final boolean hasExpandButton;
    private final Resources resources;
    private final OnListCollapsedListener collapsedListener;
    private boolean expanded;

    public TeaserListAdapter(BaseActivity activity, Provisional provisional, List<Teaser> teasers, boolean startExpanded, OnListCollapsedListener listener) {
        this.teasers = teasers;
        // With three or more teasers and startExpanded false, the list starts collapsed and gets a
        // button. Two or fewer always start expanded with no button. A list that starts expanded
        // never gets a button, so it can never collapse.
        this.expanded = (teasers.size() <= 2) || startExpanded;
        this.hasExpandButton = (teasers.size() > 2) && !startExpanded;
        resources = Application.getAppResources();
        teaserCardHelper = new ArticleTeaserCardHelper(activity, provisional);
        teaserCardHelper.setVisible(false);
        collapsedListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder;
        View v;
        switch (viewType) {
            case IMAGE_TOP:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.teaser_item_top_image, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;
            case IMAGE_LEFT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.teaser_item_left_image, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;
            case TEXT_ONLY:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.teaser_item_text_only, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;
            case EXPAND_COLLAPSE_BUTTON:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_list_expand_collapse_button, parent, false);
                holder = new ListButtonViewHolder(v);
                ((ListButtonViewHolder) holder).button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleExpanded();
                        // After the toggle, expanded being false means the list was just
                        // collapsed. The button exists only with more than two teasers, so the
                        // size check always passes here.
                        if (!expanded) {
                            if (collapsedListener != null && teasers.size() > 0) {
                                collapsedListener.onListCollapsed(teasers.get(0).getCategory());
                            }
                        }
                    }
                });
                break;
            default:
                holder = new TeaserCardViewHolder(null);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof TeaserCardViewHolder) {
            // Teaser rows use the adapter position as the list index, which holds because the
            // button row is always last.
            teaserCardHelper.bind(teasers.get(position), (TeaserCardViewHolder) holder);
        }
        if (holder instanceof ListButtonViewHolder) {
            ((ListButtonViewHolder) holder).button.setText(expanded ?
                    resources.getString(R.string.collapse) :
                    resources.getString(R.string.showAllArticles, teasers.size()));
        }
    }

    @Override
    public int getItemCount() {
        // Five teasers give 1 + 1 = 2 rows when collapsed and 5 + 1 = 6 when expanded; two teasers
        // give 2 + 0 = 2.
        return (expanded ? teasers.size() : 1) + (hasExpandButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (hasExpandButton && position == getItemCount() - 1) {
            viewType = EXPAND_COLLAPSE_BUTTON;
        } else {
            Teaser teaser = teasers.get(position);
            // A landscape or square image wins over a portrait one; a teaser with no image gets
            // the text-only layout.
            if (teaser.getLandscapeImage() != null || teaser.getSquareImage() != null) {
                viewType = IMAGE_TOP;
            } else if (teaser.getPortraitImage() != null) {
                viewType = IMAGE_LEFT;
            } else {
                viewType = TEXT_ONLY;
            }
        }
        return viewType;
    }

    void toggleExpanded() {
        expanded = !expanded;
        // A full refresh is used because both the row count and the button label change.
        notifyDataSetChanged();
    }
}
