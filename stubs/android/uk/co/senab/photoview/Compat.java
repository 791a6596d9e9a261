// Stand-in for PhotoView (uk.co.senab.photoview, not served): posts work for the next animation frame.
package uk.co.senab.photoview;

import android.view.View;

public class Compat {
    public static void a(View view, Runnable runnable) {
        // Always postOnAnimation, which needs API 16; PhotoView falls back to a 16 ms postDelayed
        // on older versions.
        view.postOnAnimation(runnable);
    }
}
