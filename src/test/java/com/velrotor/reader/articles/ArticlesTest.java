package com.velrotor.reader.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.strings.Replace;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;

import okhttp3.Response;

/** Articles, article lists, bookmarks and sharing, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    private ContentServer server;

    @Before
    public void startStandIn() throws Exception {
        server = ContentServer.start(new File("stubs/server/data"));
        FileUtils.write(new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file)), server.configJson(), "UTF-8");
        AppConfig.reload();
        ArticleDataHolder.getInstance().clear();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The issue's content XML from the stand-in, stored as the download stores it. */
    static Catalog storeIssue(String customer, int catalog) throws Exception {
        String url = URLHelper.applyReplacements(Replace.fromResource(R.string.url_catalog_xml))
                .put("CUSTOMER", customer).put("CATALOG", String.valueOf(catalog)).format().toString();
        CatalogXmlParser parser = new CatalogXmlParser();
        try (Response response = URLHelper.fetch(url, false)) {
            parser.parse(response.body().byteStream());
        }
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.insert(parser.getCatalog());
        Catalog stored = db.getCatalog(customer, catalog);
        db.saveCatalogContent(stored, parser.getArticles(), parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones());
        return stored;
    }

    static DynamicArticleActivity openArticle(String customer, int catalog, String refId) {
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", customer).putExtra("extra_catalog_id", catalog).putExtra("extra_type", 1)
                .putExtra("extra_article_ref", refId).putExtra("extra_from_teaser_or_library", true);
        return Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
    }

    /** Waits until a page of the pager shows HTML containing the text, and returns that HTML. */
    static String shownHtml(ViewPager pager, String text) throws Exception {
        waitFor(() -> pageHtml(pager, text) != null);
        return pageHtml(pager, text);
    }

    static String pageHtml(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL();
            if (data != null && data.data.contains(text)) {
                return data.data;
            }
        }
        return null;
    }

    @Test
    public void articleShowsHeadlineAndTextThroughTheTemplatePackage() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity activity = openArticle("velrotorweekly", 2001, "w2001-2");
        ViewPager pager = activity.findViewById(R.id.article_pager);
        String html = shownHtml(pager, "<h1>Five soups for cold evenings</h1>");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html, html.contains("<p>Each takes less than an hour and freezes well.</p>"));
        assertTrue(TemplatePackage.getManifestFile("velrotorweekly", "weekly").exists());
        assertEquals("Velrotor Weekly", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void swipingShowsTheNextArticle() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity activity = openArticle("velrotorweekly", 2001, "w2001-1");
        ViewPager pager = activity.findViewById(R.id.article_pager);
        shownHtml(pager, "<h1>A winter walk along the old canal</h1>");
        assertEquals(0, pager.getCurrentItem());
        swipeLeft(pager);
        waitFor(() -> pager.getCurrentItem() == 1);
        shownHtml(pager, "<h1>Five soups for cold evenings</h1>");
    }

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
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "velrotorweekly").putExtra("extra_catalog_id", 2001)
                .putExtra("extra_article_ref", "w2001-2").putExtra("extra_highlights", new ArrayList<>(Arrays.asList("soup")));
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        shownHtml((ViewPager) activity.findViewById(R.id.article_pager), "pea <span class=\"search_hit\">soup</span>");
    }

    @Test
    public void anIssueNotStoredClosesTheArticleView() throws Exception {
        DynamicArticleActivity activity = openArticle("velrotordaily", 4711, "x");
        waitFor(activity::isFinishing);
    }

    @Test
    public void bookmarkIsListedRemovedAndTheRemovalUndone() throws Exception {
        storeIssue("velrotorweekly", 2001);
        DynamicArticleActivity article = openArticle("velrotorweekly", 2001, "w2001-2");
        shownHtml((ViewPager) article.findViewById(R.id.article_pager), "Five soups");
        shadowOf(article).clickMenuItem(R.id.action_bookmark);

        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class).setup();
        BookmarksActivity bookmarks = controller.get();
        RecyclerView list = bookmarks.findViewById(R.id.bookmarks_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Five soups for cold evenings", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_headline)).getText().toString());
        assertEquals("Velrotor Weekly", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_catalog_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("1 bookmark deleted", ((TextView) bookmarks.findViewById(R.id.bookmark_footer_deleted_text)).getText().toString());
        bookmarks.findViewById(R.id.undo_button).performClick();
        waitFor(() -> list.getChildCount() == 1 && list.getChildAdapterPosition(list.getChildAt(0)) == 0);

        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        controller.pause();
        waitFor(() -> DatabaseHelper.getInstance().getUnsyncedArticles().isEmpty());
    }

    @Test
    public void sharingOffersTargetsAndBuildsTheLinkWithTheStandInsToken() throws Exception {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.chat";
        app.nonLocalizedLabel = "Chat";
        PackageInfo chat = new PackageInfo();
        chat.packageName = app.packageName;
        chat.applicationInfo = app;
        ShadowPackageManager packageManager = shadowOf(Application.getAppContext().getPackageManager());
        packageManager.installPackage(chat);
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
        assertEquals(Arrays.asList("Chat", "Copy to clipboard"), labels);

        shadowOf(chooser).clickOnItem(0);
        Intent shared = shadowOf(article).getNextStartedActivity();
        assertEquals("com.example.chat.ShareActivity", shared.getComponent().getClassName());
        String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches(Pattern.quote(server.baseUrl() + "/share/velrotorweekly/2001/w2001-1?token=") + "\\w+"));
        try (Response page = URLHelper.fetch(link, false)) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("A winter walk along the old canal"));
        }
    }
}
