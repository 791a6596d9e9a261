// Stand-in for PhotoView (uk.co.senab.photoview, not served): a small zoom/pan ImageView. The drawable is fitted into
// the view (base matrix); a user matrix adds scale (minimum..maximum) and pan, kept inside the view. Pinch, double
// tap, drag and single tap come from ScaleGestureDetector and GestureDetector.
package uk.co.senab.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Every gesture, zoom call and layout change ends in apply(), which pulls suppMatrix back so the
 * image stays in view and then shows baseMatrix combined with suppMatrix. Pinch steps and
 * animation frames both go through zoomBy, which clamps the result to the scale range. A touch
 * down cancels any running zoom animation before the gesture detectors see the event.
 */
public class PhotoView extends ImageView {
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private float minScale = 1f;
    /**
     * Defaults differ from the PhotoView library, whose mid and maximum scales are 1.75 and 3.
     */
    private float midScale = 2.5f;
    private float maxScale = 6f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ValueAnimator zoomAnimator;
    private boolean scaling;
    private boolean panned;
    private PhotoViewAttacher.OnMatrixChangedListener matrixListener;
    private PhotoViewAttacher.OnScaleListener scaleListener;
    private PhotoViewAttacher.OnScaledListener scaledListener;
    private PhotoViewAttacher.OnPannedListener pannedListener;
    private PhotoViewAttacher.OnViewTapListener viewTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                scaled(detector.getFocusX(), detector.getFocusY(), false);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaling) return false;
                RectF r = getDisplayRect();
                // At the image edge a sideways drag goes to the parent (e.g. a ViewPager).
                if (r != null && getParent() != null && Math.abs(dx) > Math.abs(dy)
                        && (dx < 0 ? r.left >= 0 : r.right <= getWidth())) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                panned = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap only toggles between the mid and minimum scales, whereas the library
                // steps from minimum to mid to maximum and then back.
                zoom(getScale() < midScale ? midScale : minScale, e.getX(), e.getY(), true, true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                else performClick();
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnScaleListener(PhotoViewAttacher.OnScaleListener listener) {
        scaleListener = listener;
    }

    public void setOnScaledListener(PhotoViewAttacher.OnScaledListener listener) {
        scaledListener = listener;
    }

    public void setOnPannedListener(PhotoViewAttacher.OnPannedListener listener) {
        pannedListener = listener;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setMinimumScale(float scale) {
        // Unlike the library, which throws when the minimum, mid and maximum scales are out of
        // order, this setter does no check.
        minScale = scale;
    }

    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    /** Zoom on top of the fitted image: 1 = fitted. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Where the image lies in view coordinates, or null without a drawable. */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        m.mapRect(rect);
        return rect;
    }

    /** True while a pinch or a zoom animation runs. */
    public boolean f() {
        return scaling || zoomAnimator != null;
    }

    /** Zooms to scale about the view center. */
    public void a(float scale, boolean animate) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f, animate, false);
    }

    /** Zooms to scale about focusX, focusY. */
    public void a(float scale, float focusX, float focusY, boolean animate) {
        zoom(scale, focusX, focusY, animate, false);
    }

    /** Scrolls the image by dx, dy (positive dx shows more of its right side). */
    public void a(float dx, float dy) {
        suppMatrix.postTranslate(-dx, -dy);
        apply();
        if (pannedListener != null) pannedListener.a();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            panned = false;
            if (zoomAnimator != null) zoomAnimator.cancel();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panned) {
            panned = false;
            if (pannedListener != null) pannedListener.a();
        }
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix != null) updateBase(); // null while ImageView's constructor sets android:src
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBase();
    }

    private void zoom(float scale, final float focusX, final float focusY, boolean animate, final boolean doubleTap) {
        scale = Math.max(minScale, Math.min(maxScale, scale));
        if (zoomAnimator != null) zoomAnimator.cancel();
        if (!animate) {
            zoomBy(scale / getScale(), focusX, focusY);
            scaled(focusX, focusY, doubleTap);
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                zoomBy((Float) a.getAnimatedValue() / getScale(), focusX, focusY);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (zoomAnimator == animator) zoomAnimator = null;
                scaled(focusX, focusY, doubleTap);
            }
        });
        zoomAnimator = animator;
        animator.start();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(minScale, Math.min(maxScale, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        apply();
        if (scaleListener != null) scaleListener.a(getScale(), focusX, focusY);
    }

    private void scaled(float focusX, float focusY, boolean doubleTap) {
        if (scaledListener != null) scaledListener.a(getScale(), focusX, focusY, doubleTap);
    }

    private void updateBase() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the image inside the view (centered where smaller), then shows it. */
    private void apply() {
        RectF r = getDisplayRect();
        float w = getWidth(), h = getHeight();
        if (r != null && w > 0 && h > 0) {
            float dx = r.width() <= w ? (w - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
            float dy = r.height() <= h ? (h - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
        if (matrixListener != null && getDrawable() != null) matrixListener.a(getDisplayRect());
    }
}
