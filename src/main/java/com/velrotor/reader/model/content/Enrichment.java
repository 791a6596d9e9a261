/*
 * Represents a page zone that carries a url and maps it to a row of the "enrichments" table,
 * writing the zone's fields, the url and the owning catalog's id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class Enrichment extends Zone implements Container {

    private Catalog catalog;
    /**
     * Fixed at construction and written to the url column.
     */
    private final String url;

    public Enrichment(Catalog catalog, String name, String coordinates, int page, String url, int zPosition) {
        super(name, coordinates, page, zPosition);
        this.catalog = catalog;
        this.url = url;
    }

    @Override
    public String getTableName() {
        return "enrichments";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The catalog column takes whatever getCatalogId returns, so the catalog must be
        // set before this is called.
        values.put("catalogID", catalog.getCatalogId());
        // The zone's name is stored as refid and its coordinates as path.
        values.put("refid", name);
        values.put("path", coordinates);
        values.put("page", page);
        values.put("url", getUrl());
        values.put("z_position", zPosition);
        return values;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Replaces the catalog whose id toContentValues later writes.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
