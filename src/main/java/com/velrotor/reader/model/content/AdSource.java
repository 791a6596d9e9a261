/*
 * Holds one advertisement asset (its source, type, resolution, orientation and pixel size) and
 * turns it into a row for the "adsource" table. Instances are either built whole or created empty
 * and filled by setters, whose width and height forms parse strings. getFileName and getAdUrl
 * derive the local storage path from the last segment of source.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;

public class AdSource implements Container, Serializable {

    private static final String logTag = AdSource.class.getSimpleName();

    private int id;
    private String source;
    private String type;
    private String resolution;
    private String orientation;
    private int width, height;

    /**
     * Leaves strings null and numbers 0; getFileName throws until setSource supplies a value.
     */
    public AdSource() {
    }

    public AdSource(int id, String source, String type, String resolution, String orientation, int width, int height) {
        this.id = id;
        this.source = source;
        this.type = type;
        this.resolution = resolution;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getTableName() {
        return "adsource";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("source", source);
        cv.put("type", type);
        cv.put("resolution", resolution);
        cv.put("orientation", orientation);
        cv.put("width", width);
        cv.put("height", height);
        return cv;
    }

    public String getFileName() {
        // With no slash lastIndexOf gives -1, so the whole source is returned; e.g. "a/b/c.jpg"
        // gives "c.jpg", and a trailing slash gives an empty name.
        int lastSlash = source.lastIndexOf('/');
        return source.substring(lastSlash + 1);
    }

    /**
     * Returns the local path where we store this AdSource
     */
    public String getAdUrl() {
        // Formats the local_url_paper_ads resource with that file name, so two sources ending in
        // the same name map to one local path.
        return Application.getAppContext().getString(R.string.local_url_paper_ads, getFileName());
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(String width) {
        // Unparsable text, including null, sets the width to 0 and logs instead of throwing; e.g.
        // "320" gives 320, "320px" gives 0.
        try {
            this.width = Integer.parseInt(width);
        } catch (NumberFormatException ex) {
            this.width = 0;
            L.error(logTag, "Could not parse int from string " + width);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(String height) {
        // Same rule as setWidth: bad or null text gives a height of 0.
        try {
            this.height = Integer.parseInt(height);
        } catch (NumberFormatException ex) {
            this.height = 0;
            L.error(logTag, "Could not parse int from string " + height);
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdSource adSource = (AdSource) o;

        // id is left out, so two ads with different ids but the same asset fields are equal;
        // hashCode uses the same six fields.
        if (height != adSource.height) return false;
        if (width != adSource.width) return false;
        if (orientation != null ? !orientation.equals(adSource.orientation) : adSource.orientation != null) return false;
        if (resolution != null ? !resolution.equals(adSource.resolution) : adSource.resolution != null) return false;
        if (source != null ? !source.equals(adSource.source) : adSource.source != null) return false;
        if (type != null ? !type.equals(adSource.type) : adSource.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
