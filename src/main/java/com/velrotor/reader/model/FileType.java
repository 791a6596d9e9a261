/*
 * Pairs each kind of locally stored page file with the string resource that formats its file name,
 * and maps a resource id back to its kind.
 */
package com.velrotor.reader.model;

import com.velrotor.reader.R;

public enum FileType {
    BACKGROUND(R.string.local_no_text_page),
    BACKGROUND_WEBP(R.string.local_no_text_page_webp),
    @Deprecated
    SMALL_THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),
    @Deprecated
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page_large),
    THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    VECTOR_FORMAT(R.string.local_vector_format),
    ARCHIVE_LARGE(R.string.local_archive_large);

    private final int resId;

    FileType(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Checks five kinds in turn and returns null for any other id, so the two deprecated thumbnail
     * kinds are never returned, even for their own ids.
     */
    public static FileType fromResId(int id) {
        if (BACKGROUND.resId == id) {
            return BACKGROUND;
        } else if (BACKGROUND_WEBP.resId == id) {
            return BACKGROUND_WEBP;
        } else if (THUMBNAIL_PAGE.resId == id) {
            return THUMBNAIL_PAGE;
        } else if (VECTOR_FORMAT.resId == id) {
            return VECTOR_FORMAT;
        } else if (ARCHIVE_LARGE.resId == id) {
            return ARCHIVE_LARGE;
        } else {
            return null;            
        }
    }
}
