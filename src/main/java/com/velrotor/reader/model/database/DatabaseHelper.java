/*
 * Keeps one shared SQLite connection to the file data.db and maps its tables to the reader's
 * content objects: catalogs, articles with their media and related articles, page overlays, ads,
 * bookmarks, teasers, template packages, a full-text search table and download records. Writes go
 * through insert and insertAll, which turn a Container into a row of its own table, while
 * saveCatalogContent stores a whole catalog's content in one transaction and gives each new
 * article row id to its images, bylines, videos and related articles. Reads build a where clause,
 * run a query, build one object per row by column position and close the cursor in a finally
 * block, so each column array must stay in step with the constructor it feeds. Article reads
 * follow parent_article recursively to rebuild the related-article tree, and searchArticles turns
 * full-text matches back into articles. cleanUp removes rows whose catalog or article is gone and
 * recreates the full-text table empty.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Callers reach it only through getInstance, because the constructor is private and every method
 * works on the single database handle opened there.
 */
public final class DatabaseHelper {

    /**
     * catalogFromCursor reads these columns by index, so adding, removing or reordering an entry
     * shifts every index it uses; for example index 12 must stay "type" and index 14
     * "filesversion".
     */
    private static final String[] catalogColumns = new String[] {
            "catalogID",
            "customer",
            "published",
            "catalog",
            "pages",
            "version",
            "height",
            "width",
            "title",
            "folderID",
            "star",
            "bookmark",
            "type",
            "partialcontent",
            "filesversion" };

    /**
     * articleFromCursor reads these by position and getArticleByRefId reads index 16 as
     * parent_article directly, so this order is part of the contract with both; getArticleColumns
     * also hands this same array to callers.
     */
    private static final String[] articleColumns = new String[] {
            "article_id",
            "catalogID",
            "page",
            "refid",
            "title",
            "path",
            "blurb",
            "content",
            "byline",
            "extra",
            "subtitle",
            "supertitle",
            "z_position",
            "external_id",
            "priority",
            "type",
            "parent_article",
            "category_number",
            "category_name"  };
    /**
     * The order matches the Section constructor arguments read in getSections: first page, last
     * page, width, height, name.
     */
    private static final String[] sectionColumns = new String[] {
            "first",
            "last",
            "width",
            "height",
            "name" };

    /**
     * Read positionally in getCategories: indexes 0 and 1 are the page range, 4 the number.
     */
    private static final String[] categoryColumns = new String[] {
            "first",
            "last",
            "name",
            "colors",
            "number" };

    /**
     * In getHitZones index 3 (page) is passed before index 2 (z_position), so the array order and
     * the constructor order differ on purpose.
     */
    private static final String[] hitZoneColumns = new String[] {
            "refid",
            "path",
            "z_position",
            "page" };

    /**
     * getEnrichments passes these five columns to the Enrichment constructor in exactly this
     * order.
     */
    private static final String[] enrichmentColumns = new String[] {
            "refid",
            "path",
            "page",
            "url",
            "z_position" };

    /**
     * getImages passes indexes 4, 5, 0, 1, 2 and 6 to the Image constructor, so reordering here
     * changes which text lands in which image field.
     */
    private static final String[] imageColumns = new String[] {
            "caption",
            "width",
            "height",
            "small",
            "medium",
            "large",
            "type"
    };

    public static final String logTag = DatabaseHelper.class.getSimpleName();

    /**
     * Created lazily by initInstance on the first getInstance call and kept for the life of the
     * process.
     */
    private static DatabaseHelper instance = null;

    /**
     * Only getDownloadInfo uses it, to hand to the DownloadInfo reader.
     */
    private final Context context;

    /**
     * Opened once in the constructor and shared by all methods; no method here closes it.
     */
    private final SQLiteDatabase database;

	/**
	 * The constructor switches on this to choose a readable or writable handle; initInstance
	 * always passes WRITABLE.
	 */
	private enum DatabaseState {

		WRITABLE, READABLE

	}

    /**
     * Uses the application context, so the singleton never holds an activity's context.
     */
    public static DatabaseHelper getInstance() {

        return DatabaseHelper.getInstance(Application.getAppContext());

    }

    /**
     * The null check here runs without a lock; the synchronized initInstance checks again so two
     * racing first callers still create only one instance.
     */
    private static DatabaseHelper getInstance(Context context) {

        if (instance == null) {

            initInstance(context);

        }
        
        return instance;

    }

    /**
     * The second null check inside the lock is what keeps a thread that waited on the lock from
     * replacing an instance another thread just built.
     */
    private static synchronized void initInstance(Context context) {

        if (instance == null) {

            instance = new DatabaseHelper(context, DatabaseState.WRITABLE);

        }

    }

	/**
	 * Opens the database straight away, so the first getInstance call pays for opening and any
	 * schema setup the open helper performs.
	 */
	private DatabaseHelper(Context context, DatabaseState databaseState) {
		this.context = context;
        // The arguments are the file name data.db, no cursor factory and the value 35, which is
        // the open helper's version number for this database.
        final DBOpenHelper helper = new DBOpenHelper(context, "data.db", null, 35);
        // READABLE requests a read-only handle; any other state, in practice always WRITABLE,
        // requests a writable one.
        switch (databaseState) {

			case READABLE:
				database = helper.getReadableDatabase();
				break;
			default:
				database = helper.getWritableDatabase();

		}


	}

    /**
     * Synchronized so inserts from different threads don't interleave on the shared handle; the
     * table and the column values both come from the container itself.
     */
    public synchronized long insert(Container container) {

        try {

            // insertOrThrow raises instead of returning -1, which lets the two catches tell a
            // constraint clash (for example a duplicate key) from other SQLite failures.
            return database.insertOrThrow(container.getTableName(), null, container.toContentValues());

        } catch (SQLiteConstraintException e) {

            // A constraint clash is logged only at info level, as an expected case; the method
            // still returns -1.
            L.info(logTag, Application.getAppContext().getString(R.string.log_warn_constrain_violated), e);

        } catch (SQLiteException e) {

            L.error(logTag, Application.getAppContext().getString(R.string.log_error_inserting_into_database), e);

        }

        // -1 is the failure marker callers test for, as insertAll does with insert(container) !=
        // -1.
        return -1;

    }

    /**
     * Inserts every container and returns true only if each insert produced a row id; a null list
     * inserts nothing and returns true. With isTransaction false the caller is expected to own any
     * transaction, which is how saveCatalogContent uses it.
     */
    private boolean insertAll(List<? extends Container> containers, boolean isTransaction) {

        boolean result = true;

        if (containers != null) {

            try {

                // Only when this call owns the transaction does it begin one; nested use under
                // saveCatalogContent passes false and joins the outer one.
                if (isTransaction) {

                    database.beginTransaction();

                }

                for (Container container : containers) {

                    // The &= keeps looping after a failure, so later containers are still
                    // inserted; for three inserts returning 5, -1, 7 the result ends false.
                    result &= (insert(container) != -1);

                }

                // Marking success only when all inserts worked means endTransaction rolls the
                // whole batch back if any insert failed.
                if (result && isTransaction) {

                    database.setTransactionSuccessful();

                }

            } finally {

                // endTransaction sits in finally so the transaction is closed even if an insert
                // throws something the catches in insert don't handle.
                if (isTransaction) {

                    database.endTransaction();

                }

            }

        }

        return result;

    }

    /**
     * The catalog number is written into the SQL text while the customer is bound as an argument;
     * only the first matching row is used, and null comes back when none matches or the query
     * fails.
     */
    public Catalog getCatalog(String customer, int catalog) {

        final String whereClause = "catalog = " + catalog + " AND customer = ?";
        Catalog c = null;
        Cursor cursor = null;
        try {

            cursor = database.query("catalogs", catalogColumns, whereClause, new String[] { String.valueOf(customer) }, null, null, null);

            if (cursor.moveToFirst()) {

                c = catalogFromCursor(cursor);

            }

        } catch (SQLException e) {

            L.info(logTag, String.format(Application.getAppContext().getString(R.string.log_error_db_getting_catalog), whereClause), e);

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return c;

    }

    /**
     * Any of limit, orderBy and where may be null, which leaves that clause out; null for all
     * three returns every catalog.
     */
    public List<Catalog> getCatalogs(String limit, String orderBy, String where) {

        final List<Catalog> catalogs = new ArrayList<Catalog>();

        Cursor c = null;
        try {

            // If the query throws, the catch logs it and the method returns whatever was
            // collected, usually an empty list.
            c = database.query("catalogs", catalogColumns, where, null, null, null, orderBy, limit);

            if (c.moveToFirst()) {

                do {

                    final Catalog catalog = catalogFromCursor(c);

                    catalogs.add(catalog);

                } while (c.moveToNext());

            }

        } catch (SQLException e) {

            // The format string takes limit, where and orderBy in that order, which differs from
            // the parameter order.
            L.info(logTag, String.format(Application.getAppContext().getString(R.string.log_error_db_getting_catalogs), limit, where, orderBy), e);

        } finally {

            if (c != null) {

                c.close();

            }

        }

        return catalogs;

    }

    /**
     * Returns false only when execSQL throws; an id that matches no row still counts as success.
     */
    public boolean updateCatalog(Catalog catalog) {

        boolean result = true;
        final String sql = "UPDATE catalogs SET version = ?, title = ?, width = ?, height = ? WHERE catalogID = ?";
        try {

            // The content version is bound as a string, and the bind values follow the
            // placeholders: version, title, width, height, then catalogID.
            database.execSQL(sql, new Object[] {
                    String.valueOf(catalog.getContentVersion()), catalog.getTitle(), catalog.getWidth(), catalog.getHeight(), catalog.getCatalogId()
            });

        } catch (SQLException e) {

            L.error(logTag, Application.getAppContext().getString(R.string.log_error_updating_catalog, sql), e);

            result = false;

        }

        return result;

    }

    /**
     * Writes the star column of the catalog's row from isAvailable(): 1 when available, otherwise
     * 0.
     */
    public boolean updateStar(Catalog catalog) {

        boolean result = true;
        // Both values are integers, so formatting them straight into the SQL with %d gives fixed
        // numeric text.
        final int star = catalog.isAvailable() ? 1 : 0;

        final String sql = String.format(
                Locale.getDefault(),
                "UPDATE catalogs SET star = %d WHERE catalogID = %d",
                star, catalog.getCatalogId()
        );

        try {

            database.execSQL(sql);

        } catch (SQLException e) {

            L.error(logTag, Application.getAppContext().getString(R.string.log_error_updating_star, sql), e);

            result = false;

        }

        return result;

    }

    /**
     * Stores the String.valueOf form of getBookmarks() in the bookmark column, found by catalogID.
     */
    public boolean updateBookmark(Catalog catalog) {

        boolean result = true;
        final String sql = "UPDATE catalogs SET bookmark = ? WHERE catalogID = ?";

        try {

            database.execSQL(sql, new Object[] {
                    String.valueOf(catalog.getBookmarks()), catalog.getCatalogId()
            });

        } catch (SQLException e) {

            L.error(logTag, Application.getAppContext().getString(R.string.log_error_updating_bookmark, sql), e);

            result = false;

        }

        return result;

    }

    /**
     * The enum constant's string form is written quoted, so reading it back compares against the
     * same text, as deleteCatalog relies on when it marks a catalog with Bookmarks.
     */
    public boolean updatePartialContent(Catalog catalog, AbstractCatalogData.PartialContent partialContent) {

        final String sql = String.format(Locale.getDefault(), "UPDATE catalogs SET partialcontent = '%s' WHERE catalogID = %d", partialContent, catalog.getCatalogId());

        return executeUpdate(sql, R.string.log_error_updating_catalog_partial_content);

    }

    /**
     * Uses the same quoted-value pattern as updatePartialContent but logs the exception message
     * directly instead of a resource string.
     */
    public boolean updateFilesVersion(Catalog catalog, int filesVersion) {

        boolean result = true;

        final String sql = String.format(
                Locale.getDefault(),
                "UPDATE catalogs SET filesversion = '%d' WHERE catalogID = %d",
                filesVersion, catalog.getCatalogId()
        );

        try {

            database.execSQL(sql);

        } catch (SQLException e) {

            L.error(logTag, e.getMessage(), e);
            result = false;

        }

        return result;

    }

    /**
     * errorMsg is a string resource id whose text is formatted with the SQL, so the logged message
     * includes the failed statement.
     */
    private boolean executeUpdate(String sql, int errorMsg) {

        boolean result = true;

        try {

            database.execSQL(sql);

        } catch (SQLException e) {

            L.error(logTag, Application.getAppContext().getString(errorMsg, sql), e);

            result = false;

        }

        return result;

    }

    /**
     * A catalog that still has bookmarks is kept and only marked as partial content; otherwise its
     * search rows and its catalogs row are deleted.
     */
    public boolean deleteCatalog(Catalog catalog) {

        final String[] args = new String[] { catalog.getCatalogId() + "" };
        int rowsAffected = 0;
        boolean result = false;

        // Bookmarks are matched on the catalog number alone, so a bookmark under any customer with
        // the same number keeps the catalog.
        final List<Bookmark> bookmarks = getBookmarksForCatalog(catalog);

        try {

            // The null check also covers an empty list, but getBookmarksForCatalog always returns
            // a list.
            if (bookmarks == null || bookmarks.isEmpty()) {

                // The CAST is needed because the fts_table columns carry no type, so catalogID is
                // stored as text; casting to NUMERIC makes it compare with the numeric argument.
                database.delete("fts_table", "CAST(catalogID AS NUMERIC) = ?", args);

                rowsAffected = database.delete("catalogs", "catalogID = ?", args);

                // Success means exactly one catalogs row went away; zero rows (already deleted)
                // reports false.
                result = rowsAffected == 1;

            } else {

                // In this branch rowsAffected stays 0, so the log below shows 0 even though the
                // update may have succeeded.
                result = updatePartialContent(catalog, AbstractCatalogData.PartialContent.Bookmarks);

            }

        } catch (SQLException e) {

            L.debug(logTag, Application.getAppContext().getString(R.string.log_error_deleting_catalogid), e);

            rowsAffected = 0;
            result = false;

        }

        // Logged on every path, including the failed one where rowsAffected was reset to 0.
        L.debug(
                logTag,
                String.format(
                        Application.getAppContext().getString(R.string.log_rows_affected_when_deleting),
                        rowsAffected
                )
        );

        return result;

    }

    /**
     * Top-level articles only, since queryArticles adds the parent filter for -1; each result also
     * carries its images, bylines and related articles.
     */
    public List<Article> getArticles(Catalog catalog, String where) {

        return queryArticles(catalog, -1, where, "page ASC, refid ASC");

    }

    /**
     * Same as getArticles but within a page the highest z_position comes first.
     */
    public List<Article> getArticlesByPosition(Catalog catalog, String where) {

        return queryArticles(catalog, -1, where, "page ASC, z_position DESC");

    }

    /**
     * The inner join keeps only articles that have at least one image, title != '' drops untitled
     * ones, and the highest priority wins; it returns null when the catalog has no such article.
     */
    public Article getTopArticle(Catalog catalog){
        Article topArticle = null;
        Cursor cursor = null;
        // articleFromCursor reads by position, so selecting articles.* relies on the table's
        // column order matching articleColumns.
        String innerJoinQuery = "select articles.* from articles inner join images on articles.article_id=images.article_id where catalogID=? and title != '' order by priority desc limit 1";
        try{
            cursor = database.rawQuery(
                    innerJoinQuery,
                    new String[]{String.valueOf(catalog.getCatalogId())});
            if(cursor.moveToFirst()){
                // Only images are attached; unlike queryArticles, bylines and related articles are
                // not loaded for this article.
                topArticle = articleFromCursor(cursor, catalog);
                topArticle.setImages(getImages(topArticle));
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return topArticle;
    }

    /**
     * Loads articles plus, for each one, its images, bylines and related articles, where the
     * related ones are found by calling itself with the article's id as parent. Each article
     * therefore costs several extra queries, and the recursion ends at articles that no row names
     * as parent.
     */
    public List<Article> queryArticles(Catalog catalog, int parentArticleId, String where, String order) {

        // Locks on the Article class rather than on this instance, so it also excludes hasArticles
        // and any other code that locks Article.class.
        synchronized (Article.class) {

            final List<Article> articles = new ArrayList<Article>();

            // A null catalog becomes catalogID = -1, which normally matches nothing instead of
            // throwing.
            String completeWhere = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId());
            if (parentArticleId > -1) {

                completeWhere += " AND parent_article = " + parentArticleId;

            } else {

                // For -1 the clause matches both NULL and -1, since top-level rows can be stored
                // with either; e.g. catalog 7 and where "page = 3" give "catalogID = 7 AND
                // (parent_article IS NULL OR parent_article = -1) AND page = 3".
                completeWhere += " AND (parent_article IS NULL OR parent_article = " + parentArticleId + ")";

            }

            if (!TextUtils.isEmpty(where)) {

                completeWhere += " AND " + where;

            }

            Cursor cursor = null;
            try {

                cursor = database.query("articles", articleColumns, completeWhere, null, null, null, order, null);

                if (cursor.moveToFirst()) {

                    do {

                        Article article = articleFromCursor(cursor, catalog);
                        article.setImages(getImages(article));
                        article.setBylines(getBylines(article.getArticleId()));

                        // The caller's extra where is dropped at this level, so related articles
                        // are filtered only by catalog and parent but keep the same ordering.
                        article.setRelatedArticles(queryArticles(catalog, article.getArticleId(), null, order));

                        articles.add(article);

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

            return articles;

        }

    }

    /**
     * Get the parent Article (and its related Articles) of the Article
     * specified by the reference id
     * 
     * @param catalog Catalog that the Article belongs to
     * @param refId reference id of the Article
     * @return the parent Article of the Article specified by the reference id.
     *         If there was no such Article, or it has no parent Article, null
     *         will be returned.
     */
    public Article getArticleByRefId(Catalog catalog, String refId) {

        Cursor cursor = null;

        final String whereClause = "refid = ?";
        // A null catalog again becomes catalogID = -1; the refId itself is bound as an argument.
        final String where = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId()) + " AND " + whereClause;

        try {

            cursor = database.query("articles", articleColumns, where, new String[] { String.valueOf(refId) }, null, null, null, null);

            if (cursor.moveToFirst()) {

                // look up the parent article of the matched article
                final int parentArticleId = cursor.getInt(16);
                // A value of -1 marks a top-level article, so such a match returns null through
                // the final return below.
                if (parentArticleId > -1) {

                    // The parent is fetched through queryArticles with the top-level filter, so it
                    // comes back with its images, bylines and related articles, including the
                    // matched one; a parent that is itself a related article is not found.
                    final List<Article> articles = queryArticles(catalog, -1, "article_id = '" + parentArticleId + "'", null);
                    if (articles.size() > 0) {

                        return articles.get(0);

                    } else {

                        return null;

                    }

                }

            } else {

                return null;

            }

            return null;

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

    }

    /**
     * Unlike queryArticles it adds no parent filter, so related articles count too; the query
     * stops after one row.
     */
    public boolean hasArticles(Catalog catalog, String where) {

        synchronized (Article.class) {

            String completeWhere = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId());
            if (where != null) {

                completeWhere += " AND " + where;

            }

            Cursor cursor = null;
            try {

                // The limit "1" means at most one row is read, which is all a yes/no answer needs.
                cursor = database.query("articles", articleColumns, completeWhere, null, null, null, null, "1");

                return cursor.moveToFirst();

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

    }

    /**
     * The catalog must not be null because its id goes straight into the where; categories come
     * back ordered by their first page.
     */
    public List<Category> getCategories(Catalog catalog, String where) {

        final List<Category> categories = new ArrayList<Category>();

        String completeWhere = "catalogID = " + catalog.getCatalogId();
        if (where != null) {

            completeWhere += " AND " + where;

        }

        Cursor cursor = null;
        try {

            cursor = database.query("categories", categoryColumns, completeWhere, null, null, null, "first ASC");

            if (cursor.moveToFirst()) {

                do {

                    // Column indexes follow categoryColumns: first, last, name, colors, number.
                    final Category category = new Category(
                            catalog,
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getInt(4)
                    );

                    categories.add(category);

                } while (cursor.moveToNext());

            }

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return categories;

    }

    /**
     * Picks the category whose first..last range contains the page; with overlapping ranges the
     * one with the lowest first page wins, and null is returned when none matches.
     */
    public Category getCategory(Catalog catalog, int page) {

        final List<Category> categories = getInstance().getCategories(
                catalog,
                "first<=\"" + page + "\" AND last>=\"" + page + "\""
        );

        return (categories.size() > 0 ? categories.get(0) : null);

    }

    /**
     * Returns the hit zones on the given pages of the catalog, highest z_position first.
     */
    public List<HitZone> getHitZones(Catalog catalog, Pages pages) {

        final List<HitZone> hitZones = new ArrayList<HitZone>();

        // When pages is null or both page numbers are 0 or less, buildPageFilter returns an empty
        // string, which drops the catalogID prefix too, so the query then reads hit zones of every
        // catalog.
        final String completeWhere = buildPageFilter("page", pages, "catalogID = " + catalog.getCatalogId() + " AND ");

        Cursor cursor = null;
        try {

            cursor = database.query("hitzones", hitZoneColumns, completeWhere, null, null, null, "z_position DESC");

            if (cursor.moveToFirst()) {

                do {

                    // Passes page (index 3) before z_position (index 2), matching the HitZone
                    // constructor order.
                    final HitZone hitZone = new HitZone(
                            catalog,
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(3),
                            cursor.getInt(2)
                    );

                    hitZones.add(hitZone);

                } while (cursor.moveToNext());

            }

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return hitZones;

    }

    /**
     * Mirrors getHitZones for the enrichments table, with the same empty-filter behaviour when no
     * page is set.
     */
    public List<Enrichment> getEnrichments(Catalog catalog, Pages pages) {

        final List<Enrichment> enrichments = new ArrayList<Enrichment>();

        final String completeWhere = buildPageFilter("page", pages, "catalogID = " + catalog.getCatalogId() + " AND ");

        Cursor cursor = null;
        try {

            cursor = database.query("enrichments", enrichmentColumns, completeWhere, null, null, null, "z_position DESC");

            if (cursor.moveToFirst()) {

                do {

                    final Enrichment enrichment = new Enrichment(
                            catalog,
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getInt(4)
                    );

                    enrichments.add(enrichment);

                } while (cursor.moveToNext());

            }

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return enrichments;

    }

    /**
     * Builds "prefix(column = left OR column = right)" using only the page numbers above 0; e.g.
     * left 4, right 5 and prefix "catalogID = 9 AND " give "catalogID = 9 AND (page = 4 OR page =
     * 5)", left 0 and right 1 give "prefix(page = 1)", and no page above 0 gives "".
     */
    public static String buildPageFilter(String pageColumn, Pages pages, String whereCaluse) {
        String filter = "";

        // The whole clause, including the caller's prefix, is returned only when at least one page
        // is above 0; that is why the callers put their catalog condition in the prefix.
        if (pages != null && ((pages.leftPage > 0) || (pages.rightPage > 0))) {
            filter = whereCaluse + "(";
            if (pages != null && pages.leftPage > 0) {
                filter += pageColumn + " = " + pages.leftPage;
            }

            if (pages != null && pages.rightPage > 0) {
                // The OR is added only when a left page was written, so a right-only filter has no
                // dangling operator.
                if (pages.leftPage > 0) {
                    filter += " OR ";
                }
                filter += pageColumn + " = " + pages.rightPage;
            }
            filter += ")";
        }

        return filter;
    }

    /**
     * Loads every image row of the article and returns them sorted by Image.ImageSortComparator,
     * not in table order.
     */
    public List<Image> getImages(Article article) {

        final List<Image> images = new ArrayList<Image>();

        final String completeWhere = "article_id = " + article.getArticleId();

        Cursor cursor = null;
        try {
            cursor = database.query("images", imageColumns, completeWhere, null, null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    // Arguments are medium (4), large (5), caption (0), width (1), height (2) and
                    // type (6), in the order the Image constructor takes them.
                    final Image image = new Image(
                            article,
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(6)
                    );

                    images.add(image);

                } while (cursor.moveToNext());

            }

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        // Sorting happens after the cursor is closed, on the built objects, so the query itself
        // needs no ORDER BY.
        Collections.sort(images, new Image.ImageSortComparator());

        return images;

    }

    /**
     * getAds reads these by index; customer is the last column (11) but is passed to the Ad
     * constructor in the fourth position.
     */
    private static final String[] adColumns = new String[] {
            "ad_id",
            "type",
            "name",
            "url",
            "timesShown",
            "tracking",
            "folder",
            "catalogs",
            "pages",
            "date_from",
            "date_to",
            "customer"
    };

    /**
     * Builds the where clause one condition at a time, each joined with " AND " only when
     * something is already there, then returns distinct matching ads ordered by timesShown
     * ascending, least shown first. For example ignoreDate true, no type or customer, folder "12",
     * onlyPageSpecific true, page 7 and catalog 40 give "(folder ='' OR folder = ?) AND pages LIKE
     * '%,7,%' AND  (catalogs ='' OR catalogs LIKE '%,40,%')" with arguments ["12"].
     */
    public List<Ad> getAds(AdTypes type,
            String additionalWhereClauses,
            String customer,
            String folderID,
            Integer catalogID,
            Integer pageNumber,
            boolean onlyPageSpecific,
            boolean ignoreDate) {

        List<Ad> ads = new ArrayList<Ad>();
        List<String> whereArgs = new ArrayList<String>();
        // The fixed-width "yyyy-MM-dd HH:mm:ss" form sorts as text in time order, which the
        // BETWEEN comparison on date_from and date_to depends on; both columns must use the same
        // format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        // This gives us the database query:
        // "(('<date>' BETWEEN date_from AND date_to)
        // OR date_from = '' AND date_to = '')"

        String sqlDatabaseQuery = "";
        // When dates are checked, an ad is current if now lies in its range or if both date
        // columns are empty, meaning it is not limited in time.
        if (!ignoreDate) {
            String currentTime = sdf.format(c.getTime());
            sqlDatabaseQuery = "(('" + currentTime + "' BETWEEN date_from AND date_to) OR date_from = '' AND date_to = '')";
        }

        if (type != null) {
            if (sqlDatabaseQuery.length() > 0) {
                sqlDatabaseQuery += " AND ";
            }
            // The type's value is quoted straight into the SQL instead of being bound.
            sqlDatabaseQuery += "type = \'" + type.getValue() + "\'";
        }

        if (additionalWhereClauses != null) {
            if (sqlDatabaseQuery.length() > 0) {
                sqlDatabaseQuery += " AND ";
            }
            sqlDatabaseQuery += additionalWhereClauses;
        }

        // A resource string listing customers that see only their own ads; the test below is a
        // plain substring check on it.
        String listOfCustomersCodesHavingOwnSetOfAds = Application.getAppResources().getString(R.string.customers_using_specific_ads);

        if (customer != null) {
            // Customers named in that resource get only untargeted ads and their own; all others
            // also get the shared prefix customer's ads and any additional customers' ads.
            if (listOfCustomersCodesHavingOwnSetOfAds.contains(customer)) {
                // This gives us the database query:
                // "(customer IS NULL OR customer = '<current customer>')"
                if (sqlDatabaseQuery.length() > 0) {
                    sqlDatabaseQuery += " AND ";
                }
                // The customer value goes into whereArgs here, so this ? lines up with the first
                // bound argument.
                sqlDatabaseQuery += "(customer IS NULL OR customer = ?)";
                whereArgs.add(customer);
            } else {
                // This gives us the database query:
                // "(customer IS NULL OR customer = '<current customer>' OR
                // customer = '<customer prefix>' OR customer = '<other
                // customers to include>')"
                if (sqlDatabaseQuery.length() > 0) {
                    sqlDatabaseQuery += " AND ";
                }

                // Built with escaped literals instead of placeholders, so this branch adds nothing
                // to whereArgs; e.g. customer "abc" with no extras gives "customer IS NULL OR
                // customer = 'abc' OR customer = " followed by the escaped prefix resource value.
                StringBuilder customerWhereClause = new StringBuilder();

                customerWhereClause.append("customer IS NULL");
                appendCustomerClause(customerWhereClause, customer);
                // appendCustomerClause skips empty values, so an empty prefix resource adds no
                // clause.
                appendCustomerClause(customerWhereClause, Application.getAppResources().getString(R.string.customer_prefix));

                // The value is split on commas, and empty pieces such as the one an empty string
                // yields are skipped by appendCustomerClause.
                String additionalCustomers = StringHelper.getAdditionalCustomersWithAds();
                String[] additionalCustomersWithAds = additionalCustomers.split(",");
                for (String additionalCustomer : additionalCustomersWithAds) {
                    appendCustomerClause(customerWhereClause, additionalCustomer);
                }

                // Add customer where clause to sql query
                sqlDatabaseQuery += "(" + customerWhereClause.toString() + ")";
            }
        }

        // Folder "0" or null means no folder restriction; otherwise ads with an empty folder or
        // exactly this folder qualify.
        if (folderID != null && !folderID.equals("0")) {

            // This gives us the database query:
            // "(folder ='' OR folder = '<folder id>')"
            if (sqlDatabaseQuery.length() > 0) {
                sqlDatabaseQuery += " AND ";
            }

            sqlDatabaseQuery += "(folder ='' OR folder = ?)";
            whereArgs.add(folderID);

        }

        // Without onlyPageSpecific only ads tied to no page are returned; with it and a page
        // number only ads whose pages list contains that page qualify, and with no page number
        // pages is not filtered at all.
        if (!onlyPageSpecific) {
            // This gives us the database query:
            // "pages = ''"
            if (sqlDatabaseQuery.length() > 0) {
                sqlDatabaseQuery += " AND ";
            }
            sqlDatabaseQuery += "pages = ''";
        } else {
            if (pageNumber != null) {
                // This gives us the database query:
                // "pages LIKE '%,<page number>,%'"
                if (sqlDatabaseQuery.length() > 0) {
                    sqlDatabaseQuery += " AND ";
                }
                // The comma-wrapped pattern needs the pages column stored with commas around every
                // entry, e.g. ",3,7,", so that page 7 does not also match 17 or 70.
                sqlDatabaseQuery += "pages LIKE \'%," + pageNumber + ",%\'";
            }
        }

        if (catalogID != null) {
            // This gives us the database query:
            // "(catalogs ='' OR catalogs LIKE '%,<catalog id>,%')"
            if (sqlDatabaseQuery.length() > 0) {
                sqlDatabaseQuery += " AND ";
            }
            // Uses the same comma-wrapped matching as pages: an empty catalogs value means all
            // catalogs.
            sqlDatabaseQuery += " (catalogs ='' OR catalogs LIKE \'%," + catalogID + ",%\')";
        }

        Cursor cursor = null;
        try {
            // The first argument true makes the query DISTINCT, and whereArgs must hold one value
            // per ? in the order added above: customer first, then folder.
            cursor = database.query(true, "ads", adColumns, sqlDatabaseQuery, whereArgs.toArray(new String[whereArgs.size()]), null, null, "timesShown ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    int adId = cursor.getInt(0);
                    // Each ad costs one more query to load its sources, keyed by the ad id.
                    List<AdSource> sources = getAdSources(adId);

                    // The cursor indexes follow adColumns except customer (11), which comes
                    // fourth, and url (3), which comes fifth.
                    Ad ad = new Ad(
                            adId,
                            AdTypes.fromValue(cursor.getString(1)),
                            cursor.getString(2),
                            cursor.getString(11),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            sources
                    );
                    ads.add(ad);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ads;
    }

    /**
     * Appends "customer = 'value'" with an OR in front when the builder already has text; getAds
     * always starts it with "customer IS NULL", so in practice the OR is always added.
     */
    private void appendCustomerClause(StringBuilder customerWhereClause, String customer) {
        if (customer != null && customer.length() > 0) {
            if (customerWhereClause.length() > 0)
                customerWhereClause.append(" OR ");
            customerWhereClause.append("customer");
            customerWhereClause.append(" = ");
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it,
            // which is how these values can go straight into the SQL text.
            customerWhereClause.append(DatabaseUtils.sqlEscapeString(customer));
        }
    }

    private static final String[] adSourceColumns = new String[] {
            "id",
            "source",
            "type",
            "resolution",
            "orientation",
            "width",
            "height"
    };

    /**
     * Returns every adsource row whose id equals the ad id, in table order since the ORDER BY is
     * empty.
     */
    private List<AdSource> getAdSources(int id) {

        List<AdSource> sources = new ArrayList<AdSource>(1);

        Cursor c = null;
        String whereClause = "id = " + id;
        try {

            c = database.query("adsource", adSourceColumns, whereClause, null, null, null, "");

            if (c.moveToFirst()) {

                do {

                    AdSource adSource = new AdSource(
                            c.getInt(0),
                            c.getString(1),
                            c.getString(2),
                            c.getString(3),
                            c.getString(4),
                            c.getInt(5),
                            c.getInt(6)
                    );

                    sources.add(adSource);

                } while (c.moveToNext());

            }

        } finally {

            if (c != null) {

                c.close();

            }

        }

        return sources;

    }

    /**
     * Sources are deleted by ad id first; the ads rows are then matched on name, customer and
     * folder, which can remove several ads sharing those values but only the sources of this one.
     */
    public boolean deleteAd(Ad ad) {

        // Delete the AdSources
        database.delete("adsource", "id = ?", new String[] { ad.getAdId() + "" });

        // Delete the matching ads
        final String where = "name = ? AND customer = ? AND folder = ?";

        // ad.getWhereArgs() must yield exactly three values in the order name, customer, folder to
        // line up with the placeholders.
        int affectedRows = database.delete("ads", where, ad.getWhereArgs());

        return affectedRows > 0;

    }

    /**
     * Updates every ads row with the same name, customer and folder, and reports true if at least
     * one changed.
     */
    public boolean updateAd(Ad ad) {

        final String where = "name = ? AND customer = ? AND folder = ?";

        int affectedRows = database.update("ads", ad.toContentValues(), where, ad.getWhereArgs());

        return affectedRows > 0;

    }

    /**
     * A null catalog gives an empty list; otherwise sections come back ordered by first page, each
     * numbered by position.
     */
    public List<Section> getSections(Catalog catalog) {

        // Numbers start at 1 and follow the first-page order, so the third section read gets 3.
        int count = 1;
        final List<Section> sections = new ArrayList<Section>();

        if (catalog != null) {

            try {

                final String where = "catalogID = " + catalog.getCatalogId();
                Cursor cursor = null;
                try {

                    cursor = database.query("sections", sectionColumns, where, null, null, null, "first");

                    if (cursor.moveToFirst()) {

                        do {

                            final Section section = new Section(
                                    catalog,
                                    cursor.getInt(0),
                                    cursor.getInt(1),
                                    cursor.getInt(2),
                                    cursor.getInt(3),
                                    cursor.getString(4),
                                    count++
                            );

                            sections.add(section);

                        } while (cursor.moveToNext());

                    }

                } finally {

                    if (cursor != null) {

                        cursor.close();

                    }

                }

                // Seems we can have Catalog without Section
                // Just add a section corresponding to the catalog.
                if (sections.isEmpty()) {
                    // The fallback section spans page 1 to the catalog's page count, with the
                    // catalog's size and title, and is numbered 1.
                    Section section = new Section(catalog, 1, catalog.getPages(), catalog.getWidth(), catalog.getHeight(), catalog.getTitle(), 1);
                    sections.add(section);
                }

            } catch (NullPointerException e) {

                // A NullPointerException while building sections is logged and the sections
                // collected so far are returned.
                L.error(logTag, e.getMessage(), e);

            }

        }

        return sections;

    }

    /**
     * Shared by every bookmark read; the Bookmark constructor calls take customer, catalog, page,
     * refid and status in this order.
     */
    private static final String[] bookmarkColumns = new String[] {
            "customer",
            "catalog",
            "page",
            "refid",
            "status"
    };

    /**
     * Each status adds an OR'd "status = ?" bound to the enum name; e.g. NEW and SYNCED give
     * "status = ? OR status = ?" with ["NEW", "SYNCED"]. Passing no status returns all bookmarks.
     */
    public List<Bookmark> getBookmarks(Bookmark.BookmarkStatus... statuses) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        StringBuilder sb = null;
        String where = null;
        String[] whereArgs = null;
        if (statuses != null && statuses.length > 0) {
            sb = new StringBuilder();
            List<String> tmpWhereArgs = new ArrayList<String>();
            for (int i = 0; i < statuses.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append("status");
                sb.append(" = ?");
                tmpWhereArgs.add(statuses[i].name());
            }
            whereArgs = tmpWhereArgs.toArray(new String[tmpWhereArgs.size()]);
            where = sb.toString();
        }

        Cursor cursor = null;
        try {
            cursor = database.query("bookmarks", bookmarkColumns, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark(
                            cursor.getString(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getString(4)
                    );
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    /**
     * getTeasers reads all seventeen columns by index in this order into the Teaser constructor.
     */
    private static final String[] teaserColumns = new String[] {
            "customer",
            "catalog",
            "page",
            "refid",
            "folder",
            "title",
            "blurb",
            "external_id",
            "image",
            "version",
            "published",
            "image_width",
            "image_height",
            "priority",
            "category",
            "section_name",
            "section_number"
    };

    /**
     * Returns every teaser of the customer and catalog number in table order.
     */
    public List<Teaser> getTeasers(String customer, int catalog) {
        List<Teaser> articles = new ArrayList<Teaser>();
        String where = "customer = ? AND catalog = ?";
        String[] whereArgs = new String[] { customer, catalog + "" };
        Cursor cursor = null;
        try {
            cursor = database.query("teasers", teaserColumns, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    Teaser article = new Teaser(
                            cursor.getString(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getInt(9),
                            cursor.getString(10),
                            cursor.getInt(11),
                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getString(14),
                            cursor.getString(15),
                            cursor.getInt(16)
                    );
                    articles.add(article);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return articles;
    }

    /**
     * Reads the version of one matching teaser row; with several rows it is whichever the query
     * returns first, and 0 when there is none.
     */
    public int getTeaserVersion(String customer, int catalog) {
        String where = "customer = ? AND catalog = ?";
        String[] whereArgs = new String[] { customer, catalog + "" };
        Cursor cursor = null;
        try {
            cursor = database.query("teasers", new String[] { "version" }, where, whereArgs, null, null, null, "1");
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Matches on the catalog number from getCatalog(), not the catalogID row key and not the
     * customer; the catalog must not be null.
     */
    public List<Bookmark> getBookmarksForCatalog(Catalog catalog) {

        final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        final String where = "catalog = ?";
        final String[] whereArgs = new String[] { catalog.getCatalog() + "" };
        Cursor cursor = null;

        try {

            cursor = database.query("bookmarks", bookmarkColumns, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {

                do {

                    final Bookmark bookmark = new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));

                    bookmarks.add(bookmark);

                } while (cursor.moveToNext());

            }

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return bookmarks;

    }

    /**
     * Bookmarks are keyed by customer, catalog number, page and refid; null is returned when that
     * key has no row.
     */
    public Bookmark getBookmark(String customer, int catalog, int page, String refId) {

        final String where = "customer = ? AND catalog = ? AND page = ? AND refid = ?";

        final String[] whereArgs = buildBookmarkArgs(customer, catalog, page, refId);

        Cursor cursor = null;
        try {

            cursor = database.query("bookmarks", bookmarkColumns, where, whereArgs, null, null, null);

            return (cursor.moveToFirst() ? new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)) : null);

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

    }

    /**
     * A null bookmark is ignored; otherwise the status is set on the object and the whole row is
     * rewritten from its content values.
     */
    public void updateBookmarkStatus(Bookmark bookmark, Bookmark.BookmarkStatus status) {

        if (bookmark != null) {

            final String where = "customer = ? AND catalog = ? AND page = ? AND refid = ?";

            // The key arguments come from fields that setStatus does not touch, so building them
            // before or after the status change gives the same row.
            final String[] whereArgs = bookmarkArgs(bookmark);

            bookmark.setStatus(status);

            // The result of update is not checked, so a bookmark with no stored row is changed
            // only in memory.
            database.update("bookmarks", bookmark.toContentValues(), where, whereArgs);

        }

    }

    /**
     * True when at least one teaser of that catalog number was deleted, under any customer.
     */
    public boolean deleteTeasers(int catalog) {
        String[] whereArgs = { catalog + "" };
        int rows = database.delete("teasers", "catalog = ?", whereArgs);
        return rows > 0;
    }

    /**
     * published is compared as text, so date must be in the same format as the stored values for
     * the comparison to follow time order.
     */
    public int deleteTeasersPublishedBefore(String date) {
        String[] whereArgs = { date + "" };
        int rows = database.delete("teasers", "published < ?", whereArgs);
        return rows;
    }

    /**
     * Uses the same four-part key as getBookmark and updateBookmarkStatus.
     */
    public void deleteBookmark(Bookmark bookmark) {
        String where = "customer = ? AND catalog = ? AND page = ? AND refid = ?";
        String[] whereArgs = buildBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalogNumber(), bookmark.getPage(), bookmark.getRefId());

        database.delete("bookmarks", where, whereArgs);
    }

    private String[] bookmarkArgs(Bookmark bookmark) {

        return buildBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalogNumber(), bookmark.getPage(), bookmark.getRefId());

    }

    /**
     * Numbers become strings because all selection arguments are bound as text; the order must
     * match "customer, catalog, page, refid" in the where clauses.
     */
    private String[] buildBookmarkArgs(String customer, int catalog, int page, String refId) {

        return new String[] { customer, catalog + "", page + "", refId };

    }

    /**
     * For every NEW or SYNCED bookmark, loads the article with the bookmark's refid plus its
     * images, bylines and related articles. Bookmarks whose article is gone are cleaned up as a
     * side effect: SYNCED ones are marked DELETE, NEW ones are removed.
     */
    public List<Article> getUnsyncedArticles() {
        List<Article> articles = new ArrayList<Article>();

        List<Bookmark> bookmarks = getBookmarks(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.SYNCED);
        List<Catalog> catalogs = getCatalogs(null, null, null);

        Cursor cursor = null;
        try {
            for (Bookmark bookmark : bookmarks) {
                String where = "refid = ?";
                String[] whereArgs = new String[] { bookmark.getRefId() };
                // Matches on refid alone across all catalogs; with the limit the lowest page wins,
                // so the do/while below runs at most once.
                cursor = database.query("articles", articleColumns, where, whereArgs, null, null, "page ASC", "1");

                Catalog catalog = null;

                if (cursor.moveToFirst()) {
                    do {
                        // The catalog is found by number and customer in the list loaded once
                        // above; when none matches it stays null, and queryArticles then filters
                        // related articles with catalogID = -1.
                        for (Catalog tmpCat : catalogs) {
                            if (tmpCat.getCatalog() == bookmark.getCatalogNumber() && tmpCat.getCustomer().equals(bookmark.getCustomer())) {
                                catalog = tmpCat;
                                break;
                            }
                        }

                        // The article keeps a null catalog when no catalog matched the bookmark.
                        Article article = articleFromCursor(cursor, catalog);
                        article.setImages(getImages(article));
                        article.setBylines(getBylines(article.getArticleId()));
                        article.setRelatedArticles(queryArticles(catalog, article.getArticleId(), null, "page ASC"));

                        articles.add(article);
                    } while (cursor.moveToNext());
                } else {
                    // A SYNCED bookmark is only marked DELETE and so stays in the table, while a
                    // NEW one is deleted at once.
                    if (bookmark.getStatus() == Bookmark.BookmarkStatus.SYNCED) {
                        updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.DELETE);
                    } else {
                        deleteBookmark(bookmark);
                    }
                }
                // Closed in each pass before the next query replaces the reference; the finally
                // closes the last cursor again, or the current one if an exception interrupts the
                // loop.
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return articles;
    }

    /**
     * Returns the first package for the customer and folder, or null; the four columns follow
     * TemplatePackage.columnNames.
     */
    public TemplatePackage getTemplatePackage(String customer, String folderID) {
        TemplatePackage templatePackage = null;
        String where = "customer = ? AND folderID = ?";
        String[] whereArgs = new String[] { customer, folderID };

        Cursor cursor = null;
        try {
            cursor = database.query("template_package", TemplatePackage.columnNames, where, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                templatePackage = new TemplatePackage(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3)
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return templatePackage;
    }

    /**
     * Returns every stored template package, in table order.
     */
    public List<TemplatePackage> getTemplatePackages() {
        ArrayList<TemplatePackage> templatePackages = new ArrayList<TemplatePackage>();

        Cursor cursor = null;
        try {
            cursor = database.query("template_package", TemplatePackage.columnNames, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    TemplatePackage templatePackage = new TemplatePackage(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3)
                    );
                    templatePackages.add(templatePackage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return templatePackages;
    }

    /**
     * Returns the number of rows deleted for the package's customer and folder.
     */
    public int deleteTemplatePackage(TemplatePackage templatePackage) {
        String where = "customer = ? AND folderID = ?";
        String[] whereArgs = new String[] { templatePackage.getCustomer(), templatePackage.getFolderId() };

        return database.delete("template_package", where, whereArgs);
    }

    /**
     * Returns the article's bylines in table order; an id with no rows gives an empty list.
     */
    public ArrayList<Byline> getBylines(int articleId) {
        ArrayList<Byline> bylines = new ArrayList<Byline>();

        String where = "article_id = ?";
        String[] whereArgs = new String[] { articleId + "" };

        Cursor cursor = null;
        try {
            cursor = database.query("byline", Byline.COLUMNS, where, whereArgs, null, null, null);
            // A fresh cursor sits before the first row, so moveToNext alone visits every row.
            while (cursor.moveToNext()) {
                Byline byline = new Byline(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2)
                );
                bylines.add(byline);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bylines;
    }

    /**
     * Same pattern as getBylines, over the video table with Video.columnNames.
     */
    public ArrayList<Video> getVideos(int articleId) {
        ArrayList<Video> videos = new ArrayList<Video>();

        String where = "article_id = ?";
        String[] whereArgs = new String[] { articleId + "" };

        Cursor cursor = null;
        try {
            cursor = database.query("video", Video.columnNames, where, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                Video video = new Video(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2)
                );
                videos.add(video);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videos;
    }

    /**
     * Returns the same array articleFromCursor depends on, so other code can query articles with
     * matching column positions.
     */
    public static String[] getArticleColumns() {
        return articleColumns;
    }

    /**
     * Stores the catalog content (Articles/HitZones/Categories/Sections/Enrichments)
     * in one transaction
     */
    public synchronized void saveCatalogContent(Catalog catalog, List<Article> articles, List<Section> sections, List<Category> categories, List<Enrichment> enrichments,
                                                List<HitZone> hitZones) {

        // Synchronized with insert so no other thread writes through the shared handle while the
        // catalog content transaction is open.
        L.info(logTag, Application.getAppContext().getString(R.string.log_info_begin_transaction));

        try {

            // All inserts below run inside this one transaction; the nested insertAll calls pass
            // false so they don't start their own.
            database.beginTransaction();

            L.info(logTag, Application.getAppContext().getString(R.string.log_info_insert_articles));
            // Articles are inserted first so their new row ids are known before their images,
            // bylines, videos and related articles are written.
            boolean articlesSynced = insertArticles(catalog, -1, articles);

            L.info(logTag, Application.getAppContext().getString(R.string.log_info_insert_hit_zones));
            if (hitZones != null && hitZones.size() > 0) {
                // Each item is pointed at the catalog before insertion so its row gets the
                // catalog's id.
                for (HitZone hitZone : hitZones) {
                    hitZone.setCatalog(catalog);
                }
            }
            // insertAll handles a null list by inserting nothing and reporting true.
            boolean hitZonesSynced = insertAll(hitZones, false);

            L.info(logTag, Application.getAppContext().getString(R.string.log_info_insert_categories));
            if (categories != null && categories.size() > 0) {
                for (Category category : categories) {
                    category.setCatalog(catalog);
                }
            }
            boolean categoriesSynced = insertAll(categories, false);

            L.info(logTag, Application.getAppContext().getString(R.string.log_info_insert_sections));
            if (sections != null && sections.size() > 0) {
                for (Section section : sections) {
                    section.setCatalog(catalog);
                }
            }
            boolean sectionsSynced = insertAll(sections,false);

            L.info(logTag, Application.getAppContext().getString(R.string.log_info_insert_enrichments));
            if (enrichments != null && enrichments.size() > 0) {
                for (Enrichment enrichment : enrichments) {
                    enrichment.setCatalog(catalog);
                }
            }
            boolean enrichmentsSynced = insertAll(enrichments, false);

            // These flags only decide whether the success message is logged.
            if (categoriesSynced
                    && hitZonesSynced
                    && articlesSynced
                    && sectionsSynced
                    && enrichmentsSynced) {

                L.info(logTag, Application.getAppContext().getString(R.string.log_info_transaction_success));

            }

            // Reached whenever no exception was thrown, so the transaction is committed even when
            // some inserts returned -1.
            database.setTransactionSuccessful();

        } finally {

            database.endTransaction();

        }

        L.info(logTag, Application.getAppContext().getString(R.string.log_info_end_transaction));

    }

    /**
     * Adds search rows for the articles and, through buildFtsValues, all their related articles in
     * one transaction; a null or empty list does nothing.
     */
    public synchronized void insertFtsArticles(List<Article> articles) {
        if (articles != null && articles.size() > 0) {
            ArrayList<ContentValues> contentValues = buildFtsValues(articles);
            try {
                database.beginTransaction();
                for (ContentValues cv : contentValues) {
                    if (database.insert("fts_table", null, cv) > 0) {
                        L.info(logTag, "FTS article data inserted");
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Flattens the article tree depth first: each article's values, then those of its related
     * articles, recursively; e.g. A with related B and C gives A, B, C.
     */
    private ArrayList<ContentValues> buildFtsValues(List<Article> articles) {
        ArrayList<ContentValues> cvs;
        if (articles != null && articles.size() > 0) {
            cvs = new ArrayList<ContentValues>(articles.size());
            ContentValues cv;

            for (Article article : articles) {
                cv = article.toContentValuesWithArticleId((long) article.getArticleId());
                cvs.add(cv);
                List<Article> relatedArticles = article.getRelatedArticles();

                if (relatedArticles != null && relatedArticles.size() > 0) {
                    // Recursion ends at articles with no related articles, so the number of rows
                    // equals the number of articles in the tree.
                    cvs.addAll(buildFtsValues(relatedArticles));
                }
            }
        } else {
            cvs = new ArrayList<ContentValues>();
        }
        return cvs;
    }

    /**
     * Used by saveCatalogContent to insert articles and their related articles
     * 
     * @param parentArticleId id of the parent article, -1 for top level articles
     * @param articles
     *            List of items to be inserted
     * @return true if all items were inserted
     */
    private boolean insertArticles(Catalog catalog, int parentArticleId, List<Article> articles) {

        boolean result = true;

        if (articles != null) {

            for (Article article : articles) {

                article.setCatalog(catalog);
                article.setParentArticleId(parentArticleId);

                // insert returns -1 on failure, so a failed article gets id -1 and its images,
                // bylines, videos and related articles are stored with -1 as their article or
                // parent id.
                int articleId = (int) insert(article);
                // The id must be set before the images, bylines, videos and related articles below
                // are written, since they all take it from the article.
                article.setArticleId(articleId);

                if (article.getImages() != null) {

                    for (Image image : article.getImages()) {

                        if (image != null) {

                            image.setArticle(article);

                        }

                    }

                }

                // The images of later articles are still inserted after an earlier insert has
                // failed; the failure is only reported through the result.
                result = insertAll(article.getImages(), false) && result;

                insertBylines(article.getArticleId(), article.getBylines());
                insertVideos(article.getArticleId(), article.getVideos());

                final List<Article> relatedArticles = article.getRelatedArticles();

                if (relatedArticles != null && relatedArticles.size() > 0) {

                    // Related articles get this article's row id as parent, which is how
                    // queryArticles finds them again.
                    result = insertArticles(catalog, articleId, relatedArticles) && result;

                }

            }

        }

        return result;

    }

    /**
     * The list must not be null; each byline gets the article id, and the insert result is not
     * checked.
     */
    private void insertBylines(int articleId, List<Byline> bylines) {
        if (bylines.size() > 0) {
            for (Byline byline : bylines) {
                byline.setArticleId(articleId);
            }
            insertAll(bylines, false);
        }
    }

    /**
     * Same as insertBylines for videos: the list must not be null and failures are not reported.
     */
    private void insertVideos(int articleId, List<Video> videos) {
        if (videos.size() > 0) {
            for (Video video : videos) {
                video.setArticleId(articleId);
            }
            insertAll(videos, false);
        }
    }

    /**
     * Turns the current row into a Catalog using catalogColumns positions; the cursor must already
     * be on a row.
     */
    private Catalog catalogFromCursor(Cursor cursor) {

        // Only a type value of exactly "archive" marks the catalog as an archive; null or any
        // other value gives false.
        final boolean isArchive = "archive".equals(cursor.getString(12));
        // Reads the star column (index 10): only the value 1 gives true; the bookmark column
        // (index 11) is passed later as a string.
        final boolean bookmark = cursor.getInt(10) == 1;

        return new Catalog(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getInt(14),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getString(8),
                cursor.getString(9),
                isArchive,
                bookmark,
                cursor.getString(11),
                cursor.getString(13)
        );

    }

    /**
     * Positions follow articleColumns, but the constructor takes byline (8) before content (7);
     * the nulls fill constructor slots that no column here supplies.
     */
    public static Article articleFromCursor(Cursor cursor, Catalog catalog) {

        return new Article(
                cursor.getInt(0),
                catalog,
                cursor.getInt(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(8),
                cursor.getString(7),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getInt(12),
                cursor.getString(13),
                null,
                cursor.getInt(14),
                null,
                cursor.getString(15),
                cursor.getInt(16),
                null,
                null,
                cursor.getInt(17),
                cursor.getString(18)
        );

    }

    /**
     * Looks up a catalog by its row key; null when no row matches.
     */
    private Catalog getCatalogById(long catalogId) {
        Cursor catCursor = null;
        Catalog catalog = null;
        try {

            catCursor = database.query("catalogs", catalogColumns, "catalogID = ?", new String[] { catalogId + "" }, null, null, null);
            if (catCursor.moveToFirst()) {

                catalog = catalogFromCursor(catCursor);

            }

        } finally {

            if (catCursor != null) {

                catCursor.close();

            }

        }

        return catalog;

    }

    /**
     * Removes a catalog's stored content but leaves its catalogs row and search rows; true when
     * any row at all was deleted.
     */
    public boolean deleteContent(Catalog catalog) {
        final String[] args = new String[] { catalog.getCatalogId() + "" };
        int rowsAffected = 0;

        // Articles are read before any delete, since their ids are needed to find their images,
        // bylines and videos.
        final List<Article> articles = getArticles(catalog, null);
        for (Article article : articles) {
            final String[] articleArgs = new String[] { article.getArticleId() + "" };
            rowsAffected += database.delete("images", "article_id = ?", articleArgs);
            rowsAffected += database.delete("byline", "article_id = ?", articleArgs);
            rowsAffected += database.delete("video", "article_id = ?", articleArgs);
        }

        // Related articles share the catalogID, so they go here too; their own images, bylines and
        // videos are not in the loop above and are removed later by cleanUp, whose orphan deletes
        // match on article_id.
        rowsAffected += database.delete("articles", "catalogID = ?", args);
        rowsAffected += database.delete("categories", "catalogID = ?", args);

        rowsAffected += database.delete("hitzones", "catalogID = ?", args);
        rowsAffected += database.delete("enrichments", "catalogID = ?", args);
        rowsAffected += database.delete("sections", "catalogID = ?", args);

        L.debug(logTag, "Deleted " + rowsAffected + " rows of content");

        return rowsAffected > 0;

    }

    /**
     * Appends * for a prefix search unless the query already ends with a quote or *; e.g. "news"
     * becomes "news*" and "\"city hall\"" stays as it is.
     */
    private String toPrefixQuery(String s) {
        if (!s.endsWith("\"") && !s.endsWith("*")) {
            // Add * for prefix query, but only if there is no special regex in
            // the query
            s += "*";
        } else if (s.endsWith("%")) {
            // Remove % from MySQL way og querying
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Runs a full-text match and returns the matching top-level articles, either within the given
     * catalog or, when catalog is null, across all catalogs that still exist.
     */
    public ArrayList<Article> searchArticles(String searchString, Catalog catalog) {
        ArrayList<Article> articles = new ArrayList<Article>();

        Cursor c = null;
        try {
            // DISTINCT keeps one row per catalog and article id pair, and the match text is bound
            // so the query itself never changes.
            c = database.query(
                    true,
                    "fts_table",
                    new String[] { "catalogID", "article_id" },
                    "fts_table match ?",
                    new String[] { toPrefixQuery(searchString) },
                    null,
                    null,
                    null,
                    null
            );

            if (c.moveToFirst()) {
                do {

                    try {
                        // catalogID comes back as text from the full-text table; a value that
                        // isn't a number is logged and that row skipped.
                        long catalogId = Long.parseLong(c.getString(0));

                        // With a catalog given, rows of other catalogs are skipped; with null
                        // every row is kept and its catalog is loaded by id.
                        if ((catalog != null && catalog.getCatalogId() == catalogId) || (catalog == null)) {

                            Catalog articleCatalog;
                            if (catalog == null) {

                                articleCatalog = getCatalogById(catalogId);

                            } else {

                                articleCatalog = catalog;

                            }

                            if (articleCatalog != null) {

                                // Goes through getArticles and its top-level filter, so a match on
                                // a related article adds nothing here, and the article arrives
                                // with its images, bylines and related articles.
                                articles.addAll(getArticles(articleCatalog, "article_id = " + c.getString(1)));

                            }

                        }

                    } catch (NumberFormatException e) {

                        L.error(logTag, e.getMessage(), e);

                    }

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return articles;
    }

    /**
     * Catalog-level tables are cleaned before the article-level ones, so images, bylines and
     * videos of articles removed in the same call are caught too. The full-text table is then
     * dropped and recreated empty, so search finds nothing until rows are inserted again through
     * insertFtsArticles.
     */
    public void cleanUp() {
        L.debug(logTag, "Cleaning up database");

        // Delete content whose catalog or article no longer exists,
        // then recreate the fts_table table

        // Categories
        int categories = database.delete("categories", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(logTag, "Cleaned up " + categories + " categories");

        // Hit zones
        int hitzones = database.delete("hitzones", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(logTag, "Cleaned up " + hitzones + " hitzones");

        // Enrichments
        int enrichments = database.delete("enrichments", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(logTag, "Cleaned up " + enrichments + " enrichments");

        // Sections
        int sections = database.delete("sections", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(logTag, "Cleaned up " + sections + " sections");

        // Articles
        int articles = database.delete("articles", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(logTag, "Cleaned up " + articles + " articles");

        // Images
        int images = database.delete("images", "article_id not in ( select article_id from articles )", null);
        L.debug(logTag, "Cleaned up " + images + " images");

        // Bylines
        int bylines = database.delete("byline", "article_id not in ( select article_id from articles )", null);
        L.debug(logTag, "Cleaned up " + bylines + " bylines");

        // Videos
        int videos = database.delete("video", "article_id not in ( select article_id from articles )", null);
        L.debug(logTag, "Cleaned up " + videos + " videos");

        // Dropping all search rows is why deleteCatalog's per-catalog delete from fts_table is not
        // repeated here.
        database.execSQL("DROP TABLE fts_table");
        // FTS4 columns hold text without type, which is why other methods cast or parse catalogID
        // when reading this table.
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");

        L.debug(logTag, "Done with cleanup");
    }

    /**
     * Returns every downloads row and column, newest id first; the caller owns the cursor and must
     * close it.
     */
    public Cursor getDownloadsCursor() {
        return database.query("downloads", null, null, null, null, null, "id desc");
    }

    /**
     * Returns the highest download id for the customer and catalog number, or -1 when there is
     * none.
     */
    public long getLatestDownloadId(String customer, int catalog) {
        Cursor cursor = null;
        try {
            cursor = database.query("downloads", new String[] { "id" },
                    "customer = ? AND catalog = ?",
                    new String[] { customer, catalog + "" }, null, null, "id desc");

            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Builds a DownloadInfo from the row with this id using the stored context, or returns null
     * when no row matches.
     */
    public DownloadInfo getDownloadInfo(long downloadId) {
        Cursor cursor = null;
        try {

            cursor = database.query("downloads", null, "id = ? ", new String[] { downloadId + "" }, null, null, null);
            if (cursor.moveToNext()) {
                // The cursor is still closed by the finally block after this early return.
                return new DownloadInfo.Reader(cursor).newDownloadInfo(context);
            }

            cursor.close();

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

        return null;

    }

    /**
     * Creates a download row with counters and the deleted flag at 0, the current time in lastmod,
     * and status 190; insertOrThrow raises instead of returning -1 on failure.
     */
    public long insertDownload(Catalog catalog, DownloadUrls downloadUrls, boolean autoDownload) {
        ContentValues values = new ContentValues();
        values.put("customer", catalog.getCustomer());
        values.put("catalog", catalog.getCatalog());
        // updateDownloadControl writes this same status value back when control is set to 0.
        values.put("status", 190);
        values.put("deleted", 0);
        values.put("auto_download", autoDownload ? 1 : 0);
        values.put("numfailed", 0);
        values.put("current_bytes", 0);
        values.put("total_bytes", 0);
        values.put("reason", downloadUrls.getReason());
        values.put("lastmod", System.currentTimeMillis());
        values.put("errorMsg", "");
        // Each URL column is written only when that URL is present, so missing ones keep the
        // table's default.
        if (downloadUrls.getTeaserUrl() != null) {
            values.put("teaser_url", downloadUrls.getTeaserUrl());
        }
        if (downloadUrls.getVectorUrl() != null) {
            values.put("vector_url", downloadUrls.getVectorUrl());
        }
        if (downloadUrls.getBackdropUrl() != null) {
            values.put("backdrop_url", downloadUrls.getBackdropUrl());
        }
        if (downloadUrls.getBackdropWebpUrl() != null) {
            values.put("backdrop_webp_url", downloadUrls.getBackdropWebpUrl());
        }
        if (downloadUrls.getArchiveUrl() != null) {
            values.put("archive_url", downloadUrls.getArchiveUrl());
        }
        // Returns the new row's id, which is the downloadId the other download methods take.
        return database.insertOrThrow("downloads", null, values);
    }

    /**
     * Returns the number of rows removed, 0 or 1 for an id key.
     */
    public int deleteDownload(long downloadId) {
        return database.delete("downloads", "id = ?", new String[] { downloadId + "" });
    }

    /**
     * True when the row with this id existed and was updated.
     */
    public boolean updateDownloadStatus(long downloadId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return database.update(
                "downloads",
                values,
                "id = ?",
                new String[] { downloadId + "" }
        ) > 0;
    }

    /**
     * Only sets the deleted flag on every download row of the customer and catalog; the rows
     * themselves stay.
     */
    public boolean markDownloadDeleted(String customer, int catalog) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return database.update(
                "downloads",
                values,
                "customer = ? AND catalog = ?",
                new String[] { customer, catalog + "" }
        ) > 0;
    }

    /**
     * The caller's extra where is ANDed after the id test; it cannot use ? placeholders, since
     * only the id is bound.
     */
    public int updateDownload(long downloadId, ContentValues values, String where) {
        String actualWhere = "id = ?";
        // A null or empty extra clause leaves just "id = ?", so the row is updated
        // unconditionally.
        if (where != null && where.length() > 0) {
            actualWhere += " AND " + where;
        }

        return database.update(
                "downloads",
                values,
                actualWhere,
                new String[] { downloadId + "" }
        );
    }

    /**
     * Writes the control value and reports whether the row existed.
     */
    public boolean updateDownloadControl(long downloadId, int control) {
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("control", control);
        // A control of 0 also puts the status back to the value a new download starts with.
        if (control == 0) {
            values.put("status", 190);
        }

        result = database.update(
                "downloads",
                values,
                "id = ?",
                new String[] { downloadId + "" }
        ) > 0;

        return result;
    }
}
