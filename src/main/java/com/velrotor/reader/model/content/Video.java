/*
 * Holds one video that belongs to an article and turns it into a row for the "video" table.
 * setArticleId replaces the id given to the constructor, and toContentValues reads whichever id is
 * current when it is called.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

public class Video implements Container, Serializable {

    /**
     * Lists the same three keys that toContentValues writes, so the two must be kept in step.
     */
    public final static String[] columnNames = new String[] { "article_id", "video_url", "poster_url" };

    private int articleId;

    private String videoUrl;

    private String posterUrl;

    public Video(int articleId, String videoUrl, String posterUrl) {
        this.articleId = articleId;
        this.videoUrl = videoUrl;
        this.posterUrl = posterUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    @Override
    public String getTableName() {
        return "video";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The int is boxed so it is stored as an integer column value.
        values.put("article_id", Integer.valueOf(articleId));
        values.put("video_url", videoUrl);
        values.put("poster_url", posterUrl);
        return values;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }
}
