/*
 * Checks the navigation drawer under Robolectric by hosting it in the bookmarks screen, tapping
 * its items and asserting on the intent each tap starts. tap() clicks an item, lets the main
 * looper run, and takes the next started intent off the queue, so each assertion sees only the
 * start caused by that tap. screen() shortens the intent's class name for readable comparisons.
 * Every test clears app statics and starts the local content server, whose base URL the info and
 * help links are built from. The last two tests switch app config flags to reach the login prompt
 * and the cached offline info page.
 */
package com.velrotor.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.layout.NavDrawerItemAppLink;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The navigation drawer: each item opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private ContentServer server;
    /**
     * The activity hosting the drawer; openHost() replaces it, so later taps read started
     * activities from the newest host.
     */
    private Activity host;

    @Before
    public void start() throws Exception {
        // Clears cached preferences and storage before this test's server is started.
        Fresh.statics();
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private Activity openHost() {
        return host = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
    }

    private Intent tap(View item) {
        item.performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the tap started nothing, and removes the intent it returns from the
        // queue.
        return shadowOf(host).getNextStartedActivity();
    }

    private Intent tap(int id) {
        return tap(host.findViewById(id));
    }

    private static String screen(Intent intent) {
        // Strips the app's package prefix, so com.velrotor.reader.ui.KioskActivity becomes
        // ui.KioskActivity, while a class in the base package keeps just its own name.
        return intent.getComponent().getClassName().replace("com.velrotor.reader.", "");
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        openHost();
        // The host's own item is marked selected, yet tapping it below still starts a bookmarks
        // screen.
        assertTrue(host.findViewById(R.id.nav_drawer_item_bookmarks).isSelected());
        assertEquals("ui.KioskActivity", screen(tap(R.id.nav_drawer_item_start)));
        assertEquals("ui.LibraryActivity", screen(tap(R.id.nav_drawer_item_library)));
        assertEquals("ui.RssActivity", screen(tap(R.id.nav_drawer_item_rss)));
        assertEquals("ui.YoutubeOverviewActivity", screen(tap(R.id.nav_drawer_item_youtube)));
        assertEquals("ui.BookmarksActivity", screen(tap(R.id.nav_drawer_item_bookmarks)));
        assertEquals("ArchiveSearchActivity", screen(tap(R.id.nav_drawer_item_archive_search)));
        Intent settings = tap(R.id.nav_drawer_item_settings);
        assertEquals("ui.SettingsActivity", screen(settings));
        // The settings screen is told which drawer item opened it, by that item's resource name.
        assertEquals("nav_drawer_item_settings", settings.getStringExtra("extra_nav_drawer_item_id"));

        Intent info = tap(R.id.nav_drawer_item_info);
        assertEquals("ui.WebActivity", screen(info));
        // Info and help both open a web screen on the server's info page, with help selected
        // through the page parameter.
        assertEquals(server.baseUrl() + "/info", info.getStringExtra(Keys.LINK));
        Intent help = tap(R.id.nav_drawer_item_help);
        assertEquals(server.baseUrl() + "/info?page=help", help.getStringExtra(Keys.LINK));
        Intent crosswords = tap(R.id.nav_drawer_item_crosswords);
        assertEquals("ui.CrosswordsWebActivity", screen(crosswords));
        assertEquals("Crosswords", crosswords.getStringExtra(Keys.TITLE));

        // the config's app link: the app is not installed, so its store page opens
        ViewGroup items = host.findViewById(R.id.navdrawer_items_list);
        // The app link defined by the config is the last child of the items list.
        View appLink = items.getChildAt(items.getChildCount() - 1);
        assertTrue(appLink instanceof NavDrawerItemAppLink);
        Intent store = tap(appLink);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.velrotor.puzzles", store.getDataString());
    }

    @Test
    public void anItemNeedingALoginSendsASignedOutUserToSignIn() throws Exception {
        // With this config flag on, the RSS item checks the login first, so a signed-out user is
        // prompted instead of the feed opening.
        AppConfig.getConfig().putBoolean("rss_should_validate", true);
        openHost();
        host.findViewById(R.id.nav_drawer_item_rss).performClick();
        AlertDialog dialog = null;
        // Polls up to 100 times, 50 ms apart, running the main looper each round, until the prompt
        // is shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            Thread.sleep(50);
        }
        assertEquals(host.getString(R.string.you_are_not_logged_in), shadowOf(dialog).getMessage());
        assertFalse("nothing opened before signing in", shadowOf(host).peekNextStartedActivity() != null);
        // In this prompt the negative button is the one that leads to sign-in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ui.LoginBuyActivity", screen(shadowOf(host).getNextStartedActivity()));
    }

    @Test
    public void offlineTheInfoPageShowsTheCopyCachedWhenItWasOpenedOnline() throws Exception {
        // With the generic info view on, opening info while online saves the page to
        // info/info.html in app storage, as the wait below confirms.
        AppConfig.getConfig().putBoolean("use_generic_info_view", true);
        openHost();
        tap(R.id.nav_drawer_item_info);
        File cached = Storage.getStorage().getFile("info/info.html");
        SettingsTest.waitFor(cached::exists);
        assertTrue(FileUtils.readFileToString(cached, "UTF-8").contains("Velrotor Daily"));

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A new host is built, so the next tap is read from a host created after the network went
        // away.
        openHost();
        Intent info = tap(R.id.nav_drawer_item_info);
        // The web screen is built from the started intent to see which URL it loads: the cached
        // file instead of the server page.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, info).setup().get();
        assertEquals("file://" + cached.getAbsolutePath(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
