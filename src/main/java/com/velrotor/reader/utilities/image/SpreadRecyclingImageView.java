/*
 * A zoomable PhotoView that shows one or more page images side by side. Each page gets a
 * BitmapRegionDecoder, and once zoom passes 1.5 the visible 256-pixel tiles are re-rendered at the
 * current zoom with vector glyphs drawn on them. setImageSources starts one BitmapInitTask per
 * page; each waits on metricsLatch, which the first pre-draw pass releases, then passes its
 * decoder to onDecoderReady, which works out that page's fit scale. The first onDraw with all
 * decoders present builds the tile grid. Matrix, scale and pan callbacks drive tile loading,
 * cancelling and recycling, and report the visible area, zoom and page-bar state as local
 * broadcasts. onDraw layers tiles, zone outlines, a blinking enrichment highlight, icons and a
 * search overlay, all mapped from content coordinates through zoneScale and zoomScale.
 */
package com.velrotor.reader.utilities.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.IconZone;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.Compat;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A zoomable image view that uses BitmapRegionDecoder to decompose the image into <code>TILE_SIZE</code> tiles,
 * loaded as required when zooming/scrolling.
 */
public class SpreadRecyclingImageView extends PhotoView {

    private static final String TAG = SpreadRecyclingImageView.class.getSimpleName();

    /**
     * Edge length in source pixels of a tile before zoom scaling; the last tile in each row or
     * column takes the remainder, so a 600-pixel-wide page gets columns 0-256, 256-512 and
     * 512-600.
     */
    private static final int TILE_SIZE = 256;

    /**
     * Tile grid for all pages, built once in onDraw by createTiles; it stays null until every
     * decoder is ready, so each user checks it for null first.
     */
    private List<Tile> tiles;
    /**
     * View bounds from the first pre-draw pass, or the display size if a decoder arrives first;
     * used for tile visibility tests and the zoom percentages.
     */
    private Rect viewRect;
    /**
     * Set by setIsShowing and read by restartBlinkIfShowing, so the blink only restarts while the
     * view is marked as showing.
     */
    private boolean showing;

    private Paint bitmapPaint;
    private Paint debugPaint;
    private Paint iconPaint;

    /**
     * One entry per page, split from a '+'-separated list; its length is the page count used
     * throughout.
     */
    private String[] imageSources;
    private String[] vectorSources;

    /**
     * Page index to decoder. Sorted keys let getRectsFromDecoders lay pages out left to right in
     * index order, and the map size is compared with the page count to tell when all pages are
     * ready.
     */
    private Map<Integer, BitmapRegionDecoder> decoders;
    private LocalBroadcastManager broadcastManager;
    private GlyphCache glyphCache;

    private boolean debugEnabled;
    /**
     * Current zoom as reported by the scale callbacks, where 1 is the fitted view; tiles are only
     * rendered above 1.5.
     */
    private float zoomScale = 1.0f;
    /**
     * Zoom at the end of the previous gesture; onScaleEnded uses it to decide whether re-rendered
     * tiles fade in.
     */
    private float previousScale = 1.0f;
    /**
     * Factor from content coordinates to unzoomed display coordinates; -1 means not yet computed,
     * and onDraw fills it once the drawable has a size.
     */
    private float zoneScale = -1;
    private int tabThreshold;

    // content dimensions for rendering words using scaling
    private int contentWidth;
    private int contentHeight;

    private List<Zone> zones;

    /**
     * Stops updateZoomScale from sending a hide broadcast on every scale step of one gesture;
     * reset when the gesture ends.
     */
    private boolean pageBarHidden;
    /**
     * Counted down once by the pre-draw listener; init tasks block on it so that viewRect is
     * normally measured before onDecoderReady reads it.
     */
    private CountDownLatch metricsLatch = new CountDownLatch(1);
    /**
     * Fit scale per page index, written by onDecoderReady and multiplied into every tile mapping;
     * the array holds two entries.
     */
    private float[] imageScale = new float[]{1, 1};
    /**
     * Width in source pixels of the first page's bounds, taken when the tiles are created; -1
     * before that.
     */
    private float baseWidth = -1;

    /**
     * Search hits keyed by page number. A non-null map turns on the search overlay and, without
     * hardware clip-path support, a software layer.
     */
    private HashMap<Integer, List<Word>> wordsByPage;
    private ValueAnimator blinkAnimator;
    private float blinkAlpha;
    private boolean blinking = false;
    private Zone clickZone;
    private Bitmap iconBitmap;
    private Bitmap spreadIconBitmap;
    /**
     * Reused by drawIcon for each icon, so it is reset with setScale before every draw.
     */
    private Matrix iconMatrix;

    public SpreadRecyclingImageView(Context context) {
        super(context);
        // A TreeMap keeps page indices sorted, which getRectsFromDecoders relies on to place pages
        // in order.
        decoders = new TreeMap<Integer, BitmapRegionDecoder>();
        debugEnabled = Application.getAppResources().getBoolean(R.bool.spread_debug);
        init(context);
    }

    public SpreadRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        decoders = new TreeMap<Integer, BitmapRegionDecoder>();
        debugEnabled = Application.getAppResources().getBoolean(R.bool.spread_debug);
        init(context);
    }

    /**
     * Shared setup for both constructors: one-shot measuring of the view, touch threshold, glyph
     * cache, broadcast manager, gesture listeners and the blink animator.
     */
    protected void init(Context context) {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so only the first pre-draw pass sets viewRect and
                // releases the latch.
                getViewTreeObserver().removeOnPreDrawListener(this);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();

                viewRect = new Rect(0, 0, width, height);
                L.info(TAG, "Got display metrics");
                // Releases every BitmapInitTask blocked in initDecoder so it can go on to return
                // its decoder.
                metricsLatch.countDown();

                return true;
            }
        });

        // Touch threshold of 48dp in pixels
        tabThreshold = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);

        // The glyph cache is only created when the context is an Activity, because it is obtained
        // through the Activity's fragment manager; otherwise glyphCache stays null.
        if (context instanceof Activity) {
            //Setup cache to hold vector glyphs
            GlyphCache.GlyphCacheParams cacheParams = new GlyphCache.GlyphCacheParams();
            cacheParams.cacheSize = 6;
            glyphCache = GlyphCache.getInstance(((Activity) context).getFragmentManager(), cacheParams);
        }

        broadcastManager = LocalBroadcastManager.getInstance(context);
        setupListeners();

        iconMatrix = new Matrix();

        // Values run 0 to 1 and back to 0 over the configured duration; each step is stored in
        // blinkAlpha, which drawEnrichments uses as a multiplier on outline alpha.
        blinkAnimator = ValueAnimator.ofFloat(0, 1, 0);
        blinkAnimator.setDuration(Application.getAppResources().getInteger(R.integer.show_enrichment_blink_ms));
        blinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Set on every update so drawEnrichments draws only while the animation runs.
                blinking = true;
                blinkAlpha = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag and redrawing removes the enrichment outlines once the blink
                // finishes.
                blinking = false;
                invalidate();
            }
        });
    }

    /**
     * Connects PhotoView callbacks to this view: matrix changes load tiles, ongoing scaling
     * updates zoomScale and cancels tasks, the end of a scale re-renders tiles, panning sends a
     * zoom broadcast, and keys go to handleKeyEvent.
     */
    private void setupListeners() {
        setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void a(RectF rect) {
                loadVisibleTiles(rect);
            }
        });

        setOnScaleListener(new PhotoViewAttacher.OnScaleListener() {
            @Override
            public void a(float scaleFactor, float focusX, float focusY) {
                updateZoomScale(scaleFactor);
            }
        });

        setOnScaledListener(new PhotoViewAttacher.OnScaledListener() {
            @Override
            public void a(float scaleFactor, float focusX, float focusY, boolean isDoubleTap) {
                // Reset before onScaleEnded so the next zoom gesture may send a hide broadcast
                // again.
                pageBarHidden = false;
                onScaleEnded(scaleFactor, focusX, focusY, isDoubleTap);
                // Updated after onScaleEnded, so onScaleEnded still sees the scale from the
                // previous gesture when choosing tile alpha.
                previousScale = scaleFactor;
            }
        });
        setOnPannedListener(new PhotoViewAttacher.OnPannedListener() {
            @Override
            public void a() {
                onPanned();
            }
        });

        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
    }

    /**
     * Runs on each matrix change. It starts a tile task for each visible tile that has no bitmap
     * and is not already loading, and recycles the bitmaps of tiles that have left viewRect.
     */
    private void loadVisibleTiles(RectF visibleRect) {
        // Nothing loads until the tiles exist, while zoom is 1.5 or lower, or when f() returns
        // true.
        if (tiles == null || zoomScale <= 1.5f || f()) return;

        long start = System.currentTimeMillis();
        for (Tile tile : tiles) {
            if (isTileVisible(tile)) {
                if (!tile.loading && tile.bitmap == null) {
                    // Starting at 0 makes fadeTileIn ramp the new tile up over the next frames.
                    tile.alpha = 0; // Force fade-in in draw()
                    // Decode scale is zoom times the page fit scale, e.g. zoom 2.0 on a page
                    // fitted at 0.5 renders the tile at 1.0 of its source pixels.
                    BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.page), tile, zoomScale * imageScale[tile.page]);
                    task.executeOnExecutor(SpreadAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else if (tile.bitmap != null) {
                // Recycling frees the pixel memory of an off-screen tile; it is decoded again when
                // it becomes visible.
                tile.bitmap.recycle();
                tile.bitmap = null;
            }
        }
    }

    /**
     * A pan only reports the new visible area; tile loading for the pan comes from the
     * matrix-change callback.
     */
    private void onPanned() {
        RectF displayRect = getDisplayRect();
        sendZoomBroadcast(displayRect, AbstractTracker.ZoomMethod.Pan);
    }

    /**
     * Runs on each scale step of a gesture. It hides the page bar once per gesture when zooming
     * above 1, and cancels pending tile tasks because they were started with a scale that is now
     * stale.
     */
    private void updateZoomScale(float scaleFactor) {
        zoomScale = scaleFactor;

        // remove page bar when zooming
        if ((scaleFactor > 1) && (!pageBarHidden)) {
            pageBarHidden = true;
            sendPageBarBroadcast(scaleFactor);
        }

        if (tiles != null) {
            // Cancel load if in process.
            for (Tile tile : tiles) {
                // Cancelling clears the task's tile reference and loading flag, so the finished
                // result is dropped, and the tile can be requested again in onScaleEnded.
                if (tile.task != null) {
                    BitmapTileTask task = tile.task.get();
                    if (task != null) {
                        task.cancel();
                    }
                }
            }
        }
    }

    /**
     * Runs when a gesture ends, and from onDraw when tiles are created while already zoomed. It
     * broadcasts the new zoom and page-bar state, cancels all tile tasks, then re-requests every
     * visible tile at the new scale above 1.5, recycles the rest, and redraws.
     */
    private void onScaleEnded(final float scale, final float x, final float y, boolean isDoubleTap) {
        L.debug(TAG, "Scale change ended: " + scale + " x:" + x + ", y:" + y);
        zoomScale = scale;

        AbstractTracker.ZoomMethod zoomMethod = isDoubleTap ? AbstractTracker.ZoomMethod.Doubletap : AbstractTracker.ZoomMethod.Pinch;
        RectF displayRect = getDisplayRect();

        sendZoomBroadcast(displayRect, zoomMethod);
        sendPageBarBroadcast(scale);

        if (tiles != null) {
            for (Tile tile : tiles) {

                // Cancel draw if in process.
                if (tile.task != null) {
                    BitmapTileTask task = tile.task.get();
                    if (task != null) {
                        task.cancel();
                    }
                }

                // Above 1.5, tiles that already have a bitmap are re-requested too, since that
                // bitmap was rendered for the old scale; the old bitmap stays drawn until the new
                // one arrives.
                if (scale > 1.5f && isTileVisible(tile)) {
                    // Coming up from 1.5 or lower, tiles fade in from transparent; if tiles were
                    // already showing, they stay at full opacity while they are replaced.
                    if (previousScale < 1.5f) {
                        tile.alpha = 0;
                    } else {
                        tile.alpha = 255;
                    }
                    BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.page), tile, zoomScale * imageScale[tile.page]);
                    task.executeOnExecutor(SpreadAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else if (tile.bitmap != null) {
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }

            }
            invalidate();
        }
    }

    /**
     * Only key-up events are handled; the return value tells the key listener whether the key was
     * consumed.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_SPACE:
                    Intent nextIntent = new Intent();
                    nextIntent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                    broadcastManager.sendBroadcast(nextIntent);
                    return true;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                    // This local shadows the field: the digit key gives a target of 1 to 6, e.g.
                    // KEYCODE_3 minus KEYCODE_0 is 3.
                    int zoomScale = event.getKeyCode() - KeyEvent.KEYCODE_0;
                    // When the target is above getScale(), a(...) also gets the point from
                    // getZoomPoint; otherwise the two-argument form is used.
                    if (zoomScale > getScale()) {
                        PointF zoomTo = getZoomPoint();
                        a(zoomScale, zoomTo.x, zoomTo.y, true);
                    } else {
                        a(zoomScale, true);
                    }
                    return true;
                case KeyEvent.KEYCODE_MINUS:
                    PointF zoomPoint = getZoomPoint();
                    // Below 1.1 the field zoomScale is doubled, otherwise multiplied by 1.75, e.g.
                    // 1.0 becomes 2.0 and 2.0 becomes 3.5; the zoom point is passed only when both
                    // its coordinates are positive.
                    if (this.zoomScale < 1.1f) {
                        a(this.zoomScale * 2.0f, zoomPoint.x, zoomPoint.y, true);

                    } else if (zoomPoint.x > 0 && zoomPoint.y > 0) {
                        a(this.zoomScale * 1.75f, zoomPoint.x, zoomPoint.y, true);
                    } else {
                        a(this.zoomScale * 1.75f, true);
                    }
                    return true;
                case KeyEvent.KEYCODE_SLASH:
                    // Slash passes half the current zoomScale.
                    a(this.zoomScale * 0.5f, true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down are consumed only when zoomed above 1.0; otherwise they fall
                    // through and the method returns false.
                    if (this.zoomScale > 1.0f) {
                        a(0, -1800);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (this.zoomScale > 1.0f) {
                        a(0, 1800);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Ctrl+Left is left unconsumed. Left otherwise passes a horizontal offset to
                    // a(...) when zoomed above 1.1 without Alt, and sends the previous-spread
                    // broadcast in every other case.
                    if (event.isCtrlPressed()) return false;
                    if (this.zoomScale > 1.1f && !event.isAltPressed()) {
                        a(-1800, 0);
                        return true;
                    } else {
                        Intent prevIntent = new Intent();
                        prevIntent.setAction("com.velrotor.reader.action.PREVIOUS_SPREAD");
                        broadcastManager.sendBroadcast(prevIntent);
                        return true;
                    }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Mirrors the left key without the Ctrl check: it passes a horizontal offset
                    // when zoomed above 1.1 without Alt, and otherwise sends next-spread.
                    if (this.zoomScale > 1.1f && !event.isAltPressed()) {
                        a(1800, 0);
                        return true;
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Returns the display position of the first box of the first word found, taking pages in the
     * HashMap's iteration order, which is unspecified. It returns (0,0) when there are no words or
     * no box. On spreads, odd page numbers count as the right page, and contentWidth is added to
     * the box x before scaling by scaleX.
     */
    private PointF getZoomPoint() {
        PointF zoomPoint = new PointF(0, 0);

        if (wordsByPage != null && wordsByPage.size() > 0) {
            for (Integer pageNumber : wordsByPage.keySet()) {
                int pageNum = (getPageCount() > 1) ? pageNumber % 2 : 0;
                List<Word> wordList = wordsByPage.get(pageNumber);
                if (wordList != null && wordList.size() > 0) {
                    Word area = wordList.get(0);
                    float scaleX = (float) contentWidth / (float) area.getPageWidth();
                    float scaleY = (float) contentHeight / (float) area.getPageHeight();

                    List<WordBox> boxes = area.getBoxes();
                    if (boxes != null && boxes.size() > 0 && boxes.get(0) != null) {
                        int pageOffset = pageNum > 0 ? contentWidth : 0;
                        float x1 = (boxes.get(0).getX1() + pageOffset);
                        float y1 = boxes.get(0).getY1();

                        float scaledX = x1 * scaleX;
                        float scaledY = y1 * scaleY;

                        zoomPoint = toDisplayCoordinates(scaledX, scaledY, zoneScale);
                        break;
                    }
                }
            }
        }
        return zoomPoint;
    }

    /**
     * Reports the visible part of the image as 0-100 percentages of the displayed image. E.g. a
     * display rect with left -500 and width 2000, and a viewRect from 0 to 1000, give topLeftX (0
     * + 500) * 100 / 2000 = 25 and bottomRightX 75. Clamping covers an image smaller than the
     * view. The zoom is sent as an integer percent, e.g. 1.75 becomes 175. viewRect must already
     * be set.
     */
    private void sendZoomBroadcast(RectF displayRect, AbstractTracker.ZoomMethod zoomMethod) {
        if (displayRect != null) {

            float vRWidth = (displayRect.right - displayRect.left);
            float vRHeight = (displayRect.bottom - displayRect.top);

            int topLeftX = (int) (((viewRect.left - displayRect.left) * 100) / vRWidth);
            int topLeftY = (int) (((viewRect.top - displayRect.top) * 100) / vRHeight);
            int bottomRightX = (int) (((viewRect.right - displayRect.left) * 100) / vRWidth);
            int bottomRightY = (int) (((viewRect.bottom - displayRect.top) * 100) / vRHeight);

            topLeftX = (topLeftX < 0) ? 0 : topLeftX;
            topLeftX = (topLeftX > 100) ? 100 : topLeftX;

            topLeftY = (topLeftY < 0) ? 0 : topLeftY;
            topLeftY = (topLeftY > 100) ? 100 : topLeftY;

            bottomRightX = (bottomRightX < 0) ? 0 : bottomRightX;
            bottomRightX = (bottomRightX > 100) ? 100 : bottomRightX;

            bottomRightY = (bottomRightY < 0) ? 0 : bottomRightY;
            bottomRightY = (bottomRightY > 100) ? 100 : bottomRightY;

            Intent intent = new Intent();
            intent.setAction("com.velrotor.reader.action.ZOOMED_SPREAD");
            intent.putExtra("extra_top_left_x_percentage", topLeftX);
            intent.putExtra("extra_top_left_y_percentage", topLeftY);
            intent.putExtra("extra_bottom_right_x_percentage", bottomRightX);
            intent.putExtra("extra_bottom_right_y_percentage", bottomRightY);
            intent.putExtra("extra_zoom_scale", (int) (zoomScale * 100));
            intent.putExtra("extra_zoom_method", zoomMethod);
            // True only when more than one image source is set.
            intent.putExtra("extra_zoom_on_spread", (imageSources != null && imageSources.length > 1));

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Hides the page bar above zoom 1 and shows it at 1 or below.
     */
    private void sendPageBarBroadcast(float scaleFactor) {
        if (scaleFactor > 1) {
            Intent intent = new Intent();
            intent.setAction("com.velrotor.reader.action.HIDE_PAGE_BAR");
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.velrotor.reader.action.SHOW_PAGE_BAR");
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With search words set, the overlays are only drawn when clipping is supported
        // or the view uses a software layer
        if ((!SystemUtil.supportsHardwareClipPath()) && getLayerType() != View.LAYER_TYPE_SOFTWARE && wordsByPage != null)
            return;

        // Paints are created lazily here as well as in the filter setters, because either may run
        // first.
        initPaints();
        if (allDecodersReady() && getWidth() != 0 && getHeight() != 0) {
            // Tile creation waits for the first draw with all decoders ready and a laid-out view,
            // so the bounds cover every page.
            if (tiles == null) {
                List<Rect> bounds = getRectsFromDecoders();
                if (bounds.size() > 0) {
                    baseWidth = bounds.get(0).width();
                }
                // Only perform init task if it hasn't already been done
                createTiles(bounds);
                // If the view is already zoomed when tiles appear, onScaleEnded runs at once to
                // request tiles; this also sends zoom and page-bar broadcasts as a double-tap.
                if (zoomScale > 1) {
                    onScaleEnded(zoomScale, 0, 0, true);
                }
            }
            // zoneScale is computed once, after the drawable has a size; with the debug preference
            // set, zoomToInitial is called first.
            if (zoneScale < 0 && hasValidDrawable()) {
                if(DebugPrefsUtilKt.isSpreadLandscapeSinglePageZoomed()) {
                    zoomToInitial();
                }
                zoneScale = calculateZoneScale();
            }
            drawTiles(canvas);
            if (Application.getAppResources().getBoolean(R.bool.show_hit_zone_click)) {
                drawZoneOutline(canvas, clickZone, 1);
            }
            // The overlay clips the canvas to everything outside the word boxes and never restores
            // it, so the enrichments, outlines and icons drawn after it are excluded from the
            // boxes too.
            drawSearchOverlay(canvas);

            // Read once into a local so both loops below use the same list.
            List<Zone> zs = zones;
            if (zs != null) {
                drawEnrichments(canvas);
                if (Application.getAppResources().getBoolean(R.bool.show_hit_zones)) {
                    for (Zone zone : zs) {
                        drawZoneOutline(canvas, zone, 1.0f);
                    }
                }
                // Icons are drawn only below zoom 1.6 and only once the drawable has a size.
                if (hasValidDrawable() && zoomScale < 1.6f) {
                    for (Zone zone : zs) {
                        if (zone instanceof IconZone) {
                            drawIcon(canvas, (IconZone) zone);
                        }
                    }
                }
            }
        } else {
            // Before all decoders are ready, only the search overlay is drawn over the plain
            // drawable.
            drawSearchOverlay(canvas);
        }
    }

    /**
     * True when the drawable reports a positive intrinsic width and height; zoneScale and icon
     * drawing wait on this.
     */
    private boolean hasValidDrawable() {
        return getDrawable().getIntrinsicHeight() > 0 &&
                getDrawable().getIntrinsicWidth() > 0;
    }

    /**
     * Draws only while a blink runs. If the zone count is within hotspot_limit times the page
     * count, each Enrichment is outlined; e.g. a limit of 10 on two pages allows 20 zones. Above
     * that, the whole page area is flashed as one rectangle built from the content corners, with a
     * second rectangle when there is more than one page.
     */
    protected void drawEnrichments(Canvas canvas) {
        if (blinking) {
            List<Zone> zs = zones;
            if (zs != null && zs.size() <= Application.getAppResources().getInteger(R.integer.hotspot_limit) * getPageCount()) {
                for (Zone zone : zs) {
                    if (zone instanceof Enrichment) {
                        drawZoneOutline(canvas, zone, blinkAlpha);
                    }
                }
            } else {
                String points = 0 + "," + 0 + "," +
                        contentWidth + "," + 0 + "," +
                        contentWidth + "," + contentHeight + "," +
                        0 + "," + contentHeight;
                Enrichment zone = new Enrichment(null, null, points, 0, null, 1);
                drawZoneOutline(canvas, zone, blinkAlpha);

                if (getPageCount() > 1) {
                    drawZoneOutline(canvas, new Enrichment(null, null, points, 1, null, 1), blinkAlpha);
                }
            }
        }
    }

    protected void drawIcon(Canvas canvas, IconZone zone) {
        if (zone != null) {
            // On spreads, an odd page number means the right page, which is shifted right by
            // contentWidth; a single page is never shifted.
            int pageNum = (getPageCount() > 1) ? zone.getPage() % 2 : 0;

            //Get center coordinates within the context of both pages;
            PointF iconCenter = getIconCenter(zone);
            if (iconCenter != null) {
                iconCenter.x += pageNum > 0 ? contentWidth : 0;

                PointF coordinates = toDisplayCoordinates(iconCenter.x, iconCenter.y, zoneScale);
                // center icon on zone center
                coordinates.x -= (iconBitmap.getWidth() / 2) * zoomScale;
                coordinates.y -= (iconBitmap.getHeight() / 2) * zoomScale;

                iconMatrix.setScale(zoomScale, zoomScale);
                iconMatrix.postTranslate(coordinates.x, coordinates.y);

                // Icons fade as zoom rises: 120 at zoom 1.0, 120 / 2.25 = 53 at zoom 1.5.
                int alpha = (int) (120f / (zoomScale * zoomScale));
                iconPaint.setAlpha(alpha);

                // Articles that span more than one page get the spread icon.
                if (zone.getArticle().getPages().size() > 1) {
                    canvas.drawBitmap(spreadIconBitmap, iconMatrix, iconPaint);
                } else {
                    canvas.drawBitmap(iconBitmap, iconMatrix, iconPaint);
                }
            }
        }
    }

    /**
     * Only zones with exactly five points get an icon. Width comes from the x of the first two
     * points and height from the y of the second and third, e.g. (10,20), (110,20), (110,80) give
     * the centre (60,50).
     */
    private PointF getIconCenter(IconZone zone) {
        List<PointF> points = zone.getPoints();
        if (points.size() != 5) return null;

        float width = (points.get(1).x - points.get(0).x);
        float height = (points.get(2).y - points.get(1).y);
        return new PointF((width / 2) + points.get(0).x, points.get(0).y + (height / 2));
    }

    /**
     * Draws each tile that has a bitmap, stretched into its mapped display rect with its current
     * alpha. Because the whole bitmap is scaled into the rect, a bitmap rendered for an earlier
     * zoom still lines up. In debug mode it also draws outlines, loading markers and bounds
     * labels.
     */
    protected void drawTiles(Canvas canvas) {
        int numDrawn = 0;
        int bytes = 0;

        for (Tile tile : tiles) {
            if (tile.bitmap != null) {
                numDrawn++;
                bytes += tile.getByteCount();

                // The fade step runs before setAlpha, so the raised alpha is used in this frame.
                fadeTileIn(tile);
                bitmapPaint.setAlpha(tile.alpha);
                RectF mappedRect = mapRect(tile.bounds, imageScale[tile.page]);
                Rect drawRect = toRect(mappedRect);
                canvas.drawBitmap(tile.bitmap, null, drawRect, bitmapPaint);
                if (debugEnabled) {
                    canvas.drawRect(drawRect, debugPaint);
                }
            } else if (tile.loading && debugEnabled) {
                RectF mappedRect = mapRect(tile.bounds, imageScale[tile.page]);
                Rect drawRect = toRect(mappedRect);
                canvas.drawText("LOADING", drawRect.left + 5, drawRect.top + 35, debugPaint);
            }

            if (debugEnabled) {
                if (tile.pageOffset > 0) {
                    debugPaint.setColor(Color.YELLOW);
                } else {
                    debugPaint.setColor(Color.RED);
                }
                RectF mappedRect = mapRect(tile.bounds, imageScale[tile.page]);
                Rect drawRect = toRect(mappedRect);
                canvas.drawText(" RECT " + tile.bounds.left + "," + tile.bounds.top + "," + tile.bounds.right + "," + tile.bounds.bottom, drawRect.left + 5, drawRect.top + 15, debugPaint);
            }
        }
    }

    /**
     * With no image sources the page count is 1, so one decoder is enough.
     */
    private boolean allDecodersReady() {
        return decoders.size() >= getPageCount();
    }

    private int getPageCount() {
        return imageSources != null ? imageSources.length : 1;
    }

    /**
     * Places pages side by side in key order at y 0, each starting where the previous one ends,
     * e.g. widths 1000 and 1200 give [0,1000) and [1000,2200).
     */
    private List<Rect> getRectsFromDecoders() {
        List<Rect> bounds = new ArrayList<Rect>(decoders.size());
        Iterator<Integer> iterator = decoders.keySet().iterator();
        int x = 0;
        int y = 0;
        while (iterator.hasNext()) {
            BitmapRegionDecoder decoder = decoders.get(iterator.next());
            bounds.add(new Rect(x, y, decoder.getWidth() + x, y + decoder.getHeight()));
            x += decoder.getWidth();
        }
        return bounds;
    }

    /**
     * Maps the tile to display space, truncates it to integers and tests it against viewRect; it
     * is false before viewRect exists. intersect changes only the fresh Rect.
     */
    private boolean isTileVisible(Tile tile) {
        RectF rect = mapRect(tile.bounds, imageScale[tile.page]);
        Rect intersected = toRect(rect);
        return viewRect != null && intersected.intersect(viewRect);
    }

    /**
     * Alpha rises by 12 per draw, so a tile at 0 reaches 255 on its 22nd draw (21 steps give 252,
     * then it is clamped). While below 255 a Runnable calling invalidate is passed to Compat.a; at
     * 255 none is passed.
     */
    protected void fadeTileIn(Tile tile) {
        if (tile.alpha < 255) {
            tile.alpha += 12;
            if (tile.alpha > 255) tile.alpha = 255;
            Compat.a(this, new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    private RectF mapRect(Rect rect, float imageScale) {
        return mapRectF(toRectF(rect), imageScale);
    }

    private RectF mapRectF(RectF rect, float imageScale) {
        PointF topLeft = mapPoint(new PointF(rect.left, rect.top), imageScale);
        PointF bottomRight = mapPoint(new PointF(rect.right, rect.bottom), imageScale);
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    private RectF toRectF(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    private Rect toRect(RectF rectF) {
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    public final PointF mapPoint(PointF point, float imageScale) {
        return mapCoordinates(point.x, point.y, imageScale);
    }

    /**
     * Maps spread-space source pixels to screen pixels with the page's fit scale. initialOffset is
     * zero for page 0; for another page it lines that page up with where page 0 ends. E.g.
     * baseWidth 1000, imageScale[0] 0.5, page scale 0.4, zoom 1 and left 0 put a tile at x 1000 at
     * 400 + 100 = 500, the right edge of page 0.
     */
    public final PointF mapCoordinates(float x, float y, float imageScale) {
        RectF displayRect = getDisplayRect();
        float baseX = displayRect.left;
        float baseY = displayRect.top;
        float initialOffset = (this.imageScale[0] - imageScale) * (baseWidth * zoomScale); // maps coordinates back to first page

        float mappedX = x * zoomScale * imageScale + baseX + initialOffset;
        float mappedY = y * zoomScale * imageScale + baseY;
        return new PointF(mappedX, mappedY);
    }

    /**
     * Unlike mapCoordinates, this applies no per-page correction. It is used with zoneScale for
     * content-space zones, words and icons, where the right page is already shifted by
     * contentWidth.
     */
    public final PointF toDisplayCoordinates(float x, float y, float imageScale) {
        RectF displayRect = getDisplayRect();
        float baseX = displayRect.left;
        float baseY = displayRect.top;

        float mappedX = x * zoomScale * imageScale + baseX;
        float mappedY = y * zoomScale * imageScale + baseY;
        return new PointF(mappedX, mappedY);
    }

    /**
     * Counts tiles per page by growing multiples of TILE_SIZE until they cover the size, e.g.
     * width 600 gives 256, 512 and then 768, so 3 columns. Tiles are added column by column. The
     * method is synchronized and checks for null, so the grid is built only once.
     */
    private synchronized void createTiles(List<Rect> bounds) {
        if (tiles == null) {
            for (int i = 0; i < bounds.size(); i++) {
                Rect bound = bounds.get(i);
                int xTiles = 1, yTiles = 1;

                int tileSize = TILE_SIZE;
                while (tileSize < bound.right - bound.left) {
                    xTiles++;
                    tileSize = TILE_SIZE * xTiles;
                }
                tileSize = TILE_SIZE;
                while (tileSize < bound.bottom - bound.top) {
                    yTiles++;
                    tileSize = TILE_SIZE * yTiles;
                }
                // Capacity is estimated from the first page's counts times the page count; the
                // list grows if later pages need more.
                if (tiles == null) tiles = new ArrayList<Tile>(xTiles * yTiles * bounds.size());

                for (int x = 0; x < xTiles; x++) {
                    for (int y = 0; y < yTiles; y++) {
                        Tile tile = new Tile();
                        tile.page = i;
                        // The page's left edge in spread space, which getOffsetBounds subtracts to
                        // get page-local coordinates for decodeRegion.
                        tile.pageOffset = bound.left;
                        tile.bounds = new Rect(
                                x * TILE_SIZE + bound.left,
                                y * TILE_SIZE + bound.top,
                                x < xTiles - 1 ? (x + 1) * TILE_SIZE + bound.left : bound.right,
                                y < yTiles - 1 ? (y + 1) * TILE_SIZE + bound.top : bound.bottom
                        );
                        tiles.add(tile);
                    }
                }
            }
        }
    }

    /**
     * Image and vector lists are split on '+'. A page with no matching vector entry gets null, and
     * one init task runs per image.
     */
    public void setImageSources(String imageFilenames, String vectorFilenames) {
        imageSources = imageFilenames.split("\\+");
        vectorSources = vectorFilenames.split("\\+");
        for (int i = 0; i < imageSources.length; i++) {
            BitmapInitTask task = new BitmapInitTask(this, imageSources[i], vectorSources.length > i ? vectorSources[i] : null, i);
            task.execute();
        }
    }

    public Pair<String[], String[]> getImageSource() {
        return new Pair<String[], String[]>(imageSources, vectorSources);
    }

    /**
     * Runs from onPostExecute. If the latch timed out before layout, viewRect falls back to the
     * display size. The fit scale is the smaller of half-or-full view width over image width and
     * view height over image height; e.g. a 2000x1200 view, two pages and a 1000x1500 image give
     * min(1.0, 0.8) = 0.8.
     */
    protected void onDecoderReady(BitmapRegionDecoder decoder, int width, int height, int index) {
        decoders.put(index, decoder);
        if(viewRect == null) {
            viewRect = new Rect(0, 0, Application.getAppResources().getDisplayMetrics().widthPixels,
                    Application.getAppResources().getDisplayMetrics().heightPixels);
        }
        float xScale = ((float) viewRect.right / (float) getPageCount()) / (float) width;
        float yScale = (float) viewRect.bottom / (float) height;
        imageScale[index] = Math.min(yScale, xScale);
        if (allDecodersReady()) {
            redraw();
        }
    }

    private void redraw() {
        invalidate();
    }

    public float[] getImageScale() {
        return imageScale;
    }

    /**
     * Zones are in content coordinates, where each page is width wide and the right page sits at x
     * plus width; the dimensions also feed zoneScale and the overlays.
     */
    public void setZones(List<Zone> zoneList, int width, int height) {
        zones = zoneList;
        contentWidth = width;
        contentHeight = height;
    }

    /**
     * The layer change is posted so it runs on the view's handler thread. Without an attached
     * handler, only the field is set and nothing is redrawn.
     */
    public void setWordsByPage(final HashMap<Integer, List<Word>> wordsByPage) {
        this.wordsByPage = wordsByPage;
        final Handler handler = getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!SystemUtil.supportsHardwareClipPath()) {
                        if (SpreadRecyclingImageView.this.wordsByPage != null)
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        else
                            setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                    invalidate();
                }
            });
        }
    }

    /**
     * Blinks only when showing, a drawable is set, the resource flag is on and the network is
     * connected.
     */
    public void setIsShowing(boolean isShowing) {
        showing = isShowing;
        if (showing && getDrawable() != null && getResources().getBoolean(R.bool.show_enrichment_blinks) && NetworksUtilityKt.isNetworkConnected()) {
            startBlink();
        }
    }

    public void restartBlinkIfShowing() {
        if (showing && getResources().getBoolean(R.bool.show_enrichment_blinks) && NetworksUtilityKt.isNetworkConnected()) {
            startBlink();
        }
    }

    protected void startBlink() {
        // Cancelling first restarts a running blink from 0; ValueAnimator.cancel also calls
        // onAnimationEnd, which briefly clears the blinking flag.
        blinkAnimator.cancel();
        blinkAnimator.start();
    }

    /**
     * Passes computeInitialZoneScale and the point (0,0) to a(...), with false as the last
     * argument.
     */
    public void zoomToInitial() {
        PointF zeroPoint = new PointF(0, 0);
        a(computeInitialZoneScale(), zeroPoint.x, zeroPoint.y, false);
    }

    /**
     * The same filter goes on the view and on bitmapPaint so the drawable and the tiles match.
     * Saturation 0 first makes the image grey, and the concatenated matrix then negates each
     * colour channel with its own offset.
     */
    public void setNightMode(boolean on) {
        if (on) {
            initPaints();
            ColorMatrix invertMatrix = new ColorMatrix();
            invertMatrix.setSaturation(0.0f);
            invertMatrix.postConcat(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 200,
                    0, -1, 0, 0, 10,
                    0, 0, -1, 0, 10,
                    0, 0, 0, 1, 0
            }));
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(invertMatrix);
            setColorFilter(filter);
            if (bitmapPaint != null) bitmapPaint.setColorFilter(filter);
        } else {
            setColorFilter(null);
            if (bitmapPaint != null) bitmapPaint.setColorFilter(null);
        }
    }

    /**
     * Each RGB channel is multiplied by brightness and contrast is added, e.g. 0.8 and 20 turn 200
     * into 180; alpha is unchanged. This replaces any night-mode filter.
     */
    public void setBrightnessFilter(float brightness, int contrast) {
        initPaints();
        float[] array = new float[]{
                brightness, 0, 0, 0, contrast,
                0, brightness, 0, 0, contrast,
                0, 0, brightness, 0, contrast,
                0, 0, 0, 1, 0};
        ColorMatrix colorMatrix2 = new ColorMatrix(array);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix2);
        setColorFilter(filter);
        if (bitmapPaint != null) bitmapPaint.setColorFilter(filter);
    }

    public void setIconBitmaps(Bitmap bitmap, Bitmap bitmap2) {
        iconBitmap = bitmap;
        spreadIconBitmap = bitmap2;
    }

    /**
     * Safe to call repeatedly: each paint is created only once, and debugPaint only in debug
     * builds. SRC_IN tints the opaque icon pixels with the accent colour.
     */
    protected void initPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
        }

        if (debugPaint == null && debugEnabled) {
            debugPaint = new Paint();
            debugPaint.setTextSize(18);
            debugPaint.setColor(Color.MAGENTA);
            debugPaint.setStyle(Paint.Style.STROKE);
        }

        if (iconPaint == null) {
            iconPaint = new Paint();
            iconPaint.setAntiAlias(true);
            iconPaint.setFilterBitmap(true);
            iconPaint.setDither(true);
            iconPaint.setColorFilter(new
                    PorterDuffColorFilter(Application.getAppResources().getColor(R.color.theme_accent_1_dark),
                    PorterDuff.Mode.SRC_IN));
        }
    }

    public int getTabThreshold() {
        return tabThreshold;
    }

    /**
     * The click zone is outlined in onDraw only when show_hit_zone_click is on.
     */
    public void setClickZone(Zone zone) {
        clickZone = zone;
        invalidate();
    }

    /**
     * Fills the zone polygon with the hit-zone colour; a new Paint uses the default fill style.
     * Alpha is the configured overlay alpha times additionalAlpha, e.g. 100 * 0.5 = 50. Right-page
     * points are shifted by contentWidth and mapped with zoneScale, and zones with no points are
     * skipped.
     */
    public void drawZoneOutline(Canvas canvas, Zone zone, float additionalAlpha) {
        if (zone != null) {

            Paint zonePaint = new Paint();
            zonePaint.setColor(Application.getAppResources().getColor(R.color.hit_zone_click));
            int alpha = (int) (Application.getAppResources().getInteger(R.integer.alpha_hit_zone_overlay) * additionalAlpha);
            zonePaint.setAlpha(alpha);

            int pageNum = (getPageCount() > 1) ? zone.getPage() % 2 : 0;

            List<PointF> points = zone.getPoints();
            if (points.size() != 0) {

                PointF firstPoint = new PointF(points.get(0).x, points.get(0).y);
                firstPoint.x += pageNum > 0 ? contentWidth : 0;

                PointF zoomTo = toDisplayCoordinates(firstPoint.x, firstPoint.y, zoneScale);

                Path path = new Path();
                path.moveTo(zoomTo.x, zoomTo.y);

                for (int i = 1; i < points.size(); i++) {
                    PointF point = new PointF(points.get(i).x, points.get(i).y);
                    point.x += pageNum > 0 ? contentWidth : 0;

                    PointF drawPoint = toDisplayCoordinates(point.x, point.y, zoneScale);
                    path.lineTo(drawPoint.x, drawPoint.y);
                }
                canvas.drawPath(path, zonePaint);
            }
        }
    }

    /**
     * Builds one path of rounded rects around every word box, padded by 10 horizontally and 5
     * vertically in page units before scaling, then clips the path out and darkens the rest. An
     * empty map gives an empty path, which darkens the whole view. Right-page boxes are shifted by
     * contentWidth after scaling.
     */
    protected void drawSearchOverlay(Canvas canvas) {
        if (wordsByPage != null) {

            Path path = new Path();

            if (wordsByPage.size() > 0 && getDisplayRect() != null) {
                for (Integer pageNumber : wordsByPage.keySet()) {
                    int pageNum = (getPageCount() > 1) ? pageNumber % 2 : 0;

                    List<Word> wordList = wordsByPage.get(pageNumber);

                    for (Word area : wordList) {
                        float scaleX = (float) contentWidth / (float) area.getPageWidth();
                        float scaleY = (float) contentHeight / (float) area.getPageHeight();
                        List<WordBox> wordBoxes = area.getBoxes();

                        for (WordBox box : wordBoxes) {

                            float x1 = (box.getX1() - 10);
                            float y1 = (box.getY1() - 5); // avoid getting text from above into view
                            float x2 = (box.getX2() + 10);
                            float y2 = (box.getY2() + 5); // avoid getting text from below into view

                            float scaledX1 = (x1 * scaleX) + (pageNum > 0 ? contentWidth : 0);
                            float scaledY1 = y1 * scaleY;
                            float scaledX2 = (x2 * scaleX) + (pageNum > 0 ? contentWidth : 0);
                            float scaledY2 = (y2 * scaleY);


                            PointF point1 = toDisplayCoordinates(scaledX1, scaledY1, zoneScale);
                            PointF point2 = toDisplayCoordinates(scaledX2, scaledY2, zoneScale);

                            RectF rect = new RectF(point1.x, point1.y, point2.x, point2.y);
                            // The corner radius grows with zoom so corners look the same size on
                            // screen.
                            float cornerRadius = 3.0f * zoomScale;
                            path.addRoundRect(
                                    rect,
                                    cornerRadius,
                                    cornerRadius,
                                    Path.Direction.CW);
                        }
                    }
                }
            }

            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawARGB(getSearchOverlayAlpha(), 0, 0, 0);
        }
    }

    /**
     * Darkening fades as zoom rises: 100 at zoom 1, 25 at zoom 2.
     */
    private int getSearchOverlayAlpha() {
        float alpha = (float) 100 * (1 / (zoomScale * zoomScale));
        return (int) alpha;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public float getZoneScale() { return zoneScale; }

    /**
     * The display rect divided by zoomScale gives the unzoomed displayed size, which is then
     * divided by the content size. E.g. a 2000x1500 display at zoom 1 with 1000x800 content gives
     * min(2.0, 1.875) = 1.875.
     */
    private float calculateZoneScale() {
        RectF displayRect = getDisplayRect();
        float maxZoomedWidth = displayRect.width() / zoomScale;
        float maxZoomedHeight = displayRect.height() / zoomScale;

        float widthZone = maxZoomedWidth / (float) contentWidth;
        float heightZone = maxZoomedHeight / (float) contentHeight;

        // Map to the smaller scale, as otherwise image won't fit on screen in the dimension where it overflows
        float value = Math.min(widthZone, heightZone);

        L.info(TAG, "calculateZoneScale zoneScale = " + value);

        return value;
    }

    /**
     * In landscape with the debug preference on, returns the zoom that makes the first page fill
     * the view width, e.g. view 2000, baseWidth 1000 and fit 0.8 give 2.5; otherwise 1. It needs
     * viewRect and baseWidth, which onDraw has set before calling zoomToInitial.
     */
    private float computeInitialZoneScale() {
        if(Screen.isLandscape() && DebugPrefsUtilKt.isSpreadLandscapeSinglePageZoomed()) {
            float viewWidth = viewRect.right;
            return viewWidth / baseWidth / imageScale[0];
        }
        return 1.0f;
    }

    /**
     * One tile: bounds in spread source pixels, a bitmap rendered for a given zoom, and a fade
     * alpha. The loading flag is shared between the main thread and the worker. The task is held
     * weakly, so the tile does not keep a finished task alive.
     */
    private static class Tile {

        private Bitmap bitmap;
        private Rect bounds;
        private int alpha;
        private WeakReference<BitmapTileTask> task;
        private boolean loading;
        private int pageOffset;
        private int page;

        public int getByteCount() {
            return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
        }

        /**
         * Converts to page-local coordinates, e.g. bounds 1256-1512 on a page starting at 1000
         * become 256-512.
         */
        public Rect getOffsetBounds() {
            return new Rect(bounds.left - pageOffset, bounds.top, bounds.right - pageOffset, bounds.bottom);
        }
    }

    /**
     * In the background, opens a page image from Storage, creates its decoder, preloads vector
     * glyphs and waits for view metrics. It returns {width, height, index}, and onPostExecute
     * passes the decoder to the view. The view is held weakly.
     */
    private static class BitmapInitTask extends AsyncTask<Void, Void, int[]> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private BitmapRegionDecoder decoder;
        private final String imageSource;
        private final String vectorSource;
        private final int index;

        public BitmapInitTask(SpreadRecyclingImageView view, String imageSource, String vectorSource, int index) {
            this.viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            this.imageSource = imageSource;
            this.vectorSource = vectorSource;
            this.index = index;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            SpreadRecyclingImageView containerView = viewRef.get();
            if (containerView != null) {
                L.debug(TAG, "BitmapInitTask loading " + this.imageSource);
                InputStream stream = null;
                try {
                    stream = openImageStream();

                    if (stream != null) {
                        return initDecoder(stream, containerView);
                    }

                } catch (IOException e) {
                    L.error(TAG, "Failed to initialise bitmap decoder", e);
                } catch (InterruptedException e) {
                    L.error(TAG, "Interrupted while waiting for display metrics", e);
                } finally {
                    // The stream is closed whether decoding succeeded or failed; the decoder was
                    // created with isShareable true.
                    Utils.closeQuietly(stream);
                }
            }
            return null;
        }

        /**
         * The latch wait is capped at 30 seconds and its result is ignored. On timeout the task
         * still returns, and onDecoderReady then uses display metrics for viewRect.
         */
        private int[] initDecoder(InputStream stream, SpreadRecyclingImageView view) throws IOException, InterruptedException {
            decoder = BitmapRegionDecoder.newInstance(stream, true);
            if (vectorSource != null && vectorSource.length() > 0) {
                //Load vectors into cache
                L.info(TAG, "Loading vectors for " + imageSource);
                view.glyphCache.preloadGlyphs(vectorSource);
            } else {
                L.debug(TAG, "No vector for " + imageSource);
            }

            L.info(TAG, "Waiting for display metrics");
            view.metricsLatch.await(30, TimeUnit.SECONDS);
            L.info(TAG, "Done waiting for display metrics");

            return new int[]{decoder.getWidth(), decoder.getHeight(), index};
        }

        /**
         * Returns null when Storage has no content for the source, so doInBackground returns null
         * and no decoder reaches the view.
         */
        private InputStream openImageStream() {
            FileInputStream stream;
            Storage storage = Storage.getStorage();
            if(storage.hasContent(this.imageSource)) {
                stream = storage.openFile(this.imageSource, false);
            } else {
                L.error(TAG, "No input stream for image source " + this.imageSource);
                stream = null;
            }
            return stream;
        }

        @Override
        protected void onPostExecute(int[] decoderInfo) {
            // The decoder is null when opening or decoding failed, so the view never counts this
            // page as ready.
            if (decoder != null) {
                SpreadRecyclingImageView container = viewRef.get();
                if (container != null && decoder != null && decoderInfo != null && decoderInfo.length == 3) {
                    container.onDecoderReady(decoder, decoderInfo[0], decoderInfo[1], decoderInfo[2]);
                }
            }
        }
    }

    /**
     * Decodes one tile region at source resolution in RGB_565, scales it by the requested factor,
     * draws the page's vector glyphs on it, and on the main thread hands the bitmap to the tile.
     * The view, decoder and tile are held weakly. The constructor marks the tile loading and links
     * the task to it.
     */
    private static class BitmapTileTask extends SpreadAsyncTask<Void, Void, Bitmap> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final WeakReference<BitmapRegionDecoder> decoderRef;
        private final WeakReference<Tile> tileRef;
        private final Matrix glyphMatrix;
        private final float scale;

        public BitmapTileTask(SpreadRecyclingImageView view, BitmapRegionDecoder decoder, Tile tile, float scale) {
            this.viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            this.decoderRef = new WeakReference<BitmapRegionDecoder>(decoder);
            this.tileRef = new WeakReference<Tile>(tile);
            tile.task = new WeakReference<BitmapTileTask>(this);
            tile.loading = true;
            this.scale = scale;
            this.glyphMatrix = new Matrix();
        }

        /**
         * Clears the tile's loading flag, which the worker checks to stop early. It also clears
         * the tile reference, so onPostExecute drops any result.
         */
        protected void cancel() {
            if (tileRef != null) {
                Tile tile = tileRef.get();
                if (tile != null) {
                    L.debug(TAG, "Canceling tile task " + tile.bounds);
                    tile.loading = false;
                }
                tileRef.clear();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                if (decoderRef == null || tileRef == null || viewRef == null) return null;
                BitmapRegionDecoder decoder = decoderRef.get();
                Tile tile = tileRef.get();
                SpreadRecyclingImageView view = viewRef.get();

                // Aborts when any reference is gone, the tile was cancelled or the decoder was
                // recycled; resetting loading lets a later loadVisibleTiles retry.
                if (decoder == null || tile == null || !tile.loading || view == null || decoder.isRecycled()) {
                    // Make sure view is available for retry.
                    if (tile != null)
                        tile.loading = false;
                    return null;
                }

                // Locking the decoder makes tiles of the same page decode one at a time across
                // pool threads.
                synchronized (decoder) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = decoder.decodeRegion(tile.getOffsetBounds(), options);
                }

                if (bitmap == null) {
                    // Create empty tile from transparent pixels
                    Rect rect = tile.getOffsetBounds();
                    bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                    bitmap.setHasAlpha(true);
                }

                //Draw glyphs on tile
                if (tile.loading) {
                    // Scales the page-resolution region to screen size, e.g. a 256x256 region at
                    // scale 1.6 becomes 409x409 after truncation.
                    Bitmap bmp = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                    // Canvas needs a mutable bitmap to draw the glyphs into.
                    if (!bmp.isMutable()) {
                        L.debug(TAG, "Scaled bitmap wasn't mutable, copying to mutable.");
                        bmp = bmp.copy(Bitmap.Config.RGB_565, true);
                    }

                    // A second cancel check after the costly scaling.
                    if (!tile.loading) return null; //early out.

                    // Glyphs are drawn only when this page has a vector source; on a cache miss
                    // they are preloaded and fetched again.
                    if (view.vectorSources != null && view.vectorSources.length > tile.page && view.vectorSources[tile.page] != null) {
                        List<Glyph> glyphs = view.glyphCache.getGlyphs(view.vectorSources[tile.page]);
                        if (glyphs == null) {
                            view.glyphCache.preloadGlyphs(view.vectorSources[tile.page]);
                            glyphs = view.glyphCache.getGlyphs(view.vectorSources[tile.page]);
                        }
                        float widthFactor = decoder.getWidth() / 1024f; // the magic ratio vector(XPS) vs image(JPG) width
                        drawGlyphs(bmp, tile.getOffsetBounds(), glyphs, widthFactor);
                    }
                    bitmap = bmp;
                } else bitmap = null;
                return bitmap;
            } catch (Exception e) {
                L.error(TAG, "Failed to decode tile", e);
                L.logException(e);
            } catch (OutOfMemoryError e) {
                L.error(TAG, "Failed to decode tile, out of mem", e);
                L.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (viewRef != null && tileRef != null) {
                SpreadRecyclingImageView view = viewRef.get();
                Tile tile = tileRef.get();
                //Need to check both to avoid race condition
                if (view != null && tile != null) {
                    tile.loading = false;
                    tile.task = null;
                    if (bitmap != null) {
                        tile.bitmap = bitmap;
                        tile.bitmap.prepareToDraw();
                        view.redraw();
                    }
                }
            }
        }

        /**
         * Draws each non-null glyph, transformed into the tile's pixel space, and skips paths that
         * fall outside the canvas; drop counts the skipped ones.
         */
        private void drawGlyphs(Bitmap bitmap, Rect bounds, List<Glyph> glyphs, float widthFactor) {
            Canvas canvas = new Canvas(bitmap);


            if (canvas != null && glyphs != null) {
                int drop = 0;

                //Reusable object to hold the rescaled glyph
                Path mPath = new Path();

                for (Glyph glyph : glyphs) {
                    if (glyph != null) {
                        // With s = scale * 0.0625 * widthFactor, preTranslate shifts glyph units
                        // by the glyph position minus the tile origin in glyph units before
                        // scaling. E.g. scale 1 and widthFactor 2 give s = 0.125; tile left 256
                        // becomes 2048 units, so glyph x 2100 lands at (2100 - 2048) * 0.125 = 6.5
                        // px.
                        glyphMatrix.setScale((scale * 0.0625f) * widthFactor, (scale * 0.0625f) * widthFactor);
                        glyphMatrix.preTranslate((-bounds.left / 0.0625f) / widthFactor + (glyph.position != null ? glyph.position.x : 0), (glyph.position != null ? glyph.position.y : 0) + (-bounds.top / 0.0625f) / widthFactor);

                        // Transform the glyph path into tile coordinates. Assigns the result to a reusable object to avoid GC churn.
                        glyph.path.transform(glyphMatrix, mPath);

                        //Skip drawing if we don't need to
                        try {
                            if (!canvas.quickReject(mPath, Canvas.EdgeType.AA)) {
                                canvas.drawPath(mPath, glyph.paint);
                            } else {
                                drop++;
                            }
                        } catch (UnsupportedOperationException e) {
                            // quickReject with EdgeType.AA may be unsupported, so just draw the path
                            canvas.drawPath(mPath, glyph.paint);
                        }
                    }
                }
            }
        }
    }
}
