package com.velrotor.reader.utilities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the stored content (every folder under a storage root: issues, ads, templates, feeds) to
 * another storage root, keeping the relative paths, and reports the progress with the local
 * broadcast ACTION_FILE_MOVED. Files directly in the root (the app config, .nomedia) stay.
 */
public class RenameAndMoveFiles {

    public static final String ACTION_FILE_MOVED = "com.velrotor.reader.file.moved.action";
    public static final String EXTRA_MOVED_FILES = "com.velrotor.areader.moved_files";
    /**
     * Both extras are longs, so receivers read them with getLongExtra.
     */
    public static final String EXTRA_TOTAL_FILES = "com.velrotor.areader.total_files";

    public void moveFiles(File oldRoot, File newRoot) throws IOException {
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = oldRoot.listFiles();
        // A root that cannot be listed moves nothing. Files are listed before any move so the
        // total stays fixed; empty folders add nothing to it.
        for (File child : children != null ? children : new File[0]) {
            if (child.isDirectory()) {
                folders.add(child);
                files.addAll(FileUtils.listFiles(child, null, true));
            }
        }
        String rootPath = oldRoot.getCanonicalPath();
        long moved = 0;
        for (File file : files) {
            // The path relative to the canonical root: root /a and file /a/x/y.pdf give
            // newRoot/x/y.pdf.
            File target = new File(newRoot, file.getCanonicalPath().substring(rootPath.length()));
            if (target.exists()) {
                // moveFile refuses an existing destination, so the old copy goes first.
                FileUtils.forceDelete(target);
            }
            // A rename where both roots are on one volume, else a copy and a delete.
            FileUtils.moveFile(file, target);
            sendProgress(++moved, files.size());
        }
        // Folders are deleted only after every file has moved. An exception leaves them, and any
        // files not yet moved, in place.
        for (File folder : folders) {
            FileUtils.deleteDirectory(folder);
        }
    }

    private void sendProgress(long moved, long total) {
        Intent intent = new Intent(ACTION_FILE_MOVED).putExtra(EXTRA_MOVED_FILES, moved).putExtra(EXTRA_TOTAL_FILES, total);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }
}
