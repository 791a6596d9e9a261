/*
 * Runs a text search over the stored articles of several catalogs, newest catalog first, and
 * gathers the hits into one list. searchArticles first sorts the given catalog list in place by
 * published date. It then queries the database helper once per catalog, checking the calling task
 * for cancellation before each one.
 */
package com.velrotor.reader.ui;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchHelper {

    public static ArrayList<Article> searchArticles(List<Catalog> catalogList, String search, AsyncTask thread) {

        ArrayList<Article> searchList = new ArrayList<Article>();

        final DatabaseHelper db = DatabaseHelper.getInstance();

        // Sorting reorders the caller's own list, so the caller sees the new order after the
        // search.
        sortCatalogsByDate(catalogList);

        for (Catalog catalog : catalogList) {

            // Checked before every catalog, so a cancelled task stops adding results. A null task
            // means no catalog is searched and the returned list is empty.
            if (thread != null && !thread.isCancelled()) {
                if (db.hasArticles(catalog, null)) {
                    try {
                        final ArrayList<Article> articles = db.searchArticles(search, catalog);
                        if (articles.size() > 0) {
                            searchList.addAll(articles);
                        }
                    } catch (SQLiteException e) {
                        // A database error in one catalog is logged and the loop moves on to the
                        // next catalog, keeping the hits already collected.
                        L.error(SearchHelper.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        }

        return searchList;
    }

    /**
     * Sort catalogs by published date, with newest first
     *
     * @param catalogs list of catalogs
     */
    private static void sortCatalogsByDate(List<Catalog> catalogs) {
        Collections.sort(catalogs, new Comparator<Catalog>() {
            @Override
            public int compare(Catalog catalog, Catalog catalog2) {
                return compareByDate(catalog, catalog2);
            }

            public int compareByDate(Catalog a, Catalog b) {
                int result = 0;
                try {
                    String dateA = a.getPublished();
                    String dateB = b.getPublished();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    Date catalogA = sdf.parse(dateA);
                    Date catalogB = sdf.parse(dateB);

                    // The arguments are swapped so that a catalog published later sorts before one
                    // published earlier.
                    result = catalogB.compareTo(catalogA);
                } catch (ParseException e) {
                    // A date that cannot be parsed makes the pair compare as equal (0), so such a
                    // catalog gets no defined place relative to the others.
                    e.printStackTrace();
                }
                return result;
            }
        });
    }
}
