/*
 * Describes one issue and manages its database row, reading position and files. On top of the
 * AbstractCatalogData fields it holds the row id, an availability flag, a partial-content mode and
 * a dollar-separated bookmark string. The slots of that string are read and written by position
 * through the Bookmark enum. Thumbnail lookup checks Storage for small, then large, then regular
 * page thumbnails. deleteCatalog removes the database row first, then the template if no catalog
 * of the same customer and folder remains, then the spreads cache, the article status entries and
 * the files on disk.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

public class Catalog extends AbstractCatalogData implements Serializable, Comparable {

    private static final Pattern DOLLAR_PATTERN = Pattern.compile("\\$");
    private static final String TAG = Catalog.class.getSimpleName();

    /**
     * The UNIQUE constraint allows one row per catalog number and customer. catalogID is the
     * autoincrement row id that Article and Category write as their catalogID, and partialcontent
     * defaults to the Full constant's name.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS catalogs (" +
                "catalogID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "catalog INT, " +
                "customer VARCHAR(20), " +
                "height INT, " +
                "pages INT, " +
                "published DATE, " +
                "downloaded DATETIME, " +
                "title VARCHAR(40), " +
                "version INT, " +
                "width INT, " +
                "folderID VARCHAR(40), " +
                "star INT default 0, " +
                "bookmark VARCHAR(60), " +
                "type VARCHAR(15), " +
                "partialcontent VARCHAR(16) DEFAULT '" + PartialContent.Full.name() + "', " +
                "filesversion INT, " +
                "CONSTRAINT cc UNIQUE (catalog, customer)" +
            ");";

    /**
     * Each constant is a slot index in the bookmarks string, ordered page, article, scroll-to. For
     * example, 12$7$ holds page 12, article 7 and an empty scroll-to slot.
     */
    public enum Bookmark {

        Page(0),
        Article(1),
        ScrollTo(2);

        private final int index;

        Bookmark(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private boolean hasSmallThumbnails = true;
    private boolean available;
    private PartialContent partialContent = PartialContent.Full;
    /**
     * Stays -1 until the constructor or setCatalogId supplies the database row id.
     */
    private long catalogId = -1;
    private String bookmarks = "";

    public Catalog(long catalogId, String customer, String published, int catalog, int pages, int version, int type, int height, int width, String title, String folderId, boolean archive, boolean available, String bookmarks, String partialContent) {
        super(customer, published, catalog, pages, version, type, width, height, folderId, archive);
        this.catalogId = catalogId;
        this.title = title;
        this.available = available;
        this.bookmarks = bookmarks;
        this.partialContent = partialContent != null
                ? PartialContent.valueOf(partialContent)
                : PartialContent.Full;
    }

    /**
     * Compares published strings lexically, and o must be a Catalog or the cast throws.
     */
    @Override
    public int compareTo(Object o) {
        return published.compareTo(((Catalog) o).getPublished());
    }

    public void setCatalogId(long value) {
        this.catalogId = value;
    }

    public void setAvailable(boolean value) {
        this.available = value;
    }

    /**
     * Rewrites one slot of the bookmark string with value and keeps the others. With an empty
     * field, value 4 and Article, the field first becomes $$, the split gives three empty slots,
     * and the result is $4$. Only existing slots are replaced, and no slot is appended.
     */
    public void setBookmarkPage(int value, Bookmark bookmark) {
        // Called for its side effect: it replaces a null or empty field with $$ before the split
        // below reads the field directly. Without it a null field would make the split throw.
        final String allBookmarks = getBookmarks();

        final StringBuilder stringBuilder = new StringBuilder();
        // The -1 limit keeps trailing empty slots, so $$ splits into three strings rather than
        // none.
        final String bookmarksArr[] = DOLLAR_PATTERN.split(bookmarks, -1);

        for (int i = 0; i < bookmarksArr.length; i++) {
            if (bookmark.getIndex() == i) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append(bookmarksArr[i]);
            }

            if (i != bookmarksArr.length - 1) {
                stringBuilder.append("$");
            }
        }

        this.bookmarks = stringBuilder.toString();
    }

    /** Whether the issue has any pages. */
    public boolean hasPages() {
        return getPages() > 0;
    }

    public long getCatalogId() {
        return catalogId;
    }

    @Override
    public int getHeight() {
        // A stored height of 0 or less falls back to the default thumbnail height resource, while
        // toContentValues still writes the raw value.
        return height > 0 ? height : Application.getAppResources().getInteger(R.integer.default_catalog_thumb_height);
    }

    public boolean isAvailable() { return available; }

    @Override
    public int getWidth() {
        return width > 0 ? width : Application.getAppResources().getInteger(R.integer.default_catalog_thumb_width);
    }

    /**
     * Uses the defaulted sizes, so a catalog with no stored dimensions takes its orientation from
     * the two resource defaults.
     */
    public boolean isPortrait() {
        return getWidth() < getHeight();
    }

    public String getBookmarks() {
        // A null or empty string becomes $$, which is three empty slots, and is stored back into
        // the field.
        if (bookmarks == null || bookmarks.length() <= 0) {
            bookmarks = "$$";
        }

        return bookmarks;
    }

    /**
     * Reads one slot by position: an empty slot gives -1 and a number is parsed. For example, 12$$
     * gives 12 for Page and -1 for Article. A non-numeric slot makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getBookmarkPage(Bookmark bookmark) {
        final String bm = getBookmarks();

        final String articles[] = DOLLAR_PATTERN.split(bm, -1);
        for (int i = 0; i < articles.length; i++) {
            if (bookmark.getIndex() == i) {
                return (articles[i].length() == 0) ? -1 : Integer.valueOf(articles[i]).intValue();
            }
        }

        // Reached when the string has fewer slots than the requested index.
        return -1;
    }

    public PartialContent getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public String getFilePath(FileType fileType, final int pageNumber) {
        // Formats the file type's resource string with the page number and appends the result to
        // the paper URL.
        final String relativePath = Application.getAppResources().getString(fileType.getResId(), pageNumber);
        return getPaperUrl() + relativePath;
    }

    public String getThumbnailPath(final int pageNumber) {
        // Once neither small nor large thumbnails exist for a page, the flag is cleared for good
        // on this instance. Later calls then go straight to the regular thumbnail without checking
        // storage.
        if (hasSmallThumbnails) {
            // first try small thumbnails
            String thumbPath = getFilePath(FileType.SMALL_THUMBNAIL_PAGE, pageNumber);
            if (Storage.getStorage().hasContent(thumbPath)) {
                return thumbPath;
            }

            // now try large thumbnails
            thumbPath = getFilePath(FileType.LARGE_THUMBNAIL_PAGE, pageNumber);
            if (Storage.getStorage().hasContent(thumbPath)) {
                return thumbPath;
            }

            hasSmallThumbnails = false;
        }

        // fall back to the regular thumbnails
        return getFilePath(FileType.THUMBNAIL_PAGE, pageNumber);
    }

    public boolean hasSmallThumbnails() {
        return hasSmallThumbnails;
    }

    public String getLockFileName() {
        return "kiosk_" + getCustomer() + "_" + getCatalog() + ".lck";
    }

    public boolean hasArticle(String refId) {
        // Loads every article of this catalog from the database on each call and compares ref ids
        // one by one. A null refId yields false, since String.equals(null) is false.
        for (Article article : DatabaseHelper.getInstance().getArticles(this, null)) {
            if (article.getArticleRef().equals(refId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("published", published);
        values.put("catalog", catalog);
        values.put("pages", pages);
        values.put("version", contentVersion);
        values.put("height", height);
        values.put("width", width);
        values.put("title", title);
        values.put("folderID", folderId);
        // archive maps to the type text archive or to an empty string. The row id, star, bookmark
        // and downloaded columns are not written here.
        values.put("type", archive ? "archive" : "");
        values.put("partialcontent", partialContent.name());

        return values;
    }

    /**
     * Returns false without doing anything else when the database delete fails. It also returns
     * false when the files cannot be removed, and by then the row, the template check, the spreads
     * cache and the article statuses have already been handled.
     */
    public static boolean deleteCatalog(final Catalog catalog) {
        L.debug(TAG, "Deleting catalog " + catalog);
        final boolean success = DatabaseHelper.getInstance().deleteCatalog(catalog);
        if (!success) {
            return false;
        }

        removeTemplateIfEmpty(catalog.getCustomer(), catalog.getFolderId());

        // Opens the disk cache named spreads only to clear it, then closes it.
        SpreadCache.ImageCacheParams spreadCacheParams = new SpreadCache.ImageCacheParams(Application.getAppContext(), "spreads");
        spreadCacheParams.initDiskCacheOnCreate = true;
        final SpreadCache spreadCache = new SpreadCache(spreadCacheParams);

        spreadCache.clearCache();
        spreadCache.close();

        // Keyed by catalog number, not by row id.
        ArticleStatusHelper.removeArticles(catalog.getCatalog());

        final Storage storage = Storage.getStorage();
        final File path = storage.getFile(catalog.getPaperUrl());
        if (path == null || !path.exists()) {
            L.debug(TAG, "Catalog path doesn't exist " + path);
        } else if (!storage.deleteFile(path)) {
            L.error(TAG, "Error deleting path " + path);
            return false;
        } else {
            L.debug(TAG, "Deleted path " + path);

            // If empty, delete the catalog-directory
            final String clientFolder = catalog.getCustomer()
                    + "/"
                    + catalog.getCatalog();

            // The customer/catalog folder is removed only when countFiles reports it empty, so a
            // folder still holding one file remains.
            int count = storage.countFiles(clientFolder);

            if (count == 0) {
                final File root = storage.getFile(clientFolder);
                if (storage.deleteFile(root)) {
                    L.debug(TAG, "Deleted empty catalog path " + root);
                }
            }
        }

        return true;
    }

    /**
     * Builds the WHERE clause by hand and doubles single quotes inside the quoted values, so a'b
     * becomes a''b. An empty folderId filters by customer only. String.valueOf turns a null
     * customer into the text null.
     */
    private static void removeTemplateIfEmpty(final String customer, final String folderId) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        String selection = "customer = '" + String.valueOf(customer).replace("'", "''") + "'";

        if (folderId.length() > 0) {
            final String appendFolder = " AND folderID = '" + folderId.replace("'", "''") + "'";
            selection += appendFolder;
        }

        final List<Catalog> catalogs = databaseHelper.getCatalogs("1", null, selection);

        // If no catalog is left, also remove the template
        if (catalogs != null && catalogs.size() == 0) {
            new RemoveTemplatePackageTask(customer, folderId).execute();
        }
    }

    public String getCleanTitle() {
        // Null or empty titles are returned unchanged. Otherwise every match of
        // Provisional.titleDatePattern is removed.
        return TextUtils.isEmpty(title) ? title : Provisional.titleDatePattern.matcher(title).replaceAll("");
    }

    public String getTitleWithDate() {
        // Joins the cleaned title and the published date, formatted with the library_date resource
        // pattern, using a spaced dash.
        return getCleanTitle() + " - " + DateHelper.formatYYYYMMDD(getPublished(), Application.getAppResources().getString(R.string.library_date));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Catalog catalog = (Catalog) o;
        if (catalogId != catalog.catalogId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves, matching equals, which
        // compares only catalogId. Two catalogs holding the same id, such as -1, are equal
        // whatever their other fields.
        return (int) (catalogId ^ (catalogId >>> 32));
    }

}
