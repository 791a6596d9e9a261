/*
 * Resolves paths inside the app's private files directory, where a null path gives the directory
 * itself. The storage always reports itself readable and writable without checking.
 */
package com.velrotor.reader.utilities.storage;

import com.velrotor.reader.Application;

import java.io.File;

public class InternalStorage extends Storage {

    private static final String TAG = InternalStorage.class.getSimpleName();

    @Override
    public File getFile(final String strPath) {
        if (strPath == null) {
            return new File(Application.getAppContext().getFilesDir().getAbsolutePath());
        } else {
            return new File(Application.getAppContext().getFilesDir(), strPath);
        }
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    protected boolean isReadable() {
        return true;
    }

}
