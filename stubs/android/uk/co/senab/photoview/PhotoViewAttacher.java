// Stand-in for PhotoView (uk.co.senab.photoview, not served): the listener types of the stand-in PhotoView.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.view.View;

/**
 * Cannot be built here, unlike the library's PhotoViewAttacher(ImageView) constructor.
 */
public final class PhotoViewAttacher {
    private PhotoViewAttacher() {
    }

    /** The displayed image moved; rect is where it now lies in view coordinates. */
    public interface OnMatrixChangedListener {
        void a(RectF rect);
    }

    /** The scale is changing (pinch or zoom animation step); scaleFactor is the scale reached. */
    public interface OnScaleListener {
        void a(float scaleFactor, float focusX, float focusY);
    }

    /** A pinch, double tap or zoom call ended at scale scaleFactor. */
    public interface OnScaledListener {
        void a(float scaleFactor, float focusX, float focusY, boolean isDoubleTap);
    }

    /** A drag or pan call moved the image. */
    public interface OnPannedListener {
        void a();
    }

    /** A single tap at view coordinates x, y. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
