/*
 * Runs one archive search off the main thread. doInBackground issues a GET through the shared
 * OkHttp client, reads the body as text and hands the JSON object to parse, which turns each hit
 * into an ArchiveSearchResult and wraps the list with the paging values. Any exception on that
 * path is logged with the URL and ends as a null result.
 */
package com.velrotor.reader.ui.parser;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.network.OkHttpFactoryKt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * GETs an archive search URL and parses its answer
 * {"total":N,"next_offset":M or -1,"hits":[{customer,catalog,page,date,headline,snippet,thumb}]};
 * the result is null when the request or the parsing fails.
 */
public class ArchiveSearchParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {

    private static final String logTag = ArchiveSearchParser.class.getSimpleName();
    private final String url;

    public ArchiveSearchParser(String url) {
        this.url = url;
    }

    @Override
    protected ArchiveSearchResultSet doInBackground(Void... params) {
        try {
            // The whole body is read before parsing, so a non-JSON answer fails in the JSONObject
            // constructor and lands in the catch below.
            String body = OkHttpFactoryKt.readBodyString(OkHttpFactoryKt.executeGet(OkHttpFactory.INSTANCE.getClient(), url, false));
            return parse(new JSONObject(body));
        } catch (Exception e) {
            L.error(logTag, "Search failed: " + url, e);
            return null;
        }
    }

    /**
     * Every key read with get... is required: a missing hits, customer, catalog, page, date,
     * headline or total throws JSONException, which doInBackground turns into null. A missing
     * snippet becomes an empty string.
     */
    private static ArchiveSearchResultSet parse(JSONObject json) throws org.json.JSONException {
        JSONArray hits = json.getJSONArray("hits");
        ArrayList<ArchiveSearchResult> results = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            // The isNull check makes a JSON null thumb a null thumbnail, not the text that
            // optString would give for it.
            results.add(new ArchiveSearchResult(hit.getString("customer"), hit.getInt("catalog"), hit.getInt("page"),
                    hit.getString("date"), hit.getString("headline"), hit.optString("snippet"),
                    hit.isNull("thumb") ? null : hit.optString("thumb", null)));
        }
        // A missing next_offset reads as -1, the same value the service sends when there is no
        // further page.
        return new ArchiveSearchResultSet(json.optInt("next_offset", -1), json.getInt("total"), results);
    }
}
