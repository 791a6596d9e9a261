/*
 * Shared file-storage logic: subclasses map relative paths to files under a root and report
 * access, and the methods here open, download, write, count and delete files through that mapping.
 * One instance is chosen from the storage_location preference and cached statically until that
 * value changes. Downloads go from URLHelper.fetch into writeStream, which fills a temporary
 * sibling file and renames it over the target. Most failures are logged and become null or -1
 * results.
 */
package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class Storage {

    private static final String TAG = Storage.class.getSimpleName();

    /**
     * The cached storage handed out by getStorage; storageLocation records the preference value it
     * was built for.
     */
    private static Storage instance;
    private static String storageLocation;

    static {
        instance = null;
        storageLocation = null;
    }

    protected Storage() {
    }

    /**
     * Puts an empty .nomedia marker in the storage root and in the app cache directory so media
     * scanners skip them. Failures are logged, and the second step runs even if the first fails.
     */
    protected void createNoMediaFiles(Context context) {
        try {
            File noMediaFile = getFile(".nomedia");
            File parentDir = getParentDir(".nomedia");
            // The root marker is only tried when the path resolves and the storage is writable.
            // The parent directory is created first if it is missing.
            if(noMediaFile != null && !noMediaFile.exists() && parentDir != null && isWritable()) {
                if ((parentDir.exists() || parentDir.mkdirs())
                        && !noMediaFile.createNewFile()) {
                    L.warn(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
                }
            }
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        }

        // Create .nomedia file in cache directory as well
        try {
            // Uses the internal cache when external media is unmounted and removable, or when
            // there is no external cache directory; otherwise it uses the external cache.
            File rootDir = null;
            // Check if media is mounted or storage is built-in, if so, try and use
            // external; otherwise use internal
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.isExternalStorageRemovable() || context.getExternalCacheDir() == null) {
                rootDir = context.getCacheDir();
            } else {
                rootDir = context.getExternalCacheDir();
            }

            File noMediaFile = new File(rootDir.getPath() + File.separator + ".nomedia");
            if (rootDir != null && rootDir.exists() && !noMediaFile.exists() && !noMediaFile.createNewFile()) {
                L.warn(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
            }

        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * SD_CARD asks for external slot 1 and INTERNAL gives the private files directory. EXTERNAL,
     * or any other value including null, gives external slot 0.
     */
    public static Storage createStorage(String storageLocation){
        if ("SD_CARD".equals(storageLocation)){
            return new ExternalStorage(1);
        } else if ("EXTERNAL".equals(storageLocation)) {
            return new ExternalStorage(0);
        } else if ("INTERNAL".equals(storageLocation)) {
            return new InternalStorage();
        } else {
            return new ExternalStorage(0);
        }
    }

    /**
     * Reads storage_location, defaulting to EXTERNAL, and rebuilds the instance only when the
     * value differs from the cached one. A changed setting therefore takes effect on the next
     * call.
     */
    public static Storage getStorage() {
        SharedPreferences sp = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        String storageLocation = sp.getString("storage_location", "EXTERNAL");
        if(!storageLocation.equals(Storage.storageLocation) || instance == null) {
            instance = createStorage(storageLocation);
            Storage.storageLocation = storageLocation;
        }
        return instance;
    }

    /**
     * Index 0 is the primary external files directory, which can be null when that storage is
     * unavailable, and later slots are secondary volumes. From SDK 19 on, the platform lists every
     * volume.
     */
    public File[] getExternalDirs() {
        if (Build.VERSION.SDK_INT > 18) {
            return Application.getAppContext().getExternalFilesDirs(null);
        }

        // For devices older than KitKat we try to accept a custom sd card folder
        File extStorage = new File("/storage/extSdCard/Android/data");
        File extDir = null;
        File[] dirs = null;
        // Older devices get a second slot only when the fixed card path is writable. Slot 1 stays
        // null unless the app folder there exists or can be made.
        if(extStorage.exists() && extStorage.canWrite()){
            dirs = new File[2];
            extDir = new File("/storage/extSdCard/Android/data/"+Application.getAppContext().getPackageName()+"/files");
            if(extDir.mkdirs() || extDir.isDirectory()){
                dirs[1] = extDir;
            }
        }

        if (dirs == null) {
            dirs = new File[1];
        }

        dirs[0] = Application.getAppContext().getExternalFilesDir(null);

        return dirs;
    }

    /**
     * Returns null when the storage is unreadable or the file cannot be opened, and logs a missing
     * file only when verbose is set. The caller must close the stream.
     */
    public FileInputStream openFile(String strPath, boolean verbose) {
        FileInputStream inputStream = null;
        if (isReadable()) {
            try {
                File file = getFile(strPath);
                inputStream = new FileInputStream(file);
            } catch (final FileNotFoundException e) {
                if (verbose)
                    L.error(TAG, "error_file_not_found " + strPath);
            }
        }

        return inputStream;
    }

    /**
     * A null content skips the write, and a failed write is only logged. So the result may be an
     * older file already on disk, or null.
     */
    public FileInputStream saveAndOpen(final InputStream content, String strPath, boolean verbose) {
        try {
            if (content != null) {
                writeStream(content, strPath);
            }
        } catch (final IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        }
        return openFile(strPath, verbose);
    }

    /**
     * Opens the local copy when it has bytes; otherwise it fetches the URL, stores the body at
     * strPath and opens it. Returns null for a null argument or any failure.
     */
    public FileInputStream loadFile(final String strURL, final String strPath, boolean verbose) {

        FileInputStream inputstream_return = null;

        if (strURL != null && strPath != null) {

            if (!hasContent(strPath)) {
                if (verbose) {
                    L.info(TAG, Application.getAppResources().getString(R.string.log_debug_write_and_load_file, strURL));
                }
                Response response = null;
                try {
                    response = URLHelper.fetch(strURL);
                    final InputStream inpStr = response.body().byteStream();
                    L.info(TAG, "File " + strPath + " will load and be written to local storage");
                    inputstream_return = saveAndOpen(inpStr, strPath, verbose);
                } catch (HttpException e) {
                    // A 404 returns null without logging; other HTTP errors are logged.
                    if (e.getStatusCode() != 404) {
                        L.error(TAG, "HttpException: " + e.getMessage(), e);
                    }
                } catch (IOException e) {
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                } finally {
                    Utils.closeQuietly(response);
                }
            } else {
                L.info(TAG, "File " + strPath + " found in local storage");
                inputstream_return = openFile(strPath, verbose);
            }
        }

        return inputstream_return;

    }

    /**
     * Fetches the URL and writes its body to strPath without opening it. Errors are only logged,
     * and the body and response are closed in every case.
     */
    public void downloadToStorage(final String strURL, final String strPath) {

        if (strURL != null && strPath != null) {
            Response response = null;
            InputStream inpStr = null;
            try {
                response = URLHelper.fetch(strURL);
                inpStr = response.body().byteStream();
                L.info(TAG, "File " + strPath + " will be written to local storage");
                if (inpStr != null) {
                    try {
                        writeStream(inpStr, strPath);

                    } catch (final IOException e) {
                        L.error(TAG, "IOException: " + e.getMessage(), e);
                    }
                }
            } catch (IOException e) {
                L.error(TAG, "IOException on URL: " + strURL);
                L.error(TAG, "IOException: " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(inpStr);
                Utils.closeQuietly(response);
            }
        }
    }

    /**
     * Write inputstream to file path
     * 
     * First the stream is written to temp file - if it exists it is overwritten,
     * and finally the temp file is renamed to the target filename.
     * 
     * If renaming fails we retry a download to the temp file.
     * If this fails, we return -1 and log an error.
     *
     * @param inpStr      The inputstream
     * @param strPath     The path relative to the storage root.
     * @return the number of bytes in the stream, -1 if error
     * @throws IOException
     */
    public long writeStream(final InputStream inpStr, String strPath) throws IOException {
        // The finally block closes inpStr on every path, so callers must not reuse the stream.
        try {
            File uri = null;
            File tempUri = null;
            if (isWritable()) {
                // Data goes first to a sibling with .temp appended, so books/a.epub is written as
                // books/a.epub.temp and a partial copy never sits at the real path.
                try {
                    // Create temp uri
                    tempUri = getFile(strPath + ".temp");

                    // Make sure parent dirs exists
                    final File destinationParent = getParentDir(strPath);

                    // If the missing parent directories cannot be created, an IOException is
                    // thrown; the handler below deletes the temp file and rethrows it.
                    if (destinationParent != null && !destinationParent.exists()
                            && !destinationParent.mkdirs()) {

                        final String strErrorString = Application.getAppResources().getString(R.string.log_error_creating_directory,
                                destinationParent.getAbsolutePath());
                        L.error(TAG, strErrorString);
                        throw new IOException(strErrorString);
                    }

                    // Copy input stream to temp file
                    if (tempUri.exists()) {
                        tempUri.delete();
                    }

                    // Write the stream to temp file
                    int bytesWritten = copyStream(inpStr, tempUri);

                    // Don't bother writing empty files
                    if (bytesWritten <= 0) {
                        // A count of zero, or the -1 IOUtils.copy gives above Integer.MAX_VALUE
                        // bytes, returns -1 and leaves the destination untouched.
                        L.error(TAG, "No bytes written to temp file");
                        return -1;
                    }

                    uri = getFile(strPath);
                    // The old destination is deleted first, since File.renameTo may fail onto an
                    // existing file on some platforms.
                    if (uri.exists()) {
                        uri.delete();
                    }

                    // Rename temp file to uri
                    if (tempUri.renameTo(uri)) {
                        return bytesWritten;
                    } else {
                        // After a failed rename the temp file is cleared and one more copy and
                        // rename are tried. If that fails too, the error is logged and -1 is
                        // returned.
                        L.warn(TAG, "Retrying download of " + strPath);

                        // Delete temp if it exists
                        if (tempUri.exists()) {
                            L.warn(TAG, "Deleting existing temp file " + tempUri.getName());
                            tempUri.delete();
                        }

                        // Write the stream to temp file.
                        bytesWritten = copyStream(inpStr, tempUri);

                        // Rename temp file to destination.
                        if (tempUri.renameTo(bytesWritten > 0 ? getFile(strPath) : uri)) {
                            return bytesWritten;
                        }

                        L.error(TAG, "Error renaming temp file to " + strPath + " bytes written was " + bytesWritten);
                    }
                } catch (IOException e) {
                    // An IOException deletes the temp file and is rethrown; an
                    // IllegalArgumentException deletes it too but only logs, ending at -1.
                    if (tempUri != null) {
                        tempUri.delete();
                    }
                    L.error(TAG, "error_writing_data_to_file " + tempUri);
                    L.error(TAG, e.getMessage(), e);
                    throw e;
                } catch (IllegalArgumentException e) {
                    if (tempUri != null) {
                        tempUri.delete();
                    }
                    L.info(TAG, e.getMessage(), e);
                }
            }
            return -1;
        } finally {
            Utils.closeQuietly(inpStr);
        }
    }

    /**
     * FileUtils.openOutputStream creates parent directories and truncates destFile. The returned
     * count is -1 above Integer.MAX_VALUE bytes, and the source stream is left open.
     */
    public static int copyStream(InputStream inpStr, File destFile) throws IOException {
        FileOutputStream out = null;
        try {
            out = FileUtils.openOutputStream(destFile);
            final int copyStream = IOUtils.copy(inpStr, out);
            out.close();
            return copyStream;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Returns null when the storage cannot resolve the path, as with an ExternalStorage that has
     * no root.
     */
    protected File getParentDir(final String strFile) {

        final File uri = getFile(strFile);
        if (uri == null) {
            return null;
        } else {
            return uri.getParentFile();
        }
    }

    public abstract File getFile(final String strFile);

    public abstract boolean isWritable();

    protected abstract boolean isReadable();

    /**
     * A missing file also has length 0, so it counts as empty; unreadable storage gives false.
     */
    public boolean hasContent(String path) {
        if (isReadable()) {
            File file = getFile(path);
            return file.length() != 0;
        } else {
            return false;
        }
    }

    /**
     * Counts only the regular files directly inside the directory, without recursing. A missing
     * path or a plain file gives 0, and unreadable storage gives -1.
     */
    public int countFiles(final String strPath) {
        int fileCounter = 0;

        if (isReadable()) {
            final File file = getFile(strPath);
            if (file.listFiles() != null && file.listFiles().length > 0) {
                final File fs[] = file.listFiles();

                for (final File element : fs) {
                    if (element.isFile()) {
                        fileCounter++;
                    }
                }
            }
        } else {
            fileCounter = -1;
        }

        return fileCounter;
    }

    /**
     * Deletes recursively and retries once if the first attempt throws. Returns false when the
     * storage is unwritable or both attempts fail.
     */
    public boolean deleteFile(File file) {
        boolean success = false;
        if (isWritable()) {
            success = true;
            try {
                FileUtils.deleteDirectory(file);
            } catch (final IOException e) {
                L.info(TAG, e.getMessage(), e);
                // Give it a second try
                try {
                    FileUtils.deleteDirectory(file);
                } catch (final IOException ex) {
                    success = false;
                    L.error(TAG, ex.getMessage(), ex);
                }
                
            }
        }

        return success;
    }

    /**
     * True when the file is absent afterwards, whether it never existed or was just deleted. A
     * non-empty directory is not removed.
     */
    public boolean removeFile(final String strPath) {
        final File file = getFile(strPath);
        return file != null && (!file.exists() || file.delete());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableBytes(StatFs stat) {
        // StatFs.getAvailableBytes exists only from API 18, so older devices get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        } else {
            return -1;
        }
    }

}
