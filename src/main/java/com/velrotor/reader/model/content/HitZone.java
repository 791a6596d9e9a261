/*
 * Represents a clickable page zone and maps it to a row of the "hitzones" table, with the same
 * columns an enrichment writes except for the url.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class HitZone extends Zone implements Container {
    private static final String TAG = HitZone.class.getSimpleName();

    private Catalog catalog;

    public HitZone(Catalog catalog, String name, String coordinates, int page, int zPosition) {
        super(name, coordinates, page, zPosition);
        this.catalog = catalog;
    }

    @Override
    public String getTableName() {
        return "hitzones";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Needs a catalog to be set first, since the column is taken from its catalog id.
        values.put("catalogID", catalog.getCatalogId());
        // Name goes to refid and coordinates to path, matching the enrichment row layout.
        values.put("refid", name);
        values.put("path", coordinates);
        values.put("page", page);
        values.put("z_position", zPosition);
        return values;
    }

    /**
     * Replaces the catalog; its id is what the next toContentValues call writes.
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
