/*
 * Mirrors one download row as public fields. Reader copies the row a Cursor is positioned on into
 * a new DownloadInfo, looking each column up by name. A cursor that lacks a column yields null for
 * text and 0 for numbers instead of failing. The status and control constants are the values
 * DownloadService compares these fields with.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.database.Cursor;

/**
 * One row of the "downloads" table: the download of one catalog and its progress.
 */
public class DownloadInfo {
    /**
     * Statuses below 200 mean the download is not finished; DownloadService starts rows whose
     * status lies from 190 to 194.
     */
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 194;
    public static final int STATUS_SUCCESS = 200;
    /**
     * control records what the row is asked to do; status records what its download is actually
     * doing.
     */
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;

    public long id;
    public String customer;
    public int catalog;
    public int control;
    public int status;
    public boolean deleted;
    public boolean autoDownload;
    /**
     * The page the service fetches next whenever it is still outstanding.
     */
    public int prioritizePage;
    public long currentBytes;
    public long totalBytes;
    public int numFailed;
    public String errorMsg;
    public long lastMod;
    public String reason;
    public String teaserUrl;
    public String vectorUrl;
    public String backdropUrl;
    public String backdropWebpUrl;
    public String archiveUrl;

    /** Reads the row the cursor stands on. */
    public static class Reader {
        private final Cursor cursor;

        /**
         * Reader never moves the cursor; the caller positions it before each newDownloadInfo call.
         */
        public Reader(Cursor cursor) {
            this.cursor = cursor;
        }

        public DownloadInfo newDownloadInfo(Context context) {
            DownloadInfo info = new DownloadInfo();
            info.id = getLong("id");
            info.customer = getString("customer");
            // Whole-number columns are read as long and narrowed to int here.
            info.catalog = (int) getLong("catalog");
            info.control = (int) getLong("control");
            info.status = (int) getLong("status");
            // Only the value 1 counts as true; 0, NULL or a missing column all read as false.
            info.deleted = getLong("deleted") == 1;
            info.autoDownload = getLong("auto_download") == 1;
            info.prioritizePage = (int) getLong("prioritize_page");
            info.currentBytes = getLong("current_bytes");
            info.totalBytes = getLong("total_bytes");
            info.numFailed = (int) getLong("numfailed");
            info.errorMsg = getString("errorMsg");
            info.lastMod = getLong("lastmod");
            info.reason = getString("reason");
            info.teaserUrl = getString("teaser_url");
            info.vectorUrl = getString("vector_url");
            info.backdropUrl = getString("backdrop_url");
            info.backdropWebpUrl = getString("backdrop_webp_url");
            info.archiveUrl = getString("archive_url");
            return info;
        }

        private String getString(String column) {
            int index = cursor.getColumnIndex(column);
            // getColumnIndex returns -1 for a column the cursor lacks, which gives null here.
            return index < 0 ? null : cursor.getString(index);
        }

        private long getLong(String column) {
            int index = cursor.getColumnIndex(column);
            // NULL is checked before reading, so a NULL column reads as 0, the same as a missing
            // one.
            return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
        }
    }
}
