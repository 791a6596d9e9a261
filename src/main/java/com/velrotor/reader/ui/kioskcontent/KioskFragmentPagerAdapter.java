/*
 * Builds the kiosk ViewPager's list of pages and creates the fragment for each one. The
 * constructor copies the activity's arguments and decides whether a single cover-card grid
 * replaces the per-date content pages. It then fills tabsByIndex from the selected region's JSON
 * tabs and the kiosk's JSON tabs, and lays out tabTypes. tabTypes is the ordered list of page
 * types that getCount, getItem and getPageTitle read, so initTabs must run before initTabTypes.
 * Date pages map to provisionals through provisionalIndexOf and get RSS and video items filtered
 * by date, and the last date slot becomes the archive. onItemChanged records the selected
 * position, which refresh, release and notifyAdjacentContent then use to notify fragments and the
 * activity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.config.JSONHelper;
import com.velrotor.reader.model.config.Tab;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.UserConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskFragmentPagerAdapter extends KioskFragmentAdapter {
    private final KioskActivity.KioskFragmentPagerAdapterArguments arguments;
    private final JSONObject config;
    protected KioskActivity activity;
    protected List<Provisional> provisionals;
    private boolean isTablet;
    private final Resources resources;

    private List<FullRSS> rssItems = new ArrayList<>();
    private List<YoutubeContentItem> youtubeItems = new ArrayList<>();
    private boolean hasRegionPicker;
    /**
     * Page type codes stored in tabTypes: region picker, a per-date content page or the single
     * cover-card grid, a JSON-configured tab, and the archive grid that closes the date pages.
     */
    private final int typeRegionPicker = 0;
    private final int typeContent = 1;
    private final int typeTab = 2;
    private final int typeArchive = 3;
    /**
     * One entry per ViewPager page, in display order. Its size is getCount, and provisionalIndexOf
     * counts the non-content entries in it to find provisional indices.
     */
    private ArrayList<Integer> tabTypes;
    /**
     * Selected page position, written by onItemChanged and read by refresh, release and
     * notifyAdjacentContent.
     */
    private int currentPosition = 0;
    private Provisional demoProvisional;
    private final String[] titles;
    private final boolean sectionsUnderCoverCard;
    /**
     * When true, the date part of the pager is one grid page of provisionals instead of one page
     * per provisional followed by an archive page.
     */
    private boolean showCoverCardLayout;
    /**
     * Handed to content fragments as off_set_to_first_item; it starts as the activity's header
     * height.
     */
    protected int firstItemOffset = 0;
    /**
     * Configured tabs keyed by their requested index. Keys are unique because addTab moves a
     * colliding tab to the next free key, and valueAt walks the keys in ascending order.
     */
    private SparseArray<Tab> tabsByIndex;

    public KioskFragmentPagerAdapter(FragmentManager fragmentManager, KioskActivity.KioskFragmentPagerAdapterArguments arguments, KioskActivity activity) {
        super(fragmentManager);
        this.activity = activity;
        this.arguments = arguments;
        this.config = arguments.config;
        this.hasRegionPicker = arguments.hasRegions;
        this.provisionals = arguments.provisionals;
        this.isTablet = arguments.isTablet;
        this.rssItems = arguments.rssItems;
        this.youtubeItems = arguments.youtubeItems;
        this.firstItemOffset = arguments.headerHeight;
        this.currentPosition = arguments.viewPagerPosition;
        this.demoProvisional = arguments.demoProvisional;
        this.sectionsUnderCoverCard = arguments.sectionsUnderCover;

        String kioskId = config.optString("id");
        // Kiosk-wide titles, passed to the cover-card grid and the archive grid as the titles they
        // show.
        titles = UserConfig.getTitles(kioskId);

        if(config.optBoolean("tab_layout")) {
            this.showCoverCardLayout = false;
        }
        else {
            // The cover-card layout is used only on a non-tablet with at least one provisional and
            // no RSS item whose day equals a provisional's published date. A true tab_layout turns
            // it off regardless.
            showCoverCardLayout = (isTablet || hasRssForProvisional()) || provisionals.size() <= 0 ? false : true;
        }

        resources = Application.getAppResources();

        // Order matters: initTabTypes reads both the tabsByIndex filled here and
        // showCoverCardLayout set above.
        initTabs();
        initTabTypes();
    }

    /**
     * Init tabs and put them in tabsByIndex list
     */
    protected void initTabs() {
        tabsByIndex = new SparseArray<>();
        final String KioskId = config.optString("id");
        int selectedRegion = UserConfig.getRegion(KioskId);
        // Tabs of the selected region are loaded first, so they get the indices they ask for. A
        // top-level tab asking for the same index is then pushed to the next free slot by addTab.
        // A region value of 0 or less loads only the top-level tabs.
        if(selectedRegion > 0) {
            JSONArray regions = config.optJSONArray("regions");
            for (int m = 0; m < regions.length(); m++) {
                JSONObject region = regions.optJSONObject(m);
                if(region != null && selectedRegion == region.optInt("id")) {
                    loadTabs(region);
                }
            }
        }
        // Top-level tabs are added whether or not a region matched, after any region tabs.
        loadTabs(config);
    }

    protected void loadTabs(JSONObject json) {
        // A missing or empty tabs array adds nothing, and entries that are not JSON objects are
        // skipped.
        JSONArray tabs = json.optJSONArray("tabs");
        if(tabs != null && tabs.length() > 0) {
            for(int i = 0; i < tabs.length(); i++) {
                JSONObject object = tabs.optJSONObject(i);
                if(object != null) {
                    addTab(object);
                }
            }
        }
    }

    /**
     * Creates a Tab from one JSON object and stores it at the first free index at or after the
     * requested one. archive, show_sections_under_cover_card and title_picker fall back from the
     * tab, to the kiosk config, to the app resource. count, show_rss, show_video and related
     * default to 0 or false.
     */
    protected void addTab(JSONObject t) {
        // Default to half of Integer.MAX_VALUE so that tabs without index are added at the back,
        // and later tabs without index can take the next slots without overflow
        int index = t.optInt("index", Integer.MAX_VALUE / 2);
        String title = t.optString("title", resources.getString(R.string.defaultPublicationsTerm));
        String[] tags = JSONHelper.toStringArray(t.optJSONArray("titles"));

        while(tabsByIndex.get(index) != null) index++;

        Tab tab = new Tab(index, title, tags);
        tab.setArchive(t.optBoolean("archive", config.optBoolean("archive", resources.getBoolean(R.bool.archive))));
        tab.setShowSectionsUnderCoverCard(t.optBoolean("show_sections_under_cover_card", config.optBoolean("show_sections_under_cover_card", resources.getBoolean(R.bool.show_sections_under_cover_card))));
        tab.setCount(t.optInt("count"));
        tab.setTitlePicker(t.optBoolean("title_picker", config.optBoolean("title_picker", resources.getBoolean(R.bool.title_picker))));
        tab.setShowRss(t.optBoolean("show_rss"));
        tab.setShowVideo(t.optBoolean("show_video"));
        tab.setRelated(t.optBoolean("related"));
        tabsByIndex.put(index, tab);
    }

    /**
     * Builds tabTypes in this order: an optional region picker, then date pages ending in an
     * archive page (or one cover-card page), then configured tabs inserted at their index or
     * appended.
     */
    protected void initTabTypes() {
        tabTypes = new ArrayList<>();

        int numberOfPages = 1; // Default
        // Read up front because the phone value may override the choice made from the isTablet
        // argument below.
        int numberOfTabsOnPhone = Application.getAppResources().getInteger(R.integer.number_of_tabs_on_phone);
        if(isTablet) {
            numberOfPages = Application.getAppResources().getInteger(R.integer.number_of_tabs_on_tablet);
        }
        else {
            numberOfPages = Application.getAppResources().getInteger(R.integer.number_of_tabs_on_phone);
        }

        if (showCoverCardLayout)
        {
            numberOfPages = 1;
        }
        else
        {
            // fall back to value in resources for number of tabs on phone
            if (!Screen.isTablet()) {
                numberOfPages = numberOfTabsOnPhone;
            }
        }

        // If we have less provisionals than the number of pages, only show the number of pages according to the provisionals
        int provisionalsSize = provisionals.size();
        // With 2 provisionals and a setting of 3, only 2 pages are made. With no provisionals (and
        // no cover card), no date or archive page is added at all.
        if (numberOfPages > provisionalsSize) {
            numberOfPages = provisionalsSize;
        }

        // The region picker always takes position 0, which refresh, release, notifyAdjacentContent
        // and getPageWidth rely on.
        if (hasRegionPicker)
        {
            tabTypes.add(typeRegionPicker);
        }
        if (showCoverCardLayout)
        {
            tabTypes.add(typeContent);
        }
        else
        {
            // The last of the numberOfPages slots becomes the archive. For example, 3 pages give
            // Content, Content, Archive, and a single page is only an archive.
            for (int i = 0; i < numberOfPages; i++) {
                if (i < (numberOfPages - 1)) {
                    tabTypes.add(typeContent);
                }
                else {
                    tabTypes.add(typeArchive);
                }
            }
        }
        // Add tabs if any, and set the right index if none defined.
        // If index has been defined, then tab is inserted at that index.
        if(tabsByIndex != null) {
            // Ascending key order means each insertion lands after the previous ones, so earlier
            // tabs keep their positions. Example: Content, Content, Archive plus a tab at index 1
            // gives Content, Tab, Content, Archive. A tab without an index is then appended at 4
            // and its index rewritten to 4, so getItem and getPageTitle, which match tabs by
            // getIndex() == position, can find it.
            for(int i = 0; i < tabsByIndex.size(); i++) {
                Tab t = tabsByIndex.valueAt(i);
                if(t.getIndex() < tabTypes.size()) {
                    tabTypes.add(t.getIndex(), typeTab);
                }
                else {
                    if(tabTypes.add(typeTab)) {
                        t.setIndex(tabTypes.size() - 1);
                    }
                }
            }
        }
    }

    @Override
    public List<Provisional> getProvisionals() {
        return provisionals;
    }

    /**
     * index of kiosk page in respect to only displaying provisionals
     * @param i index of kiosk page
     * @return index of provisional
     */
    public int provisionalIndexOf(int i) {
        // Returns -1 for region-picker and tab pages and for negative i. Otherwise it returns i
        // minus the number of earlier pages that are not content pages. Example: for RegionPicker,
        // Content, Tab, Content, Archive, position 3 maps to 1 and the archive at 4 maps to 2, the
        // number of date pages before it.
        int provIndex = -1;
        if (i >= 0 && (tabTypes.get(i) == typeContent || tabTypes.get(i) == typeArchive)) {
            provIndex = i;
            for (int c = 0; c < i; c++) {
                if (tabTypes.get(c) != typeContent) {
                    provIndex--;
                }
            }
        }
        return provIndex;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment returnable = null;

        Integer ety = tabTypes.get(i);
        if(ety == typeRegionPicker) {
            returnable = RegionPickerFragment.newInstance();
        }
        else if(ety == typeArchive) {
            ArrayList<Provisional> excludeProvisionals = new ArrayList<>();

            //The provisionals before the archive-tab are used to exclude these provisionals
            int numberOfPreviousProvisionals = provisionalIndexOf(i);
            if (numberOfPreviousProvisionals >= 0 && numberOfPreviousProvisionals < provisionals.size()) {
                for (int c = 0; c < numberOfPreviousProvisionals; c++) {
                    excludeProvisionals.add(provisionals.get(c));
                }
            }

            // The demo card reaches the archive only when the archive is the sole page besides an
            // optional region picker, demo_issue is on, and the demo catalog has not been
            // downloaded. KioskGridAdapter.removeDemoFromAdapter stores that flag.
            boolean containsDemoProvisional = (getCount() == (hasRegionPicker ? 2 : 1)
                    && config.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue))
                    && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false));

            Bundle args = createArchiveBundle(titles, provisionals, excludeProvisionals,
                    config.optBoolean("archive", resources.getBoolean(R.bool.archive)),
                    containsDemoProvisional ? demoProvisional : null,
                    sectionsUnderCoverCard, i);
            returnable = createGridFragment(args);
        }
        else if(ety == typeContent) {
            if(showCoverCardLayout) {
                //Dont show demo card if user has already downloaded catalog
                boolean containsDemoProvisional = (config.optBoolean("demo_issue", resources.getBoolean(R.bool.demo_issue))
                        && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false));

                // The cover-card grid starts with 14 provisionals unless the kiosk config sets
                // count.
                int count = config.optInt("count", 14);
                Bundle args = createGridBundle(titles,
                        config.optBoolean("archive", resources.getBoolean(R.bool.archive)),
                        containsDemoProvisional ? demoProvisional : null,
                        sectionsUnderCoverCard, count, i, false);
                KioskGridFragment fragment = createGridFragment(args);
                fragment.setTitle(Application.getAppResources().getString(R.string.defaultPublicationsTerm));
                returnable = fragment;
            }
            else {
                int pageNumber = provisionalIndexOf(i);
                // Searches backwards for the nearest earlier page that maps to a provisional. It
                // stays -1 on the first date page, and also when every earlier page is a picker or
                // tab.
                int previousPN = -1;
                for(int k = i - 1; k >= 0; k--) {
                    previousPN = provisionalIndexOf(k);
                    if(previousPN >= 0) {
                        break;
                    }
                }

                final String tomorrow = DateHelper.formatTomorrow();
                final String today = DateHelper.formatToday();
                final String yesterday = DateHelper.formatYesterday();
                Provisional prov = provisionals.get(pageNumber);
                final String fromDate = prov.getPublished();
                // This page covers days from its own provisional's published day up to, but not
                // including, the previous date page's day. The first page is bounded only by the
                // far-future literal.
                final String toDate = previousPN >= 0 ?
                        provisionals.get(previousPN).getPublished() : "4000-01-01";
                final ArrayList<FullRSS> rssItemToDraw = filterRss(rssItems, fromDate, toDate);
                final ArrayList<YoutubeContentItem> youtubeItemsToDraw = filterYoutube(youtubeItems,
                        fromDate, pageNumber == 0);
                Bundle bundle = createContentBundle(prov, rssItemToDraw, youtubeItemsToDraw, pageNumber == 0, i);

                // Both branches pick the title the same way: Tomorrow, Today or Yesterday when the
                // full published string equals the DateHelper value, otherwise the provisional's
                // kiosk date.
                if(Application.isPhone()) {
                    KioskPhoneContentFragment fragment = createPhoneContentFragment(bundle);
                    if (tomorrow.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.tomorrow));
                    } else if (today.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.today));
                    } else if (yesterday.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.yesterday));
                    } else {
                        fragment.setTitle(prov.getKioskDate());
                    }
                    returnable = fragment;
                }
                else {
                    KioskContentFragment fragment = createContentFragment(bundle);
                    if (tomorrow.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.tomorrow));
                    } else if (today.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.today));
                    } else if (yesterday.equals(fromDate)) {
                        fragment.setTitle(Application.getAppResources().getString(R.string.yesterday));
                    } else {
                        fragment.setTitle(prov.getKioskDate());
                    }
                    returnable = fragment;
                }
            }
        }
        else if(ety == typeTab) {
            // Finds the tab whose index equals this position; initTabTypes keeps those indices
            // equal to page positions. A title-picker tab gets a title grid, an RSS or video tab
            // gets a content fragment with the unfiltered lists, and any other tab gets a grid of
            // its tags.
            for(int j = 0; j < tabsByIndex.size(); j++) {
                Tab t = tabsByIndex.valueAt(j);
                if(t.getIndex() == i) {
                    if(t.isTitlePicker()) {
                        Bundle bundle = createGridBundle(t.getTags(), t.isArchive(), null,
                                t.isShowSectionsUnderCoverCard(), t.getCount(), i, false);
                        KioskTitleFragment f = createTitleFragment(bundle);
                        f.setTitle(t.getTitle());
                        returnable = f;
                    } else if(t.isShowRss() || t.isShowVideo()) {
                        Bundle extras = new Bundle();
                        if(t.isShowRss()) {
                            // The lists are copied into ArrayLists so they can go into the bundle
                            // as Serializable.
                            extras.putSerializable("rss_items", new ArrayList<>(rssItems));
                        }
                        if(t.isShowVideo()) {
                            extras.putSerializable("youtube_items", new ArrayList<YoutubeContentItem>(youtubeItems));
                        }
                        extras.putInt("off_set_to_first_item", firstItemOffset);
                        extras.putInt("position",i);
                        returnable = createContentFragment(extras);
                    }
                    else {
                        Bundle args = createGridBundle(t.getTags(), t.isArchive(), null,
                                t.isShowSectionsUnderCoverCard(), t.getCount(), i, t.isRelated());
                        KioskGridFragment f = createGridFragment(args);
                        f.setTitle(t.getTitle());
                        returnable = f;
                    }
                    return returnable;
                }
            }
            // Reached only when a typeTab position has no tab with that index.
            throw new RuntimeException("No tab for type " + ety);
        }
        return returnable;
    }

    /**
     * Used to create the bundle for the normal content fragment
     */
    protected Bundle createContentBundle(Provisional prov, ArrayList<FullRSS> rssItemToDraw,
                                         ArrayList<YoutubeContentItem> youtubeItemsToDraw, boolean firstTab, int position) {
        // All of a date page's state goes into the arguments bundle, including the demo
        // provisional and the first-tab flag read by the content fragment.
        Bundle bundle = new Bundle();
        bundle.putSerializable("provisional_id_content", prov);
        bundle.putSerializable("demo_provisional_id_content", demoProvisional);
        bundle.putSerializable("rss_items", rssItemToDraw);
        bundle.putSerializable("youtube_items", youtubeItemsToDraw);
        bundle.putInt("off_set_to_first_item", firstItemOffset);
        bundle.putBoolean("is_first_kiosk_tab", firstTab);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection",
                config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putInt("position",position);
        return bundle;
    }

    /**
     * Make sure you keep the arguments from the bundle
     */
    protected KioskContentFragment createContentFragment(Bundle bundle) {
        // An adapter class name from config is added only when non-empty. Otherwise the bundle
        // carries no extra_content_adapter_class key.
        final String adapterClass = config.optString("content_adapter_class");
        if (!TextUtils.isEmpty(adapterClass)) {
            bundle.putString("extra_content_adapter_class", adapterClass);
        }
        return KioskContentFragment.newInstance(bundle);
    }

    /**
     * Make sure you keep the arguments from the bundle
     */
    protected KioskPhoneContentFragment createPhoneContentFragment(Bundle bundle) {
        // Same as createContentFragment but reads mobile_content_adapter_class, while writing the
        // same bundle key.
        final String adapterClass = config.optString("mobile_content_adapter_class");
        if (!TextUtils.isEmpty(adapterClass)) {
            bundle.putString("extra_content_adapter_class", adapterClass);
        }
        return KioskPhoneContentFragment.newInstance(bundle);
    }

    /**
     * Arguments for the archive grid. The provisional lists are copied, and a null list leaves its
     * key out of the bundle.
     */
    protected Bundle createArchiveBundle(String[] titles, List<Provisional> provisionals,
                                         List<Provisional> excludeProvisionals, boolean archive,
                                         Provisional demoProvisional, boolean sectionsUnderCoverCard,
                                         int position) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
        bundle.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        bundle.putBoolean("com.velrotor.areader.enable_archive", archive);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection",
                config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
        bundle.putInt("extra_position",position);
        if (provisionals != null) {
            bundle.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list",
                    new ArrayList<>(provisionals));
        }
        if (excludeProvisionals != null) {
            bundle.putSerializable("com.velrotor.reader.archive_kiosk_fragment_exclude_provisionals",
                    new ArrayList<>(excludeProvisionals));
        }
        return bundle;
    }

    /**
     * isSelected is stored as the archive flag and enabled as the sections-under-cover-card flag.
     * A count of 0 or less leaves the initial-count key out, so the grid uses its own default.
     */
    protected Bundle createGridBundle(String[] tags, final boolean isSelected, Provisional demoProvisional,
                                      final boolean enabled, final int count, final int position, boolean related) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", tags);
        bundle.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        bundle.putBoolean("com.velrotor.areader.enable_archive", isSelected);
        bundle.putBoolean("extra_load_cover_image_on_tab_selection",
                config.optBoolean("load_cover_image_on_tab_selection"));
        bundle.putBoolean("com.velrotor.areader.sections_under_cover_card", enabled);
        bundle.putBoolean("com.velrotor.areader.show_related", related);
        if (count > 0) {
            bundle.putInt("com.velrotor.areader.initial_provisional_count", count);
        }
        bundle.putInt("extra_position", position);
        return bundle;
    }

    /**
     * Make sure you keep the arguments from the bundle
     */
    protected KioskGridFragment createGridFragment(Bundle bundle) {
        return KioskGridFragment.newInstance(bundle);
    }

    /**
     * Make sure you keep the arguments from the bundle
     */
    protected KioskTitleFragment createTitleFragment(Bundle bundle) {
        return KioskTitleFragment.newInstance(bundle);
    }

    /**
     * Keeps RSS items whose day d satisfies from <= d < to by String.compareTo. That matches date
     * order for fixed-width year-month-day strings. It returns an empty list when show_rss
     * (defaulting to a resource) is off or when rss is null.
     */
    private ArrayList filterRss(List<FullRSS> rss, String from, String to) {
        ArrayList itemsToDraw = new ArrayList();
        if (!config.optBoolean("show_rss", resources.getBoolean(R.bool.show_rss_cards_in_kiosk))) {
            return itemsToDraw;
        }
        // make sure we only compare day not hours, mins, secs..
        int endIndex = from.indexOf(' ');
        if (endIndex > 0) {
            from = from.substring(0, endIndex);
        }
        if (rss != null) {
            for (Iterator itr = rss.listIterator(); itr.hasNext(); ) {
                FullRSS item = (FullRSS) itr.next();
                String published = item.getDay();
                int fromCompare = from.compareTo(published);
                int toCompare = to.compareTo(published);
                if (fromCompare <= 0 && toCompare > 0) {
                    itemsToDraw.add(item);
                }
            }
        }
        return itemsToDraw;
    }

    /**
     * Keeps videos whose published string equals the day part of from. On the first page with no
     * match, and only if the resource flag allows it, the first video of the list is shown
     * instead.
     */
    private ArrayList filterYoutube(List<YoutubeContentItem> youtube, String from, boolean firstPage) {
        ArrayList itemsToDraw = new ArrayList();
        // make sure we only compare day not hours, mins, secs..
        int endIndex = from.indexOf(' ');
        if (endIndex > 0) {
            from = from.substring(0, endIndex);
        }
        if (youtube != null && youtube.size() > 0) {
            for (YoutubeContentItem item : youtube) {
                final String published = item.getPublishedAt();
                if (from == null || from.equals(published)) {
                    itemsToDraw.add(item);
                }
            }
            if (firstPage && itemsToDraw.size() == 0 && Application.getAppResources().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab)) {
                itemsToDraw.add(youtube.get(0));
            }
        }
        return itemsToDraw;
    }

    @Override
    public float getPageWidth(int position) {
        float pageWidth = 1f;
        // On a tablet the region picker page at position 0 takes a third of the pager width; every
        // other page uses the base width.
        if (hasRegionPicker && position == 0 && Screen.isTablet()) {
            pageWidth = 0.33f;
        }
        else {
            pageWidth = super.getPageWidth(position);
        }
        return pageWidth;
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int p) {
        CharSequence title = null;
        Integer ety = tabTypes.get(p);
        if(ety == typeRegionPicker) {
            title = resources.getString(R.string.toregion);
        }
        else if(ety == typeArchive) {
            title = resources.getString(R.string.archive_title);
        } else if(ety == typeContent) {
            if (showCoverCardLayout) {
                title = resources.getString(R.string.defaultPublicationsTerm);
            } else {
                int pn = provisionalIndexOf(p);
                final String tomorrow = DateHelper.formatTomorrow();
                final String today = DateHelper.formatToday();
                final String yesterday = DateHelper.formatYesterday();
                Provisional prov = provisionals.get(pn);
                final String date = prov.getPublished();

                if (tomorrow.equals(date)) {
                    title = resources.getString(R.string.tomorrow);
                } else if (today.equals(date)) {
                    title = resources.getString(R.string.today);
                } else if (yesterday.equals(date)) {
                    title = resources.getString(R.string.yesterday);
                } else {
                    title = prov.getKioskDate();
                }
            }
        }
        else if(ety == typeTab) {
            boolean exists = false;
            for(int j = 0; j < tabsByIndex.size(); j++) {
                Tab t = tabsByIndex.valueAt(j);
                if(t.getIndex() == p) {
                    exists = true;
                    title = t.getTitle();
                    break;
                }
            }
            if(!exists) {
                title = resources.getString(R.string.defaultPublicationsTerm);
            }
        }
        else {
            title = resources.getString(R.string.defaultPublicationsTerm);
        }
        return title;
    }

    public void notifyAdjacentContent() {
        // Neighbouring registered fragments are cast to NotifyKioskContent; a null result means
        // that page is not registered and is skipped. At position 0 with a region picker, the next
        // page is not notified.
        NotifyKioskContent next = (NotifyKioskContent) getRegisteredFragment(currentPosition + 1);
        if(currentPosition == 0) {
            if(!hasRegionPicker && next != null) {
                next.onAdjacentContentSelected();
            }
        }
        else {
            NotifyKioskContent previous = (NotifyKioskContent) getRegisteredFragment(currentPosition - 1);
            if(previous != null) {
                previous.onAdjacentContentSelected();
            }
            if(next != null) {
                next.onAdjacentContentSelected();
            }
        }
    }

    @Override
    public void refresh() {
        // Neighbours are notified before the current page. The activity is then told whether a
        // content page is showing; that is false only for the region picker at position 0.
        notifyAdjacentContent();
        NotifyKioskContent current = (NotifyKioskContent) getRegisteredFragment(currentPosition);
        if(current != null) {
            current.onContentSelected();
        }

        if(hasRegionPicker) {
            if(currentPosition == 0) {
                if (current instanceof RegionPickerFragment) {
                    activity.onRegionPickerSelected();
                    activity.setContentPageSelected(false);
                }
            }
            else {
                activity.setContentPageSelected(true);
            }
        }
        else {
            activity.setContentPageSelected(true);
        }
    }

    @Override
    public void release() {
        // The region picker page is not a content page, so leaving it releases nothing.
        if(hasRegionPicker) {
            if(currentPosition > 0) {
                activity.onContentPageReleased();
            }
        }
        else {
            activity.onContentPageReleased();
        }
    }

    @Override
    public void onItemChanged(int currentPosition) {
        // Must be called when the page changes, before refresh or release, since both act on this
        // position.
        this.currentPosition = currentPosition;
    }

    private boolean hasRssForProvisional()
    {
        // True as soon as any provisional's published string equals any RSS item's day. Null or
        // empty lists give false. It runs in the constructor, before initTabs.
        boolean hasRss = false;
        if(provisionals != null && provisionals.size() > 0)
        {
            if(rssItems != null && rssItems.size() > 0)
            {
                for(Provisional provisional : provisionals)
                {
                    for(RSSItem rssItem : rssItems)
                    {
                        if(provisional.getPublished().equals(rssItem.getDay()))
                        {
                            hasRss = true;
                            break;
                        }
                    }
                    if(hasRss)
                    {
                        break;
                    }
                }
            }
        }
        return hasRss;
    }
}
