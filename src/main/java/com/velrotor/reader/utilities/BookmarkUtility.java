package com.velrotor.reader.utilities;

import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;

/**
 * Bookmarks of articles, kept in the bookmarks table by customer, catalog, page and ref id. The app
 * has no bookmark cloud service URL, so a sync has nothing to exchange and settles at once.
 */
public class BookmarkUtility {

    /**
     * Calls back at once on the caller's thread. callback must not be null here, unlike in
     * syncBookmarks.
     */
    public static void runWhenSynced(DataSynced callback) {
        callback.onDataSynced(true);
    }

    public static void prepareCloudSync() {
    }

    public static void syncBookmarks(DataSynced callback) {
        if (callback != null) {
            callback.onDataSynced(true);
        }
    }

    public static Bookmark getBookmark(Article article) {
        return DatabaseHelper.getInstance().getBookmark(article.getCustomer(), article.getCatalogId(), article.getPage(), article.getArticleRef());
    }

    public static boolean isBookmarked(Article article) {
        Bookmark bookmark = getBookmark(article);
        // A row marked DELETE counts as not bookmarked.
        return bookmark != null && bookmark.getStatus() != Bookmark.BookmarkStatus.DELETE;
    }

    /**
     * Deleting a bookmark that was never synced removes its row; a synced one is marked DELETE so
     * its removal can be synced. Undeleting brings the row back as NEW.
     */
    public static void setDeleted(Article article, boolean deleted) {
        DatabaseHelper db = DatabaseHelper.getInstance();
        Bookmark bookmark = getBookmark(article);
        // Deleting an article that has no row does nothing.
        if (deleted) {
            if (bookmark != null && bookmark.getStatus() == Bookmark.BookmarkStatus.NEW) {
                db.deleteBookmark(bookmark);
            } else if (bookmark != null) {
                db.updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.DELETE);
            }
        } else if (bookmark == null) {
            db.insert(new Bookmark(article.getCustomer(), article.getCatalogId(), article.getPage(), article.getArticleRef()));
        } else {
            // Undeleting a row that is already NEW leaves it NEW.
            db.updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.NEW);
        }
    }
}
