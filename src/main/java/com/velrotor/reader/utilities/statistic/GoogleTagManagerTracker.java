/*
 * Forwards reader events to a tag manager data layer as event names paired with maps of vl_value_
 * fields. Constructing the singleton picks a test or production container id from debug
 * preferences and loads the container asynchronously. On success it registers the analytics code
 * callback and pushes session values once. Each track method builds its payload from helper
 * methods such as publicationData and articleData, which turn model objects into nested maps or
 * return c_2.a or null when the object is missing. publicationData loads sections through the
 * shared ArticleDataHolder under a class-wide lock.
 */
package com.velrotor.reader.utilities.statistic;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.d.a_2;
import com.google.android.gms.d.b_2;
import com.google.android.gms.d.c_2;
import com.google.android.gms.d.d_2;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleTagManagerTracker extends AbstractTracker {

    private static final String logTag = GoogleTagManagerTracker.class.getSimpleName();

    /**
     * Created lazily by getInstance and replaced by resetInstance.
     */
    private static GoogleTagManagerTracker instance;
    /**
     * Static, so every construction overwrites it before loadContainer reads it.
     */
    private static String containerId;

    /**
     * The debug preference is read only here, so a change to it takes effect only when a new
     * instance is built.
     */
    private GoogleTagManagerTracker() {
        if (DebugPrefsUtilKt.isUseTestTagManager()) {
            containerId = Application.getAppResources().getString(R.string.test_tag_manager_container_id);
        } else {
            containerId = Application.getAppResources().getString(R.string.tag_manager_container_id);
        }
        loadContainer();
    }

    public static GoogleTagManagerTracker getInstance() {
        if (instance == null) {
            instance = new GoogleTagManagerTracker();
        }
        return instance;
    }

    /**
     * Builds a fresh tracker, re-reading the test-container preference and loading the container
     * again, even if an instance already exists.
     */
    public static void resetInstance() {
        instance = new GoogleTagManagerTracker();
    }

    /**
     * Looked up again on every call rather than kept in a field.
     */
    private c_2 getDataLayer() {
        return d_2.a(Application.getAppContext()).a();
    }

    protected void loadContainer() {
        final d_2 tagManager = d_2.a(Application.getAppContext());
        final PendingResult<b_2> pending = tagManager.a(containerId, R.raw.gtm_nw3fln_v35);

        tagManager.a(L.isEnabled());

        // The callback is given a 10-second limit; it stores the holder whatever the status, but
        // only a successful result registers the callback and sends session data.
        pending.setResultCallback(new ResultCallback<b_2>() {
            @Override
            public void onResult(b_2 containerHolder) {
                ContainerHolderSingleton.INSTANCE.setContainerHolder(containerHolder);

                a_2 container = containerHolder.c();

                if (containerHolder.getStatus().isSuccess()) {
                    // Register the analytics code macro callback.
                    container.a("vl_analytics_code", new vlAnalyticsCodeCallback());

                    if (Application.isDebuggable()) {
                        containerHolder.d();
                    }

                    // Send session data.
                    sendSessionData();
                }
            }
        }, 10, TimeUnit.SECONDS);
    }

    protected void sendSessionData() {
        // The debug key is used only when it differs from the debug preferences' default value.
        // Example: a key equal to that default falls back to the resource property id, and any
        // other value is logged and used instead.
        String debugAnalyticsCode = DebugPrefsUtilKt.getAnalyticsKey();
        String defaultAnalyticsCode = Application.getAppResources().getString(R.string.google_analytics_property_id);

        String analyticsCode;
        if (!DebugPrefsUtilKt.getDefaultValue().equals(debugAnalyticsCode)) {
            analyticsCode = debugAnalyticsCode;
            L.info(logTag, "Using GA debug id " + debugAnalyticsCode);
        } else {
            analyticsCode = defaultAnalyticsCode;
        }

        String customer = Application.getAppResources().getString(R.string.customer_prefix);
        // Package name, version name and a fixed build suffix, separated by spaces.
        String version = Application.getAppContext().getPackageName() + " " + Application.getVersionName() + " v2.17.06-1-gba3b6db";
        Boolean debugFlag = Application.isDebugMode();

        c_2 dataLayer = getDataLayer();
        // Pushed without an event name, as one map of six session values.
        dataLayer.a(

            // Push debugging info.
            c_2.a(
                "vl_value_client", "Android",
                "vl_value_version", version,
                "vl_value_debug_mode", debugFlag,
                "vl_value_customer", customer,
                "vl_analytics_code_production", analyticsCode,
                "vl_value_user_id", getUserIdentifier()
            )

        );


    }

    //** Events **//

    @Override
    public void trackCatalogAction(Catalog catalog, String text, Action action, int hits) {
        Map<String, Object> data = c_2.a(
                "vl_value_search_scope", action.getLabel(),
                "vl_value_search_query", text,
                "vl_value_search_results", hits
        );
        // Added with put after the map is built, so a null from publicationData is stored as a
        // plain null value.
        data.put("vl_value_publication", publicationData(catalog));
        getDataLayer().a("vl_event_search", data);
    }

    @Override
    public void trackFlag(boolean isLandscape) {
        // Pushed without an event name, like the connection state.
        getDataLayer().a(c_2.a("vl_value_orientation", isLandscape ? "Landscape" : "Portrait"));
    }

    @Override
    public void trackScreen(String name) {
        L.debug(logTag, "Screen: " + name);
        // Uses the openScreen event with a screenName key, unlike the vl_event_ names used
        // elsewhere.
        getDataLayer().a("openScreen", c_2.a("screenName", name));
    }

    @Override
    public void trackCatalogView(Catalog publication) {
        getDataLayer().a("vl_event_publication", publicationData(publication));
    }

    @Override
    public void trackCatalogDuration(Catalog catalog, long duration) {
        getDataLayer().a(
                "vl_event_publication_closed",
                c_2.a(
                    "vl_value_publication", publicationData(catalog),
                    "vl_value_duration", duration
                )
        );
    }

    @Override
    public void trackArticleDuration(Catalog catalog, Article article, long duration) {
        getDataLayer().a(
                "vl_event_gallery_interaction",
                c_2.a(
                    "vl_value_publication", publicationData(catalog),
                    "vl_value_article", articleData(article),
                    "vl_value_duration", duration
                )
        );
    }

    @Override
    public void trackConnectionState(boolean hasInternet, boolean isWiFi) {
        getDataLayer().a(
                c_2.a(
                    "vl_value_internet_available", hasInternet,
                    "vl_value_wifi_available", isWiFi
                )
        );
    }

    @Override
    public void trackCatalogState(Catalog catalog, String credentialsType, boolean isAutomatic) {
        getDataLayer().a(
                "vl_event_download",
                c_2.a(
                    "vl_value_publication", publicationData(catalog),
                    "vl_value_download_authentication_type", credentialsType,
                    "vl_value_download_was_automatic", isAutomatic
                )
        );
    }

    @Override
    public void trackProvisionalLogin(Provisional provisional, String productId, boolean successful) {
        getDataLayer().a(
                "vl_event_purchase",
                c_2.a(
                    "vl_value_publication", provisionalData(provisional),
                    "vl_value_purchase_product_id", productId,
                    "vl_value_purchase_success", successful
                )
        );
    }

    @Override
    public void trackLogin(Provisional ticket, LoginMethod methodUsed, boolean successful) {
        Map<String, Object> data = c_2.a(
                "vl_value_login_method", methodUsed.getLabel(),
                "vl_value_login_success", successful
        );
        data.put("vl_value_publication", provisionalData(ticket));
        // True only when a ticket was given; with no ticket the publication value is c_2.a.
        data.put("vl_value_login_with_publication", ticket != null);
        getDataLayer().a("vl_event_login", data);
    }

    @Override
    public void trackCatalogFlag(Catalog catalog, boolean isAuto) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationSummary(catalog),
                "vl_value_delete_mode", isAuto ? "Automatic" : "Manual"
        );
        // Automatic deletes report the default setting from resources; manual ones report c_2.a.
        data.put("vl_value_delete_setting", isAuto ? Application.getAppResources().getString(R.string.auto_delete_default_value) : c_2.a);
        getDataLayer().a("vl_event_delete", data);
    }

    @Override
    public void trackCatalogSession(Catalog catalog, long timing, boolean fail, long timeForEachDown) {
        // timeForEachDown is sent under the average speed key as it is, with no conversion.
        getDataLayer().a(
                "vl_event_download_completed",
                c_2.a(
                    "vl_value_publication", publicationData(catalog),
                    "vl_value_duration", timing,
                    "vl_value_download_incomplete", fail,
                    "vl_value_download_avg_speed", timeForEachDown
                )
        );
    }

    @Override
    public void trackArticleView(Catalog publication, Article article) {
        getDataLayer().a(
                "vl_event_article",
                c_2.a(
                    "vl_value_publication", publicationData(publication),
                    "vl_value_article", articleData(article)
                )
        );
    }

    @Override
    public void trackArticleViewDuration(Catalog publication, Article article, long duration) {
        getDataLayer().a(
                "vl_event_article_closed",
                c_2.a(
                    "vl_value_publication", publicationData(publication),
                    "vl_value_article", articleData(article),
                    "vl_value_duration", duration
                )
        );
    }

    @Override
    public void trackArticleEvent(Catalog publication, Article article, Type bookmarkType, String medium) {
        // Same payload as trackArticleAction; only the event name differs.
        getDataLayer().a(
                "vl_event_bookmark",
                c_2.a(
                    "vl_value_publication", publicationData(publication),
                    "vl_value_article", articleData(article),
                    "vl_value_page", pageData(article),
                    "vl_value_bookmark_type", bookmarkType.getLabel(),
                    "vl_value_bookmark_medium", medium
                )
        );
    }

    @Override
    public void trackArticleAction(Catalog publication, Article article, Type bookmarkType, String medium) {
        getDataLayer().a(
                "vl_event_bookmark_opened",
                c_2.a(
                    "vl_value_publication", publicationData(publication),
                    "vl_value_article", articleData(article),
                    "vl_value_page", pageData(article),
                    "vl_value_bookmark_type", bookmarkType.getLabel(),
                    "vl_value_bookmark_medium", medium
                )
        );
    }

    @Override
    public void trackSharing(
            Catalog publication, Article article, FullRSS pageRSSTarget, Type sharingType, SharingTarget sharingTarget) {

        Map<String, Object> data = c_2.a(
                "vl_value_sharing_type", sharingType.getLabel(),
                "vl_value_sharing_target", sharingTarget.getLabel()
        );
        data.put("vl_value_publication", publicationData(publication));
        data.put("vl_value_article", articleData(article));
        data.put("vl_value_page", pageData(article));
        // feedData returns null for no feed, so the feed value may be null.
        data.put("vl_value_feed", feedData(pageRSSTarget));

        getDataLayer().a("vl_event_sharing", data);
    }

    @Override
    public void trackAdView(Catalog catalog, Ad ad, Article article, int index) {
        Map<String, Object> data = c_2.a(
                "vl_value_ad", adData(ad)
        );
        data.put("vl_value_publication", publicationData(catalog));
        data.put("vl_value_article", articleData(article));
        getDataLayer().a("vl_event_ad", data);
    }

    @Override
    public void trackAdDuration(Catalog catalog, Ad ad, Article article, long duration) {
        Map<String, Object> data = c_2.a(
                "vl_value_ad", adData(ad)
        );
        data.put("vl_value_publication", publicationData(catalog));
        data.put("vl_value_article", articleData(article));
        data.put("vl_value_duration", duration);

        // Sends the clicked event with a duration; trackAdInteraction sends the same payload as
        // the closed event.
        getDataLayer().a("vl_event_ad_clicked", data);
    }

    @Override
    public void trackAdInteraction(Catalog catalog, Ad ad, Article article, long duration) {
        Map<String, Object> data = c_2.a(
                "vl_value_ad", adData(ad)
        );
        data.put("vl_value_publication", publicationData(catalog));
        data.put("vl_value_article", articleData(article));
        data.put("vl_value_duration", duration);

        getDataLayer().a("vl_event_ad_closed", data);
    }

    @Override
    public void trackEnrichmentView(Catalog catalog, Enrichment content) {
        // The hotspot type is always "External", and the page value comes from a database category
        // lookup.
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(catalog),
                "vl_value_page", pageNumberData(catalog, content.getPage()),
                "vl_value_hotspot_target", content.getUrl(),
                "vl_value_hotspot_type", "External"
        );
        getDataLayer().a("vl_event_hotspot", data);
    }

    @Override
    public void trackEnrichmentClose(Catalog catalog, Enrichment content) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(catalog),
                "vl_value_page", pageNumberData(catalog, content.getPage()),
                "vl_value_hotspot_target", content.getUrl(),
                "vl_value_hotspot_type", "External"
        );
        getDataLayer().a("vl_event_hotspot_clicked", data);
    }

    @Override
    public void trackAppStarted(boolean isFirstTimeApp, StartingMethods semi, boolean isFirstTimeForCurrentVersion) {
        getDataLayer().a(
                "vl_event_app",
                c_2.a(
                    "vl_value_app_first_time", isFirstTimeApp,
                    "vl_value_app_opened_via", semi.getLabel(),
                    "vl_value_app_first_time_for_version", isFirstTimeForCurrentVersion
                )
        );
    }

    @Override
    public void trackRssView(FullRSS pageRSSTarget) {
        // Duration is fixed at 0 when a feed is opened; trackRssDuration reports the real value on
        // close.
        getDataLayer().a(
                "vl_event_feed_clicked",
                c_2.a(
                    "vl_value_feed", feedData(pageRSSTarget),
                    "vl_value_duration", 0
                )
        );
    }

    @Override
    public void trackRssDuration(FullRSS pageRSSTarget, Long duration) {
        getDataLayer().a(
                "vl_event_feed_closed",
                c_2.a(
                    "vl_value_feed", feedData(pageRSSTarget),
                    "vl_value_duration", duration
                )
        );
    }

    @Override
    public void trackSectionView(Catalog catalog, Section sectionName, int pageNumber) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(catalog),
                "vl_value_page", pageNumberData(catalog, pageNumber),
                "vl_value_section", sectionData(sectionName)
        );
        getDataLayer().a("vl_event_page", data);
    }

    @Override
    public void trackSectionDuration(Catalog catalog, Section sectionName, int pageNumber, long duration) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(catalog),
                "vl_value_page", pageNumberData(catalog, pageNumber),
                "vl_value_duration", duration,
                "vl_value_section", sectionData(sectionName)
        );

        getDataLayer().a("vl_event_page_closed", data);
    }

    @Override
    public void trackZoom(
            Catalog publication, boolean isDouble, int pageNumber,
            int boundingLeft, int boundingTop, int boundingRight, int boundingBottom,
            int centerX, int centerY, int scale, ZoomMethod methodUsed) {

        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(publication),
                "vl_value_page", pageNumberData(publication, pageNumber)
        );
        // Coordinates are joined as text. Example: left 10, top 20, right 300, bottom 400 gives
        // "10,20,300,400", and center 150,210 gives "150,210".
        data.put("vl_value_zoom_bounding_box", boundingLeft + "," + boundingTop + "," + boundingRight + "," + boundingBottom);
        data.put("vl_value_zoom_on_spread", isDouble);
        data.put("vl_value_zoom_center", centerX + "," + centerY);
        data.put("vl_value_zoom_factor", scale);
        data.put("vl_value_zoom_method", methodUsed.getLabel());

        getDataLayer().a("vl_event_zoom", data);
    }

    @Override
    public void trackSectionOpen(Catalog publication, Section sectionName) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(publication),
                "vl_value_section", sectionData(sectionName)
        );
        getDataLayer().a("vl_event_section", data);
    }

    @Override
    public void trackSectionTime(Catalog publication, Section sectionName, long duration) {
        Map<String, Object> data = c_2.a(
                "vl_value_publication", publicationData(publication),
                "vl_value_duration", duration,
                "vl_value_section", sectionData(sectionName)
        );
        getDataLayer().a("vl_event_section_closed", data);
    }

    @Override
    public void trackDuration(long duration) {
        getDataLayer().a("vl_event_app_closed", c_2.a("vl_value_duration", duration));
    }

    /**
     * A null article gives c_2.a instead of a map, so payload keys stay present.
     */
    public Object articleData(Article article) {
        return (article == null) ? c_2.a
                : c_2.a(
                    "id", article.getArticleId(),
                    "title", article.getHighlightedTitle(),
                    "category", article.getCategoryName(),
                    "page_number", article.getPage(),
                    "external_id", article.getExternalId()
                );
    }

    public Object sectionData(Section name) {
        return (name == null) ? c_2.a
                : c_2.a(
                    "number", name.getNumber(),
                    "title", name.getDisplayName()
                );
    }

    public Object pageData(Article article) {
        return (article == null) ? c_2.a
                : c_2.a(
                    "number", article.getPage(),
                    "category", article.getCategoryName()
                );
    }

    /**
     * A null catalog returns c_2.a before any database access. Otherwise the category for that
     * page is looked up on each call, and its name is "" when none is found.
     */
    public Object pageNumberData(Catalog catalog, int pageNumber) {
        if (catalog == null) {
            return c_2.a;
        }
        String name = "";
        Category category = DatabaseHelper.getInstance().getCategory(catalog, pageNumber);
        if (category != null) {
            name = category.getName();
        }
        return c_2.a(
                "number", pageNumber,
                "category", name
        );
    }

    /**
     * Unlike the other helpers, a missing feed yields null rather than c_2.a.
     */
    public Map<String, Object> feedData(FullRSS pageRSSTarget) {
        return pageRSSTarget == null ? null
                : c_2.a(
                    "target", pageRSSTarget.getSourceUrl(),
                    "title", pageRSSTarget.getTitle(),
                    "type", "Normal"
                );
    }

    /**
     * A null catalog returns null. loadData and the section count are read under one lock on
     * ArticleDataHolder.class, so no other block holding that lock can interleave with them. With
     * no sections the count is 0.
     */
    public Map<String, Object> publicationData(Catalog catalog) {
        if (catalog == null) return null;
        synchronized (ArticleDataHolder.class) {
            ArticleDataHolder data = ArticleDataHolder.getInstance();
            data.loadData(catalog.getCustomer(), catalog.getFolderId(), catalog.getCatalog(), false, 1, false, true, false, null);
            return c_2.a(
                    "id", catalog.getCatalog(),
                    "title", catalog.getTitle(),
                    "date", catalog.getPublished(),
                    "customer", catalog.getCustomer(),
                    "number_of_pages", catalog.getPages(),
                    "number_of_sections", data.getSections() != null ? data.getSections().size() : 0
            );
        }
    }

    // Like publicationData, but without loading the article data
    public Object publicationSummary(Catalog catalog) {
        if (catalog == null) {
            return c_2.a;
        } else {
            synchronized (ArticleDataHolder.class) {
                return c_2.a(
                        "id", catalog.getCatalog(),
                        "title", catalog.getTitle(),
                        "date", catalog.getPublished(),
                        "customer", catalog.getCustomer(),
                        "number_of_pages", catalog.getPages()
                );
            }
        }
    }

    /**
     * The section count is the front-pages array length, so a null array throws
     * NullPointerException.
     */
    public Object provisionalData(Provisional provisional) {
        return (provisional == null) ? c_2.a :
            c_2.a(
                "id", provisional.getCatalog(),
                "title", provisional.getTitle(),
                "date", provisional.getPublished(),
                "customer", provisional.getCustomer(),
                "number_of_pages", provisional.getPages(),
                "number_of_sections", provisional.getFrontPages().length
            );
    }

    /**
     * is_clickable is true only when URLHelper treats the ad link as an HTTP URL.
     */
    public Object adData(Ad ad) {
        return (ad == null) ? c_2.a :
            c_2.a(
                "id", ad.getAdId(),
                "target", ad.getLink(),
                "type", adType(ad),
                "is_clickable", URLHelper.isHttpUrl(ad.getLink())
            );
    }

    public String adType(Ad ad) {
        // INTERSTITIAL maps to "Interstitial", the four splash types to "Splash" and every other
        // type to "Ad".
        return ad.getType() == AdTypes.INTERSTITIAL ? "Interstitial" :
                (ad.getType() == AdTypes.SPLASH || ad.getType() == AdTypes.SPLASH_PHONE ||
                        ad.getType() == AdTypes.SPLASH_TABLET || ad.getType() == AdTypes.PUBLICATIONSPLASH) ?
                        "Splash" : "Ad";
    }

    public void refresh() {
        // Pushes the session values again without reloading the container, so a changed debug
        // analytics key shows up in later pushes.
        sendSessionData();
    }

    /**
     * Resolves the analytics code macro for the tag manager container.
     */
    private static class vlAnalyticsCodeCallback implements a_2.a_3 {
        /**
         * Answers only the vl_analytics_code name and returns null for any other. It returns the
         * production code unless vl_value_debug_mode is true, in which case it returns
         * vl_analytics_code_debug. A missing debug-mode entry makes the Boolean unboxing throw
         * NullPointerException. Both keys share names with values pushed by sendSessionData.
         */
        @Override
        public Object a(String name, Map<String, Object> params) {
            if ("vl_analytics_code".equals(name)) {
                String result = (String) params.get("vl_analytics_code_production");
                String pgAnalyticsId = (String) params.get("vl_analytics_code_debug");

                // In debug mode use the debug analytics code.
                if ((Boolean) (params.get("vl_value_debug_mode"))) {
                    result = pgAnalyticsId;
                }
                return result;
            }

            return null;
        }
    }
}
