/*
 * Describes a named area on one page with a stacking position, whose outline is kept as a comma
 * separated coordinate string and turned into points on first request. The point list is
 * transient, so after deserialisation it is null and the next getPoints call rebuilds it from the
 * string.
 */
package com.velrotor.reader.model.content;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable {

    protected final String name;

    protected String coordinates;

    protected final int page;

    protected final int zPosition;

    /**
     * Filled lazily by getPoints; null means not yet built.
     */
    protected transient ArrayList<PointF> points;

    public Zone(String name, String coordinates, int page, int zPosition) {
        this.name = name;
        this.coordinates = coordinates;
        this.page = page;
        this.zPosition = zPosition;
    }

    public String getName() {
        return name;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public List<PointF> getPoints() {
        if (points != null) {
            return points;
        }
        points = new ArrayList<PointF>();
        if (coordinates == null || coordinates.length() <= 0) {
            return points;
        }
        // Coordinates are a comma separated list of x,y pairs.
        String[] coordinates = this.coordinates.split(",");
        // A single value cannot form a pair, so no point is produced.
        if (coordinates.length < 2) {
            return points;
        }
        points.add(new PointF(Float.valueOf(coordinates[0]), Float.valueOf(coordinates[1])));
        // For example, "1,2,3,4,5" splits into five entries: (1,2) is added above, i=2 adds (3,4),
        // and i=4 stops because 5 is not less than 5, so the trailing odd value is dropped. An
        // entry that is not a number makes Float.valueOf throw NumberFormatException.
        for (int i = 2; i + 1 < coordinates.length; i += 2) {
            points.add(new PointF(Float.valueOf(coordinates[i]), Float.valueOf(coordinates[i + 1])));
        }
        return points;
    }

    public int getPage() {
        return page;
    }

    public int getZPosition() {
        return zPosition;
    }

}
