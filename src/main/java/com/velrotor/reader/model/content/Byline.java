/*
 * Holds one author and email for an article and maps them to a row of the byline table, under the
 * same three column names listed in COLUMNS.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

public class Byline implements Container, Serializable {

    public static final String COLUMNS[] = new String[]{"article_id", "author", "email"};
    private int articleId;
    private String author;
    private String email;

    public Byline(int articleId, String author, String email) {
        this.articleId = articleId;
        this.author = author;
        this.email = email;
    }

    public String getAuthor() {
        return author;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getTableName() {
        return "byline";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("article_id", articleId);
        values.put("author", author);
        values.put("email", email);

        return values;
    }

    /**
     * Lets the article link be set after construction, and toContentValues then writes it as
     * article_id.
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }
}
