/*
 * Picks one of the app's external files directories as the storage root and resolves relative
 * paths under it. Read and write checks look at that root.
 */
package com.velrotor.reader.utilities.storage;

import com.velrotor.reader.Application;

import java.io.File;

public final class ExternalStorage extends Storage {

    private static final String TAG = ExternalStorage.class.getSimpleName();
    private File rootDir = null;

    /**
     *
     * @param storageMode defines what external storage to use (1 = sd card, 0 = normal memory)
     */
    protected ExternalStorage(int storageMode) {

        // 0 = normal memory, 1+ = sd card
        File[] dirs = getExternalDirs();
        // An index past the array or an absent volume falls back to slot 0. For example, mode 1 on
        // a device with one volume uses dirs[0].
        if (storageMode >= dirs.length || dirs[storageMode] == null) {
            storageMode = 0;
        }

        if (dirs[storageMode] != null) {
            rootDir = dirs[storageMode];
        } else {
            rootDir = dirs[0];
        }

        createNoMediaFiles(Application.getAppContext());
    }

    @Override
    public File getFile(final String strPath) {
        // When slot 0 is also absent the root stays null, so every lookup returns null and both
        // checks report false.
        if (rootDir == null) {
            return null;
        }

        if (strPath == null) {
            return rootDir;
        }

        return new File(rootDir, File.separator + strPath);
    }

    @Override
    public boolean isWritable() {
        File dir = getFile(null);
        return dir != null && dir.exists() && dir.canWrite();
    }

    @Override
    protected boolean isReadable() {
        File dir = getFile(null);
        return dir != null && dir.exists() && dir.canRead();
    }

}
