/*
 * Feeds a RecyclerView with kiosk cards: provisional front-page cards, an optional demo-issue card
 * and an optional loading-more footer. Positions run through the header slots, then the
 * provisionals with the demo card in the second slot after the headers, and finally the footer.
 * getItemViewType, toProvisionalIndex and getItemCount must stay in step with that layout. Binding
 * hands each card to FrontPageCardHelper, SectionsCardHelper or DemoCardHelper. The demo helper
 * calls back removeDemoFromAdapter, which drops the card and records that the demo catalog was
 * downloaded.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;

import java.util.ArrayList;

public class KioskGridAdapter extends RecyclerView.Adapter implements DemoCardHelper.RemoveDemoCallback {


    protected ArrayList<Provisional> items = new ArrayList<Provisional>();
    /**
     * Number of positions before the first provisional; toProvisionalIndex subtracts it.
     */
    protected int headerCount = 0;
    /**
     * Visibility state of the footer spinner, set through setLoadingMore.
     */
    protected boolean loadingMore = false;
    protected BaseActivity activity;
    protected final Resources resources;
    /**
     * Non-null while the demo card is shown; it adds one position to the count.
     */
    protected Provisional demoProvisional;
    /**
     * Created in the constructor, so posted work runs on that thread's looper.
     */
    private final Handler handler;
    protected final boolean sectionsEnabled;
    protected final boolean hasLoadingMoreItem;

    public KioskGridAdapter(BaseActivity activity, ArrayList<Provisional> items, Provisional demoProvisional,
                            boolean sectionsEnabled, boolean hasLoadingMoreItem) {
        this.activity = activity;
        this.resources = Application.getAppResources();
        this.items = items;
        this.demoProvisional = demoProvisional;
        this.sectionsEnabled = sectionsEnabled;
        this.hasLoadingMoreItem = hasLoadingMoreItem;
        this.handler = new Handler();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createViewHolderForType(viewGroup, type);
    }

    /**
     * Type codes: 1 is front page only, 4 is front page with sections, 5 is the bookmarked title
     * card, 3 is the demo card, and 2 or any unknown type is the loading-more footer.
     */
    public ViewHolder createViewHolderForType(ViewGroup viewGroup, int type) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = null;
        ViewHolder viewHolder = null;
        switch (type) {
            case 1:
                view = inflater.inflate(R.layout.kiosk_frontpage_with_text_item_frontpage_only, viewGroup, false);
                viewHolder = new FrontPageCardViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.kiosk_frontpage_with_text_item_frontpage_and_sections, viewGroup, false);
                viewHolder = new FrontPageCardViewHolder(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.kiosk_frontpage_title, viewGroup, false);
                viewHolder = new FrontPageCardViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.demo_issue_card, viewGroup, false);
                viewHolder = new DemoCardViewHolder(view);
                break;
            case 2:
            default:
                view = inflater.inflate(R.layout.kiosk_loading_more_item, viewGroup, false);
                viewHolder = new LoadingMoreViewHolder(view);
                break;
        }
        return viewHolder;
    }

    public void bindViewHolder(ViewHolder viewHolder, int pos) {
        // Types 1 and 5 bind only the front page; type 4 also sets up sections on the same holder.
        int viewType = getItemViewType(pos);
        switch (viewType) {
            case 1:
            case 5: {
                int provisionalIndex = toProvisionalIndex(pos);
                Provisional prov = items.get(provisionalIndex);
                FrontPageCardHelper frontPageCardHelper = new FrontPageCardHelper(activity, prov);
                FrontPageCardViewHolder frontPageCardViewHolder = (FrontPageCardViewHolder) viewHolder;
                frontPageCardHelper.bindCard(frontPageCardViewHolder, false);
            }
            break;
            case 4: {
                int provisionalIndex = toProvisionalIndex(pos);
                Provisional prov = items.get(provisionalIndex);
                FrontPageCardHelper frontPageCardHelper = new FrontPageCardHelper(activity, prov);
                FrontPageCardViewHolder frontPageCardViewHolder = (FrontPageCardViewHolder) viewHolder;
                frontPageCardHelper.bindCard(frontPageCardViewHolder, false);

                SectionsCardHelper sectionsCardHelper = new SectionsCardHelper(activity, prov);
                sectionsCardHelper.setUpSections(frontPageCardViewHolder);
            }
            break;
            case 2:
                LoadingMoreViewHolder loadingMoreVievHolder = (LoadingMoreViewHolder) viewHolder;
                // The footer stays in the list and only toggles visibility, so the item count
                // never depends on loadingMore.
                loadingMoreVievHolder.loadingView.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
                break;
            case 3: {
                DemoCardHelper demoCardHelper = new DemoCardHelper(activity);
                DemoCardViewHolder cardViewHolder = (DemoCardViewHolder) viewHolder;
                demoCardHelper.bind(cardViewHolder, this, demoProvisional);
            }
            break;
        }
    }

    /**
     * With headerCount 0 and a demo, position 0 is item 0, 1 is the demo and 2 is item 1. Without
     * a demo, position p is item p. It must not be given the demo position itself.
     */
    protected int toProvisionalIndex(int adapterPosition) {
        // If the demo card is present we need to take it into account..
        if ( demoProvisional != null ) {
            // the demo card sits at headerCount + 1, so later positions shift by one
            if ( adapterPosition > (headerCount + 1) ) {
                adapterPosition -= 1;
            }
        }
        // Provisionals starts at headerCount.
        // E.g. first provisional is at position headerCount
        return adapterPosition - headerCount;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // Posting runs the change notification after the current call returns. A call made during
        // a RecyclerView layout or scroll pass therefore does not notify in the middle of it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The footer is the last position whenever hasLoadingMoreItem is set.
                notifyItemChanged(getItemCount() - 1);
            }

        });
    }

    /**
     * With headerCount 0, two items, a demo and a footer, the count is 4: item 0, demo, item 1,
     * footer. With no items, only the demo and the footer remain, at positions 0 and 1.
     */
    @Override
    public int getItemViewType(int pos) {
        // The demo check comes first, so the demo card keeps its slot (headerCount+1, or
        // headerCount when there are no provisionals) even when that is also the last position.
        if ( demoProvisional != null && pos == headerCount + Math.min(1, items.size()) ) {
            // the second card is the demo card!
            return 3;
        } else if ( hasLoadingMoreItem && pos >= getItemCount() - 1 ) {
            // the loading-more item is always the last position
            return 2;
        } else {
            return getProvisionalViewType(pos);
        }
    }

    /**
     * A bookmarked provisional always gets the title card. The sections layout also needs
     * sectionsEnabled and more than one front page.
     */
    protected int getProvisionalViewType(int pos) {
        Provisional item = items.get(toProvisionalIndex(pos));
        if ( item.getBookmarked() ) {
            return 5;
        } else {
            if ( sectionsEnabled && item.getFrontPages().length > 1 ) {
                return 4;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must match the slots that getItemViewType hands out: headers, provisionals, the optional
        // footer and the optional demo card.
        return headerCount + items.size() + (hasLoadingMoreItem ? 1 : 0) + (demoProvisional == null ? 0 : 1);
    }

    @Override
    public void removeDemoFromAdapter() {
        // Rebinds all positions so the layout loses the demo slot.
        notifyDataSetChanged();
        demoProvisional = null;
        // KioskFragmentPagerAdapter checks this same flag before passing a demo provisional to new
        // grids, so the demo is not offered again.
        ReaderPreferenceUtilities.putBooleanAsync("has_demo_catalog_been_downloaded", true);

    }
}
