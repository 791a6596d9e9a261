/*
 * Caches, in one process-wide instance, the catalog last looked up plus its template manifest,
 * sorted articles, sections and categories, so screens can reuse them instead of querying again.
 * loadData fills each part in turn from the in-memory fields, then a retained fragment, then the
 * database, the manifest loader or a download. It writes each result back to the fragment so it
 * survives activity recreation. setCatalog wipes the three lists, which ties them to the catalog
 * they came from. loadData and clear run under the class lock, but the public fields, getters and
 * setters are unguarded.
 */
package com.velrotor.reader.activityhelper;

import android.os.NetworkOnMainThreadException;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton class holding the Catalog, TemplateManifest, articles,
 * sections, and categories objects that were loaded last.
 */
public class ArticleDataHolder {

    private static final String TAG = ArticleDataHolder.class.getSimpleName();

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object; the
     * second null check under the class lock stops two threads from each creating one.
     */
    private  static volatile ArticleDataHolder sInstance = null;

    private ArticleDataHolder() {
    }

    public static ArticleDataHolder getInstance() {
        if (sInstance == null) {
            synchronized (ArticleDataHolder.class) {
                if (sInstance == null)
                    sInstance = new ArticleDataHolder();
            }
        }
        return sInstance;
    }

    public  Catalog catalog;

    public  TemplateManifest templateManifest;

    public  List<Article> articles;

    public  List<Section> sections;

    public  List<Category> categories;

    /**
     * Page the cached articles were loaded for; loadData reloads whenever a different page is
     * requested.
     */
    private int pageIndex=0;


    /**
     * Try to load catalog, template manifest, and articles data.
     * 
     * @param customer
     *            customer of the catalog
     * @param catalogId
     *            passed to {@link DatabaseHelper#getCatalog(String, int)}
     * @param page
     *            page number is used to filter article list
     * @param retainFragment
     *            the retained fragment keeping the loaded data
     * @return <code>true</code> if data is successfully loaded (either from the
     *         cache of inside this object or by freshly data retrieval).
     *         <code>false</code> if data loading failed (in which case
     *         arbitrary fields in this class's state might've been set to
     *         <code>null</code>)
     */
    public boolean loadData(String customer, String defaultFolder,
                            int catalogId, boolean withTemplateData, int page, boolean withArticles,
                            boolean withSections, boolean withCategories,
                            DynamicActivity.RetainFragment retainFragment) {
        // Shares the class lock with getInstance and clear, so a clear cannot interleave with a
        // load.
        synchronized (ArticleDataHolder.class) {

            DatabaseHelper userDb = DatabaseHelper.getInstance();
            // Condition excluding rows whose title is null or empty. It is applied only when
            // loading page 0; other pages pass null instead.
            String articleFilter = "title IS NOT NULL AND title <> '' ";

            // Try to fill in catalog from the retained fragment
            if ((getCatalog() == null) && (retainFragment != null)) {
                // Going through setCatalog also nulls the lists, which are refilled from the
                // fragment in their own steps below.
                setCatalog(retainFragment.getCatalog());
            }

            // If there's no match between this ArticleDataHolder's cache (its
            // in-memory field) and the requested data, then populate field
            // content from DB lookup
            if ((getCatalog() == null)
                    || (!getCatalog().getCustomer().equals(customer))
                    || (getCatalog().getCatalog() != catalogId)) {
                setCatalog(userDb.getCatalog(customer, catalogId));
                L.verbose(TAG, "After catalog DB");
            }

            // Keep the result in the retained fragment
            if (retainFragment != null) {
                // Runs even when the lookup found nothing, so the fragment is then reset to null
                // before returning false.
                retainFragment.setCatalog(getCatalog());
            }

            // If we haven't found the client data either in the local cache or
            // from database, exit now
            if (getCatalog() == null) {
                return false;
            }

            if (withTemplateData) {
                TemplateManifest templateManifest = getTemplateManifest();
                if (templateManifest == null && retainFragment != null) {
                    setTemplateManifest(retainFragment.getTemplateManifest());
                }

                // A manifest is reused only if it belongs to the catalog's customer and folder and
                // holds at least one template set; otherwise it is loaded using the catalog's
                // customer and folder id.
                if ((templateManifest == null) || !getCatalog().getCustomer().equals(templateManifest.getCustomer())
                        || !getCatalog().getFolderId().equals(templateManifest.getFolder())
                        || templateManifest.getTemplateSetCount() == 0) {
                    try {
                        setTemplateManifest(TemplateManifest.load(getCatalog()
                                .getCustomer(), getCatalog().getFolderId()));
                    } catch (FileNotFoundException e) {
                        // This catch must stay before IOException because it is a subclass. A
                        // missing manifest fails the whole load with the manifest cleared, though
                        // the catalog set above remains.
                        L.verbose(TAG, "FileNotFoundException: " + e.getMessage(), e);
                        this.templateManifest = null;
                        return false;
                    } catch (IOException e) {
                        // Any other read error is only logged: the load continues with whatever
                        // manifest was held before and can still return true.
                        L.error(TAG, "IOException: " + e.getMessage(), e);
                    }
                }
                if (retainFragment != null) {
                    // Stores the manifest in use, including one that was just loaded.
                    retainFragment.setTemplateManifest(getTemplateManifest());
                }
            }

            if (withArticles) {
                List<Article> articles = getArticles();
                if (articles == null && retainFragment != null) {
                    articles = retainFragment.getArticles();
                    setArticles(articles);
                }

                // Example: with articles cached for page 0 and page 2 requested, a fresh
                // unfiltered query runs, its result is sorted by page and priority, and pageIndex
                // becomes 2. The query result is copied into a new ArrayList, and the sort works
                // on that copy.
                if ((getArticles() == null) || (page != getPageIndex())) {
                    String articleSubFilter = (page == 0) ? articleFilter
                            : null;
                    articles = new ArrayList<Article>(userDb.getArticles(
                            getCatalog(), articleSubFilter));
                    Collections.sort(articles,
                            new Article.PageAndPriorityComparator());
                    setArticles(articles);
                    setPageIndex(page);
                }
                if (retainFragment != null) {
                    retainFragment.setArticles(getArticles());
                }
                // An empty article list triggers one download attempt. On success the catalog is
                // reread, which through setCatalog also drops sections and categories so they are
                // reloaded below, and the articles are queried and sorted again.
                if (getArticles().size() == 0) {
                	try {
						// Android throws NetworkOnMainThreadException for network access on the
						// main thread. It is swallowed here, leaving the empty list in place and
						// the method still returning true.
						DownloadManager dm = new DownloadManager();
						if (dm.downloadXml(getCatalog())) {
							String articleSubFilter = (page == 0) ? articleFilter
									: null;
							setCatalog(userDb.getCatalog(
									customer, catalogId));
							articles = new ArrayList<Article>(userDb
									.getArticles(getCatalog(), articleSubFilter));
							Collections.sort(articles,
									new Article.PageAndPriorityComparator());
							setArticles(articles);
							if (retainFragment != null) {
								retainFragment.setArticles(getArticles());
							}
						}						
					} catch (NetworkOnMainThreadException e) {
					}
                }
            }

            // Sections and categories have no page or filter check: once set, they stay until
            // setCatalog or clear nulls them.
            if (withSections) {
                List<Section> sections = getSections();
                if (sections == null && retainFragment != null) {
                    sections = retainFragment.getSections();
                    setSections(sections);
                }
                if (getSections() == null) {
                    setSections(userDb.getSections(getCatalog()));
                }
                if (retainFragment != null) {
                    retainFragment.setSections(getSections());
                }
            }

            if (withCategories) {
                List<Category> categories = getCategories();
                if (categories == null && retainFragment != null) {
                    categories = retainFragment.getCategories();
                    setCategories(categories);
                }
                if (getCategories() == null) {
                    setCategories(userDb.getCategories(getCatalog(),
                            null /* all */));
                }
                if (retainFragment != null) {
                    retainFragment.setCategories(getCategories());
                }
            }
            // True means a catalog was found; a failed download or a logged manifest read error
            // still ends here.
            return true;
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Nulls the three lists but keeps the template manifest and pageIndex. loadData revalidates
     * the manifest against the catalog, and a null article list forces a reload whatever the page.
     */
    public void setCatalog(Catalog catalog) {
        L.debug(TAG, "Setting catalog " + (catalog != null ? catalog.getCatalog() : "null"));
        this.catalog = catalog;
        setArticles(null);
        setSections(null);
        setCategories(null);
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

    public void clear() {
        synchronized (ArticleDataHolder.class) {
            // Does nothing when no catalog is held, even if other fields are set; pageIndex is not
            // reset either.
            if (catalog != null) {
                L.debug(TAG,"Clearing article data holder cache");
                catalog = null;
                templateManifest = null;
                articles = null;
                sections = null;
                categories = null;
            }
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
