/*
 * Holds a reader bookmark identified by customer, catalog number, page and ref id, with a status
 * that tracks synchronization. toContentValues writes it to the bookmarks table with the status
 * name. toJson and fromJson convert it to and from JSON, where only the DELETE status survives, as
 * void true. equals and hashCode ignore status, so the same bookmark in different states compares
 * equal.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Container, Serializable {

    /**
     * NEW is what the four-argument constructor assigns, and fromJson yields only DELETE or
     * SYNCED.
     */
    public enum BookmarkStatus {
        NEW,
        DELETE,
        SYNCED
    }

    private static final String TAG = Bookmark.class.getSimpleName();

    private final String customer;
    private final int catalogNumber;
    private final int page;
    private final String refId;
    private BookmarkStatus status;

    public Bookmark(String customer, int catalog, int page, String refId) {
        this(customer, catalog, page, refId, BookmarkStatus.NEW);
    }

    public Bookmark(String customer, int catalog, int page, String refId, String status) {
        // Parses a stored status name with valueOf, so the string must match a constant exactly,
        // for example SYNCED. A null or unknown name throws.
        this(customer, catalog, page, refId, BookmarkStatus.valueOf(status));
    }

    public Bookmark(String customer, int catalog, int page, String refId, BookmarkStatus status) {
        this.customer = customer;
        this.catalogNumber = catalog;
        this.page = page;
        this.refId = refId;
        this.status = status;
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalogNumber);
        values.put("page", page);
        values.put("refid", refId);
        // status must be non-null here, because name() is called on it.
        values.put("status", status.name());

        return values;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogNumber() {
        return catalogNumber;
    }

    public int getPage() {
        return page;
    }

    public String getRefId() {
        return refId;
    }

    public void setStatus(BookmarkStatus status) {
        this.status = status;
    }

    public BookmarkStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Bookmark.
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        if (catalogNumber != bookmark.catalogNumber) return false;
        if (page != bookmark.page) return false;
        if (customer != null ? !customer.equals(bookmark.customer) : bookmark.customer != null) return false;
        if (refId != null ? !refId.equals(bookmark.refId) : bookmark.refId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = customer != null ? customer.hashCode() : 0;
        result = 31 * result + catalogNumber;
        result = 31 * result + page;
        result = 31 * result + (refId != null ? refId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Bookmark (" + Integer.toHexString(hashCode()) + "): customer " + customer + ", catalog: " + catalogNumber + ", page: " + page + ", refid: " + refId + ", status: " + status.name();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("customer", customer);
        json.put("catalog", catalogNumber);
        json.put("page", page);
        json.put("refid", refId);
        // NEW and SYNCED both become void false, so a round trip through fromJson turns a NEW
        // bookmark into a SYNCED one.
        if (status == BookmarkStatus.DELETE) {
            json.put("void", true);
        } else {
            json.put("void", false);
        }

        return json;
    }

    public static Bookmark fromJson(JSONObject json) throws JSONException {
        // A missing key makes getBoolean, getString or getInt throw JSONException.
        BookmarkStatus status = json.getBoolean("void") ? BookmarkStatus.DELETE : BookmarkStatus.SYNCED;
        Bookmark bookmark = new Bookmark(
                json.getString("customer"),
                json.getInt("catalog"),
                json.getInt("page"),
                json.getString("refid"),
                status);
        return bookmark;
    }
}
