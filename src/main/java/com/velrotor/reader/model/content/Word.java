/*
 * Parses one recognised word from a JSON object that holds a "word" string and a "boxes" array,
 * building one WordBox per array entry in array order. The page size is passed in by the caller
 * and stored next to the word. A missing key or a wrong type makes the constructor throw
 * JSONException, so no half-built Word is returned.
 */
package com.velrotor.reader.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word {

    private static final String TAG = Word.class.getSimpleName();

    private final List<WordBox> boxes = new ArrayList<WordBox>();

    private final String word;

    private final int pageWidth;

    private final int pageHeight;

    public Word(JSONObject object, int pageWidth, int pageHeight) throws JSONException {
        word = object.getString("word");
        JSONArray boxes = object.getJSONArray("boxes");
        // An empty "boxes" array leaves the word with no boxes, not an error.
        for (int j = 0; j < boxes.length(); ++j) {
            this.boxes.add(new WordBox(boxes.getJSONObject(j)));
        }
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public String toString() {
        return "Word{" +
                "boxes=" + boxes +
                ", word='" + word + '\'' +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                '}';
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<WordBox> getBoxes() {
        return boxes;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

}
