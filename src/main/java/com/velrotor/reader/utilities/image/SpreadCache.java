/*
 * Keeps spread bitmaps at three levels: an in-memory LRU of drawables sized in kilobytes, a
 * DiskLruCache of PNG files under hashed keys, and a set of soft-referenced mutable bitmaps that a
 * decoder can take for reuse. All disk access is serialised on diskLock. A null diskCache, which
 * happens when the cache is disabled, has no directory, failed to open or was closed, turns every
 * disk method into a no-op. clearCache empties all three levels and reopens an empty disk cache,
 * and close() leaves the disk cache null until initDiskCache is called again.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.HtmlCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The spread bitmaps: a memory cache of drawables, a disk cache of PNG files, and bitmaps given
 * back for reuse as inBitmap when decoding spreads of the same size.
 */
public class SpreadCache {
    private static final String TAG = "SpreadCache";

    private final ImageCacheParams params;
    private final Object diskLock = new Object();
    /**
     * Soft references let the garbage collector reclaim kept bitmaps under memory pressure, and
     * getReusableBitmap prunes the cleared ones.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    private LruCache<String, BitmapDrawable> memoryCache;
    private DiskLruCache diskCache;

    public SpreadCache(ImageCacheParams params) {
        this.params = params;
        if (params.memoryCacheEnabled) {
            memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // Counts kilobytes, so memCacheSize is in kilobytes. An 800×1100 ARGB_8888
                    // bitmap is 3,520,000 bytes, or 3437 units, so the default 8192 holds two of
                    // them. The max(1, …) keeps bitmaps under 1 KB from costing nothing.
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
        // Unless the params ask for it here, the disk cache stays null until initDiskCache() is
        // called.
        if (params.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    public void initDiskCache() {
        synchronized (diskLock) {
            if ((diskCache == null || diskCache.isClosed()) && params.diskCacheEnabled && params.diskCacheDir != null) {
                try {
                    params.diskCacheDir.mkdirs();
                    // App version 1 and a single value per entry; index 0 is the only stream used
                    // below.
                    diskCache = DiskLruCache.open(params.diskCacheDir, 1, 1, params.diskCacheSize);
                } catch (IOException e) {
                    L.error(TAG, "initDiskCache - " + e);
                }
            }
        }
    }

    public void addDrawable(String key, BitmapDrawable drawable) {
        if (key == null || drawable == null) {
            return;
        }
        if (memoryCache != null) {
            memoryCache.put(key, drawable);
        }
        synchronized (diskLock) {
            if (diskCache == null) {
                return;
            }
            String diskKey = HtmlCache.hashKeyForDisk(key);
            try {
                DiskLruCache.Snapshot existing = diskCache.get(diskKey);
                // An entry already on disk is left as it is, and its snapshot is closed only to
                // release the handle.
                if (existing != null) {
                    existing.close();
                } else {
                    DiskLruCache.Editor editor = diskCache.edit(diskKey);
                    // edit() returns null while another edit of the same key is open, and the
                    // write is then skipped.
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        editor.commit();
                    }
                }
            } catch (IOException e) {
                L.error(TAG, "addDrawable - " + e);
            }
        }
    }

    /**
     * Only the memory level is looked up here; getBitmap reads the disk level.
     */
    public BitmapDrawable getDrawable(String key) {
        return memoryCache != null ? memoryCache.get(key) : null;
    }

    /** The bitmap stored on disk under the key, or null. */
    public Bitmap getBitmap(String key) {
        synchronized (diskLock) {
            if (diskCache == null) {
                return null;
            }
            InputStream in = null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(HtmlCache.hashKeyForDisk(key));
                if (snapshot == null) {
                    return null;
                }
                in = snapshot.getInputStream(0);
                // The decoded bitmap is not put into the memory cache.
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                L.error(TAG, "getBitmap - " + e);
                return null;
            } finally {
                Utils.closeQuietly(in);
            }
        }
    }

    /** Keeps a bitmap that is no longer shown so a later decode of the same size can reuse it. */
    public void addReusableBitmap(Bitmap bitmap) {
        if (bitmap != null && bitmap.isMutable()) {
            reusableBitmaps.add(new SoftReference<>(bitmap));
        }
    }

    /** Takes a kept bitmap of the size the options ask for (after inSampleSize), or null. */
    public Bitmap getReusableBitmap(Options options) {
        // Reuse needs the decoded size, not the source size. For example, outWidth 1600 with
        // inSampleSize 2 looks for width 800, and the max(1, …) treats an unset inSampleSize of 0
        // as 1.
        int width = options.outWidth / Math.max(1, options.inSampleSize);
        int height = options.outHeight / Math.max(1, options.inSampleSize);
        // Iterating a synchronizedSet requires holding the set's own lock, which is the lock its
        // add and clear use.
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                if (candidate == null || candidate.isRecycled() || !candidate.isMutable()) {
                    iterator.remove();
                } else if (candidate.getWidth() == width && candidate.getHeight() == height) {
                    // Removed before returning, so a bitmap is handed to at most one decode.
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        reusableBitmaps.clear();
        synchronized (diskLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // delete() removes the cache directory along with its entries. The cache is
                    // then reopened empty, and because Java locks are reentrant, initDiskCache can
                    // take diskLock again here.
                    diskCache.delete();
                } catch (IOException e) {
                    L.error(TAG, "clearCache - " + e);
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }

    public void flush() {
        flushDiskCache();
    }

    public void flushDiskCache() {
        synchronized (diskLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    L.error(TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (diskLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    L.error(TAG, "close - " + e);
                }
                // Set to null so later disk calls do nothing until initDiskCache opens it again.
                diskCache = null;
            }
        }
    }

    public static class ImageCacheParams {
        /** In kilobytes. */
        public int memCacheSize = 1024 * 8;
        /**
         * Unlike memCacheSize, this is in bytes: 50 MB.
         */
        public int diskCacheSize = 50 * 1024 * 1024;
        public File diskCacheDir;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;
        public boolean initDiskCacheOnCreate = false;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = HtmlCache.getDiskCacheDir(context, diskCacheDirectoryName);
        }
    }
}
