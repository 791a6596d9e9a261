/*
 * Builds the ordered list of kiosk cards that a RecyclerView shows, and inflates and binds each
 * one. The constructor stores the teaser, RSS, YouTube and web-view sources, sorts the teasers,
 * and then calls buildPositionTypeMap last. That method produces KioskItem entries, each pairing a
 * view-type code with an index into the matching source list. getItemViewType, getItemCount and
 * both onBindViewHolder overloads all read that list. The filter setters replace the list with a
 * single card. The update methods send the KioskItem itself as a payload, so the three-argument
 * bind refreshes a card without rebinding it.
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
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the demo-card removal callback; the DEMO_CARD_TYPE branch of onBindViewHolder
 * passes this adapter to the demo helper.
 */
@Keep
public class KioskPhoneContentAdapter extends RecyclerView.Adapter<ViewHolder> implements DemoCardHelper.RemoveDemoCallback{
  private static final String TAG = KioskPhoneContentAdapter.class.getSimpleName();
  /**
   * View-type codes. getItemViewType returns them, the switch in onCreateViewHolder picks a layout
   * from them, and onBindViewHolder picks a binder from them, so each value must stay distinct.
   */
  protected static final int VIDEO_CARD_TYPE = 4;
  protected static final int WEB_VIEW_CARD_TYPE = 3;
  protected static final int TEASER_CARD_TYPE = 2;
  protected static final int RSS_CARD_TYPE = 5;
  protected static final int RSS_CARD_TEXT_ONLY_TYPE = 6;
  protected static final int TEASER_CARD_LEFT_IMAGE_TYPE = 7;
  protected static final int RSS_CARD_LEFT_IMAGE_TYPE = 9;
  protected static final int DEMO_CARD_TYPE = 8;
  protected static final int COVER_IMAGE_OVERLAY_TYPE = 13;
  protected static final int COVER_IMAGE_TOP_BOTTOM_TYPE = 14;
  protected static final int APPENDIX_CARD_TYPE = 16;
  //left and right filter
  protected static final int RSS_LIST_CARD_TYPE = 15; //RSS filter
  protected static final int CATEGORY_LIST_CARD_TYPE = 11; //Category filter card
  //one of them will be created and be first on the list
  protected static final int FRONT_PAGE_WITH_SECTIONS = 10; //Front page with sections under it
  protected static final int FRONT_PAGE = 1; //Front page card

  /**
   * Positions above this value slide in when bound. Starting at 3 means positions 0 to 3 never
   * animate. The value only grows, so each card animates at most once while the list scrolls
   * downward.
   */
  protected int lastPositionAnimated = 3; //Animation hack.

  /**
   * Sorted in place by the constructor, and the same list object is shared with the content
   * factory and the category helper.
   */
  protected final List<Teaser> mTeasers;

  protected final List<FullRSS> mRssItems;

  /**
   * Indexed by the index of VIDEO_CARD_TYPE items.
   */
  protected List<YoutubeContentItem> mListOfYoutubeItems;

  /**
   * Sets the slide-in distance, which is 1.5 times this height.
   */
  protected final int mCardHeight;

  /**
   * Indexed by the index of WEB_VIEW_CARD_TYPE items.
   */
  protected final String[] mWebViewUrls;

  /**
   * The adapter's model: position i in the RecyclerView is entry i here. It is replaced wholesale
   * by the filter setters.
   */
  protected List<KioskItem> mPositionTypeList;

  /**
   * Stays null when no teaser list was given, so getCategories can return null.
   */
  protected List<String> mCategories;

  /**
   * Evaluated as the instance is created, before the constructor body runs, and read there for the
   * web_views key.
   */
  protected final JSONObject mConfig = AppConfig.getConfig().getOverrides().get(UserConfig.getConfigKey());

  protected final BaseActivity mActivity;

  protected Provisional mProvisional;

  protected LayoutInflater mInflater;

  /**
   * A demo card is only considered when this is non-null.
   */
  protected Provisional mDemoProvisional;

  protected final Resources mResources;

  protected final boolean mIsSectionsUnderCoverCard;

  protected final RssCardHelper mRssCardHelper;
  protected final OnListCollapsedListener mCollapsedListener;

  private final CategoryListCardHelper mCategoryListCardHelper;

  private final RssListCardHelper mRssListCardHelper;

  /**
   * A non-empty list adds one appendix card near the top.
   */
  protected List<Provisional> mAppendixProvisionals;

  protected boolean mIsFirstKioskTab;

  /**
   * Binds the front page, sections, appendix, article teasers and cover image.
   */
  protected KioskContentFactory mKioskContentFactory;

  public KioskPhoneContentAdapter(BaseActivity activity,
                                  Provisional provisional,
                                  List<Teaser> articles,
                                  List<YoutubeContentItem> listOfYoutubeContentItems,
                                  List<FullRSS> rss,
                                  boolean isFirstKioskTab,
                                  final Provisional demoProvisional,
                                  List<Provisional> appendixProvisionals,
                                  boolean areSectionsUnderCoverCard,
                                  OnListCollapsedListener collapsedListener){
    mActivity = activity;
    mResources = Application.getAppResources();
    mInflater = LayoutInflater.from(mActivity);
    mProvisional = provisional;
    mIsFirstKioskTab = isFirstKioskTab;
    mTeasers = articles;
    mRssItems = rss;
    mListOfYoutubeItems = listOfYoutubeContentItems;
    // The card height is read in pixels, for use as the animation offset.
    mCardHeight = mResources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
    mDemoProvisional = demoProvisional;
    mIsSectionsUnderCoverCard = areSectionsUnderCoverCard;
    mCollapsedListener = collapsedListener;
    mAppendixProvisionals = appendixProvisionals;

    // A web_views array in the config override takes precedence over the built-in resource array.
    if (mConfig.has("web_views")) {
      mWebViewUrls = JSONHelper.toStringArray(mConfig.optJSONArray("web_views"));
    } else {
      mWebViewUrls = mResources.getStringArray(R.array.kiosk_web_views);
    }

    // The cover teaser is the first teaser with an image, picked before sorting, so it follows the
    // incoming order and not page and priority.
    if (mTeasers != null) {
      if (mTeasers.size() > 0) {
        for (Teaser teaser : mTeasers) {
          if (teaser.hasImage()) {
            mProvisional.setTeaser(teaser);
            break;
          }
        }
      }

      // Sort teasers by page & priority
      Collections.sort(mTeasers, new Teaser.PageAndPriorityComparator());

      // The category keys are taken after sorting; a category card's index is a position in this
      // list.
      mCategories = GetTeaserContent.getTeaserKeys(mTeasers);
    }

    // Receives the already sorted teaser list, so teaser indices mean the same thing here and in
    // the factory.
    mKioskContentFactory = new KioskContentFactory(mActivity, mProvisional, mTeasers, mAppendixProvisionals);

    // The category helper depends on mCategories and mTeasers, which are set above, so these calls
    // must stay after them. Because these overridable getters run inside the constructor, a
    // subclass override sees its own fields still uninitialised.
    mRssCardHelper = getRssCardHelper();
    mCategoryListCardHelper = getCategoryListCardHelper();
    mRssListCardHelper = getRssListCardHelper();


    // Built last because it reads the web-view URLs, categories, provisionals and preferences set
    // up above.
    mPositionTypeList = buildPositionTypeMap();
  }

  /**
   * Returns null when the adapter was created without teasers.
   */
  public List<String> getCategories(){
    return mCategories;
  }

  /**
   * Leading cards come first: the cover or front page, then the demo card, then the appendix card.
   * A loop then interleaves web, YouTube, RSS-list and category cards in that fixed order per
   * round. The resource priorities only delay when each kind first appears. For example, with
   * YouTube, RSS and article at 1 and web view at 4, round one adds YouTube, RSS and category
   * cards while the counter climbs 1 to 4. Web cards then begin in round two.
   */
  protected List<KioskItem> buildPositionTypeMap() {

    final int webViewPriority = mResources.getInteger(R.integer.card_priority_webview);
    final int youtubePriority = mResources.getInteger(R.integer.card_priority_youtube);
    final int rssPriority = mResources.getInteger(R.integer.card_priority_rss);
    final int articleTeaserPriority = mResources.getInteger(R.integer.card_priority_article_teaser);

    // Each count caps one source. There is one card per category, web URL and video, but at most
    // one RSS card, because a single list card holds all RSS items.
    int longestCategoryList = 0;
    int longestRssList = 0;
    int longestWebViewList = 0;
    int longestYoutubeList = 0;
    if(mListOfYoutubeItems != null) {
      longestYoutubeList = mListOfYoutubeItems.size();
    }

    if(mCategories != null) {
      longestCategoryList = mCategories.size();
    }

    if(mRssItems != null && mRssItems.size() > 0) {
      longestRssList = 1; //Only 1 card
    }

    if(mWebViewUrls != null) {
      longestWebViewList = mWebViewUrls.length;
    }

    // The counter only rises inside a stage that has already been reached, so it starts climbing
    // only if the smallest priority is 1 or less.
    int currentPriority = 1;
    int articleIndex = 0;
    int webIndex = 0;
    int youtubeIndex = 0;
    int rssIndex = 0;

    List<KioskItem> array = new ArrayList<>();

    // With a provisional that has a teaser, position 0 is a cover card. A provisional without a
    // teaser gets a front-page card with index -1. No provisional means no leading card.
    if (mProvisional != null && mProvisional.getTeaser() != null) {
      // a cover image that is clearly taller than wide gets the overlay layout
      if (mProvisional.getTeaser().getImageHeight() > (mProvisional.getTeaser().getImageWidth() * 1.2f) ) {
        // Example: for a 1000 px wide image, 1000 * 1.2 = 1200, so a height of 1300 gives the
        // overlay card. A height of exactly 1200 falls to top and bottom, because the test is
        // strict.
        array.add(new KioskItem(COVER_IMAGE_OVERLAY_TYPE, 0));
      } else {
        array.add(new KioskItem(COVER_IMAGE_TOP_BOTTOM_TYPE, 0));
      }
    } else if (mProvisional != null) {
      array.add(new KioskItem(FRONT_PAGE, -1, false));
    }

    // The preference flag is written by removeDemoFromAdapter, so after a dismissal rebuilt lists
    // leave the demo card out.
    boolean isDemoCardVisible = mDemoProvisional != null && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);

    if(mIsFirstKioskTab && isDemoCardVisible) {
      array.add(new KioskItem(DEMO_CARD_TYPE, -1, false));
    }

    // if there are appendix provisionals, show appendix card.
    if (mAppendixProvisionals != null && mAppendixProvisionals.size() > 0) {
      array.add(new KioskItem(APPENDIX_CARD_TYPE, -1, false));
    }

    // When the resource restricts web views to the first tab, other tabs still walk the URL
    // indices but add no cards.
    boolean webViewTabEnabled = !mResources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab) || mIsFirstKioskTab;

    // Runs until every source is used up. A source is only stepped once its priority stage is
    // reached.
    while (articleIndex < longestCategoryList || rssIndex < longestRssList || webIndex < longestWebViewList || youtubeIndex < longestYoutubeList) {
      if (currentPriority >= webViewPriority) {
        if (webIndex < longestWebViewList) {
          if (webViewTabEnabled) {
            webIndex = addWebViewCard(webIndex, array);
          } else {
            // The index must still advance when web cards are suppressed, or this source would
            // never finish and the loop would not end.
            webIndex++;
          }
        }
        currentPriority++;
      }

      if (currentPriority >= youtubePriority) {
        if (youtubeIndex < longestYoutubeList) {
          array.add(new KioskItem(VIDEO_CARD_TYPE, youtubeIndex++));
        }
        currentPriority++;
      }

      if (currentPriority >= rssPriority) {
        if (rssIndex < longestRssList) {
          array.add(new KioskItem(RSS_LIST_CARD_TYPE, rssIndex++));
        }
        currentPriority++;
      }

      if (currentPriority >= articleTeaserPriority) {
        if (articleIndex < longestCategoryList) {
          // The card is marked filtered when there is only one category. The helper's return value
          // is ignored, since the post-increment already advances the index.
          addCategoryListCard(articleIndex++, array,mCategories.size() == 1);
        }
        currentPriority++;
      }

    }
    return array;
  }

  /**
   * Appends a category list card that is not full span, and returns the next category index.
   */
  protected int addCategoryListCard(int index, List<KioskItem> array, boolean filtered) {
    array.add(new KioskItem(CATEGORY_LIST_CARD_TYPE, index, false, filtered));
    index++;

    return index;
  }

  /**
   * Teasers with neither a landscape nor a square image get the left-image layout. Returns the
   * next teaser index.
   */
  protected int addTeaserCard(int index, List<KioskItem> array) {
    int cardType;
    Teaser teaser = mTeasers.get(index);
    if ((teaser.getLandscapeImage() == null) && (teaser.getSquareImage() == null)) {
      cardType = TEASER_CARD_LEFT_IMAGE_TYPE;
    } else {
      cardType = TEASER_CARD_TYPE;
    }
    array.add(new KioskItem(cardType, index++));
    return index;
  }

  /**
   * A null or empty image URL gives the text-only layout; otherwise the image's proportions
   * decide. Returns the next RSS index.
   */
  protected int addRssCard(int index, List<KioskItem> array) {
    int cardType;
    FullRSS rssItem = mRssItems.get(index);
    if (rssItem.getImageUrl() == null || rssItem.getImageUrl().length() <= 0) {
      cardType = RSS_CARD_TEXT_ONLY_TYPE;
    } else {
        cardType = getRssCardImageType(rssItem);
    }
    array.add(new KioskItem(cardType, index++));
    return index;
  }

  /**
   * Example: a 1050x1000 image passes because 1050 < 1000 * 1.1 = 1100, so it gets the left-image
   * card. A 1200x1000 image, or any image with a zero dimension, gets the top-image card.
   */
  protected int getRssCardImageType(final FullRSS rssItem) {
    FullRSS.ImageSize imageSize = rssItem.getImageSize();
    if ((imageSize.width > 0) &&
        (imageSize.height > 0) &&
        (imageSize.width < imageSize.height * 1.1f) // 10% tolerance on what is considered to be quadratic format
    ) {
      // The image is portrait or close to square
      return RSS_CARD_LEFT_IMAGE_TYPE;
    }
    // Default to "top image on top"
    return RSS_CARD_TYPE;
  }

  protected int addWebViewCard(int index, List<KioskItem> array) {
    // A resource flag decides whether web cards span every column of the staggered grid.
    array.add(new KioskItem(WEB_VIEW_CARD_TYPE, index++, mResources.getBoolean(R.bool.kiosk_web_view_full_span)));
    return index;
  }

  @Override
  public void removeDemoFromAdapter() {

    int position = 0;
    for (int i = 0; i < mPositionTypeList.size(); i++) {
      if (mPositionTypeList.get(i).cardType == KioskPhoneContentAdapter.DEMO_CARD_TYPE) {
        position = i;
        break;
      }
    }

    mPositionTypeList.remove(position);
    notifyDataSetChanged();
    ReaderPreferenceUtilities
        .putBooleanAsync("has_demo_catalog_been_downloaded", true);

  }

  /**
   * Sends each item as its own payload so the partial bind path runs. Teaser cards are notified
   * only when their teaser is read, while category cards are always notified. The size check skips
   * indices that no longer fit the teaser list.
   */
  public void updateArticleTeasers() {
    // refreshes teaser cards that have been read, and the category cards
    int i = 0;
    Teaser teaser = null;
    for (;i<getItemCount(); i++) {
      KioskItem item = mPositionTypeList.get(i);
      if (item.cardType == TEASER_CARD_TYPE || item.cardType == TEASER_CARD_LEFT_IMAGE_TYPE) {
        if (item.index < mTeasers.size()) {
          teaser = mTeasers.get(item.index);
        } else {
          teaser = null;
        }
        if (teaser!= null && teaser.isRead()) {
          notifyItemChanged(i, item);
        }
      } else if (item.cardType == CATEGORY_LIST_CARD_TYPE){
        notifyItemChanged(i,item);
      }
    }
  }

  /**
   * The same partial refresh for RSS cards: read items are notified, and the RSS list card is
   * always notified.
   */
  public void updateRssTeasers(){
    int i = 0;
    FullRSS fullRss = null;
    for (;i<getItemCount(); i++) {
      KioskItem item = mPositionTypeList.get(i);
      if (item.cardType == RSS_CARD_TYPE || item.cardType == RSS_CARD_LEFT_IMAGE_TYPE ||item.cardType == RSS_CARD_TEXT_ONLY_TYPE) {
        if (item.index < mRssItems.size()) {
          fullRss = mRssItems.get(item.index);
        } else {
          fullRss = null;
        }
        if (fullRss!= null && fullRss.isRead()) {
          notifyItemChanged(i, item);
        }
      }else if (item.cardType == RSS_LIST_CARD_TYPE){
        notifyItemChanged(i,item);
      }
    }
  }

  /**
   * Example: with categories [A, B, C], filtering on B leaves one filtered category card with
   * index 1. A category not in the list rebuilds the full, unfiltered layout instead.
   */
  public void setCategoryFilter(String category){

    int catPos = mCategories.indexOf(category);
    if(catPos >= 0) {
      mPositionTypeList = new ArrayList<>(1);
      addCategoryListCard(catPos, mPositionTypeList, true);
    } else {
      //rebuild without filter
      mPositionTypeList = buildPositionTypeMap();
    }
    notifyDataSetChanged();
  }

  public void setRssFilter(){
    // Shows only the RSS list card, marked filtered.
    mPositionTypeList = new ArrayList<>(1);
    mPositionTypeList.add(new KioskItem(RSS_LIST_CARD_TYPE, 0,false,true));

    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // Positions beyond the model fall back to the teaser card type.
    return position < mPositionTypeList.size() ? mPositionTypeList.get(position).cardType : TEASER_CARD_TYPE;
  }

  @Override
  public int getItemCount() {
    return mPositionTypeList.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    ViewHolder holder;
    switch (viewType) {
      case TEASER_CARD_TYPE:
        view = mInflater.inflate(R.layout.kiosk_teaser_top_image, parent, false);
        holder =  new TeaserCardViewHolder(view);
        break;
      case TEASER_CARD_LEFT_IMAGE_TYPE:
        view = mInflater.inflate(R.layout.kiosk_teaser_left_image, parent, false);
        holder =  new TeaserCardViewHolder(view);
        break;
      case VIDEO_CARD_TYPE:
        view = mInflater.inflate(R.layout.kiosk_youtube, parent, false);
        holder =  new VideoCardViewHolder(view);
        break;
      case WEB_VIEW_CARD_TYPE:
        view = mInflater.inflate(R.layout.kiosk_webview, parent, false);
        holder =  new WebCardViewHolder(view);
        break;
      case RSS_CARD_TYPE:
        view = mInflater.inflate(R.layout.kiosk_rss_top_image, parent, false);
        holder =  new RssCardViewHolder(view);
        break;
      case RSS_CARD_LEFT_IMAGE_TYPE:
        view = mInflater.inflate(R.layout.kiosk_rss_left_image, parent, false);
        holder =  new RssCardViewHolder(view);
        break;
      case RSS_CARD_TEXT_ONLY_TYPE:
        view = mInflater.inflate(R.layout.kiosk_rss_text_only, parent, false);
        holder =  new RssCardViewHolder(view);
        break;
      //LEFT AND RIGHT FILTER
      case RSS_LIST_CARD_TYPE:
      case CATEGORY_LIST_CARD_TYPE:
        view = mInflater.inflate(R.layout.category_list_card, parent, false);
        holder = new CategoryListCardViewHolder(view);
        break;

      // ONE OF THEM WILL BE CREATED FOR YOUR FRONTPAGE
      case FRONT_PAGE_WITH_SECTIONS:
        view = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_and_sections, parent, false);
        holder =  new FrontPageCardViewHolder(view);
        break;
      case FRONT_PAGE:
        view = mInflater.inflate(R.layout.kiosk_phone_frontpage_place_holder_item_frontpage_only, parent, false);
        holder =  new FrontPageCardViewHolder(view);
        break;
      case APPENDIX_CARD_TYPE:
        view = mInflater.inflate(R.layout.kiosk_appendix_card, parent, false);
        holder = new AppendixCardViewHolder(view);
        break;
      case COVER_IMAGE_OVERLAY_TYPE:
        view = mInflater.inflate(R.layout.cover_image_overlay, parent, false);
        holder = new CoverImageCardViewHolder(view);
        break;
      case COVER_IMAGE_TOP_BOTTOM_TYPE:
        view = mInflater.inflate(R.layout.cover_image_top_bottom, parent, false);
        holder = new CoverImageCardViewHolder(view);
        break;
      case DEMO_CARD_TYPE:
        view = mInflater.inflate(R.layout.demo_issue_card, parent, false);
        holder = new DemoCardViewHolder(view);
        break;
      default://should not happen
        holder = new ViewHolder(null);
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
    if(payloads.size() > 0){
      KioskItem kioskItem = (KioskItem) payloads.get(0);
      if(kioskItem !=null) {
        if (kioskItem.cardType == CATEGORY_LIST_CARD_TYPE) {
          mCategoryListCardHelper.refresh((CategoryListCardViewHolder) holder);
        } else if (kioskItem.cardType == RSS_LIST_CARD_TYPE){
          mRssListCardHelper.refreshCard((CategoryListCardViewHolder) holder);
        } else if(kioskItem.cardType == TEASER_CARD_TYPE || kioskItem.cardType == TEASER_CARD_LEFT_IMAGE_TYPE) {
          mKioskContentFactory.updateArticleTeaser(kioskItem.index, (TeaserCardViewHolder)holder);
        } else if(kioskItem.cardType == RSS_CARD_TYPE || kioskItem.cardType == RSS_CARD_LEFT_IMAGE_TYPE || kioskItem.cardType == RSS_CARD_TEXT_ONLY_TYPE) {
          // Only re-applies read dimming, without rebinding the whole RSS card.
          mRssCardHelper.applyReadDimming(mRssItems.get(kioskItem.index), (RssCardViewHolder) holder);
        }
      }
    } else {
      onBindViewHolder(holder, position); //no payload, full rebind
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // Looks the item up by the holder's adapter position, not by the position argument.
    KioskItem item = mPositionTypeList.get(holder.getAdapterPosition());

    if(item.cardType == FRONT_PAGE){
      mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder)holder);
    } else if(item.cardType == FRONT_PAGE_WITH_SECTIONS){

      mKioskContentFactory.bindFrontPage((FrontPageCardViewHolder)holder);
      mKioskContentFactory.bindSections((FrontPageCardViewHolder) holder);
    } else if(item.cardType == APPENDIX_CARD_TYPE) {

      mKioskContentFactory.bindAppendix((AppendixCardViewHolder)holder);

    } else if(item.cardType == DEMO_CARD_TYPE) {

      // A new demo helper is made on each bind; this adapter is passed so the helper can call
      // removeDemoFromAdapter.
      getDemoCardHelper().bind((DemoCardViewHolder) holder, this, mDemoProvisional);

    } else if(item.cardType == WEB_VIEW_CARD_TYPE){ //Web view card
      String url = mWebViewUrls[item.index];
      getWebViewCardHelper().loadWebCard(url, (WebCardViewHolder) holder);

    } else if(item.cardType == VIDEO_CARD_TYPE){ //Youtube card

      getYouTubeCardHelper().bindVideo(mListOfYoutubeItems.get(item.index), (VideoCardViewHolder) holder);

    } else if(item.cardType == TEASER_CARD_TYPE || item.cardType == TEASER_CARD_LEFT_IMAGE_TYPE) { //Article teaser card

      mKioskContentFactory.bindArticleTeaser(item.index, (TeaserCardViewHolder) holder);

    } else if(item.cardType == RSS_CARD_TYPE || item.cardType == RSS_CARD_LEFT_IMAGE_TYPE || item.cardType == RSS_CARD_TEXT_ONLY_TYPE){ //Rss teaser card
      // The whole RSS list is passed along with the item being bound.
      mRssCardHelper.bind(mRssItems.get(item.index),mRssItems,mProvisional,(RssCardViewHolder) holder, true);
    } else if(item.cardType == CATEGORY_LIST_CARD_TYPE) { //LEFT AND RIGHT FILTER with category
      CategoryListCardViewHolder vh = (CategoryListCardViewHolder) holder;
      mCategoryListCardHelper.bind(item.index, vh, item.filtered, mCollapsedListener);

    } else if(item.cardType == RSS_LIST_CARD_TYPE) { //LEFT AND RIGHT FILTER with RSS
      CategoryListCardViewHolder vh = (CategoryListCardViewHolder) holder;
      // This title string is also what getPositionOfCategoryCard matches to find the RSS list
      // card.
      vh.categoryTitle.setText(mResources.getString(R.string.rss));
      mRssListCardHelper.bindCard(vh, item.filtered,mCollapsedListener);
    } else if (item.cardType == COVER_IMAGE_OVERLAY_TYPE || item.cardType == COVER_IMAGE_TOP_BOTTOM_TYPE) { //Cover image, both tall and landscape
      // Reads the cover teaser that the constructor chose.
      mKioskContentFactory.bindCoverImage(mProvisional.getTeaser(), (CoverImageCardViewHolder)holder);
    }

    // Only entries flagged full span are changed here; the others keep the layout params they were
    // inflated with.
    if(item.fullSpan) {
      setFullSpan(holder);
    }
    ////STARTS ANIMATION HACK!!!////
    if (YearClass.get(Application.getAppContext()) > 2011) {
      if (holder.getAdapterPosition() > lastPositionAnimated) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(holder.itemView, "translationY", mCardHeight *1.5f, 0f);
        anim.setDuration(400);
        anim.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        anim.start();
        lastPositionAnimated = holder.getAdapterPosition();

      } else {
        holder.itemView.clearAnimation();
        ViewCompat.setTranslationY(holder.itemView, 0f);

      }
    }
    ////ENDS ANIMATION HACK!!!////
  }

  /**
   * Returns the adapter position of the card for a category, matching on the category's index. For
   * the localized RSS title it returns the RSS list card. Returns -1 when no card matches.
   */
  public int getPositionOfCategoryCard(String category){
    for(int i = 0;i< mPositionTypeList.size();i++){
      KioskItem item =  mPositionTypeList.get(i);
      if(item.cardType == CATEGORY_LIST_CARD_TYPE && mCategories.indexOf(category) == item.index){
        return i;
      } else if(item.cardType == RSS_LIST_CARD_TYPE && category.equals(Application.getAppResources().getString(R.string.rss))){
        return i;
      }
    }
    return -1;
  }

  /**
   * Overridable factory hooks. The RSS, category and RSS-list helpers are made once in the
   * constructor; the YouTube, demo and web-view helpers are made again on each bind.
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

  protected CategoryListCardHelper getCategoryListCardHelper() {
    return new CategoryListCardHelper(mActivity, mProvisional, mCategories, mTeasers);
  }

  protected RssListCardHelper getRssListCardHelper() {
    return new RssListCardHelper(mActivity, mProvisional, mRssItems);
  }

  /**
   * One card in the layout. The index points into the source list chosen by cardType, and is -1
   * for cards without a data source. The constructors chain, so later flags default to false.
   */
  protected static class KioskItem {
    public int cardType;
    public int index;
    public boolean fullSpan = false;
    public boolean filtered = false;

    public KioskItem(final int type) {
      cardType = type;
    }

    public KioskItem(final int type, final int pageOrArticleIndex) {
      this(type);
      index = pageOrArticleIndex;
    }

    public KioskItem(final int type, final int articleIndex, boolean fullSpan) {
      this(type, articleIndex);
      this.fullSpan = fullSpan;
    }

    public KioskItem(final int type, final int articleIndex, boolean fullSpan, boolean filtered) {
      this(type, articleIndex, fullSpan);
      this.filtered = filtered;
    }
  }

  /**
   * Expects the holder's layout params to be StaggeredGridLayoutManager params, and changes them
   * in place.
   */
  protected void setFullSpan(final ViewHolder viewHolder) {
    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
    layoutParams.setFullSpan(true);
  }
}
