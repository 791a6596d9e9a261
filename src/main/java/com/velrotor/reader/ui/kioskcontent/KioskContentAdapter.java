/*
 * Feeds a RecyclerView kiosk screen from several sources: a front page, an optional demo card, an
 * appendix card, web view URLs, YouTube items, RSS items and article teasers. The constructor
 * reads the configuration and sources, then buildPositionTypeMap flattens them into
 * mPositionTypeList, a list of KioskItem entries that each hold a view type and an index into the
 * matching source list. getItemViewType, onCreateViewHolder and onBindViewHolder all read that
 * list, inflating a layout per type and handing binding to card helpers or the
 * KioskContentFactory. The filter methods and removeDemoFromAdapter replace or edit the list and
 * then notify the RecyclerView, while the update methods send KioskItem payloads that trigger a
 * lighter read-state rebind.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.config.JSONHelper;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.UserConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the demo card's removal callback, so the DemoCardHelper bound in onBindViewHolder can
 * call removeDemoFromAdapter on this adapter.
 */
@Keep
public class KioskContentAdapter extends RecyclerView.Adapter<ViewHolder>
        implements DemoCardHelper.RemoveDemoCallback {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from each other, and teaser and RSS cards each have three variants chosen by
     * which images an item has.
     */
    protected static final int RSS_CARD_TOP_IMAGE_TYPE = 5;
    protected static final int TEASER_CARD_TOP_IMAGE_TYPE = 2;
    protected static final int TEASER_CARD_LEFT_IMAGE_TYPE = 7;
    protected static final int TEASER_CARD_TEXT_ONLY_TYPE = 11;
    protected static final int RSS_CARD_LEFT_IMAGE_TYPE = 9;
    protected static final int RSS_CARD_TEXT_ONLY_TYPE = 6;
    protected static final int WEB_VIEW_CARD_TYPE = 3;
    protected static final int VIDEO_CARD_TYPE = 4;
    protected static final int FRONT_PAGE = 1;
    protected static final int FRONT_PAGE_WITH_SECTIONS = 10;
    protected static final int DEMO_CARD_TYPE = 8;
    protected static final int APPENDIX_CARD_TYPE = 12;

    private static final String TAG = KioskContentAdapter.class.getSimpleName();

    protected final BaseActivity mActivity;
    protected final Resources mResources;
    protected LayoutInflater mInflater;
    /**
     * Source of the front page card; when it is null no front page item is added, and
     * getFrontPageType is never reached for it.
     */
    protected Provisional mProvisional;
    protected boolean mIsFirstKioskTab;
    /**
     * Shared with the caller: every KioskItem.index for teaser and RSS cards points into these
     * lists, so their order must not change while the position list is in use.
     */
    protected final List<Teaser> mTeasers;
    protected final List<FullRSS> mRssItems;
    protected List<YoutubeContentItem> mListOfYoutubeItems;
    /**
     * Read once from resources and used only as the start offset of the slide-in animation.
     */
    protected final int mCardHeight;
    /**
     * Highest adapter position that has played the slide-in animation; starting at 3 keeps
     * positions 0 to 3 from ever animating.
     */
    protected int lastPositionAnimated = 3;
    /**
     * Per-user override block from AppConfig, read in the constructor for the sections flag and
     * the web view URLs.
     */
    protected final JSONObject mConfig;
    protected final String[] mWebViewUrls;
    protected final boolean mIsSectionsUnderCoverCard;
    protected final RssCardHelper mRssCardHelper;
    /**
     * Flat list that backs every adapter method, so getItemCount is its size; buildPositionTypeMap
     * and the filters replace it as a whole.
     */
    protected List<KioskItem> mPositionTypeList;
    /**
     * Stays empty when no teasers are given, which makes every setCategoryFilter call fall back to
     * the full list.
     */
    protected List<String> mCategories = new ArrayList<>();
    protected KioskContentFactory mKioskContentFactory;
    protected Provisional mDemoProvisional;
    protected List<Provisional> mAppendixProvisionals;

    public KioskContentAdapter(BaseActivity activity, Provisional provisional,
                               List<Teaser> teasers,
                               List<YoutubeContentItem> youtubeContentItems,
                               List<FullRSS> rssItems, boolean isFirstKioskTab,
                               Provisional demoProvisional, List<Provisional> appendixProvisionals) {
        // mConfig must be set first because the sections flag and web view URLs below read it; any
        // key missing from the override falls back to a resource default.
        mConfig = AppConfig.getConfig().getOverrides().get(UserConfig.getConfigKey());
        mActivity = activity;
        mResources = Application.getAppResources();
        mInflater = LayoutInflater.from(mActivity);
        mProvisional = provisional;
        mIsFirstKioskTab = isFirstKioskTab;
        mTeasers = teasers;
        mRssItems = rssItems;
        mListOfYoutubeItems = youtubeContentItems;
        mCardHeight = mResources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        mDemoProvisional = demoProvisional;
        mAppendixProvisionals = appendixProvisionals;
        mIsSectionsUnderCoverCard = mConfig.optBoolean("show_sections_under_cover_card", mResources.getBoolean(R.bool.show_sections_under_cover_card));
        // Example: an override without a "web_views" key uses the R.array.kiosk_web_views resource
        // array.
        if (mConfig.has("web_views")) {
            mWebViewUrls = JSONHelper.toStringArray(mConfig.optJSONArray("web_views"));
        } else {
            mWebViewUrls = mResources.getStringArray(R.array.kiosk_web_views);
        }

        if (mTeasers != null) {
            mCategories = GetTeaserContent.getTeaserKeys(mTeasers);
        }

        // The factory and the RSS helper are created before buildPositionTypeMap, and that method
        // reads every field set above, so this order must be kept.
        mKioskContentFactory = new KioskContentFactory(mActivity, mProvisional, mTeasers, mAppendixProvisionals);

        mRssCardHelper = getRssCardHelper();

        mPositionTypeList = buildPositionTypeMap();
    }

    public List<String> getCategories() {
        return mCategories;
    }

    /**
     * One adapter row: its view type, its index into the source list for that type (-1 for front
     * page, demo and appendix cards, which have no list entry) and whether the card spans every
     * grid column.
     */
    protected static class KioskItem {
        public int viewType;
        public int index;
        public boolean fullSpan = false;

        public KioskItem(int viewType) {
            this.viewType = viewType;
        }

        public KioskItem(int viewType, int index) {
            this(viewType);
            this.index = index;
        }

        public KioskItem(int viewType, int index, boolean fullSpan) {
            this(viewType, index);
            this.fullSpan = fullSpan;
        }
    }

    /**
     * Header cards come first in a fixed order (front page, demo, appendix), then content types
     * are interleaved, with resource priorities deciding how soon each type starts.
     */
    protected List<KioskItem> buildPositionTypeMap() {
        Resources res = mResources;
        int webViewPriority = res.getInteger(R.integer.card_priority_webview);
        int youtubePriority = res.getInteger(R.integer.card_priority_youtube);
        int rssPriority = res.getInteger(R.integer.card_priority_rss);
        int articleTeaserPriority = res.getInteger(R.integer.card_priority_article_teaser);

        // Setup content lists
        int howMuchYouTube = 0;
        int howMuchTeaser = 0;
        int howMuchRss = 0;
        int howMuchWebView = 0;

        int currentYouTube = 0;
        int currentTeaser = 0;
        int currentRss = 0;
        int currentWebView = 0;
        // A null source counts as empty, so it never adds cards and never keeps the loop running.
        if (mListOfYoutubeItems != null) {
            howMuchYouTube = mListOfYoutubeItems.size();
        }
        if (mTeasers != null) {
            howMuchTeaser = mTeasers.size();
        }
        if (mRssItems != null) {
            howMuchRss = mRssItems.size();
        }
        if (mWebViewUrls != null) {
            howMuchWebView = mWebViewUrls.length;
        }

        List<KioskItem> list = new ArrayList<>();

        if (mProvisional != null) {
            int viewType = getFrontPageType();
            list.add(new KioskItem(viewType, -1, false));
        }

        // The demo card appears only in the first kiosk tab and only until the preference records
        // that the demo catalog was downloaded.
        boolean showDemoCard = mDemoProvisional != null
                && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);

        if (mIsFirstKioskTab && showDemoCard) {
            list.add(new KioskItem(DEMO_CARD_TYPE, -1));
        }

        // The appendix card is added once for the whole list, and only when there is at least one
        // appendix provisional.
        if (mAppendixProvisionals != null && mAppendixProvisionals.size() > 0) {
            list.add(new KioskItem(APPENDIX_CARD_TYPE, -1));
        }

        boolean addWebView = true;
        // When web views are limited to the first tab, other tabs still step through the URLs
        // below without adding cards, so the loop can end.
        if (mResources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab) && !mIsFirstKioskTab) {
            addWebView = false;
        }

        // Interleave the content types according to their configured card priorities
        int position = 1;
        // position counts steps. A type joins once position reaches its priority, and from then on
        // each pass gives every joined type one slot in the order web view, YouTube, RSS, teaser;
        // position grows even after that type has run out. Example with teaser 1 and the others 3:
        // pass one adds a teaser (position 2), pass two adds a teaser (3), and pass three adds a
        // web view, video, RSS card and teaser (7). Position only grows when a check passes, so
        // the loop relies on at least one priority being 1 or lower.
        while (currentYouTube < howMuchYouTube || currentRss < howMuchRss || currentTeaser < howMuchTeaser || currentWebView < howMuchWebView) {
            if (position >= webViewPriority) {
                if (currentWebView < howMuchWebView) {
                    if (addWebView) {
                        currentWebView = addWebViewCard(currentWebView, list);
                    } else {
                        currentWebView++;
                    }
                }
                position++;
            }
            if (position >= youtubePriority) {
                if (currentYouTube < howMuchYouTube) {
                    list.add(new KioskItem(VIDEO_CARD_TYPE, currentYouTube++));
                }
                position++;
            }
            if (position >= rssPriority) {
                if (currentRss < howMuchRss) {
                    currentRss = addRssCard(currentRss, list);
                }
                position++;
            }
            if (position >= articleTeaserPriority) {
                if (currentTeaser < howMuchTeaser) {
                    currentTeaser = addTeaserCard(currentTeaser, list);
                }
                position++;
            }
        }
        return list;
    }

    /**
     * Picks the layout from the teaser's images: a landscape or square image gives a top image, a
     * portrait image alone gives a left image, and no image gives text only. Returns current plus
     * one, because the post-increment stores the old index in the KioskItem; the caller uses it as
     * the next index.
     */
    protected int addTeaserCard(int current, List<KioskItem> list) {
            Teaser teaser = mTeasers.get(current);
        int viewType;
        if(teaser.getLandscapeImage() != null || teaser.getSquareImage() != null) {
            viewType = TEASER_CARD_TOP_IMAGE_TYPE;
        } else if( teaser.getPortraitImage() != null) {
            viewType = TEASER_CARD_LEFT_IMAGE_TYPE;
        } else {
            viewType = TEASER_CARD_TEXT_ONLY_TYPE;
        }
        list.add(new KioskItem(viewType, current++));
        return current;
    }

    protected int addRssCard(int current, List<KioskItem> list) {
        int viewType = getRssCardType(mRssItems.get(current));
        list.add(new KioskItem(viewType, current++));
        return current;
    }

    /**
     * An image narrower than 1.1 times its height goes on the left, while wider images or images
     * of unknown size go on top. Example: 100x100 gives 100 < 110, a left image; 200x100 gives 200
     * < 110 false, a top image; a width of 0 also gives a top image. A null or empty URL gives
     * text only.
     */
    protected int getRssCardType(FullRSS item) {
        if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
            FullRSS.ImageSize size = item.getImageSize();
            if (size.width > 0 && size.height > 0 && size.width < size.height * 1.1f) {
                return RSS_CARD_LEFT_IMAGE_TYPE;
            } else {
                return RSS_CARD_TOP_IMAGE_TYPE;
            }
        } else {
            return RSS_CARD_TEXT_ONLY_TYPE;
        }
    }

    protected int addWebViewCard(int current, List<KioskItem> list) {
        // The full-span flag comes from R.bool.kiosk_web_view_full_span and is applied in
        // onBindViewHolder through setFullSpan.
        list.add(new KioskItem(WEB_VIEW_CARD_TYPE, current++, mResources.getBoolean(R.bool.kiosk_web_view_full_span)));
        return current;
    }

    // Removes the demo card and remembers that the demo catalog has been downloaded.
    @Override
    public void removeDemoFromAdapter() {
        // Scans by view type for the first demo entry; notifyDataSetChanged then rebinds every
        // visible card.
        int itemToRemove = 0;
        for (int i = 0; mPositionTypeList.size() > i; i++) {
            if (mPositionTypeList.get(i).viewType == DEMO_CARD_TYPE) {
                itemToRemove = i;
                break;
            }
        }
        mPositionTypeList.remove(itemToRemove);
        notifyDataSetChanged();

        // With the flag stored, later buildPositionTypeMap calls, including the one in
        // setCategoryFilter, no longer add the demo card.
        ReaderPreferenceUtilities.putBooleanAsync("has_demo_catalog_been_downloaded", true);
    }

    /**
     * Notifies only teaser rows whose teaser is now read, passing the KioskItem as the payload so
     * the payload overload of onBindViewHolder only reapplies read dimming instead of doing a full
     * rebind. Indexes outside the current teaser list are skipped.
     */
    public void updateArticleTeasers() {
        for (int i = 0; i < getItemCount(); i++) {
            KioskItem item = mPositionTypeList.get(i);
            if (!isTeaserType(item)) {
                continue;
            }

            Teaser teaser = null;
            if (item.index < mTeasers.size()) {
                teaser = mTeasers.get(item.index);
            }
            if (teaser != null && teaser.isRead()) {
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * Works like updateArticleTeasers for RSS rows, whose dimming the payload path applies through
     * mRssCardHelper.
     */
    public void updateRssTeasers() {
        for (int i = 0; i < getItemCount(); i++) {
            KioskItem item = mPositionTypeList.get(i);
            if (!isRssType(item)) {
                continue;
            }
            FullRSS fullRss = null;
            if (item.index < mRssItems.size()) {
                fullRss = mRssItems.get(item.index);
            }
            if (fullRss != null && fullRss.isRead()) {
                notifyItemChanged(i, item);
            }
        }
    }

    /**
     * A known category replaces the list with that category's teasers only, keeping their original
     * indexes into mTeasers so binding still finds them; header, web view, video and RSS cards
     * drop out. Any other value, including a category missing from mCategories, rebuilds the full
     * interleaved list.
     */
    public void setCategoryFilter(String category) {
        if (mCategories.indexOf(category) >= 0) {
            mPositionTypeList = new ArrayList<>();
            for (int i = 0; i < mTeasers.size(); i++) {
                if (mTeasers.get(i).getCategory().equals(category)) {
                    addTeaserCard(i, mPositionTypeList);
                }
            }
        } else {
            mPositionTypeList = buildPositionTypeMap();
        }
        notifyDataSetChanged();
    }

    /**
     * Shows only RSS cards, one per item in list order; calling setCategoryFilter with a value not
     * in mCategories brings the full list back.
     */
    public void setRssFilter() {
        mPositionTypeList = new ArrayList<>(mRssItems.size());
        for (int i = 0; i < mRssItems.size(); i++) {
            addRssCard(i, mPositionTypeList);
        }
        notifyDataSetChanged();
    }


    // Adapter interface implementation
    @Override
    public int getItemViewType(int position) {
        // A position past the end falls back to the top-image teaser type.
        return position < mPositionTypeList.size() ? mPositionTypeList.get(position).viewType : TEASER_CARD_TOP_IMAGE_TYPE;
    }

    @Override
    public int getItemCount() {
        return mPositionTypeList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        View v;
        switch (viewType) {
            case FRONT_PAGE:
                v = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_only, parent, false);
                holder = new FrontPageCardViewHolder(v);
                break;

            case FRONT_PAGE_WITH_SECTIONS:
                v = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_and_sections, parent, false);
                holder = new FrontPageCardViewHolder(v);
                break;

            case DEMO_CARD_TYPE:
                v = mInflater.inflate(R.layout.demo_issue_card, parent, false);
                holder = new DemoCardViewHolder(v);
                break;

            case APPENDIX_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_appendix_card, parent, false);
                holder = new AppendixCardViewHolder(v);
                break;

            case WEB_VIEW_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_webview, parent, false);
                holder = new WebCardViewHolder(v);
                break;

            case VIDEO_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_youtube, parent, false);
                holder = new VideoCardViewHolder(v);
                break;

            // Teaser Cards
            case TEASER_CARD_TOP_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_teaser_top_image, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;

            case TEASER_CARD_LEFT_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_teaser_left_image, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;

            case TEASER_CARD_TEXT_ONLY_TYPE:
                v = mInflater.inflate(R.layout.kiosk_teaser_text_only, parent, false);
                holder = new TeaserCardViewHolder(v);
                break;

                // RSS Cards
            case RSS_CARD_TOP_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_top_image, parent, false);
                holder = new RssCardViewHolder(v);
                break;

            case RSS_CARD_LEFT_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_left_image, parent, false);
                holder = new RssCardViewHolder(v);
                break;

            case RSS_CARD_TEXT_ONLY_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_text_only, parent, false);
                holder = new RssCardViewHolder(v);
                break;
            default:
                holder = new ViewHolder(null);
                break;
        }
        return holder;
    }

    protected int getFrontPageType() {
        // Sections are shown only when the flag is on and there is more than one front page; for
        // example, a single front page gives FRONT_PAGE even with the flag on.
        return mIsSectionsUnderCoverCard && mProvisional.getFrontPages().length > 1 ? FRONT_PAGE_WITH_SECTIONS : FRONT_PAGE;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is read, and it must be a KioskItem as the update methods send.
        // With no payloads the full bind below runs.
        if (payloads.size() > 0) {
            KioskItem item = (KioskItem) payloads.get(0);
            if(item != null) {
                if (isTeaserType(item)) {
                    mKioskContentFactory.updateArticleTeaser(item.index, (TeaserCardViewHolder) holder);
                } else if (isRssType(item)) {
                    mRssCardHelper.applyReadDimming(mRssItems.get(item.index), (RssCardViewHolder) holder);
                }
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is looked up by the holder's adapter position, not by the position argument,
        // and each branch casts the holder to the class onCreateViewHolder made for that type.
        KioskItem item = mPositionTypeList.get(holder.getAdapterPosition());
        if (item.viewType == FRONT_PAGE) {
            mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder) holder);

        } else if (item.viewType == FRONT_PAGE_WITH_SECTIONS) {
            mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder) holder);
            mKioskContentFactory.bindSections((FrontPageCardViewHolder) holder);
        } else if (item.viewType == APPENDIX_CARD_TYPE) {
            mKioskContentFactory.bindAppendix((AppendixCardViewHolder) holder);
        } else if (item.viewType == DEMO_CARD_TYPE) {
            // Passing this adapter as the callback lets the demo card call removeDemoFromAdapter.
            getDemoCardHelper().bind((DemoCardViewHolder) holder, this, mDemoProvisional);
        } else if (item.viewType == WEB_VIEW_CARD_TYPE) {
            // item.index is the URL's slot in mWebViewUrls, as set by addWebViewCard.
            String url = mWebViewUrls[item.index];
            getWebViewCardHelper().loadWebCard(url, (WebCardViewHolder) holder);

        } else if (item.viewType == VIDEO_CARD_TYPE) {
            getYouTubeCardHelper().bindVideo(mListOfYoutubeItems.get(item.index), (VideoCardViewHolder) holder);

        } else if (isTeaserType(item)) {
            mKioskContentFactory.bindArticleTeaser(item.index, (TeaserCardViewHolder) holder);

        } else if (isRssType(item)) {
            mRssCardHelper.bind(mRssItems.get(item.index), mRssItems, mProvisional, (RssCardViewHolder) holder, true);
        }

        // Only true is ever written here, and setFullSpan needs the holder's layout params to come
        // from a StaggeredGridLayoutManager.
        if (item.fullSpan) {
            setFullSpan(holder);
        }

        // Newly shown cards slide in from below on devices whose year class is above 2011
        if (YearClass.get(Application.getAppContext()) > 2011) {
            // Only a position beyond the highest already animated plays the animation, so
            // scrolling back up does not replay it. The card starts 1.5 card heights down: with a
            // 200 px card it moves from 300 px to 0 over 400 ms.
            if (holder.getAdapterPosition() > lastPositionAnimated) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationY",
                        mCardHeight * 1.5f, 0);
                animator.setDuration(400);
                animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                animator.start();
                lastPositionAnimated = holder.getAdapterPosition();
            } else {
                // This resets the card if the card is recycled instead of putting new items in
                holder.itemView.clearAnimation();
                ViewCompat.setTranslationY(holder.itemView, 0);
            }
        }
    }

    protected boolean isRssType(KioskItem item) {
        return item.viewType == RSS_CARD_TOP_IMAGE_TYPE || item.viewType == RSS_CARD_LEFT_IMAGE_TYPE || item.viewType == RSS_CARD_TEXT_ONLY_TYPE;
    }

    protected boolean isTeaserType(KioskItem item) {
        return item.viewType == TEASER_CARD_TOP_IMAGE_TYPE || item.viewType == TEASER_CARD_LEFT_IMAGE_TYPE || item.viewType == TEASER_CARD_TEXT_ONLY_TYPE;
    }

    /**
     * These factory methods are protected, so subclasses can supply other helpers.
     * getRssCardHelper runs once in the constructor, while the other three make a new helper on
     * every bind of their card type.
     */
    protected RssCardHelper getRssCardHelper() {
        return new RssCardHelper(mActivity);
    }

    protected YouTubeCardHelper getYouTubeCardHelper() {
        return new YouTubeCardHelper(mActivity);
    }

    protected DemoCardHelper getDemoCardHelper() {
        return new DemoCardHelper(mActivity);
    }

    protected WebViewCardHelper getWebViewCardHelper() {
        return new WebViewCardHelper(mActivity);
    }

    protected void setFullSpan(ViewHolder holder) {
        // The cast throws ClassCastException if the item view's layout params are not
        // StaggeredGridLayoutManager params.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }
}
