/*
 * Creates and migrates the reader's SQLite schema through Android's SQLiteOpenHelper callbacks.
 * The framework calls onConfigure first to switch on foreign keys and write-ahead logging. It then
 * calls onCreate for an empty file, which builds the tables in their newest shape, or onUpgrade
 * for an older file, which walks numbered steps in ascending order. Each step calls one private
 * helper that adds columns or creates or rebuilds tables, and logs its SQL through a localized
 * format string; several helpers first ask hasColumn so a step that runs again does not fail.
 * Steps that change searchable article fields only raise a flag, and the full-text table is
 * rebuilt once after the last step.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.utilities.L;

/**
 * Helper class for performing database upgrades.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Tag passed to L.debug for each migration log line.
     */
    private static final String logTag = DBOpenHelper.class.getSimpleName();
    /**
     * Used only to resolve the localized log message format; the broadcast, preferences and
     * resource array lookups go through Application statics instead.
     */
    private final Context context;

    /**
     * Name, factory and version go straight to SQLiteOpenHelper; the version given here is the
     * newVersion that onUpgrade receives when the stored version is lower.
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Runs only when the database has no schema yet. The catalogs table comes first because
     * articles, categories, hitzones, enrichments and sections declare foreign keys to it, and
     * articles comes before images, byline and video, which reference article_id. A fresh install
     * never runs the upgrade steps, so these statements must match the newest shape that onUpgrade
     * produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Catalog.CREATE_TABLE_SQL);

        // UNIQUE (catalogID, refid) makes a second insert of the same refid in one catalog fail
        // unless the caller picks a conflict policy. Deleting a catalog removes its articles
        // through the cascade, and that in turn removes their images, byline and video rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS articles (" +
                "article_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "catalogID int, " +
                "page int, " +
                "refid text, " +
                "title blurb, " +
                "path text, " +
                "blurb blurb, " +
                "content blurb, " +
                "byline text, " +
                "extra text," +
                "subtitle blurb, " +
                "supertitle text, " +
                "z_position int, " +
                "external_id varchar(64), " +
                "priority int, " +
                "type text, " +
                "parent_article INTEGER, " +
                "category_number int, " +
                "category_name text, " +
                "FOREIGN KEY(catalogID) REFERENCES " +
                    "catalogs(catalogID) ON DELETE CASCADE, " +
                "UNIQUE (catalogID, refid))"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS images (" +
                "article_id int, " +
                "small text, " +
                "medium text, " +
                "large text, " +
                "caption text, " +
                "width int, " +
                "height int, " +
                "type text, " +
                "FOREIGN KEY (article_id) REFERENCES " +
                    "articles(article_id) ON DELETE CASCADE)"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS categories(" +
                "catalogID int, " +
                "first int, " +
                "last int, " +
                "name text, " +
                "colors text, " +
                "number int, " +
                "FOREIGN KEY(catalogID) REFERENCES catalogs(" +
                    " catalogID) ON DELETE CASCADE)"
        );

        // Unique on catalogID, refid, path and page together, so one refid can own several hit
        // zones as long as path or page differs.
        db.execSQL("CREATE TABLE IF NOT EXISTS hitzones(" +
                "catalogID int, " +
                "refid text, " +
                "path text, " +
                "page int, " +
                "z_position int, " +
                "FOREIGN KEY(catalogID) REFERENCES " +
                    "catalogs(catalogID) ON DELETE CASCADE, " +
                "UNIQUE (catalogID, refid, path, page))"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS enrichments(" +
                "catalogID int, " +
                "refid text, " +
                "path text, " +
                "page int, " +
                "url text, " +
                "z_position int, " +
                "FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, " +
                "UNIQUE (catalogID, refid, path, page))"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS sections (" +
                "catalogID int, " +
                "first int, " +
                "last int, " +
                "width int, " +
                "height int, " +
                "name text, " +
                "FOREIGN KEY(catalogID) REFERENCES catalogs(" +
                    "catalogID) ON DELETE CASCADE)"
        );

        // ads and adsource declare no foreign keys, so deleting a catalog leaves their rows in
        // place.
        db.execSQL("CREATE TABLE IF NOT EXISTS ads(" +
                "ad_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type int, " +
                "folder text, " +
                "pages text, " +
                "catalogs text, " +
                "date_from varchar(20), " +
                "date_to varchar(20), " +
                "name text, " +
                "url text, " +
                "timesShown int, " +
                "tracking text, " +
                "customer text);"
        );

        db.execSQL( "CREATE TABLE IF NOT EXISTS adsource(" +
                "id int, " +
                "source text, " +
                "type text, " +
                "resolution text, " +
                "orientation text, " +
                "width int, " +
                "height int);"
        );

        // refid is UNIQUE across the whole table, not per customer or catalog.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(" +
                "customer text, " +
                "catalog int, " +
                "page int, " +
                "refid text UNIQUE, " +
                "status text);"
        );

        // Unlike the other statements this has no IF NOT EXISTS, which works here because onCreate
        // only runs on an empty database. FTS4 columns carry no types, and the names must match
        // the keys produced by Article.toContentValuesWithCatalogId, because rebuildFtsTable
        // inserts those values directly.
        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (" +
                "article_id, " +
                "catalogID, " +
                "title, " +
                "blurb, " +
                "content, " +
                "byline, " +
                "extra, " +
                "subtitle, " +
                "image_captions, "+
                "supertitle" +
                ");"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS template_package(" +
                "customer text, " +
                "folderID text, " +
                "hash text, " +
                "path text);"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS byline (" +
                "article_id INTEGER, " +
                "author text, " +
                "email text, " +
                "FOREIGN KEY(article_id) REFERENCES " +
                    "articles(article_id) ON DELETE CASCADE )"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS video (" +
                "article_id INTEGER, " +
                "video_url text, " +
                "poster_url text, " +
                "FOREIGN KEY(article_id) REFERENCES " +
                    "articles(article_id) ON DELETE CASCADE )"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(" +
                "customer text, " +
                "catalog int, " +
                "page int, " +
                "refid text UNIQUE, " +
                "folder text, " +
                "title text, " +
                "blurb text, " +
                "external_id text, " +
                "image text, " +
                "version int, " +
                "published varchar(20), " +
                "image_width int, " +
                "image_height int, " +
                "priority int, " +
                "category text, " +
                "section_name text, " +
                "section_number int );"
        );

        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted download row.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "customer text, " +
                "catalog int, " +
                "control int, " +
                "status int, " +
                "deleted int, " +
                "auto_download int, " +
                "prioritize_page int, " +
                "current_bytes int, " +
                "total_bytes int, " +
                "numfailed int, " +
                "errorMsg text, " +
                "lastmod int, " +
                "reason text, " +
                "teaser_url text, " +
                "vector_url text, " +
                "backdrop_url text, " +
                "backdrop_webp_url text, " +
                "archive_url text);"
        );
    }

    /**
     * Each block runs when the stored version is below the version that introduced it. A database
     * at version 8 runs every block from 9 up to 35 in ascending order, while one at 34 runs only
     * the version 35 block. Order matters because later steps read or alter what earlier steps
     * built: step 16, for example, relies on steps 14 and 15 having just created hitzones and
     * enrichments with z_position.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Collected across steps so that fts_table is rebuilt once, at the end, after every
        // article column it copies exists.
        boolean updateFTS = false;

        // A local broadcast tells listeners in this process that a migration is starting; it goes
        // out before any step, so it is sent even if a step later throws.
        Intent intent = new Intent();
        intent.setAction("com.velrotor.areader.database_is_updating_action");
        intent.putExtra("com.velrotor.areader.database_is_updating_key", true);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);

        if (oldVersion < 2) {
            addBylineColumn(db);
        }

        if (oldVersion < 3) {
            addStarColumn(db);
        }

        // There is no separate step for version 4; a database at 3 or 4 enters here next.
        if (oldVersion < 5) {
            addBookmarkColumn(db);
        }

        if (oldVersion < 6) {
            addTimesShownColumn(db);
        }

        if (oldVersion < 7) {
            addTrackingColumn(db);
        }

        if (oldVersion < 8) {
            addColorsColumn(db);
        }

        // Steps 9, 10, 12 and 17 change what the full-text index should hold, so they raise the
        // flag instead of patching fts_table on the spot.
        if (oldVersion < 9) {
            updateFTS = true;
            addExtraColumn(db);
        }

        if (oldVersion < 10) {
            updateFTS = true;
            addSubtitleColumns(db);
        }

        if (oldVersion < 11) {
            addCatalogTypeColumn(db);
        }

        // Step 12 changes no table and only asks for the full-text rebuild.
        if (oldVersion < 12) {
            updateFTS = true;
        }

        // Drops ads and recreates it and adsource in their newest form, so any stored ads are
        // discarded. Because the new ads table already has date_from, date_to and customer, steps
        // 21 and 27 find those columns present and skip them through hasColumn.
        if (oldVersion < 13) {
            db.execSQL("DROP TABLE ads");
            db.execSQL("CREATE TABLE IF NOT EXISTS ads(" +
                    "ad_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type int, " +
                    "folder text, " +
                    "pages text, " +
                    "catalogs text, " +
                    "date_from varchar(20), " +
                    "date_to varchar(20), " +
                    "name text, " +
                    "url text, " +
                    "timesShown int, " +
                    "tracking text, " +
                    "customer text);"
            );

            db.execSQL( "CREATE TABLE IF NOT EXISTS adsource(" +
                    "id int, " +
                    "source text, " +
                    "type text, " +
                    "resolution text, " +
                    "orientation text, " +
                    "width int, " +
                    "height int);"
            );
        }

        if (oldVersion < 14) {
            rebuildHitzonesTable(db);
        }

        if (oldVersion < 15) {
            createEnrichmentsTable(db);
        }

        // Receives oldVersion so it can leave out tables that steps 14 and 15 have just built with
        // z_position.
        if (oldVersion < 16) {
            addZPositionColumns(db, oldVersion);
        }

        if (oldVersion < 17) {
            updateFTS = true;
        }

        // isForceUpdateVersion also reruns this step on a database already past 18 when 18 is
        // listed in the force-update resource array.
        if (isForceUpdateVersion(oldVersion, 18)) {
            addPartialContentColumn(db);
        }

        // The same rerun rule applies to step 19.
        if (isForceUpdateVersion(oldVersion, 19)) {
            createBookmarksRefidIndex(db);
        }

        if (oldVersion < 20) {
            addExternalIdColumn(db);
        }

        if (oldVersion < 21) {
            addAdsDateColumns(db);
        }

        if (oldVersion < 22) {
            emptyUpgrade(db);
        }

        // There is no step for 23 either; a database at 22 or 23 enters here.
        if (oldVersion < 24) {
            createTemplateAndBylineTables(db);
        }

        if (oldVersion < 25) {
            createVideoTable(db);
        }

        if (oldVersion < 26) {
            addCategoryNumberColumns(db);
        }

        // Steps 27 and 32 both drop teasers, so any teaser rows stored before the upgrade are gone
        // afterwards.
        if (oldVersion < 27) {
            rebuildTeasersTableWithCustomer(db);
        }

        if (oldVersion < 28) {
            rebuildDownloadsTable(db);
        }

        // Step 29 changes no table; it only records a preference flag.
        if (oldVersion < 29) {
            markDatabaseCleanup(db);
        }

        if (oldVersion < 30) {
            addTemplatePackageHashColumn(db);
        }

        if (oldVersion < 31) {
            addTeaserCategoryColumns(db);
        }

        if (oldVersion < 32) {
            recreateTeasersTable(db);
        }

        if (oldVersion < 33) {
            addFilesVersionColumn(db);
        }

        if (oldVersion < 34) {
            addDownloadedColumn(db);
        }

        if (oldVersion < 35) {
            addImageTypeColumn(db);
        }

        // Runs after every step so the rebuild copies articles with all columns added above. The
        // version number in the log text is a literal.
        if (updateFTS) {
            rebuildFtsTable(db);
            L.debug(logTag, "FTS database updated to newest version (" + 35 + ").");
        }
    }

    /**
     * hasColumn returns true when the column is missing, so the ALTER runs only on databases that
     * lack images.type; this guard keeps a repeated step from failing on a duplicate column.
     */
    private void addImageTypeColumn(SQLiteDatabase db) {
        if (hasColumn(db, "images", "type")) {
            String sql = "ALTER TABLE images ADD COLUMN type text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 35, sql));
        }
    }

    /**
     * ALTER TABLE leaves the new column NULL in old rows, so the UPDATE stamps every existing
     * catalog with the current local date and time. The UPDATE sits inside the guard, so a rerun
     * does not overwrite dates already stored.
     */
    private void addDownloadedColumn(SQLiteDatabase db) {
        if (hasColumn(db, "catalogs", "downloaded")) {
            String sql = "ALTER TABLE catalogs ADD COLUMN downloaded DATETIME";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 34, sql));
            sql = "UPDATE catalogs SET downloaded = DATETIME('now', 'localtime') ";
            db.execSQL(sql);
        }
    }

    private void addFilesVersionColumn(SQLiteDatabase db) {
        if (hasColumn(db, "catalogs", "filesversion")) {
            String sql = "ALTER TABLE catalogs ADD COLUMN filesversion int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 33, sql));
        }
    }

    /**
     * Drops teasers outright, losing its rows, and creates it with the same columns that onCreate
     * uses.
     */
    private void recreateTeasersTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS teasers");
        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(" +
                "customer text, " +
                "catalog int, " +
                "page int, " +
                "refid text UNIQUE, " +
                "folder text, " +
                "title text, " +
                "blurb text, " +
                "external_id text, " +
                "image text, " +
                "version int, " +
                "published varchar(20), " +
                "image_width int, " +
                "image_height int, " +
                "priority int, " +
                "category text, " +
                "section_name text, " +
                "section_number int );"
        );
    }

    /**
     * teasers.category and articles.category_name each have their own guard, so a database that
     * already has one still gets the other.
     */
    private void addTeaserCategoryColumns(SQLiteDatabase db) {
        if (hasColumn(db, "teasers", "category")) {
            String sql = "ALTER TABLE teasers ADD COLUMN category text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 31, sql));
        }

        if (hasColumn(db, "articles", "category_name")) {
            String sql = "ALTER TABLE articles ADD COLUMN category_name text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 31, sql));
        }
    }

    private void addTemplatePackageHashColumn(SQLiteDatabase db) {
        if (hasColumn(db, "template_package", "hash")) {
            String sql = "ALTER TABLE template_package ADD COLUMN hash text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 30, sql));
        }
    }

    /**
     * Records the cleanup request as a boolean preference through ReaderPreferenceUtilities and
     * changes no table.
     */
    private void markDatabaseCleanup(SQLiteDatabase db) {
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.cleanup_database_29", true);
    }

    /**
     * Drops and recreates downloads with the same columns as onCreate, so every stored download
     * row is discarded.
     */
    private void rebuildDownloadsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS downloads");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "customer text, " +
                "catalog int, " +
                "control int, " +
                "status int, " +
                "deleted int, " +
                "auto_download int, " +
                "prioritize_page int, " +
                "current_bytes int, " +
                "total_bytes int, " +
                "numfailed int, " +
                "errorMsg text, " +
                "lastmod int, " +
                "reason text, " +
                "teaser_url text, " +
                "vector_url text, " +
                "backdrop_url text, " +
                "backdrop_webp_url text, " +
                "archive_url text);"
        );
    }

    /**
     * Rebuilds teasers with its customer column and adds ads.customer when missing. It also
     * backfills articles.priority: any row still NULL, such as one stored before step 24 added the
     * column, gets priority 1.
     */
    private void rebuildTeasersTableWithCustomer(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS teasers");
        db.execSQL("CREATE TABLE IF NOT EXISTS teasers(" +
                "customer text, " +
                "catalog int, " +
                "page int, " +
                "refid text UNIQUE, " +
                "folder text, " +
                "title text, " +
                "blurb text, " +
                "external_id text, " +
                "image text, " +
                "version int, " +
                "published varchar(20), " +
                "image_width int, " +
                "image_height int, " +
                "priority int, " +
                "category text, " +
                "section_name text, " +
                "section_number int );"
        );

        if (hasColumn(db, "ads", "customer")) {
            String sql = "ALTER TABLE ads ADD COLUMN customer text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 27, sql));
        }

        db.execSQL("UPDATE articles SET priority = '1' WHERE priority IS NULL");
    }

    /**
     * Adds the category number to both articles and categories, each behind its own missing-column
     * check.
     */
    private void addCategoryNumberColumns(SQLiteDatabase db) {
        if (hasColumn(db, "articles", "category_number")) {
            String sql = "ALTER TABLE articles ADD COLUMN category_number int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 26, sql));
        }
        if (hasColumn(db, "categories", "number")) {
            String sql = "ALTER TABLE categories ADD COLUMN number int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 26, sql));
        }
    }

    /**
     * IF NOT EXISTS makes this step harmless when the video table is already there.
     */
    private void createVideoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS video (" +
                "article_id INTEGER, " +
                "video_url text, " +
                "poster_url text, " +
                "FOREIGN KEY(article_id) REFERENCES " +
                    "articles(article_id) ON DELETE CASCADE )"
        );
    }

    /**
     * Creates template_package and byline if they are absent, then adds priority, type and
     * parent_article to articles where missing. template_package is created here already holding
     * hash, so step 30 finds the column and skips it.
     */
    private void createTemplateAndBylineTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS template_package(" +
                "customer text, " +
                "folderID text, " +
                "hash text, " +
                "path text);"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS byline (" +
                "article_id INTEGER, " +
                "author text, " +
                "email text, " +
                "FOREIGN KEY(article_id) REFERENCES " +
                    "articles(article_id) ON DELETE CASCADE )"
        );

        String sql;

        if (hasColumn(db, "articles", "priority")) {
            sql = "ALTER TABLE articles ADD COLUMN priority int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 24, sql));
        }

        if (hasColumn(db, "articles", "type")) {
            sql = "ALTER TABLE articles ADD COLUMN type text";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 24, sql));
        }

        if (hasColumn(db, "articles", "parent_article")) {
            sql = "ALTER TABLE articles ADD COLUMN parent_article int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 24, sql));
        }
    }

    /**
     * Kept so that version 22 still has a step in onUpgrade.
     */
    private void emptyUpgrade(SQLiteDatabase db) {
        // No schema changes for this version
    }

    /**
     * After step 13 has recreated ads in the same run, both columns already exist and both guards
     * skip.
     */
    private void addAdsDateColumns(SQLiteDatabase db) {
        if (hasColumn(db, "ads", "date_from")) {
            String sql = "ALTER TABLE ads ADD COLUMN date_from varchar(20)";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 21, sql));
        }
        if (hasColumn(db, "ads", "date_to")) {
            String sql = "ALTER TABLE ads ADD COLUMN date_to varchar(20)";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 21, sql));
        }
    }


    /**
     * The guard lets this step pass over an articles table that already has external_id.
     */
    private void addExternalIdColumn(SQLiteDatabase db) {
        if (hasColumn(db, "articles", "external_id")) {
            String sql = "ALTER TABLE articles ADD COLUMN external_id varchar(64)";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 20, sql));
        }
    }

    /**
     * The unique index on bookmarks.refid rejects bookmark rows that repeat a refid.
     */
    private void createBookmarksRefidIndex(SQLiteDatabase db) {
        String sql = "CREATE UNIQUE INDEX bookmarks_refid ON bookmarks(refid)";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 19, sql));
    }

    /**
     * Makes sure the bookmarks table exists first, since step 19 indexes it next. The new
     * partialcontent column defaults to the name of PartialContent.Full, so existing catalogs read
     * as full content.
     */
    private void addPartialContentColumn(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS bookmarks(" +
                "customer text, " +
                "catalog int, " +
                "page int, " +
                "refid text UNIQUE, " +
                "status text);";
        db.execSQL(sql);

        if (hasColumn(db, "catalogs", "partialcontent")) {
            sql = "ALTER TABLE catalogs ADD COLUMN partialcontent varchar(16) DEFAULT '" + AbstractCatalogData.PartialContent.Full.name() + "'";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 18, sql));
        }
    }

    /**
     * Worked cases: from version 13, step 14 rebuilds hitzones with z_position and step 15 creates
     * enrichments with it, so only articles is altered here. From version 14, hitzones is altered
     * but enrichments, created at step 15 in this run, is not. From version 15, all three tables
     * are altered.
     */
    private void addZPositionColumns(SQLiteDatabase db, int oldVersion) {
        String sql;

        // Add z_position in articles table
        sql = "ALTER TABLE articles ADD COLUMN z_position int";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 16, sql));

        if (oldVersion >= 15) {
            // Add z_position in enrichments table
            sql = "ALTER TABLE enrichments ADD COLUMN z_position int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 16, sql));
        }

        if(oldVersion >= 14) {
            sql = "ALTER TABLE hitzones ADD COLUMN z_position int";
            db.execSQL(sql);
            L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 16, sql));
        }
    }

    /**
     * The table is created already holding z_position, which is why step 16 leaves enrichments
     * alone when the upgrade started below 15.
     */
    private void createEnrichmentsTable(SQLiteDatabase db) {
        String sql;
        // Create enrichments table
        sql = "CREATE TABLE IF NOT EXISTS enrichments(" + "catalogID int, " + "refid text, " + "path text, " + "page int, " + "url text, " + "z_position int, " + "FOREIGN KEY(catalogID) REFERENCES "
                + "catalogs(catalogID) ON DELETE CASCADE, " + "UNIQUE (catalogID, refid, path, page))";
        db.execSQL(sql);
    }

    /**
     * Copies catalogID, refid, path and page into a new hitzones table that adds z_position, left
     * NULL for the copied rows, and the four-column UNIQUE constraint.
     */
    private void rebuildHitzonesTable(SQLiteDatabase db) {
        String[] columns = {"catalogID", "refid", "path", "page"};
        Cursor c = null;

        try {
            c = db.query("hitzones", columns, null, null, null, null, null);
            // Android fills a query cursor lazily, so this call makes it read every row now;
            // without it the rows would only be read after the table is dropped below.
            c.getCount();

            db.execSQL("DROP TABLE hitzones");

            db.execSQL("CREATE TABLE IF NOT EXISTS hitzones(" + "catalogID int, " + "refid text, " + "path text, " + "page int, " + "z_position int, " + "FOREIGN KEY(catalogID) REFERENCES "
                    + "catalogs(catalogID) ON DELETE CASCADE, " + "UNIQUE (catalogID, refid, path, page))");

            // Rows that repeat all four key values break the new UNIQUE constraint;
            // SQLiteDatabase.insert reports such a failure by returning -1 rather than throwing,
            // so those rows are skipped and the copy goes on.
            if (c.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("catalogID", c.getInt(0));
                    contentValues.put("refid", c.getString(1));
                    contentValues.put("path", c.getString(2));
                    contentValues.put("page", c.getInt(3));

                    db.insert("hitzones", null, contentValues);
                } while (c.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even when the drop or create throws.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Added without a guard, so the step expects catalogs to lack a type column.
     */
    private void addCatalogTypeColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)";
        db.execSQL(sql);

        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 11, sql));
    }

    /**
     * subtitle and supertitle are both copied into the full-text index, which is why step 10 also
     * raises the FTS flag.
     */
    private void addSubtitleColumns(SQLiteDatabase db) {
        String sql;
        sql = "ALTER TABLE articles ADD COLUMN " + "subtitle" + " BLURB";
        db.execSQL(sql);

        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 10, sql));

        sql = "ALTER TABLE articles ADD COLUMN " + "supertitle" + " TEXT";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 10, sql));
    }

    /**
     * extra is a full-text column too, hence the FTS flag set alongside step 9.
     */
    private void addExtraColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE articles ADD COLUMN extra TEXT";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 9, sql));
    }

    private void addColorsColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE categories ADD COLUMN colors text";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 8, sql));
    }

    private void addTrackingColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE ads ADD COLUMN tracking text";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 7, sql));
    }

    /**
     * DEFAULT 0 gives every existing ad a shown count of 0 instead of NULL.
     */
    private void addTimesShownColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 6, sql));
    }

    private void addBookmarkColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 5, sql));
    }

    /**
     * DEFAULT 0 gives existing catalogs a star value of 0 rather than NULL.
     */
    private void addStarColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0";
        db.execSQL(sql);
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 3, sql));
    }

    /**
     * Besides adding byline, this recreates fts_table at once in its newest layout, which empties
     * the index. A database below 2 is also below 9, so the flag is always raised in the same run
     * and the index is refilled at the end.
     */
    private void addBylineColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE articles ADD COLUMN byline TEXT";
        db.execSQL(sql);
        db.execSQL("DROP TABLE fts_table");
        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (" +
                "article_id, " +
                "catalogID, " +
                "title, " +
                "blurb, " +
                "content, " +
                "byline, " +
                "extra, " +
                "subtitle, " +
                "image_captions, "+
                "supertitle" +
                ");"
        );
        L.debug(logTag, context.getString(R.string.log_debug_upgrade_to_version, 2, sql));
    }

    /**
     * Drops the index, recreates it in the current layout and refills it from every articles row,
     * so it reflects all article columns present after the upgrade.
     */
    private void rebuildFtsTable(SQLiteDatabase db) {
        // Completely rebuild the fts table instead of patching the existing.
        db.execSQL("DROP TABLE fts_table");

        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (" +
                "article_id, " +
                "catalogID, " +
                "title, " +
                "blurb, " +
                "content, " +
                "byline, " +
                "extra, " +
                "subtitle, " +
                "image_captions, "+
                "supertitle" +
                ");"
        );

        // Restore data
        Cursor cursor = db.query("articles", DatabaseHelper.getArticleColumns(), null,
                null, null, null, null, null);

        // articleFromCursor builds each Article from the current row, and the value at column
        // index 1 of the queried article columns is passed as the catalog id for the full-text
        // row.
        while (cursor.moveToNext()) {
            Article article = DatabaseHelper.articleFromCursor(cursor, null);
            db.insert("fts_table", null, article.toContentValuesWithCatalogId(article.getArticleId(), cursor.getInt(1)));
        }
        cursor.close();
    }

    // Also true when the database is older than the version to check
    private boolean isForceUpdateVersion(int oldVersion, int versionToCheck) {
        // Example: oldVersion 17 and versionToCheck 18 return true here without reading the
        // resource.
        if (oldVersion < versionToCheck)
            return true;

        // Read on each call; any version listed in R.array.database_force_update reruns its step
        // even on a database already past it, for example step 18 on a database at 30.
        int[] forceUpgradeVersions = Application.getAppResources().getIntArray(R.array.database_force_update);

        for (int version : forceUpgradeVersions)
            if (versionToCheck == version)
                return true;

        return false;
    }

    // Returns true when the column does not exist yet
    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        boolean missing = true;
        Cursor cursor = db.rawQuery("PRAGMA table_info('"+table+"')", null);
        if (cursor.moveToFirst()) {
            do {
                // Index 1 of each table_info row holds the column name.
                String name = cursor.getString(1);
                if (column.equals(name)) {
                    missing = false;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return missing;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys = ON;"); //turn on foreign keys
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate and onUpgrade, so the ON DELETE CASCADE rules are
        // active during migrations as well.
        db.setForeignKeyConstraintsEnabled(true);
        // Write-ahead logging lets readers continue while a write is in progress on another
        // connection.
        db.enableWriteAheadLogging();
    }
}
