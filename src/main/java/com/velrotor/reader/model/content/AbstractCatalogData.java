/*
 * Describes one catalog publication: its identity and version fields, the row written to the
 * "catalogs" table, and checks against the files stored in the folder named by getPaperUrl.
 * Completeness is checked two ways: isFullyDownloaded and deleteEmptyPages list that folder once
 * and match names built from string resources and a page number, while isPageDownloaded and
 * getMissingPages ask Storage about each file path separately. Equality covers the identity and
 * version fields but not title, size, archive flag or the authentication response.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractCatalogData implements Container, Serializable {

    private static final String logTag = AbstractCatalogData.class.getSimpleName();

    /**
     * Only Full is written by toContentValues; the other values are not used in this class.
     */
    public static enum PartialContent {Full, Limited, Bookmarks}

    protected int height = 0;
    protected int width = 0;
    /**
     * Not set by the constructor, so unless a subclass assigns it, toContentValues writes an empty
     * title.
     */
    protected String title = "";
    /**
     * Starts null; in this class only copyAuthenticateResponse assigns it, and toString prints it.
     */
    protected AuthenticateResponse authenticateResponse = null;

    protected final String customer;
    protected final String published;
    protected final int catalog;
    protected final int pages;
    protected final int contentVersion;
    protected final int spreadVersion;
    protected final String folderId;
    protected final boolean archive;

    /**
     * The version argument becomes contentVersion and publisherCategoryID becomes folderId;
     * customer, published and folderId are dereferenced by equals and hashCode, so they must not
     * be null.
     */
    protected AbstractCatalogData(String customer, String published, int catalog, int pages, int version, int spreadVersion, int width, int height, String publisherCategoryID, boolean archive) {
        this.customer = customer;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.contentVersion = version;
        this.spreadVersion = spreadVersion;
        this.width = width;
        this.height = height;
        this.folderId = publisherCategoryID;
        this.archive = archive;
    }

    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateResponse=" + authenticateResponse +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", contentVersion=" + contentVersion +
                ", spreadVersion=" + spreadVersion +
                ", folderID='" + folderId + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                '}';
    }

    @Override
    public final String getTableName() {
        return "catalogs";
    }

    @Override
    public ContentValues toContentValues() {
        // The downloaded column gets the moment of this call, formatted as year-month-day
        // hour:minute:second in 24-hour form with the default locale.
        String downloadDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());

        ContentValues cv = new ContentValues();
        cv.put("catalog", catalog);
        cv.put("customer", customer);
        cv.put("width", width);
        cv.put("height", height);
        cv.put("pages", pages);
        cv.put("published", published);
        cv.put("title", title);
        cv.put("version", contentVersion);
        cv.put("filesversion", spreadVersion);
        cv.put("folderID", folderId);
        // Non-archive catalogs get an empty string rather than null in the type column.
        cv.put("type", archive ? "archive" : "");
        // Always marks the row as full content, whatever files exist at the time.
        cv.put("partialcontent", PartialContent.Full.name());
        cv.put("downloaded", downloadDate);
        return cv;
    }

    /**
     * Copies the authenticate response from the AbstractCatalogData other
     */
    public void copyAuthenticateResponse(AbstractCatalogData other) {
        // Assigns the same object reference, so both instances then share one response; a null
        // response in other is copied as null.
        this.authenticateResponse = other.authenticateResponse;
    }

    public final String getCustomer() {
        return customer;
    }

    public final String getPublished() {
        return published;
    }

    public final int getCatalog() {
        return catalog;
    }

    public String getTitle() {
        return title;
    }

    public final int getPages() {
        return pages;
    }

    public final int getContentVersion() {
        return contentVersion;
    }

    public final int getSpreadVersion() {
        return spreadVersion;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public final boolean isArchive() {
        return archive;
    }

    public final String getFolderId() {
        return folderId;
    }

    /**
     * Returns a path to the root folder where the files of this publication are stored
     */
    public final String getPaperUrl() {
        // Formats the local_url_paper resource with customer and catalog; every file check in this
        // class looks under this path.
        return Application.getAppContext().getString(R.string.local_url_paper, customer, catalog);
    }

    /**
     * Returns a key made of the customer and the catalog number
     */
    @SuppressWarnings("WeakerAccess")
    public String getCatalogKey() {
        // For example customer "news" and catalog 42 give "news/42".
        return customer + "/" + catalog;
    }

    public final boolean isPageDownloaded(int pageNumber) {
        String paperUrl = getPaperUrl();

        // A page counts as downloaded if either the regular or the archive layout is complete,
        // whatever the archive flag says; the archive check only runs when the regular one fails.
        boolean regularPageComplete = isNormalPageComplete(pageNumber, paperUrl);
        if (!regularPageComplete) {
            return isArchivePageComplete(pageNumber, paperUrl);
        }
        return regularPageComplete;
    }

    /**
     * Returns true if we have a catalog that is likely to properly show its contents to a user.
     * If the page string is not empty and reading without a full download is allowed, that is enough.
     * Otherwise we require files for the whole catalog
     */
    public boolean isAvailable(String page) {
        // TextUtils.isEmpty treats null as empty, so a null page always falls through to the full
        // file check.
        if (!TextUtils.isEmpty(page) && (Application.isOnlineReadingAllowed() || Application.isPartialReadingAllowed())) {
            return true;
        }

        return isFullyDownloaded();
    }

    /**
     * Returns true if we have everything stored locally that this catalog should contain
     */
    public boolean isFullyDownloaded() {
        // One directory listing serves every page check below, so the loop does no further storage
        // queries; a folder that cannot be listed means not downloaded.
        Set<String> list = listDownloadedFiles();
        if (list == null) {
            return false;
        }
        int firstPage = 1;
        // Loops from page 1 up to and including getPages(); with pages = 10, pages 1 to 10 are tested.
        for (int currentPage = firstPage; currentPage <= getPages(); currentPage++) {
            // Archive pages need only the large archive file; regular pages need a background
            // image in either format plus the vector file.
            if (archive) {
                // Archive catalog
                if (!hasPageFile(list, R.string.local_archive_large, currentPage)) {
                    return false;
                }
            } else {
                // Regular catalog
                if (!hasPageFile(list, R.string.local_no_text_page, currentPage) && !hasPageFile(list, R.string.local_no_text_page_webp, currentPage)) {
                    return false;
                }
                if (!hasPageFile(list, R.string.local_vector_format, currentPage)) {
                    return false;
                }
            }

            // Both layouts also need a thumbnail, either the normal or the small one; the large
            // thumbnail name is not accepted in this check.
            if (!hasPageFile(list, R.string.local_thumbnail_page, currentPage) && !hasPageFile(list, R.string.local_thumbnail_page_small, currentPage)) {
                return false;
            }

        }
        // With pages = 0 the loop never runs, so any listable folder, even an empty one, counts as
        // fully downloaded.
        return true;
    }

    /**
     * Utility method used to check if we have a specific file downloaded
     */
    private boolean hasPageFile(Set<String> catalogFilenames, int resourceId, int page) {
        // Resource strings are format patterns taking the page number, e.g.
        // getString(R.string.local_vector_format, 3) gives the vector file name for page 3; the
        // match is on bare names from the folder listing.
        return catalogFilenames.contains(Application.getAppContext().getString(resourceId, page));
    }

    /**
     * Returns a list of all pages that are not downloaded.
     * Be aware that this is really slow, it will loop each page locally and query the file system a lot.
     */
    public List<Integer> getMissingPages() {
        List<Integer> iList = new ArrayList<>();
        // Each page costs up to six hasContent calls for the regular check and, if that fails, up
        // to four more for the archive check; e.g. pages = 3 with only page 2 incomplete returns
        // [2].
        for (int i = 1; i <= pages; i++) {
            if (!isPageDownloaded(i)) {
                iList.add(i);
            }
        }
        return iList;
    }

    /**
     * Returns the set of filenames in the catalog folder, or null if the folder cannot be listed.
     */
    private Set<String> listDownloadedFiles() {
        Storage storage = Storage.getStorage();
        File folder = storage.getFile(getPaperUrl());
        Set<String> filenames = null;
        // A null folder or a failed listing yields null rather than an empty set, so callers can
        // tell an unreadable folder from an empty one.
        if (!(folder == null || folder.list() == null)) {
            filenames = new HashSet<>();
            Collections.addAll(filenames, folder.list());
        }
        return filenames;
    }


    private boolean isArchivePageComplete(int page, String path) {
        // Any of the three thumbnail names, including the deprecated ones, satisfies the thumbnail
        // part here.
        int[] thumbnailPageResources = {
                FileType.THUMBNAIL_PAGE.getResId(),
                FileType.LARGE_THUMBNAIL_PAGE.getResId(),
                FileType.SMALL_THUMBNAIL_PAGE.getResId()
        };

        int[] archivePageResources = {R.string.local_archive_large};
        // An archive page needs its large archive file plus at least one thumbnail.
        return allFilesExist(archivePageResources, page, path) && anyFileExists(thumbnailPageResources, page, path);
    }

    private boolean isNormalPageComplete(int page, String path) {
        int[] thumbnailPageResources = {
                FileType.THUMBNAIL_PAGE.getResId(),
                FileType.LARGE_THUMBNAIL_PAGE.getResId(),
                FileType.SMALL_THUMBNAIL_PAGE.getResId()
        };

        int[] backgrounPageResources = {
                R.string.local_no_text_page,
                R.string.local_no_text_page_webp
        };

        int[] vectorPageResource = {R.string.local_vector_format};

        // Checked in the order vector, background, thumbnail; && stops at the first missing group,
        // which saves storage calls.
        return allFilesExist(vectorPageResource, page, path) &&
                anyFileExists(backgrounPageResources, page, path) &&
                anyFileExists(thumbnailPageResources, page, path);
    }

    /**
     * An empty resources array returns true; each file name is appended to path with no separator
     * inserted here.
     */
    private boolean allFilesExist(int[] resources, int page, String path) {
        for (int resource : resources) {
            boolean fileExists = Storage.getStorage().hasContent(path + Application.getAppContext().getString(resource, page));
            if (!fileExists) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns on the first hit, so array order decides which names get queried; an empty array
     * returns false.
     */
    private boolean anyFileExists(int[] resources, int page, String path) {
        for (int resource : resources) {
            boolean fileExists = Storage.getStorage().hasContent(path + Application.getAppContext().getString(resource, page));
            if (fileExists) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sometimes we can end up with very small files that are suspected to be empty pages.
     * This method loops through the pages and deletes the first page found whose background file is less than 20000 bytes
     * and whose vector file is less than 20 bytes (for archive catalogs: whose archive file is less than 20000 bytes).
     *
     * @return true if file(s) were deleted
     */
    public boolean deleteEmptyPages() {
        boolean performedDelete = false;

        int page;
        File file;
        Storage storage = Storage.getStorage();
        String paperUrl = getPaperUrl();
        Set<String> list = listDownloadedFiles();
        // An unlistable folder deletes nothing and returns false.
        if (list == null) {
            return performedDelete;
        }
        int firstPage = 1;
        // Same range as isFullyDownloaded: pages 1 to getPages().
        for (page = firstPage; page <= getPages(); page++) {

            // Archive catalog - just check .pdf-file size
            if (archive) {
                // A large archive file under 20000 bytes is deleted and the method returns at
                // once, so at most one page goes per call; e.g. 19999 bytes is deleted, 20000 is
                // kept.
                if (hasPageFile(list, R.string.local_archive_large, page)) {
                    file = storage.getFile(paperUrl + Application.getAppContext().getString(R.string.local_archive_large, page));
                    if (file.length() < 20000) {
                        L.debug(logTag, "Deleting empty page " + page);
                        file.delete();
                        return true;
                    }
                }
                continue;
            }

            // Regular catalog
            File jpgFile = null;
            // The first background format found is the one measured; if both exist, the webp file
            // is neither measured nor deleted.
            if (hasPageFile(list, R.string.local_no_text_page, page)) {
                String fileName = paperUrl + Application.getAppContext().getString(R.string.local_no_text_page, page);
                jpgFile = storage.getFile(fileName);
            } else if (hasPageFile(list, R.string.local_no_text_page_webp, page)) {
                String fileName = paperUrl + Application.getAppContext().getString(R.string.local_no_text_page_webp, page);
                jpgFile = storage.getFile(fileName);
            }

            if (hasPageFile(list, R.string.local_vector_format, page)) {
                String fileName = paperUrl + Application.getAppContext().getString(R.string.local_vector_format, page);
                File vecFile = storage.getFile(fileName);
                // Both files must be small: a 12-byte vector with a 15000-byte background deletes
                // the page, but a 12-byte vector with a 25000-byte background keeps it; a page
                // with no background file is never deleted.
                if (vecFile.length() < 20 && jpgFile != null && jpgFile.length() < 20000) {
                    L.debug(logTag, "Deleting empty page " + page);
                    vecFile.delete();
                    jpgFile.delete();
                    performedDelete = true;
                    // Thumbnails of the normal and small kind are removed along with the page
                    // files.
                    if (hasPageFile(list, R.string.local_thumbnail_page, page)) {
                        file = storage.getFile(paperUrl + Application.getAppContext().getString(R.string.local_thumbnail_page, page));
                        if (file != null) {
                            file.delete();
                        }
                    }

                    if (hasPageFile(list, R.string.local_thumbnail_page_small, page)) {
                        file = storage.getFile(paperUrl + Application.getAppContext().getString(R.string.local_thumbnail_page_small, page));
                        if (file != null) {
                            file.delete();
                        }
                    }
                    // Stops after the first deleted page, as the archive branch does, so clearing
                    // several empty pages takes repeated calls.
                    break;
                }
            }
        }
        return performedDelete;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means instances of different subclasses are never equal, even
        // with matching fields.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractCatalogData that = (AbstractCatalogData) o;

        if (catalog != that.catalog) return false;
        if (contentVersion != that.contentVersion) return false;
        if (spreadVersion != that.spreadVersion) return false;
        // customer, published and folderId are dereferenced, so a null in any of them throws
        // NullPointerException here.
        if (!customer.equals(that.customer)) return false;
        if (!published.equals(that.published)) return false;
        return folderId.equals(that.folderId);

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal catalogs hash alike.
        int result = customer.hashCode();
        result = 31 * result + published.hashCode();
        result = 31 * result + catalog;
        result = 31 * result + contentVersion;
        result = 31 * result + spreadVersion;
        result = 31 * result + folderId.hashCode();
        return result;
    }
}
