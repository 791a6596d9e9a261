/*
 * Holds one ad and maps it to the column values of the "ads" table. Every field is fixed at
 * construction except the show count. incrementTimesShown raises that count, and toContentValues
 * writes its current value, so saving after a showing stores the new total. getWhereArgs supplies
 * the three values that pick out the ad's row.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * An ad as stored in the "ads" table, with its image sources from "adsource". A row is matched by
 * name, customer and folder.
 */
public class Ad implements Container, Serializable {

    private final int adId;
    private final AdTypes type;
    private final String name;
    private final String customer;
    private final String url;
    /**
     * The only field that changes after construction.
     */
    private int timesShown;
    private final String tracking;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final String dateFrom;
    private final String dateTo;
    /**
     * Kept only in memory here; toContentValues does not write the sources.
     */
    private final List<AdSource> sources;

    public Ad(int adId, AdTypes type, String name, String customer, String url, int timesShown, String tracking,
              String folder, String catalogs, String pages, String dateFrom, String dateTo, List<AdSource> sources) {
        this.adId = adId;
        this.type = type;
        this.name = name;
        this.customer = customer;
        this.url = url;
        this.timesShown = timesShown;
        this.tracking = tracking;
        this.folder = folder;
        this.catalogs = catalogs;
        this.pages = pages;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.sources = sources;
    }

    public int getAdId() {
        return adId;
    }

    public AdTypes getType() {
        return type;
    }

    /** The url the ad opens when tapped. */
    public String getLink() {
        return url;
    }

    public List<AdSource> getSources() {
        return sources;
    }

    public void incrementTimesShown() {
        timesShown++;
    }

    public String[] getWhereArgs() {
        // Always name, customer, folder, in that order. A null customer or folder becomes an empty
        // string, so these two entries are never null.
        return new String[] { name, customer == null ? "" : customer, folder == null ? "" : folder };
    }

    @Override
    public String getTableName() {
        return "ads";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ad_id", adId); // the server's id, which the ad's sources in "adsource" carry
        // Stores the type's value, or SQL NULL when the ad has no type.
        cv.put("type", type == null ? null : type.getValue());
        cv.put("name", name);
        cv.put("customer", customer);
        cv.put("url", url);
        // Includes every incrementTimesShown call made before this method.
        cv.put("timesShown", timesShown);
        cv.put("tracking", tracking);
        cv.put("folder", folder);
        cv.put("catalogs", catalogs);
        cv.put("pages", pages);
        cv.put("date_from", dateFrom);
        cv.put("date_to", dateTo);
        return cv;
    }
}
