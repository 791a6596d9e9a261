package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.WebView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public final class UIHelper {

    private static final String TAG = UIHelper.class.getSimpleName();

    private UIHelper() {
    }

    /**
     * Function to create a ColorFilter that will apply a scrim with a given color.
     * This uses the default scrim alpha specified in resources.
     * @param bgColor The background color.
     * @return ColorFilter that will apply a scrim.
     */
    public static ColorFilter createDefaultScrimFilter(int bgColor) {
        return createScrimColorFilter(bgColor, ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha));
    }

    /**
     * Function to create a ColorFilter that will apply a scrim with a given color and alpha value.
     * @param bgColor The background color.
     * @param alpha The alpha value of the scrim.
     * @return ColorFilter that will apply a scrim.
     */
    public static ColorFilter createScrimColorFilter(int bgColor, float alpha) {
        float s = ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_saturation);
        // 4x5 color matrix that mixes luminance-weighted saturation (weights 0.213, 0.715 and
        // 0.072 per channel) scaled by alpha, plus (1 - alpha) times the background color as an
        // offset. With alpha 1 the background has no effect. With alpha 0 every pixel becomes
        // bgColor. The last row keeps output alpha at a fixed 255.
        float saturationMatrix[] =
                { (0.213f + 0.787f * s) * alpha, (0.715f - 0.715f * s) * alpha, (0.072f - 0.072f * s) * alpha, 0,
                        (1f - alpha) * Color.red(bgColor), (0.213f - 0.213f * s) * alpha,
                        (0.715f + 0.28500003f * s) * alpha, (0.072f - 0.072f * s) * alpha, 0,
                        (1f - alpha) * Color.green(bgColor), (0.213f - 0.213f * s) * alpha,
                        (0.715f - 0.715f * s) * alpha, (0.072f + 0.928f * s) * alpha, 0,
                        (1f - alpha) * Color.blue(bgColor), 0, 0, 0, 0, 255, };
        return new ColorMatrixColorFilter(saturationMatrix);
    }

    /**
     * Generic matrix transformation for alpha and saturation of 3 color channels.
     * @param color The color.
     * @param alpha The alpha amount.
     * @param s The saturation amount (1f is normal, 0f makes it grayscale).
     * @return ColorFilter
     */
    public static ColorFilter createColorFilter(int color, float alpha, float s) {
        // Same matrix as createScrimColorFilter, but with the saturation passed in instead of read
        // from resources.
        float saturationMatrix[] = {
                        (0.213f + 0.787f * s) * alpha, (0.715f - 0.715f * s) * alpha, (0.072f - 0.072f * s) * alpha, 0, (1f - alpha) * Color.red(color),
                        (0.213f - 0.213f * s) * alpha, (0.715f + 0.28500003f * s) * alpha, (0.072f - 0.072f * s) * alpha, 0, (1f - alpha) * Color.green(color),
                        (0.213f - 0.213f * s) * alpha, (0.715f - 0.715f * s) * alpha, (0.072f + 0.928f * s) * alpha, 0, (1f - alpha) * Color.blue(color),
                        0, 0, 0, 0, 255, };
        return new ColorMatrixColorFilter(saturationMatrix);
    }

    public static int scaleColorForBackground(int color) {
        return scaleColor(color, ResourcesUtilities.getFloat(R.dimen.top_photo_bg_color_scale_factor), false);
    }

    /**
     * Channels are multiplied by factor and rounded; alpha is scaled only when the alpha flag is
     * set. Color.argb does not clamp, so a factor above 1 can push a channel past 255 into
     * neighbouring bits, e.g. red 200 * 1.5 = 300.
     */
    public static int scaleColor(int mainColor, float factor, boolean alpha) {
        int a = Color.alpha(mainColor);
        if (alpha) {
            a = Math.round(a * factor);
        }
        int r = Math.round(Color.red(mainColor) * factor);
        int g = Math.round(Color.green(mainColor) * factor);
        int b = Math.round(Color.blue(mainColor) * factor);

        return Color.argb(a, r, g, b);
    }

    public static void applyThemeAccentFilter(Drawable drawable) {
        drawable.setColorFilter(new PorterDuffColorFilter(Application.getAppResources().getColor(R.color.theme_accent_1), PorterDuff.Mode.MULTIPLY));
    }

    public static boolean isDarkColor(int color) {
        // Darkness is 1 minus perceived luminance on a 0..1 scale using weights 0.299, 0.587 and
        // 0.114. Pure red gives 1 - 76.2/255, about 0.70, which counts as dark; the cut-off is
        // 0.4.
        double darkness = 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        return darkness >= 0.4;
    }

    private static final int[] ACTION_BAR_ATTRS = {R.attr.actionBarSize};

    /**
     * @param context The context to provide the theme.
     * @return The size of the action bar, or 0 if an action bar is not available.
     */
    public static int getActionBarSize(Context context) {
        if (context != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                TypedArray typedArray = theme.obtainStyledAttributes(ACTION_BAR_ATTRS);
                if (typedArray != null) {
                    float actionBarSize = typedArray.getDimension(0, 0);
                    // The TypedArray is recycled before returning; it must not be read after this.
                    typedArray.recycle();
                    return (int) actionBarSize;
                }
            }
        }
        return 0;
    }

    /** Space the header bar takes above a screen's list: the toolbar's height. */
    public static int getTopClearance(Context context) {
        return getActionBarSize(context);
    }

    /**
     * Animate the color change of the status bar on Lollipop and later.
     * @param window The activity window.
     * @param startColor The color to start changing from.
     * @param endColor The color to change into.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void animateStatusBarColor(final Window window, int startColor, int endColor) {
        // Window.setStatusBarColor exists only from Lollipop, so on older versions this call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // startColor and endColor are color resource ids, not color values; they are resolved
            // here before animating.
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Application.getAppResources().getColor(startColor), Application.getAppResources().getColor(endColor));
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    window.setStatusBarColor((int) animation.getAnimatedValue());
                }
            });
            colorAnim.setDuration(400);
            colorAnim.start();
        }
    }

    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Application.getAppResources().getDisplayMetrics());
    }

    /**
     * Get scroll progress as a float.
     * @param webView A WebView.
     * @return Reported scroll progress.
     */
    public static float getScrollProgress(WebView webView) {
        float progress = 0;
        if (webView != null) {
            // Content height 0 divides a float by zero and gives infinity or NaN rather than
            // throwing.
            progress = (webView.getScrollY() - (float) webView.getTop()) / webView.getContentHeight();
        }
        return progress;
    }

    /**
     * Helper to query if animations are enabled.
     * @param contentResolver ContentResolver to access system settings.
     * @return true if animations are enabled.
     */
    public static boolean areAnimationsEnabled(ContentResolver contentResolver) {
        boolean animationsEnabled = true;
        // Settings.Global is available from Jelly Bean MR1; before that, animations are always
        // reported as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float animatorScale;
            try {
                animatorScale = Settings.Global.getFloat(contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE);
                // Only an exact scale of 0 counts as disabled; any other value, such as 0.5, is
                // treated as enabled.
                if (animatorScale == 0) {
                    animationsEnabled = false;
                }
            } catch (Settings.SettingNotFoundException e) {
                L.warn(TAG, "Setting ANIMATOR_DURATION_SCALE not found");
                // Setting does not exist so just keep it enabled.
            }
        }
        return animationsEnabled;
    }


}
