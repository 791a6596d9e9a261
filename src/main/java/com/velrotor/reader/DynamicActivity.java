/*
 * Each subclass gets retainFragment in onCreate: after a recreate it is found by tag, and on first
 * creation it is added and committed at once. Because the fragment retains its instance, it keeps
 * the catalog, template manifest, articles, sections and categories it holds while the activity is
 * rebuilt after a configuration change. The fields are plain references, stored and returned as
 * given, and they stay null until a loader sets them.
 */
package com.velrotor.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;

import java.util.List;

/**
 * Base of the screens built from a catalog's articles. Its retained fragment keeps the catalog data
 * that ArticleDataHolder.loadData loaded across configuration changes.
 */
public abstract class DynamicActivity extends BaseActivity {

    /**
     * Identifies the single retained fragment in this activity's fragment manager.
     */
    private static final String RETAIN_TAG = "dynamic_retain_fragment";

    /**
     * Non-null once onCreate has run, so subclasses can pass it to loaders from their own
     * onCreate.
     */
    protected RetainFragment retainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitNow attaches the fragment before this method returns, so a subclass can use it
            // straight away, and a second lookup would find it.
            fragmentManager.beginTransaction().add(retainFragment, RETAIN_TAG).commitNow();
        }
    }

    /**
     * A fragment without a view, used only to hold data.
     */
    public static class RetainFragment extends Fragment {
        private Catalog catalog;
        private TemplateManifest templateManifest;
        private List<Article> articles;
        private List<Section> sections;
        private List<Category> categories;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Makes the fragment outlive configuration-change recreation; its fields are in memory
            // only and are not written to the saved state.
            setRetainInstance(true);
        }

        public Catalog getCatalog() {
            return catalog;
        }

        public void setCatalog(Catalog catalog) {
            this.catalog = catalog;
        }

        public TemplateManifest getTemplateManifest() {
            return templateManifest;
        }

        public void setTemplateManifest(TemplateManifest templateManifest) {
            this.templateManifest = templateManifest;
        }

        public List<Article> getArticles() {
            return articles;
        }

        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }

        public List<Section> getSections() {
            return sections;
        }

        public void setSections(List<Section> sections) {
            this.sections = sections;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }
    }
}
