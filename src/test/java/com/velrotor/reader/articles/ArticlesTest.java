/*
 * Robolectric tests drive the article view, article list, bookmarks, sharing, kiosk and grid
 * screens end to end against a local content server, plus a few direct checks of the HTML cache
 * and the template rule evaluator. Setup resets cached singletons, starts the server and saves a
 * region before each test builds its activities. Most tests first copy an issue from the server
 * into the database with storeIssue, then poll with waitFor, which also advances the main looper
 * so queued UI work runs. Robolectric records started activities and services without running
 * them, so nextStarted and runDownloadService capture those intents and build the targets by hand.
 * Tests that change app settings rewrite the config file with writeConfig before building the
 * kiosk.
 */
package com.velrotor.reader.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.GridActivity;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.UserConfig;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluator;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.utilities.strings.Replace;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;

import okhttp3.Response;

/** Articles, article lists, bookmarks and sharing, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    /**
     * Started anew in each setup and stopped after each test; tests read its baseUrl and
     * configJson to build expected links and edited configs.
     */
    private ContentServer server;

    /**
     * Runs before every test, so each one starts from an empty singleton state and a freshly
     * started server.
     */
    @Before
    public void startStandIn() throws Exception {
        // Clears the cached instance through reflection, so the next getInstance builds a helper
        // for this test's environment instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Drops the cached preferences object for the same reason, so preference writes below land
        // in this test's storage.
        ReflectionHelpers.setStaticField(ReaderPreferenceUtilities.class, "sp", null);
        // The returned server serves the files under this data directory; every test relies on it
        // being up before any activity is built.
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        // Region index 1 is the default for all tests; aTitleCoverOpensTheGridOfItsIssues
        // overwrites it with index 0 before building its kiosk.
        UserConfig.saveRegion(1, "news");
        // The holder is a shared singleton, so anything an earlier test left in it is cleared
        // here.
        ArticleDataHolder.getInstance().clear();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Polls the condition on the test thread until it returns true, failing with "timed out" once
     * about 80 seconds of wall time have passed. Each failed poll idles the main looper by 20 ms
     * of virtual time, so posted UI work and delayed messages run, and then the for-update sleeps
     * 20 ms of real time so background threads can progress.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 80000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The issue's content XML from the stand-in, stored as the download stores it. */
    static Catalog storeIssue(String customer, int catalog) throws Exception {
        // Fills the CUSTOMER and CATALOG placeholders of the catalog URL template; for example
        // ("velrotorweekly", 2001) puts "2001" in place of CATALOG.
        String url = URLHelper.applyReplacements(Replace.fromResource(R.string.url_catalog_xml))
                .put("CUSTOMER", customer).put("CATALOG", String.valueOf(catalog)).format().toString();
        CatalogXmlParser parser = new CatalogXmlParser();
        // The second fetch argument is false in every call in this class; try-with-resources
        // closes the response once the parser has read the body stream.
        try (Response response = URLHelper.fetch(url, false)) {
            parser.parse(response.body().byteStream());
        }
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The catalog row is inserted first and then read back, and the content is saved against
        // that stored object rather than the parsed one.
        db.insert(parser.getCatalog());
        Catalog stored = db.getCatalog(customer, catalog);
        db.saveCatalogContent(stored, parser.getArticles(), parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones());
        return stored;
    }

    /**
     * The extras mark the article as opened from a teaser or library, with type 1. setup() runs
     * create, start and resume, but the pages load asynchronously, so callers wait for content
     * with shownHtml.
     */
    static DynamicArticleActivity openArticle(String customer, int catalog, String refId) {
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", customer).putExtra("extra_catalog_id", catalog).putExtra("extra_type", 1)
                .putExtra("extra_article_ref", refId).putExtra("extra_from_teaser_or_library", true);
        return Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
    }

    /** Waits until a page of the pager shows HTML containing the text, and returns that HTML. */
    static String shownHtml(ViewPager pager, String text) throws Exception {
        // The condition is polled until some page matches; the HTML is then read once more to
        // return it.
        waitFor(() -> pageHtml(pager, text) != null);
        return pageHtml(pager, text);
    }

    /**
     * Only pages the pager currently holds as children are scanned, and each is cast to WebView.
     * It returns the last data loaded through loadDataWithBaseURL on the first child whose data
     * contains the text, or null when no child has such data.
     */
    static String pageHtml(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL();
            if (data != null && data.data.contains(text)) {
                return data.data;
            }
        }
        return null;
    }

    /**
     * Opening w2001-2 lands on page index 1, which places it second in the issue, after w2001-1 as
     * the swipe test shows.
     */
    @Test
    public void articleShowsHeadlineAndTextThroughTheTemplatePackage() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity activity = openArticle("velrotorweekly", 2001, "w2001-2");
        ViewPager pager = activity.findViewById(R.id.article_pager);
        String html = shownHtml(pager, "<h1>Five soups for cold evenings</h1>");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html, html.contains("<p>Each takes less than an hour and freezes well.</p>"));
        // Displaying the article is expected to have installed the template package, so its
        // manifest file now exists on disk.
        assertTrue(TemplatePackage.getManifestFile("velrotorweekly", "weekly").exists());
        assertEquals("Velrotor Weekly", activity.getSupportActionBar().getTitle());

        // A newer package whose download fails leaves the installed one in place.
        assertFalse(new UpdateTemplatePackageTask("velrotorweekly", "weekly", server.baseUrl() + "/templates/none.zip", "newer", null)
                .updateTemplatePackage());
        // After the update fails on a missing archive, both the installed manifest and the
        // database record of the package are still expected to be there.
        assertTrue(TemplatePackage.getManifestFile("velrotorweekly", "weekly").exists());
        assertNotNull(DatabaseHelper.getInstance().getTemplatePackage("velrotorweekly", "weekly"));

        // A newer package cut short in transfer fails and is not recorded as installed.
        byte[] zip = IOUtils.toByteArray(new URL(server.baseUrl() + "/templates/velrotorweekly/weekly.zip"));
        // A one-off HTTP server on a free port (port 0) declares and sends only the first half of
        // the real archive, so the response completes normally but carries a truncated zip.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.length / 2);
            exchange.getResponseBody().write(zip, 0, zip.length / 2);
            exchange.close();
        });
        cut.start();
        assertFalse(new UpdateTemplatePackageTask("velrotorweekly", "weekly", "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.zip", "cut", null)
                .updateTemplatePackage());
        cut.stop(0);
        // After this failure the package record is expected to be gone from the database, unlike
        // the missing-archive case above.
        assertNull(DatabaseHelper.getInstance().getTemplatePackage("velrotorweekly", "weekly"));
    }

    /** Clearing an html cache whose disk part is off leaves its reads answering instead of waiting. */
    @Test
    public void clearingAnHtmlCacheWithoutItsDiskPartKeepsReadsAnswering() throws Exception {
        // With the disk part off, clearCache runs first and a single read follows on another
        // thread. The 10-second join bounds the wait, so a read that blocks leaves the thread
        // alive and fails the assertion instead of hanging the test.
        HtmlCache.HtmlCacheParams params = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html");
        params.diskCacheEnabled = false;
        final HtmlCache cache = new HtmlCache(params);
        cache.clearCache();
        Thread read = new Thread(() -> cache.getHtmlFromDiskCache("w2001-1"));
        read.start();
        read.join(10000);
        assertFalse(read.isAlive());
    }

    @Test
    public void swipingShowsTheNextArticle() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity activity = openArticle("velrotorweekly", 2001, "w2001-1");
        ViewPager pager = activity.findViewById(R.id.article_pager);
        // The first article is expected to open on page 0 before the swipe.
        shownHtml(pager, "<h1>A winter walk along the old canal</h1>");
        assertEquals(0, pager.getCurrentItem());
        swipeLeft(pager);
        waitFor(() -> pager.getCurrentItem() == 1);
        shownHtml(pager, "<h1>Five soups for cold evenings</h1>");
    }

    /**
     * Builds a right-to-left drag across the vertical middle of the view. The pointer goes down at
     * 90% of the width, then moves in five 10 ms steps to 75, 60, 45, 30 and 15%, and goes up
     * there at t+60. That is 75% of the width in 60 ms, which a pager takes as a fling to the next
     * page.
     */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2, w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
    }

    @Test
    public void searchTermsAreHighlighted() throws Exception {
        storeIssue("velrotorweekly", 2001);
        // Unlike openArticle, this intent sets neither extra_type nor
        // extra_from_teaser_or_library, and it passes the terms to highlight as a list extra.
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "velrotorweekly").putExtra("extra_catalog_id", 2001)
                .putExtra("extra_article_ref", "w2001-2").putExtra("extra_highlights", new ArrayList<>(Arrays.asList("soup")));
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        // The expected HTML wraps the matched word in a search_hit span inside the article's "pea
        // soup" text.
        shownHtml((ViewPager) activity.findViewById(R.id.article_pager), "pea <span class=\"search_hit\">soup</span>");
    }

    @Test
    public void anIssueNotStoredClosesTheArticleView() throws Exception {
        // Issue 4711 was never stored, so the activity is expected to finish itself once it fails
        // to find it.
        DynamicArticleActivity activity = openArticle("velrotordaily", 4711, "x");
        waitFor(activity::isFinishing);
    }

    @Test
    public void bookmarkIsListedRemovedAndTheRemovalUndone() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity article = openArticle("velrotorweekly", 2001, "w2001-2");
        shownHtml((ViewPager) article.findViewById(R.id.article_pager), "Five soups");
        shadowOf(article).clickMenuItem(R.id.action_bookmark);

        // The bookmark was saved through the article's menu; the kiosk's drawer entry leads to the
        // list that should now contain it.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        kiosk.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
        // The intent the kiosk started is captured and built by hand, and the controller is kept
        // so the test can pause the activity later.
        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class, nextStarted(kiosk, BookmarksActivity.class)).setup();
        BookmarksActivity bookmarks = controller.get();
        RecyclerView list = bookmarks.findViewById(R.id.bookmarks_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Five soups for cold evenings", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_headline)).getText().toString());
        assertEquals("Velrotor Weekly", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_catalog_title)).getText().toString());

        // Removing the only bookmark empties the adapter at once and shows the footer with a
        // removal count, before any undo decision.
        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("1 bookmark deleted", ((TextView) bookmarks.findViewById(R.id.bookmark_footer_deleted_text)).getText().toString());
        bookmarks.findViewById(R.id.undo_button).performClick();
        // Undo is expected to bring the bookmark back as the sole child, at adapter position 0.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAdapterPosition(list.getChildAt(0)) == 0);

        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        // This time the removal is left standing and the activity is paused. The database should
        // then report no unsynced articles.
        controller.pause();
        waitFor(() -> DatabaseHelper.getInstance().getUnsyncedArticles().isEmpty());
    }

    /**
     * The 2400dp-tall screen qualifier gives the list enough room to lay out both articles as
     * children, because a RecyclerView only creates child views for the rows it can show.
     */
    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void articlesListShowsTheIssuesArticlesAndOpensOne() throws Exception {
        storeIssue("velrotorweekly", 2001);
        Intent intent = new Intent(Application.getAppContext(), ArticlesActivity.class)
                .putExtra("extra_customer", "velrotorweekly").putExtra("extra_catalog_id", 2001);
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.articles_recycler_view);
        // The two rows are expected in issue order, w2001-1's headline before w2001-2's.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("A winter walk along the old canal", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_headline)).getText().toString());
        assertEquals("Five soups for cold evenings", ((TextView) list.getChildAt(1).findViewById(R.id.bookmark_headline)).getText().toString());
        // Tapping the second card should start the article view for that article's ref and catalog
        // id.
        list.getChildAt(1).findViewById(R.id.bookmark_card).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("w2001-2", opened.getStringExtra("extra_article_ref"));
        assertEquals(2001, opened.getIntExtra("extra_catalog_id", 0));
    }

    @Test
    public void sharingOffersTargetsAndBuildsTheLinkWithTheStandInsToken() throws Exception {
        // A fake chat app is installed and registered as a match for a plain-text ACTION_SEND
        // intent, so the share chooser has exactly one outside target to list.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.chat";
        app.nonLocalizedLabel = "Chat";
        PackageInfo chat = new PackageInfo();
        chat.packageName = app.packageName;
        chat.applicationInfo = app;
        ShadowPackageManager packageManager = shadowOf(Application.getAppContext().getPackageManager());
        packageManager.installPackage(chat);
        // Registers an icon for the package, so icon lookups for it return a drawable.
        packageManager.setApplicationIcon(app.packageName, new ColorDrawable(Color.BLUE));
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = app.packageName;
        target.activityInfo.name = "com.example.chat.ShareActivity";
        target.activityInfo.applicationInfo = app;
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);

        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity article = openArticle("velrotorweekly", 2001, "w2001-1");
        shownHtml((ViewPager) article.findViewById(R.id.article_pager), "A winter walk");
        shadowOf(article).clickMenuItem(R.id.action_share);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView targets = chooser.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            labels.add(((TextView) targets.getAdapter().getView(i, null, targets)).getText().toString());
        }
        // The chooser lists the installed target first, followed by the app's own copy entry.
        assertEquals(Arrays.asList("Chat", "Copy to clipboard"), labels);

        shadowOf(chooser).clickOnItem(0);
        Intent shared = shadowOf(article).getNextStartedActivity();
        assertEquals("com.example.chat.ShareActivity", shared.getComponent().getClassName());
        String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        // Pattern.quote makes the URL prefix match literally, including its dots and the '?'. The
        // token must then be one or more word characters up to the end of the link.
        assertTrue(link, link.matches(Pattern.quote(server.baseUrl() + "/share/velrotorweekly/2001/w2001-1?token=") + "\\w+"));
        // Fetching the shared link from the server must succeed and return a page containing the
        // article's headline.
        try (Response page = URLHelper.fetch(link, false)) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("A winter walk along the old canal"));
        }
    }

    /**
     * Walks the hierarchy depth-first in pre-order, checking the root itself first. Matches are
     * appended to the given list, which is returned so calls can be chained. For a view that is
     * not a ViewGroup the loop condition fails at once, so leaves are not cast.
     */
    static List<View> find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    /**
     * Returns the text of every view with this id, in pre-order. Each match is cast to TextView.
     */
    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : find(root, id, new ArrayList<View>())) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first view in pre-order with this id whose text equals the given string exactly,
     * or null when there is none, which lets waitFor poll it.
     */
    static View withText(View root, int id, String text) {
        for (View v : find(root, id, new ArrayList<View>())) {
            if (((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    /**
     * getNextStartedActivity removes each intent it returns, so started activities of other
     * classes are dropped while waiting. The one-element array lets the lambda hand the matching
     * intent back out.
     */
    static Intent nextStarted(Activity activity, Class<?> target) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(target.getName()));
        return next[0];
    }

    @Test
    @Config(qualifiers = "w360dp-h2400dp")
    public void tappingAKioskTeaserOpensTheArticle() throws Exception {
        // Credentials are saved before the kiosk is built.
        User.saveCredentials("ada@velrotor.example", "harbour7");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        View decor = kiosk.getWindow().getDecorView();
        waitFor(() -> withText(decor, R.id.article_headline, "Snow ploughs ready for first frost") != null);
        View teaser = withText(decor, R.id.article_headline, "Snow ploughs ready for first frost");
        // Climbs from the headline text to its enclosing teaser view, which is the one that
        // handles the click.
        while (teaser.getId() != R.id.article_teaser) {
            teaser = (View) teaser.getParent();
        }
        teaser.performClick();
        Intent opened = nextStarted(kiosk, DynamicArticleActivity.class);
        DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, opened).setup().get();
        String html = shownHtml((ViewPager) article.findViewById(R.id.article_pager), "<h1>Snow ploughs ready for first frost</h1>");
        // The article HTML must show its body inside the element with class "content".
        assertTrue(html, html.contains("class=\"content\"><p>"));
    }

    @Test
    public void articlesButtonOfADownloadedIssueListsItsArticles() throws Exception {
        // The tablet kiosk shows issues as front page cards with an Articles button.
        JSONObject config = new JSONObject(server.configJson());
        // Setting is_tablet in the server's config makes the kiosk use the tablet layout;
        // writeConfig must run before the kiosk is built.
        config.getJSONObject("settings").put("is_tablet", true);
        writeConfig(config);
        User.saveCredentials("ada@velrotor.example", "harbour7");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        View decor = kiosk.getWindow().getDecorView();
        // android.R.id.text1 is the text view of each tab, so this finds the tab by its label.
        waitFor(() -> withText(kiosk.findViewById(R.id.kiosk_sliding_tabs), android.R.id.text1, "Daily") != null);
        withText(kiosk.findViewById(R.id.kiosk_sliding_tabs), android.R.id.text1, "Daily").performClick();
        waitFor(() -> !find(decor, R.id.cover_card_quick_button_articles, new ArrayList<View>()).isEmpty());
        View button = find(decor, R.id.cover_card_quick_button_articles, new ArrayList<View>()).get(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The issue is not downloaded yet, so this first click is expected to start a download
        // service rather than open the list.
        button.performClick();
        // Not downloaded yet: the button downloads the issue first.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // peek left the service intent queued, so runDownloadService can still take it. A second
        // click after the download should open the article list.
        runDownloadService();
        button.performClick();
        Intent opened = nextStarted(kiosk, ArticlesActivity.class);
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, opened).setup().get();
        RecyclerView list = articles.findViewById(R.id.articles_recycler_view);
        // The expected article count and first headline come from the database for the catalog
        // named in the started intent, so the list is compared with what the download stored.
        Catalog catalog = DatabaseHelper.getInstance().getCatalog(opened.getStringExtra("extra_customer"), opened.getIntExtra("extra_catalog_id", 0));
        int count = DatabaseHelper.getInstance().getArticles(catalog, null).size();
        // Both conditions are waited for, because the adapter can report its rows before any child
        // views are laid out.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        assertTrue(count > 1);
        assertEquals(DatabaseHelper.getInstance().getArticles(catalog, null).get(0).getHeadline(),
                ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_headline)).getText().toString());
    }

    /**
     * Overwrites the app's config file in its files directory, under the name from the
     * app_config_file string resource, as UTF-8. It then reloads AppConfig so later reads see the
     * new settings.
     */
    static void writeConfig(JSONObject config) throws Exception {
        FileUtils.write(new File(Application.getAppContext().getFilesDir(), Application.getAppContext().getString(R.string.app_config_file)), config.toString(), "UTF-8");
        AppConfig.reload();
    }

    /** Runs the download service the app started until its downloads are done. */
    static void runDownloadService() throws Exception {
        // Takes and removes the service intent the app started. The service is created by hand and
        // its binder registered, so the app's bindService calls reach this instance.
        // onStartCommand then runs with start id 1. The wait ends only once the service has
        // stopped itself and no download is still active.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(started));
        service.onStartCommand(started, 0, 1);
        waitFor(() -> shadowOf(service).isStoppedBySelf() && !new DownloadManager().hasActiveDownloads());
    }

    @Test
    public void aTitleCoverOpensTheGridOfItsIssues() throws Exception {
        JSONObject config = new JSONObject(server.configJson());
        // Turns on the title picker for the first navigation entry and drops its tabs, so the
        // kiosk shows one cover per title.
        config.getJSONArray("navigation").getJSONObject(0).put("title_picker", true).remove("tabs");
        writeConfig(config);
        // Replaces the region index 1 saved in setup with index 0 before the kiosk reads it.
        UserConfig.saveRegion(0, "news");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        View decor = kiosk.getWindow().getDecorView();
        waitFor(() -> withText(decor, R.id.kiosk_frontpage_text, "Velrotor Daily") != null);
        View cover = withText(decor, R.id.kiosk_frontpage_text, "Velrotor Daily");
        // Climbs from the title text to the cover's placeholder view, which handles the tap.
        while (cover.getId() != R.id.front_page_card_view_placeholder) {
            cover = (View) cover.getParent();
        }
        cover.performClick();
        Intent opened = nextStarted(kiosk, GridActivity.class);
        assertEquals("Velrotor Daily", opened.getStringExtra("extra_title"));
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, opened).setup().get();
        View gridView = grid.getWindow().getDecorView();
        RecyclerView issues = grid.findViewById(R.id.archive_recycler_view);
        // The newest issue first; scrolling down loads the older one.
        waitFor(() -> texts(gridView, R.id.kiosk_frontpage_date).contains("Friday 11 December"));
        waitFor(() -> {
            issues.scrollBy(0, 200);
            return texts(gridView, R.id.kiosk_frontpage_date).contains("Thursday 10 December");
        });
        // Every issue in the grid must carry the tapped title, so the set of title texts must have
        // exactly one member.
        assertEquals(Collections.singleton("Velrotor Daily"), new HashSet<>(texts(gridView, R.id.kiosk_frontpage_text)));
        assertEquals("Velrotor Daily", grid.getSupportActionBar().getTitle());
    }

    /** A template rule joined by "or" holds for an article that meets one of its terms, and for no other. */
    @Test
    public void anOrRuleMatchesOnlyArticlesMeetingOneOfItsTerms() {
        // With 7 the first term holds and with 1 the second, while 3 meets neither term. The bare
        // "all" rule matches the article of priority 3.
        TemplateSetEvaluator rule = new TemplateSetEvaluator("any(priority>5 or priority<2)");
        assertTrue(rule.matches(articleOfPriority(7)));
        assertTrue(rule.matches(articleOfPriority(1)));
        assertFalse(rule.matches(articleOfPriority(3)));
        assertTrue(new TemplateSetEvaluator("all").matches(articleOfPriority(3)));
    }

    /**
     * Priority is the sixteenth constructor argument. All other arguments are the same in every
     * call, so only priority differs between the articles built here.
     */
    private static Article articleOfPriority(int priority) {
        return new Article(1, null, 1, "a1", "Title", "", "", "", "", "", "", "", 0, "", new ArrayList<>(), priority,
                new ArrayList<>(), "", -1, null, new ArrayList<>(), 0, "");
    }
}
