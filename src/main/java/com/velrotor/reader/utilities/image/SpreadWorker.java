/*
 * Loads bitmaps into ImageViews off the UI thread. It checks the cache's drawable lookup first,
 * and on a miss starts a background task that tries the cache's bitmap store and then falls back
 * to the subclass's processBitmap. Each pending view holds an AsyncDrawable that points weakly
 * back to its task. A new request for different data cancels the older task, and a finished task
 * draws only if it is still the view's current task. A shared pause flag guarded by pauseLock
 * holds background tasks, and cache maintenance runs on CacheAsyncTask, chosen by an integer code.
 */
package com.velrotor.reader.utilities.image;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Pair;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class SpreadWorker {
    private static final String logTag = SpreadWorker.class.getSimpleName();

    protected Resources resources;

    /**
     * Stays null until initCache or setCache and is set back to null by closeCaches; every use
     * checks for null, so work then goes uncached.
     */
    private SpreadCache cache;
    private GlyphCache glyphCache;
    private GlyphCache.GlyphCacheParams glyphCacheParams;

    private boolean fadeEnabled = true;
    /**
     * Worker-wide flag, separate from each task's isCancelled(): while true, tasks skip loading
     * and onPostExecute drops any result.
     */
    private boolean cancelled = false;
    protected boolean paused = false;

    /**
     * Guards paused; tasks wait on it and setPaused and onCancelled wake them.
     */
    private final Object pauseLock = new Object();

    protected SpreadWorker(Context context) {
        resources = Application.getAppResources();
    }

    /**
     * The cache key is String.valueOf(data), so two data objects with the same string form share
     * one entry. On a hit the drawable and listener are applied at once on the calling thread,
     * with no fade.
     */
    public void loadImage(Object data, Object vectorData, Bitmap loadingBitmap, ImageView imageView, OnImageLoadedListener listener) {
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;

        if (cache != null) {
            value = cache.getDrawable(String.valueOf(data));
        }

        if (value != null) {
            imageView.setImageDrawable(value);

            if (listener != null) {
                listener.onImageLoaded();
            }

        } else if (cancelPotentialWork(data, imageView)) {
            // Reached only when no task for equal data is already bound to the view; the
            // AsyncDrawable shows the loading bitmap and marks the view as owned by the new task.
            final BitmapWorkerTask task = new BitmapWorkerTask(data, vectorData, loadingBitmap, imageView, listener);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            task.executeOnExecutor(SpreadAsyncTask.EXECUTOR, new Void[0]);
        }
    }

    public void initCache(SpreadCache.ImageCacheParams params) {
        cache = new SpreadCache(params);
        // Code 1 runs clearMemoryCache on a background thread right after the cache is created.
        new CacheAsyncTask().execute(Integer.valueOf(1));
    }

    public void setCache(SpreadCache cacheCallback) {
        cache = cacheCallback;
        new CacheAsyncTask().execute(Integer.valueOf(1));
    }

    public void initGlyphCache(FragmentManager fragmentManager, GlyphCache.GlyphCacheParams cacheParams) {
        glyphCacheParams = cacheParams;
        glyphCache = GlyphCache.getInstance(fragmentManager, glyphCacheParams);
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setCancelled(boolean value) {
        cancelled = value;
        // Unpausing wakes tasks blocked in the pause loop, since that loop checks only paused and
        // the task's own cancel state; once awake they see the cancelled flag and skip work.
        setPaused(false);
    }

    public SpreadCache getCache() {
        return cache;
    }



    protected GlyphCache getGlyphCache() {
        return glyphCache;
    }

    /**
     * Compares data with equals. Example: a view bound to a task for "a" gets a request for "b",
     * so the old task is cancelled and true is returned. A second request for "a" returns false,
     * and loadImage starts nothing.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or once the weak
     * task reference has been cleared.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Holds the view and loading bitmap through weak references, so a pending task does not keep
     * them reachable.
     */
    private class BitmapWorkerTask extends SpreadAsyncTask<Void, Void, BitmapDrawable> {
        private Object data;
        private final WeakReference<ImageView> imageViewRef;
        private final OnImageLoadedListener listener;
        private Object vectorData;
        private final WeakReference<Bitmap> bitmapRef;

        public BitmapWorkerTask(Object data, Object vectorData, Bitmap bitmap, ImageView imageView, OnImageLoadedListener listener) {
            this.data = data;
            this.vectorData = vectorData;
            this.bitmapRef = new WeakReference<>(bitmap);
            imageViewRef = new WeakReference<>(imageView);
            this.listener = listener;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            BitmapDrawable drawable = null;

            // Copied into a local once, so a later closeCaches that nulls the field cannot change
            // the cache partway through this run.
            final SpreadCache cache = SpreadWorker.this.cache;
            final String dataString = String.valueOf(data);
            Bitmap bitmap;

            // Wait while work is paused
            synchronized (pauseLock) {
                // Re-checks after every wake-up; an interrupt is swallowed and the loop simply
                // tests again, so only unpausing or cancelling ends the wait.
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // The view must still be bound to this task and neither cancel flag may be set before
            // any cache read or decoding is done.
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !cancelled) {
                bitmap = cache.getBitmap(dataString);
            } else {
                bitmap = null;
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !cancelled) {
                bitmap = processBitmap(data, vectorData);
            }

            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                // Matches the bitmap's own density, so the drawable is not rescaled to the
                // resources' density.
                drawable.setTargetDensity(bitmap.getDensity());

                if (cache != null) {
                    // Stored even if the view was rebound meanwhile, so a later request for the
                    // same data hits the cache.
                    cache.addDrawable(dataString, drawable);
                }
            } else {
                L.warn(logTag, "Bitmap was null");
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            if (isCancelled() || cancelled) {
                value = null;
            }

            // Null if the view was collected or now belongs to another task, in which case the
            // result is not shown.
            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                showImage(imageView, value, bitmapRef.get());

                if (listener != null) {
                    listener.onImageLoaded();
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);

            synchronized (pauseLock) {
                // Wakes tasks waiting on pauseLock so they re-check their state.
                pauseLock.notifyAll();
            }
        }

        /**
         * A recycled view that has moved on to another request yields null here, which keeps stale
         * results off it.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    private void showImage(ImageView imageView, Drawable drawable, Bitmap bitmap) {
        // The fade goes from transparent to the result over 200 ms, and the loading bitmap is set
        // as background so it shows through during the transition.
        if (fadeEnabled) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Application.getAppResources().getColor(android.R.color.transparent)),
                    drawable
            });

            // Set background to loading bitmap
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, bitmap));
            imageView.setImageDrawable(td);
            td.startTransition(200);   // 200 ms

        } else {
            imageView.setImageDrawable(drawable);
        }

        // Log the source file names of the shown spread
        if (imageView instanceof SpreadRecyclingImageView) {
            // For spread views this restarts the blink state and logs the source file names;
            // getImageSource().first and .second must both be Object arrays.
            SpreadRecyclingImageView spreadRecyclingImageView = (SpreadRecyclingImageView) imageView;
            spreadRecyclingImageView.restartBlinkIfShowing();

            Pair dataSource = spreadRecyclingImageView.getImageSource();
            Object[] filenames = (Object[]) dataSource.first;
            Object[] vectorFilenames = (Object[]) dataSource.second;

            L.debug(logTag, "Image filenames" + Arrays.toString(filenames));
            L.debug(logTag, "Vector filenames" + Arrays.toString(vectorFilenames));
        }
    }

    public void setPaused(boolean pause) {
        synchronized (pauseLock) {
            // Only unpausing notifies; pausing just sets the flag that tasks test before they
            // start work.
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Called on the background executor thread; a null return is logged and nothing is drawn.
     */
    protected abstract Bitmap processBitmap(Object data, Object vectorData);

    protected void clearMemoryCache() {
        if (cache != null) {
            cache.initDiskCache();
        }
    }

    protected void clearAllCaches() {
        if (cache != null) {
            cache.clearCache();
        }

        if (glyphCache != null) {
            glyphCache.clearCache();
        }
    }

    protected void flushCaches() {
        if (cache != null) {
            cache.flush();
        }

        if (glyphCache != null) {
            glyphCache.clearCache();
        }
    }

    protected void flushDiskCache() {
        if (cache != null) {
            cache.flushDiskCache();
        }
    }

    protected void closeCaches() {
        if (cache != null) {
            cache.close();
            cache = null;
        }

        if (glyphCache != null) {
            glyphCache.clearCache();
            glyphCache = null;
        }
    }

    protected class CacheAsyncTask extends SpreadAsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return runCacheOperation(params);
        }

        // The first parameter selects the cache operation to run
        protected Void runCacheOperation(Object... params) {
            // The first parameter must be an Integer, or the cast throws. Codes 0 to 4 map to
            // clear all, clearMemoryCache, flush disk, close and flush; any other code does
            // nothing.
            switch ((Integer) params[0]) {
                case 0:
                    clearAllCaches();
                    break;

                case 1:
                    clearMemoryCache();
                    break;

                case 2:
                    flushDiskCache();
                    break;

                case 3:
                    closeCaches();
                    break;

                case 4:
                    flushCaches();
                    break;

                default:
                    break;
            }

            return null;
        }
    }

    public void clearAllCachesAsync() {
        // Code 0 clears both the spread cache and the glyph cache off the UI thread.
        new CacheAsyncTask().execute(Integer.valueOf(0));
    }

    public void flushCachesAsync() {
        new CacheAsyncTask().execute(Integer.valueOf(4));
    }

    public void flushDiskCacheAsync() {
        new CacheAsyncTask().execute(Integer.valueOf(2));
    }

    public void closeCachesAsync() {
        new CacheAsyncTask().execute(Integer.valueOf(3));
    }

    /**
     * Draws the loading bitmap while carrying a weak link to the task, which is how
     * getBitmapWorkerTask finds the task from the view.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Called on a cache hit inside loadImage, or after a background result has been shown.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded();
    }
}
