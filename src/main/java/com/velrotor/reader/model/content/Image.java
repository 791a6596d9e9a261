/*
 * Describes one image of an article, with medium and large urls, caption, size and type, and maps
 * it to a row of the "images" table. Local files join the paper url of the article's catalog with
 * the last path segment of an image url, so getLocalPath, isCached and downloadImage resolve the
 * same file for a given url, and all need the article and its catalog set first.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import okhttp3.Response;

import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public class Image implements Container, Serializable
{
    private static final String TAG = Image.class.getSimpleName();

    private Article article;
    private final String mediumUrl;
    private final String largeUrl;
    private final String caption;
    private final int width;
    private final int height;
    private final String type;

    /**
     * Sorts by caption in descending order, since the second image's caption is compared with the
     * first's; both arguments are cast to Image.
     */
    public static class ImageSortComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareImages((Image)lhs, (Image)rhs);
        }

        public int compareImages(Image o1, Image o2) {

            if(o1 == null || o2 == null) {
                return 0;
            }

            // getCaption turns a null caption into an empty string, which sorts last: captions
            // "b", "a" and none come out in that order.
            return o2.getCaption().compareTo(o1.getCaption());
        }
    }

    public Image(Article article, String mediumUrl, String largeUrl, String caption, int width, int height, String type) {
        this.article = article;
        this.mediumUrl = mediumUrl;
        this.largeUrl = largeUrl;
        this.caption = caption;
        this.width = width;
        this.height = height;
        // A null or empty type falls back to "articleimage", so getType never returns null.
        this.type = type != null && type.length() > 0 ? type : "articleimage";
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }
    
    public String getMediumUrl() {
        return mediumUrl;
    }
    
    public String getLargeUrl() {
        return largeUrl;
    }
    
    public String getCaption() {
        return caption != null ? caption : "";
    }

    public int getWidth() {
        return width;
    }

    /**
     * Without a slash, lastIndexOf gives -1 and the whole url is returned; e.g. "media/photo.jpg"
     * gives "photo.jpg", and a url ending in a slash gives an empty name.
     */
    public String getFileName(String url) {
        // the filename is the part of the url after the last forward-slash
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The paper url is joined to the filename with no separator added.
     */
    public String getLocalPath(String url) {
        String prefix = getArticle().getCatalog().getPaperUrl();
        String filename = getFileName(url);
        return prefix + filename;
    }
    
    public boolean isCached(String url) {
        String prefix = getArticle().getCatalog().getPaperUrl();
        String filename = getFileName(url);
        return Storage.getStorage().hasContent(prefix + filename);
    }

    /**
     * The large url is used only when requested and non-empty; otherwise the medium url is
     * returned.
     */
    public String getDisplayUrl(boolean large) {
        String url = getMediumUrl();
        if(large && this.getLargeUrl().length() > 0) {
            url = getLargeUrl();
        }
        return url;
    }

    /**
     * Downloads the image into the catalog's folder.
     * @return the result of saving the image, or -1 if the download failed.
     */
    public long downloadImage(String url) {
        // Stays -1 when fetching or writing throws an IOException, which is only logged.
        long result = -1;
        Response response = null;
        try {
            String prefix = getArticle().getCatalog().getPaperUrl();
            String filename = getFileName(url);
            final Storage storage = Storage.getStorage();
            response = URLHelper.fetch(url, false);
            result = storage.writeStream(response.body().byteStream(), prefix + filename);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }

        return result;
    }
    
    public int getHeight() {
        return height;
    }

    public String getType() {
        return type;
    }
    
    @Override
    public String getTableName() {
        return "images";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("article_id", getArticle().getArticleId());
        values.put("medium", getMediumUrl());
        values.put("large", getLargeUrl());
        // Writes the raw field rather than getCaption, so a missing caption is stored as null, not
        // an empty string.
        values.put("caption", caption);
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("type", getType());
        return values;
    }

}
