/*
 * onCreate reads the customer, catalog id, start article and search highlights from the intent or
 * saved state, then loadArticles loads the catalog through ArticleDataHolder into the retained
 * fragment on a pool thread. If that first load fails, the template package is fetched and the
 * load is tried once more, and the result fills the shared articles list. The ViewPager's adapter
 * creates one WebView per page and renders each article in the background through renderArticle,
 * which uses an HtmlCache and a per-folder manifest map. showArticle runs for every shown page and
 * switches tracking, the title and the bookmark item. The shown article's ref is saved, so a
 * recreated screen reopens it.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplateSet;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.utilities.strings.Replace;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the articles of a catalog (or the articles it is given) one per page, each rendered through
 * the root template of the template set its catalog's template package picks for it.
 */
public class DynamicArticleActivity extends DynamicActivity {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();

    private String customer;
    private int catalogId;
    /**
     * Ref of the article to show, kept current by showArticle and saved in onSaveInstanceState.
     */
    private String articleRef;
    /**
     * Search terms to highlight, or null when the intent has none.
     */
    private String[] highlights;
    /**
     * Replaced only in onPostExecute on the main thread; the adapter and the page listener index
     * into this same list.
     */
    private final List<Article> articles = new ArrayList<Article>();
    /**
     * Keyed by customer + "/" + folder id and filled by loadArticles and getManifest.
     */
    private final HashMap<String, TemplateManifest> manifests = new HashMap<String, TemplateManifest>();
    private ViewPager viewPager;
    private HtmlCache htmlCache;
    private Article shownArticle;
    private MenuItem bookmarkItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        getToolbar();
        // The title stays empty until the first article is shown.
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        customer = intent.getStringExtra("extra_customer");
        catalogId = intent.getIntExtra("extra_catalog_id", 0);
        // After recreation the saved ref wins over the intent's, so the screen reopens the last
        // article shown and not the one it was first opened with.
        articleRef = savedInstanceState != null ? savedInstanceState.getString("extra_article_ref") : intent.getStringExtra("extra_article_ref");
        ArrayList<String> highlightList = (ArrayList<String>) intent.getSerializableExtra("extra_highlights");
        // A missing extra leaves highlights null, which also leaves the cache key without a
        // highlight suffix.
        highlights = highlightList != null ? highlightList.toArray(new String[highlightList.size()]) : null;

        htmlCache = HtmlCache.getInstance(getFragmentManager(), new HtmlCache.HtmlCacheParams(this, "dynamic_article_html"));

        viewPager = (ViewPager) findViewById(R.id.article_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions match the adapter's, since both read the articles list.
                showArticle(articles.get(position));
            }
        });
        loadArticles((List<Article>) intent.getSerializableExtra("extra_articles"),
                intent.getBooleanExtra("extra_reorder_article_to_front", false));
    }

    private void loadArticles(final List<Article> givenArticles, final boolean reorderToFront) {
        setProgressVisible(true);
        new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(Void... params) {
                // The disk cache is set up off the main thread, before any page renders.
                htmlCache.initDiskCache();
                ArticleDataHolder holder = ArticleDataHolder.getInstance();
                // The retained fragment is passed in, so the loaded data is kept across
                // configuration changes.
                boolean loaded = holder.loadData(customer, null, catalogId, true, 0, givenArticles == null, false, false, retainFragment);
                if (!loaded && holder.getCatalog() != null) {
                    // No template package installed yet: fetch it, then load again.
                    new DownloadManager().updateTemplatePackage(holder.getCatalog());
                    loaded = holder.loadData(customer, null, catalogId, true, 0, givenArticles == null, false, false, retainFragment);
                }
                // Stored under the same key that getManifest uses, so rendering does not load this
                // manifest again.
                if (holder.getTemplateManifest() != null && holder.getCatalog() != null) {
                    manifests.put(holder.getCatalog().getCustomer() + "/" + holder.getCatalog().getFolderId(), holder.getTemplateManifest());
                }
                List<Article> result = new ArrayList<Article>();
                // A given list replaces the catalog's own articles; with no given list and a
                // failed load the result is empty, and the screen then closes.
                if (givenArticles != null) {
                    result.addAll(givenArticles);
                } else if (loaded) {
                    result.addAll(holder.getArticles());
                }
                for (Article article : result) {
                    // Articles without a catalog get the loaded one, because renderArticle and
                    // showArticle read it.
                    if (article.getCatalog() == null) {
                        article.setCatalog(holder.getCatalog());
                    }
                    // Every article gets the same terms, null included.
                    article.setSearchTerms(highlights);
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Article> result) {
                setProgressVisible(false);
                articles.clear();
                articles.addAll(result);
                // Returns -1 when the ref is null or not in the list. For [a, b, c] with ref c:
                // with reorder the list becomes [c, a, b] and position 0; without reorder,
                // position 2.
                int position = indexOf(articleRef);
                if (reorderToFront && position > 0) {
                    articles.add(0, articles.remove(position));
                    position = 0;
                }
                // Checked after reordering; an empty list shows a toast and closes the screen.
                if (articles.isEmpty()) {
                    Toast.makeText(DynamicArticleActivity.this, R.string.article_not_available, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                viewPager.setAdapter(new ArticlePagerAdapter());
                // A position of -1 opens the first page without animating.
                viewPager.setCurrentItem(Math.max(position, 0), false);
                // Called directly, so the first page is set up even when the pager reports no page
                // change.
                showArticle(articles.get(viewPager.getCurrentItem()));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int indexOf(String refId) {
        for (int i = 0; i < articles.size(); i++) {
            // A null refId never matches, because equals is called on each article's ref.
            if (articles.get(i).getArticleRef().equals(refId)) {
                return i;
            }
        }
        return -1;
    }

    private void showArticle(Article article) {
        Catalog catalog = article.getCatalog();
        // The previous view is ended before the new one starts, so tracked views do not overlap.
        if (shownArticle != null) {
            TrackingUtilities.getInstance().endArticleView(shownArticle.getCatalog(), shownArticle);
        }
        shownArticle = article;
        articleRef = article.getArticleRef();
        getSupportActionBar().setTitle(catalog != null ? catalog.getCleanTitle() : "");
        TrackingUtilities.getInstance().startArticleView(catalog, article);
        article.updateStatus();
        updateBookmarkItem();
    }

    /**
     * The article's HTML: its template set's root template filled with the article, cached by
     * catalog, ref id and search terms. Returns the base URL and the HTML, or null.
     */
    protected String[] renderArticle(Article article) {
        Catalog catalog = article.getCatalog();
        // For customer "x", catalog 12, ref "r7" and highlights [a, b], the key is "x/12/r7/a,b";
        // without highlights it is "x/12/r7".
        String key = catalog.getCustomer() + "/" + catalog.getCatalog() + "/" + article.getArticleRef()
                + (highlights != null ? "/" + TextUtils.join(",", highlights) : "");
        String html = htmlCache.getHtmlFromMemoryCache(key);
        if (html == null) {
            html = htmlCache.getHtmlFromDiskCache(key);
        }
        // The base URL is cached beside the HTML, under the key plus "#base".
        String baseUrl = htmlCache.getHtmlFromMemoryCache(key + "#base");
        if (baseUrl == null) {
            baseUrl = htmlCache.getHtmlFromDiskCache(key + "#base");
        }
        // Both parts must be cached; if either is missing, both are rendered and cached again.
        if (!TextUtils.isEmpty(html) && !TextUtils.isEmpty(baseUrl)) {
            return new String[] { baseUrl, html };
        }
        try {
            TemplateManifest manifest = getManifest(catalog);
            // The article type is the only hint passed to template set selection.
            HashMap<String, String> inspiration = new HashMap<String, String>();
            if (article.getType() != null) {
                inspiration.put("type", article.getType());
            }
            TemplateSet templateSet = manifest.selectTemplateSet(inspiration, Collections.singletonList(article));
            File file = new File(templateSet.getBasePath(), templateSet.getRootTemplate().getRelativePath());
            html = fillTemplate(FileUtils.readFileToString(file, "UTF-8"), article);
            // The template file's URI is the base URL, so relative references inside the template
            // resolve from the template's folder.
            baseUrl = Uri.fromFile(file).toString();
            htmlCache.addHtmlToCache(key, html);
            htmlCache.addHtmlToCache(key + "#base", baseUrl);
            return new String[] { baseUrl, html };
        } catch (Exception e) {
            L.error(TAG, "Unable to render article " + article.getArticleRef() + ": " + e.getMessage(), e);
            return null;
        }
    }

    private TemplateManifest getManifest(Catalog catalog) throws IOException {
        // Keyed by folder, so catalogs in the same folder share one manifest.
        String key = catalog.getCustomer() + "/" + catalog.getFolderId();
        TemplateManifest manifest = manifests.get(key);
        if (manifest == null) {
            manifest = TemplateManifest.load(catalog.getCustomer(), catalog.getFolderId());
            manifests.put(key, manifest);
        }
        return manifest;
    }

    protected String fillTemplate(String template, Article article) {
        StringBuilder bylines = new StringBuilder();
        for (Byline byline : article.getBylines()) {
            // Authors are HTML-escaped and joined with ", ", for example "A, B".
            bylines.append(bylines.length() > 0 ? ", " : "").append(TextUtils.htmlEncode(byline.getAuthor()));
        }
        StringBuilder images = new StringBuilder();
        for (Image image : article.getImages()) {
            // A cached image is referenced through its local file URI; otherwise its remote
            // display URL is used.
            String url = image.isCached(image.getDisplayUrl(false))
                    ? Uri.fromFile(Storage.getStorage().getFile(image.getLocalPath(image.getDisplayUrl(false)))).toString()
                    : image.getDisplayUrl(false);
            images.append("<figure><img src=\"").append(url).append("\"><figcaption>")
                    .append(image.getCaption()).append("</figcaption></figure>");
        }
        // A null category name becomes empty text rather than being passed to the placeholder.
        return Replace.from(template)
                .put("SUPERTITLE", article.getHighlightedSupertitle())
                .put("TITLE", article.getHighlightedTitle())
                .put("SUBTITLE", article.getHighlightedSubtitle())
                .put("BLURB", article.getHighlightedBlurb())
                .put("CONTENT", article.getHighlightedContent())
                .put("BYLINE", bylines)
                .put("IMAGES", images)
                .put("CATEGORY", article.getCategoryName() != null ? article.getCategoryName() : "")
                .format()
                .toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dynamic_article_menu, menu);
        // Kept so the title can change on each page; updateBookmarkItem waits until both the menu
        // and an article exist.
        bookmarkItem = menu.findItem(R.id.action_bookmark);
        updateBookmarkItem();
        return true;
    }

    private void updateBookmarkItem() {
        if (bookmarkItem != null && shownArticle != null) {
            // The title names the action a tap will take.
            bookmarkItem.setTitle(BookmarkUtility.isBookmarked(shownArticle) ? R.string.remove_bookmark : R.string.add_bookmark);
        }
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until an article is shown, every item goes to the base class.
        if (shownArticle == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_share) {
            new ShareDialog().shareArticle(this, shownArticle);
            return true;
        }
        if (item.getItemId() == R.id.action_bookmark) {
            boolean bookmarked = BookmarkUtility.isBookmarked(shownArticle);
            // The current state is passed as the deleted flag, so a bookmarked article is flagged
            // deleted and an unbookmarked one is unflagged, which toggles it.
            BookmarkUtility.setDeleted(shownArticle, bookmarked);
            Toast.makeText(this, bookmarked ? R.string.bookmark_removed : R.string.bookmark_added, Toast.LENGTH_SHORT).show();
            updateBookmarkItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_article_ref", articleRef);
    }

    @Override
    protected void onDestroy() {
        // The last article's view is ended before the activity goes away, as showArticle does when
        // the page changes.
        if (shownArticle != null) {
            TrackingUtilities.getInstance().endArticleView(shownArticle.getCatalog(), shownArticle);
        }
        super.onDestroy();
    }

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new WebView is made for each page and added to the container at once; its HTML
            // arrives later from the background render.
            final WebView webView = new WebView(DynamicArticleActivity.this);
            // File access is turned on because the base URL and the cached images use file URIs.
            webView.getSettings().setAllowFileAccess(true);
            container.addView(webView);
            final Article article = articles.get(position);
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    return renderArticle(article);
                }

                @Override
                protected void onPostExecute(String[] page) {
                    // A failed render leaves the page empty.
                    if (page != null) {
                        webView.loadDataWithBaseURL(page[0], page[1], "text/html", "UTF-8", null);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            ((WebView) object).destroy();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is its WebView itself.
            return view == object;
        }
    }
}
