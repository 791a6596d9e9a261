/*
 * Reads the two corner points of a word's rectangle from the keys x1, y1, x2 and y2 of a JSON
 * object. A missing key, or a value that cannot be read as a number, makes the constructor throw
 * JSONException. Values are stored as given, with no check that x1 <= x2 or y1 <= y2.
 */
package com.velrotor.reader.model.content;

import org.json.JSONException;
import org.json.JSONObject;

public class WordBox {

    private final int x1;
    private final int y1;

    private final int x2;

    private final int y2;

    public WordBox(JSONObject object) throws JSONException {
        x1 = object.getInt("x1");
        x2 = object.getInt("x2");
        y1 = object.getInt("y1");
        y2 = object.getInt("y2");
    }

    @Override
    public String toString() {
        return "WordBox{" +
                "x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                '}';
    }

    public int getX1() {
        return x1;
    }

    public int getX2() {
        return x2;
    }

    public int getY1() {
        return y1;
    }

    public int getY2() {
        return y2;
    }

}
