/*
 * Drives the news feed screens under Robolectric against a local content server that each test
 * starts from a data directory. useServer clears the cached rss folder, writes the app config with
 * the server's settings plus any overrides, and reloads it. Tests build the list activity, wait
 * with await until the first tab's list exists, then open the reader by clicking a card. The click
 * is recorded by the shadow, which supplies the intent used to build the reader by hand. Item
 * pages are cached under rss/<guid>.html, with a .read file once read, and @After stops any server
 * left in the field.
 */
package com.velrotor.reader.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.RssActivity;
import com.velrotor.reader.ui.RssContentFragment;
import com.velrotor.reader.ui.RssDetailActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** News feed: the list, the reader, text size, read state, offline list and sign-in, against the stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * The three items of the first tab in list order, as named in cached file paths; position n of
     * the list corresponds to GUIDS[n].
     */
    private static final String[] GUIDS = {"velrotordaily-1002-d1002-1", "velrotordaily-1002-d1002-2", "velrotordaily-1002-d1002-3"};
    private ContentServer server;
    /**
     * The intent of the last reader opened by openItem, kept so that a result can be handed back
     * for that same request.
     */
    private Intent opened;

    /** Starts the stand-in on dataDir and points the app's settings at it, plus the given settings ({BASE}: its address). */
    public static ContentServer useServer(File dataDir, Object... settings) throws Exception {
        // Clears cached feed files so that items from an earlier test cannot show up, for example
        // in the offline list.
        FileUtils.deleteDirectory(Storage.getStorage().getFile("rss"));
        ContentServer server = ContentServer.start(dataDir);
        JSONObject config = new JSONObject(server.configJson());
        // settings are name/value pairs, and an odd count makes settings[i + 1] throw. String
        // values have {BASE} replaced by the server address, so "{BASE}/no-feed" becomes that
        // address followed by /no-feed; other values go in unchanged.
        for (int i = 0; i < settings.length; i += 2) {
            Object value = settings[i + 1] instanceof String ? ((String) settings[i + 1]).replace("{BASE}", server.baseUrl()) : settings[i + 1];
            config.getJSONObject("settings").put((String) settings[i], value);
        }
        // Written to the file named by the app_config_file resource; reload() makes the new
        // settings apply to activities built afterwards.
        FileUtils.writeStringToFile(new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file)), config.toString(), "UTF-8");
        AppConfig.reload();
        return server;
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is evaluated once more here and fails the test if it never held, so it
        // must not have side effects.
        assertTrue(condition.call());
    }

    @After
    public void stop() {
        // Null when a test has stopped the server itself and cleared the field.
        if (server != null) server.stop();
    }

    private RssActivity startList() throws Exception {
        final RssActivity activity = Robolectric.buildActivity(RssActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);
        // Waits until the adapter is set and the first tab's list exists.
        await(() -> pager.getAdapter() != null && shown(activity) != null);
        return activity;
    }

    /** The first tab's list, laid out. */
    private static RecyclerView shown(RssActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);
        RecyclerView list = ((RssContentFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getRecyclerView();
        if (list != null) {
            // Measured and laid out by hand at 1080x8000 so that rows get view holders; without a
            // layout findViewHolderForAdapterPosition has none to return.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
        }
        return list;
    }

    private static TextView headline(RecyclerView list, int position) {
        // A position whose row is not laid out gives a null holder and a NullPointerException
        // here.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rss_headline);
    }

    private static void awaitCached() throws Exception {
        await(() -> {
            for (String guid : GUIDS) if (!Storage.getStorage().hasContent("rss/" + guid + ".html")) return false;
            return true;
        });
    }

    /** Taps the card at the position of the first tab and opens the reader it asks for. */
    private RssDetailActivity openItem(RssActivity list, int position) {
        shown(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The card starts the reader for a result; the shadow only records that intent, which is
        // then used to build the reader activity here.
        Intent intent = opened = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RssDetailActivity.class.getName(), intent.getComponent().getClassName());
        RssDetailActivity detail = Robolectric.buildActivity(RssDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    private static RssDetailFragment page(RssDetailActivity detail, int position) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.rss_pager);
        return (RssDetailFragment) ((RssPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    @Test
    public void listShowsTheFeedNewestFirstWithCategoryTabs() throws Exception {
        server = useServer(new File("stubs/server/data"));
        RssActivity activity = startList();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.add(pager.getAdapter().getPageTitle(i).toString());
        // Tabs follow the feed's categories in this order; the first tab, News, holds three items,
        // newest first.
        assertEquals("[News, Sport, Magazine, Food]", tabs.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sliding_tabs).getVisibility());
        RecyclerView list = shown(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Snow ploughs ready for first frost", headline(list, 0).getText().toString());
        assertEquals("Harbour bridge traffic up by a third", headline(list, 1).getText().toString());
        assertEquals("School meals go local", headline(list, 2).getText().toString());
    }

    @Test
    public void openingAnItemShowsItsPageAndSwipingMovesToTheNext() throws Exception {
        server = useServer(new File("stubs/server/data"));
        RssActivity list = startList();
        // All three pages must be cached, because the reader is expected to load the local html
        // file for the item.
        awaitCached();
        RssDetailActivity detail = openItem(list, 1);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.rss_pager);
        assertEquals(1, pager.getCurrentItem());
        WebView web = page(detail, 1).getWebView();
        assertEquals("file://" + Storage.getStorage().getFile("rss/" + GUIDS[1] + ".html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertTrue(FileUtils.readFileToString(Storage.getStorage().getFile("rss/" + GUIDS[1] + ".html"), "UTF-8").contains("Harbour bridge traffic up by a third"));
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page(detail, 2).getWebView()).getLastLoadedUrl().endsWith(GUIDS[2] + ".html"));
    }

    @Test
    public void textSizeUpAndDownIsKept() throws Exception {
        server = useServer(new File("stubs/server/data"));
        RssActivity list = startList();
        RssDetailActivity detail = openItem(list, 0);
        detail.findViewById(R.id.rss_bigger_text).performClick();
        detail.findViewById(R.id.rss_bigger_text).performClick();
        // From the default zoom of 100, two clicks up give 120 and one down gives 110, a step of
        // 10.
        assertEquals(120, page(detail, 0).getWebView().getSettings().getTextZoom());
        detail.findViewById(R.id.rss_smaller_text).performClick();
        assertEquals(110, page(detail, 0).getWebView().getSettings().getTextZoom());
        detail.finish();
        RssDetailActivity again = openItem(list, 2);
        // A new reader also starts at 110, so the size outlives the activity that set it.
        assertEquals(110, page(again, 2).getWebView().getSettings().getTextZoom());
    }

    @Test
    public void textSizeStopsAt200() throws Exception {
        server = useServer(new File("stubs/server/data"));
        RssDetailActivity detail = openItem(startList(), 0);
        // Twelve clicks at 10 each would reach 220 from 100, so a result of 200 shows the cap.
        for (int i = 0; i < 12; i++) detail.findViewById(R.id.rss_bigger_text).performClick();
        assertEquals(200, page(detail, 0).getWebView().getSettings().getTextZoom());
    }

    @Test
    public void withCategoryTabsOffOneTabHoldsEveryItem() throws Exception {
        // With category tabs off, one tab titled with the rss string holds all seven feed items
        // and the tab strip is gone.
        server = useServer(new File("stubs/server/data"), "show_rss_tab_with_categories", false);
        RssActivity activity = startList();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.rss), pager.getAdapter().getPageTitle(0).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals(7, shown(activity).getAdapter().getItemCount());
    }

    @Test
    public void aFeedThatCannotBeLoadedShowsTheEmptyState() throws Exception {
        // Points the feed URL at a path the server does not serve, so loading fails.
        server = useServer(new File("stubs/server/data"), "rss_url", "{BASE}/no-feed");
        final RssActivity activity = Robolectric.buildActivity(RssActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.rss_empty_state_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void readItemsShowAsReadOnReturn() throws Exception {
        server = useServer(new File("stubs/server/data"));
        RssActivity list = startList();
        final RssDetailActivity detail = openItem(list, 1);
        // The .read file appears while the item is shown; the result is then delivered by hand
        // with the saved intent, and the read row is drawn at half alpha.
        await(() -> Storage.getStorage().getFile("rss/" + GUIDS[1] + ".read").exists());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        RecyclerView shown = shown(list);
        assertEquals(0.5f, headline(shown, 1).getAlpha(), 0.01f);
        assertEquals(1f, headline(shown, 0).getAlpha(), 0.01f);
    }

    @Test
    public void withoutNetworkTheListShowsTheItemsStoredBefore() throws Exception {
        server = useServer(new File("stubs/server/data"));
        startList();
        awaitCached();
        Thread.sleep(500);
        // Deleting item 3's cached page and stopping the server leaves two stored items, so the
        // offline list must show exactly those two in their earlier order.
        assertTrue(Storage.getStorage().getFile("rss/" + GUIDS[2] + ".html").delete());
        server.stop();
        server = null;
        ConnectivityManager connectivity = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection and falls back to stored items.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecyclerView offline = shown(startList());
        assertEquals(2, offline.getAdapter().getItemCount());
        assertEquals("Snow ploughs ready for first frost", headline(offline, 0).getText().toString());
        assertEquals("Harbour bridge traffic up by a third", headline(offline, 1).getText().toString());
    }

    @Test
    public void whenValidatingASignedOutUserIsSentToSignIn() throws Exception {
        // With validation on and no signed-in user, a card click shows a dialog; its negative
        // button starts sign-in for result with request code 9001 and the item's guid.
        server = useServer(new File("stubs/server/data"), "rss_should_validate", true);
        RssActivity list = startList();
        shown(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(LoginBuyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9001, started.requestCode);
        assertEquals(GUIDS[0], started.intent.getStringExtra("extra_rss_guid"));
    }
}
