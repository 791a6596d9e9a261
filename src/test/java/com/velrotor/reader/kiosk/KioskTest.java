package com.velrotor.reader.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.kioskcontent.KioskPhoneContentAdapter;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.UserConfig;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The kiosk's jobs, each started from the launcher against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ReaderPreferenceUtilities.class, "sp", null);
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        // Region 1 is the starting choice; the region-picking test expects 2 after its click.
        UserConfig.saveRegion(1, "news");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in's config with these keys set on its kiosk. */
    private void kioskConfig(Object... keyValues) throws Exception {
        JSONObject config = new JSONObject(server.configJson());
        // The kiosk is the first entry of the config's navigation array.
        JSONObject kiosk = config.getJSONArray("navigation").getJSONObject(0);
        // Arguments come in key-value pairs, so keys sit at even indexes; an odd count throws when
        // the missing value is read. With org.json, a null value removes the key instead of
        // storing it.
        for (int i = 0; i < keyValues.length; i += 2) {
            kiosk.put((String) keyValues[i], keyValues[i + 1]);
        }
        FileUtils.writeStringToFile(new File(Application.getAppContext().getFilesDir(),
                Application.getAppContext().getString(R.string.app_config_file)), config.toString(), StandardCharsets.UTF_8);
        AppConfig.reload();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so a condition met by pending main-thread
            // work is seen without waiting a full 50 ms.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static List<View> find(View view, int id, List<View> found) {
        // Unlike the download tests' helper, this one ignores visibility, so views on off-screen
        // pager pages are collected too.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : find(view, id, new ArrayList<View>())) {
            // Assumes every view with that id is a TextView; any other view type throws
            // ClassCastException.
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static KioskActivity start() {
        return Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.kiosk_view_pager);
    }

    /** The view of the pager's current page. */
    private static View page(Activity a) {
        ViewPager pager = pager(a);
        RegisteringFragmentStatePagerAdapter adapter = (RegisteringFragmentStatePagerAdapter) pager.getAdapter();
        // The adapter knows a fragment only once it has been created for that position. Before
        // that, or before the pager has an adapter, this yields null, which the waits check first.
        Fragment fragment = adapter != null ? adapter.getRegisteredFragment(pager.getCurrentItem()) : null;
        return fragment != null ? fragment.getView() : null;
    }

    private static List<String> tabs(Activity a) {
        // Tab titles are the text1 views inside the sliding tabs strip, in on-screen order.
        return texts(a.findViewById(R.id.kiosk_sliding_tabs), android.R.id.text1);
    }

    private static View tab(Activity a, String title) {
        for (View v : find(a.findViewById(R.id.kiosk_sliding_tabs), android.R.id.text1, new ArrayList<View>())) {
            if (((TextView) v).getText().toString().equals(title)) {
                return v;
            }
        }
        throw new AssertionError("No tab " + title + " in " + tabs(a));
    }

    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void opensWithTabsAndIssueCards() throws Exception {
        final KioskActivity a = start();
        assertTrue(waitFor(() -> page(a) != null && texts(page(a), R.id.category).contains("Sport")));
        List<String> tabs = tabs(a);
        assertEquals("Region", tabs.get(0));
        assertTrue(tabs.toString(), tabs.containsAll(java.util.Arrays.asList("Archive", "Daily", "Weekly")));
        // The first tab is the region tab, and the kiosk opens on the next one, index 1.
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("All titles", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        View page = page(a);
        // The opening page holds one cover card, plus article, video and feed cards from the stub
        // data.
        assertEquals(1, find(page, R.id.cover_image_card, new ArrayList<View>()).size());
        assertTrue(texts(page, R.id.article_headline).contains("Snow ploughs ready for first frost"));
        assertEquals(java.util.Collections.singletonList("Regional rowing cup final"), texts(page, R.id.youtube_content_title));
        assertTrue(texts(page, R.id.rss_headline).contains("Snow ploughs ready for first frost"));
    }

    @Test
    public void switchingTabsShowsThatTabsIssues() throws Exception {
        final KioskActivity a = start();
        assertTrue(waitFor(() -> tabs(a).contains("Daily")));
        tab(a, "Daily").performClick();
        assertTrue(waitFor(() -> page(a) != null && !texts(page(a), R.id.kiosk_frontpage_text).isEmpty()));
        // Clicking a tab moves the pager to that tab's index.
        assertEquals(tabs(a).indexOf("Daily"), pager(a).getCurrentItem());
        for (String title : texts(page(a), R.id.kiosk_frontpage_text)) {
            assertEquals("Velrotor Daily", title);
        }
        // The cover's sections strip: one front page per section of the issue.
        RecyclerView sections = (RecyclerView) page(a).findViewById(R.id.sections_recycler_view);
        assertTrue(sections.getAdapter().getItemCount() > 0);
    }

    @Test
    public void archiveGridTabPagesOlderIssues() throws Exception {
        // Replaces the kiosk's tabs with a single Daily tab whose count is 1, so the first load
        // asks for one issue only.
        kioskConfig("tabs", new org.json.JSONArray("[{\"index\": 10, \"title\": \"Daily\", \"count\": 1, \"titles\": [\"velrotordaily/daily\"]}]"));
        final KioskActivity a = start();
        assertTrue(waitFor(() -> tabs(a).contains("Daily")));
        tab(a, "Daily").performClick();
        assertTrue(waitFor(() -> page(a) != null && texts(page(a), R.id.kiosk_frontpage_date).size() == 1));
        final RecyclerView grid = (RecyclerView) page(a).findViewById(R.id.archive_recycler_view);
        // The tab asks for one issue; scrolling down loads the older one.
        assertTrue(waitFor(() -> {
            grid.scrollBy(0, 200);
            return texts(page(a), R.id.kiosk_frontpage_date).contains("Thursday 10 December");
        }));
    }

    @Test
    public void titlePickerShowsOneCoverPerTitle() throws Exception {
        // Enables the title picker and removes the regions and tabs keys, since org.json drops a
        // key that is given null.
        kioskConfig("title_picker", true, "regions", null, "tabs", null);
        UserConfig.saveRegion(0, "news");
        final KioskActivity a = start();
        final View placeholder = a.findViewById(R.id.kiosk_fragment_placeholder);
        assertTrue(waitFor(() -> texts(placeholder, R.id.kiosk_frontpage_text).size() == 2));
        assertTrue(texts(placeholder, R.id.kiosk_frontpage_text).containsAll(java.util.Arrays.asList("Velrotor Daily", "Velrotor Weekly")));
        // The title picker is shown in the placeholder, and the pager is hidden.
        assertEquals(View.GONE, pager(a).getVisibility());
    }

    @Test
    public void pickingARegionReloadsTheKiosk() throws Exception {
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", true);
        final KioskActivity a = start();
        // With the first-start picker on, the kiosk opens on the region page at index 0.
        assertTrue(waitFor(() -> page(a) != null && texts(page(a), R.id.region_picker_item_textview).contains("Daily only")));
        assertEquals(0, pager(a).getCurrentItem());
        final int tabsBefore = tabs(a).size();
        // The second option's text view sits inside the clickable row, so the click goes to its
        // parent.
        View daily = (View) find(page(a), R.id.region_picker_item_textview, new ArrayList<View>()).get(1).getParent();
        daily.performClick();
        // The new region has one tab fewer, and the pager moves back to index 1.
        assertTrue(waitFor(() -> tabs(a).size() == tabsBefore - 1 && pager(a).getCurrentItem() == 1));
        assertEquals(2, UserConfig.getRegion("news"));
        assertEquals("Daily only", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());

        // three seconds on, the ads of the region's titles are fetched and stored, each with its source
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        final DatabaseHelper db = DatabaseHelper.getInstance();
        assertTrue(waitFor(() -> !db.getAds(null, null, "velrotordaily", null, null, null, false, true).isEmpty()));
        List<Ad> ads = db.getAds(null, null, "velrotordaily", null, null, null, false, true);
        assertEquals(1, ads.size());
        assertEquals("https://www.velrotor.example/daily/offer", ads.get(0).getLink());
        assertEquals(1, ads.get(0).getSources().size());
        assertEquals(server.baseUrl() + "/content/velrotordaily/1002/thumb/1.jpg", ads.get(0).getSources().get(0).getSource());
        assertTrue(db.getAds(null, null, "velrotorweekly", null, null, null, false, true).isEmpty());
    }

    @Test
    public void theFreeIssueOfferIsReadableOnItsCard() throws Exception {
        final View screen = start().getWindow().getDecorView();
        assertTrue(waitFor(() -> !find(screen, R.id.demo_issue_card_view, new ArrayList<View>()).isEmpty()));
        CardView card = (CardView) find(screen, R.id.demo_issue_card_view, new ArrayList<View>()).get(0);
        TextView offer = card.findViewById(R.id.demo_card_text);
        assertTrue(offer.getText().length() > 0);
        // Compares the offer's text colour with the card's background colour, so the two cannot be
        // the same.
        assertNotEquals(card.getCardBackgroundColor().getDefaultColor(), offer.getCurrentTextColor());
    }

    @Test
    public void filterMenuNarrowsTheCards() throws Exception {
        final KioskActivity a = start();
        // The adapter must list two categories before the menu is built from them.
        assertTrue(waitFor(() -> page(a) != null && cards(a) != null && cards(a).getCategories().size() == 2));
        final Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(waitFor(() -> menu.findItem(R.id.menu_filter) != null));
        Menu filter = menu.findItem(R.id.menu_filter).getSubMenu();
        MenuItem sport = null;
        // If several items share the title, the last one is kept.
        for (int i = 0; i < filter.size(); i++) {
            if ("Sport".equals(filter.getItem(i).getTitle().toString())) {
                sport = filter.getItem(i);
            }
        }
        int before = cards(a).getItemCount();
        // Selects the item the way the options panel would; true means the activity handled it.
        assertTrue(a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, sport));
        assertTrue(waitFor(() -> texts(page(a), R.id.category).equals(java.util.Collections.singletonList("Sport"))));
        assertEquals(1, cards(a).getItemCount());
        // The filter narrows more than two cards down to the single Sport card and checks the
        // item.
        assertTrue(before > 2);
        assertTrue(sport.isChecked());
    }

    private static KioskPhoneContentAdapter cards(Activity a) {
        return (KioskPhoneContentAdapter) ((RecyclerView) page(a).findViewById(R.id.kiosk_content_recycler_view)).getAdapter();
    }

    @Test
    public void tappingTheCoverOfANewIssueDownloadsAndOpensIt() throws Exception {
        User.saveCredentials("ada@velrotor.example", "harbour7");
        final KioskActivity a = start();
        assertTrue(waitFor(() -> page(a) != null && !find(page(a), R.id.cover_image_card, new ArrayList<View>()).isEmpty()));
        // Taps the front-page image inside the first cover card, not the card itself.
        View cover = find(find(page(a), R.id.cover_image_card, new ArrayList<View>()).get(0), R.id.front_page_image, new ArrayList<View>()).get(0);
        assertTrue(cover.performClick());
        final Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final variables.
        assertTrue(waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals("com.velrotor.reader.SpreadActivity", next[0].getComponent().getClassName());
        assertEquals(1002, DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002).getCatalog());
        assertTrue(new DownloadManager().getDownloadInfo("velrotordaily", 1002) != null);
        // The tap stored the catalog and its download record and asked for the DownloadService.
        assertEquals("com.velrotor.reader.model.network.DownloadService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheLibraryOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the kiosk hands over to the library during setup; the intent is
        // read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        KioskActivity a = start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.velrotor.reader.ui.LibraryActivity", next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void losingTheNetworkLaterOpensTheLibraryWithAMessage() throws Exception {
        final KioskActivity a = start();
        assertTrue(waitFor(() -> tabs(a).size() > 1));
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast is delivered once the looper is idled on the next line.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Skips other started screens until the library one; it carries the no-network message.
        while (next != null && !next.getComponent().getClassName().endsWith("LibraryActivity")) {
            next = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(a.getString(R.string.no_network), next.getStringExtra("com.velrotor.areader.info.message.to.display.in.kiosk"));
        assertTrue(a.isFinishing());
        // The kiosk is finishing, but its pager is still in the window's view tree.
        assertFalse(find(a.getWindow().getDecorView(), R.id.kiosk_view_pager, new ArrayList<View>()).isEmpty());
    }
}
