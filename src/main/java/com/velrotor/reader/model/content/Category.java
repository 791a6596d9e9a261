/*
 * Describes a named page range of a catalog with a color string and a number, and writes it to the
 * categories table under the catalog's row id. findClosest picks the category whose first or last
 * page lies nearest a given page.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.util.List;

public class Category implements Container {

    private static final String TAG = Category.class.getSimpleName();
    private final String name;
    private final String colors;
    private final int first;
    private final int last;
    private final int number;
    private Catalog catalog;

    public Category(final Catalog catalog, final int first, final int last, final String name, final String colors, final int number) {
        this.catalog = catalog;
        this.first = first;
        this.last = last;
        this.name = name;
        this.colors = colors;
        this.number = number;
    }

    public int getFirst() {
        return this.first;
    }

    public int getLast() {
        return this.last;
    }

    public String getName() {
        return this.name;
    }

    public int getNumber() {
        return this.number;
    }

    @Override
    public String getTableName() {
        return "categories";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();

        values.put("catalogID", catalog.getCatalogId());
        values.put("first", first);
        values.put("last", last);
        values.put("name", name);
        values.put("colors", colors);
        values.put("number", number);

        return values;
    }

    @Override
    public String toString() {
        return this.name + " from " + this.first + " to " + this.last;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (!(object instanceof Category)) return false;

        final Category that = (Category) object;
        // colors and catalog are ignored. number takes part in equals but not in hashCode, and
        // equal categories still hash alike.
        return this.first == that.first
                && this.last == that.last
                && !(this.name != null ? !this.name.equals(that.name) : that.name != null)
                && this.number == that.number;
    }

    @Override
    public int hashCode() {
        int result = this.first;
        result = 31 * result + this.last;
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        return result;
    }

    /**
     * Only the endpoints count, so a page inside a long range can lose to a nearer endpoint of
     * another category. With categories 1 to 20 and 9 to 9 and page 10, the first scores distances
     * 9 and 10 and the second scores 1, so the second wins. Ties keep the earlier category, and a
     * null or empty list or a page of 0 or less gives null.
     */
    public static Category findClosest(List<Category> categories, final int page) {
        if (categories == null || page <= 0) {
            return null;
        }

        int closeness = Integer.MAX_VALUE;
        Category closest = null;

        for (Category category : categories) {
            final int firstCloseness = Math.abs(category.getFirst() - page);
            if (firstCloseness < closeness) {
                closeness = firstCloseness;
                closest = category;
            }

            final int lastCCloseness = Math.abs(category.getLast() - page);
            if (lastCCloseness < closeness) {
                closeness = lastCCloseness;
                closest = category;
            }
        }

        return closest;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
