package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

/**
 * This class handle caching of HTML in memory and on disk.
 *
 */
public class HtmlCache {

    private static final String TAG = "HtmlCache";

    /**
     * Sized in kilobytes, the same unit as cacheParams.memCacheSize.
     */
    private LruCache<String, String> memoryCache;
    private DiskLruCache diskCache;
    private HtmlCacheParams cacheParams;

    private final Object lock = new Object();
    private boolean initializing = true;

    public HtmlCache(HtmlCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Returns the instance kept in a retained fragment, so it survives configuration changes.
     * cacheParams is only used when no instance is stored yet.
     */
    public static HtmlCache getInstance(FragmentManager fragmentManager, HtmlCacheParams cacheParams) {
        // Search for, or create an instance of the non-UI RetainFragment
        final RetainFragment mRetainFragment = getRetainFragment(fragmentManager);

        // See if cache exists in RetainFragment
        HtmlCache htmlCache = (HtmlCache) mRetainFragment.getData();

        // If not retained (or first time running), create a new one
        if (htmlCache == null) {
            htmlCache = new HtmlCache(cacheParams);
            mRetainFragment.setData(htmlCache);
        }

        return htmlCache;
    }

    /**
     * With memoryCacheEnabled false, memoryCache stays null and every memory operation is skipped.
     */
    private void init(HtmlCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        if (this.cacheParams.memoryCacheEnabled) {
            memoryCache = new LruCache<String, String>(this.cacheParams.memCacheSize) {
                /**
                 * Measure item size in kilobytes rather than units which is more practical for a
                 * html storage.
                 */
                @Override
                protected int sizeOf(String key, String html) {
                    // Integer division rounds down. A 3000-byte page counts as 2, and a page under
                    // 1024 bytes counts as 0.
                    return getBitmapSize(html) / 1024;
                }

                private int getBitmapSize(String html) {
                    return html.getBytes().length;
                }
            };
        }

        // Unless this flag is set, the caller must call initDiskCache itself. Until then
        // initializing stays true and getHtmlFromDiskCache blocks.
        if(cacheParams.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    /**
     * Initiate disk cache
     */
    public void initDiskCache() {
        // Set up disk cache
        synchronized (lock) {
            // The disk cache is (re)opened when it is missing or when the disk cache is closed.
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = this.cacheParams.diskCacheDir;
                if (this.cacheParams.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    // The disk cache is only opened when free space exceeds the configured size
                    // (10485760 bytes by default). Otherwise diskCache stays null and all disk
                    // operations become no-ops.
                    if (getUsableSpace(diskCacheDir) > this.cacheParams.diskCacheSize) {
                        try {
                            diskCache = DiskLruCache.open(diskCacheDir, 1, 1,
                                    this.cacheParams.diskCacheSize);
                        } catch (IOException e) {
                            // Clearing the directory makes later calls skip opening the disk cache
                            // entirely.
                            this.cacheParams.diskCacheDir = null;
                            L.error(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Waiters are released whether or not the disk cache was opened, so they must still
            // handle a null diskCache.
            initializing = false;
            lock.notifyAll();
        }
    }

    /**
     * Adds html to both memory and disk cache (if enabled).
     *
     * @param data
     *            Unique identifier for the html <br/>
     *            If null, nothing will happen.
     * @param content
     *            The html to save <br/>
     *            If null, nothing will happen.
     */
    public void addHtmlToCache(String data, String content) {
        if (data == null || content == null) {
            return;
        }

        // Save to memory cache
        if (memoryCache != null) {
            // The memory cache is updated outside the lock. Only disk access is serialized.
            memoryCache.put(data, content);
        }

        synchronized (lock) {
            // Save to disk cache
            if (diskCache != null) {
                final String key = hashKeyForDisk(data);
                OutputStream snapshotOut = null;
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    // An existing disk entry is kept as it is. Only keys that are absent get
                    // written.
                    if (snapshot != null) {
                        snapshot.getInputStream(0).close();
                    } else {
                        final DiskLruCache.Editor editor = diskCache.edit(key);
                        if (editor != null) {
                            snapshotOut = editor.newOutputStream(0);
                            // getBytes() uses the platform default charset, the same one
                            // readStream decodes with.
                            snapshotOut.write(content.getBytes());
                            editor.commit();
                            snapshotOut.close();
                        }
                    }
                } catch (Exception e) {
                    L.error(TAG, "addHtmlToCache - " + e);
                } finally {
                    IOUtils.closeQuietly(snapshotOut);
                }
            }
        }
    }

    /**
     * Removes html from both memory and disk cache (if enabled).
     *
     * @param data
     *            Unique identifier for the html <br/>
     *            If null, nothing will happen.
     */
    public void removeHtmlFromCache(String data) {
        if(data == null) {
            return;
        }

        // Remove from memory cache
        if (memoryCache != null) {
            memoryCache.remove(data);
        }

        synchronized (lock) {
            // Remove from disk cache
            if (diskCache != null) {
                final String key = hashKeyForDisk(data);
                try {
                    diskCache.remove(key);
                } catch (IOException e) {
                    L.error(TAG, "removeHtmlFromCache - " + e);
                } catch (Exception e) {
                    L.error(TAG, "removeHtmlFromCache - " + e);
                }
            }
        }
    }

    /**
     * Get html from memory cache.
     *
     * @param data
     *            Unique identifier for which item to get
     * @return The html location if found in cache, null otherwise
     */
    public String getHtmlFromMemoryCache(String data) {
        String memValue = null;

        if (memoryCache != null) {
            memValue = memoryCache.get(data);
        }

        if (memValue != null) {
            L.debug(TAG, "Memory cache hit on " + data);
        }

        return memValue;
    }

    /**
     * Get html from disk cache.
     *
     * @param data
     *            Unique identifier for which item to get
     * @return The html location if found in cache, null otherwise
     */
    public String getHtmlFromDiskCache(String data) {
        // A null key throws here, before the lock is taken.
        final String key = hashKeyForDisk(data);
        String html = null;
        InputStream inputStream = null;

        synchronized (lock) {
            // Wait for disk cache to initialize
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }

            if (diskCache != null) {
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);
                        if (inputStream != null) {
                            html = readStream(inputStream);
                        }
                    }
                } catch (IOException e) {
                    L.error(TAG, "getHtmlFromDiskCache - " + e);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
            // null means no disk cache or no entry. An empty string comes from readStream and
            // means nothing could be read.
            return html;
        }
    }

    /**
     * Read InputStream into String
     *
     * @param inputStream
     *            The InputStream you want to read
     *
     * @return String from InputStream
     */
    public String readStream(InputStream inputStream) {
        // Reads a buffer sized by available(). The result is never null: an empty stream or an
        // IOException yields "".
        String html = null;
        try {
            if(inputStream.available() > 0) {
                byte[] bytes = new byte[inputStream.available()];
                while (inputStream.read(bytes) != -1) {}
                inputStream.close();
                html = new String(bytes);
            }
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        }
        return html == null ? "" : html;
    }

    /**
     * Clears the memory and the disk cache
     */
    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }

        synchronized (lock) {
            // Readers block from here until initDiskCache clears the flag again.
            initializing = true;
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    L.error(TAG, "clearCache - " + e);
                }
                diskCache = null;
            }
            initDiskCache();
        }
    }

    /**
     * Flushes the disk cache associated with this HtmlCache object. Note that this includes disk
     * access so this should not be executed on the main/UI thread.
     */
    public void flush() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    L.error(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this HtmlCache object. Note that this includes disk
     * access so this should not be executed on the main/UI thread.
     */
    public void close() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                    L.error(TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class HtmlCacheParams {
        /**
         * The value is in kilobytes: 1024 * 5 = 5120 KB.
         */
        public int memCacheSize = 1024 * 5; // 5MB
        public int diskCacheSize = 10 * 1024 * 1024; // 10MB
        public File diskCacheDir;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        /**
         * Used when creating the HtmlCache object
         */
        public boolean initDiskCacheOnCreate = false;

        /**
         * Create a set of cache parameters that can be provided to
         * {@link HtmlCache#HtmlCache(HtmlCacheParams)} or
         * {@link HtmlCache#getInstance(FragmentManager, HtmlCacheParams)}.
         *
         * @param context
         *            A context to use.
         * @param diskCacheDirectoryName
         *            A unique subdirectory name that will be appended to the
         *            application cache directory.
         * @see HtmlCache#getDiskCacheDir(android.content.Context, String)
         */
        public HtmlCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache size based on a percentage of the max available
         * VM memory. Eg. setting percent to 0.2 would set the memory cache to
         * one fifth of the available memory. Throws {@link IllegalArgumentException}
         * if percent is < 0.01 or > .8. memCacheSize is stored in kilobytes
         * instead of bytes as this will eventually be passed to construct a LruCache
         * which takes an int in its constructor.
         *
         * @param percent
         *            Percent of memory class to use to size memory cache
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException(
                        "setMemCacheSizePercent - percent must be "
                                + "between 0.01 and 0.8 (inclusive)");
            }

            // Converts bytes to kilobytes. With percent 0.2 and a 268435456-byte heap, 0.2 *
            // 268435456 / 1024 = 52428.8, which rounds to 52429 KB.
            memCacheSize =
                    Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Create a unique subdirectory name
     *
     * @param context
     * @param uniqueName
     *            Name of the sub directory
     * @return unique subdirectory name
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {

        // Check if media is mounted or storage is built-in, if so, try and use
        // external; otherwise use
        // internal
        final String cachePath =
                !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && isExternalStorageRemovable() || getExternalCacheDir(context) == null
                        ? context.getCacheDir().getPath() : getExternalCacheDir(context).getPath();

        // For example, uniqueName "html" gives <cache dir>/html.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable
     * for using as a disk filename.
     *
     * @param key
     *            The key used to store the file
     * @return A unique disk cache key to avoid filename clashes
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // An MD5 digest of 16 bytes becomes a 32-character hex name. If MD5 is unavailable,
            // the decimal hashCode is used instead, which can collide.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            // Pads single digits so every byte takes two characters: 0x0A becomes "0a", not "a".
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * Looks the fragment up by the shared TAG, so every caller with the same FragmentManager gets
     * the same fragment. commitAllowingStateLoss lets the add go through even after state has been
     * saved.
     */
    private static RetainFragment getRetainFragment(FragmentManager fm) {
        RetainFragment mRetainFragment =
                (RetainFragment) fm.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        return mRetainFragment;
    }

    public static class RetainFragment extends Fragment {
        private Object data;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store a single object in this Fragment.
         *
         * @param data
         *            The object you want to store.
         */
        public void setData(Object data) {
            this.data = data;
        }

        /**
         * Get the stored object from this Fragment.
         *
         * @return The stored object
         */
        public Object getData() {
            return data;
        }
    }
}
