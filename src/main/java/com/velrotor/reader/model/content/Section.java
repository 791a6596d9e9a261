/*
 * Describes a range of catalog pages with its own size and name, and turns it into a row for the
 * sections table. Width and height fall back to the owning catalog's when stored as zero. The
 * catalog reference can be replaced after construction, and toContentValues and getFirstPageName
 * need it to be set.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

public class Section implements Container, Serializable {

    private static final String TAG = Section.class.getSimpleName();

    private Catalog catalog;
    private final int first;
    private final int last;
    private final int width;
    private final int height;
    private final String name;
    private final int number;

    public Section(
            Catalog catalog,
            int first,
            int last,
            int width,
            int height,
            String name,
            int number) {
        this.catalog = catalog;
        this.first = first;
        this.last = last;
        this.width = width;
        this.height = height;
        this.name = name;
        this.number = number;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    /**
     * A stored width of zero means inherit: the catalog's width is returned when a catalog is set,
     * and zero otherwise.
     */
    public int getWidth() {
        return width == 0 && catalog != null ? catalog.getWidth() : width;
    }

    public int getHeight() {
        return height == 0 && catalog != null ? catalog.getHeight() : height;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Section name.
     */
    public String getName() {
        return name;
    }

    /**
     * Section number
     */
    public int getNumber() {
        return number;
    }

    @Override
    public String getTableName() {
        return "sections";
    }

    @Override
    public ContentValues toContentValues() {
        // Writes the raw width and height, zeros included, rather than the catalog fallback, and
        // leaves number out of the row; catalog must be set, or this throws NullPointerException.
        ContentValues values = new ContentValues();
        values.put("catalogID", catalog.getCatalogId());
        values.put("first", first);
        values.put("last", last);
        values.put("width", width);
        values.put("height", height);
        values.put("name", name);
        return values;
    }

    @Override
    public String toString() {
        return name + " (" + first + ", " + last + ")";
    }

    public String getFirstPageName() {
        return catalog.getThumbnailPath(getFirst());
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Returns the first section whose inclusive range holds the page. With sections 1–4 and 5–8,
     * page 6 finds the second and page 9 gives null; a null list also gives null.
     */
    public static Section findSection(List<Section> sections, int firstPageInSection) {
        if (sections != null) {
            for (Section section : sections) {
                if (section.getFirst() <= firstPageInSection && firstPageInSection <= section.getLast()) {
                    return section;
                }
            }
        }
        return null;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Compares the raw fields, and the catalog through its own equals; number is not compared, so
     * sections differing only in number are equal.
     */
    @Override
    public boolean equals(Object otherObject) {

        if (this==otherObject)
            return true;

        if (otherObject==null)
            return false;

        if (getClass()!=otherObject.getClass())
            return false;

        Section other = (Section) otherObject;

        return this.first == other.first &&
               this.last == other.last &&
               this.width == other.width &&
               this.height == other.height &&
               (this.name!=null ? this.name.equals(other.name) : other.name==null) &&
               (this.catalog!=null ? this.catalog.equals(other.catalog) : other.catalog==null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, with number excluded.
        int result = 0;
        result = this.first;
        result = 31 * result + this.last;
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        result = 31 * result + (this.name!=null? this.name.hashCode() : 0);
        result = 31 * result + (this.catalog!=null? this.catalog.hashCode() : 0);
        return result;
    }
}
