package com.velrotor.reader.model.content;

import com.velrotor.reader.utilities.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the titles listing: a title with its latest issue, which is null when the entry
 * holds none that can be read.
 */
public class Title {
    private Provisional provisional;

    public Title(JSONObject json) {
        try {
            provisional = new Provisional(json);
            // The entry stands for its title: its cover opens the grid of the title's issues.
            provisional.setBookmarked(true);
        } catch (JSONException e) {
            // On failure provisional stays null, so getProvisional can return null.
            L.warn(Title.class.getSimpleName(), "Title without issue: " + json, e);
        }
    }

    /**
     * Null when the entry held no readable issue.
     */
    public Provisional getProvisional() {
        return provisional;
    }
}
