/*
 * Answers layout questions from app resources and display metrics. Tablet, two-pane and WebP flags
 * come from boolean resources, so resource qualifiers decide them, while orientation and
 * large-WebP support compare pixel sizes.
 */
package com.velrotor.reader.utilities;

import android.util.DisplayMetrics;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public final class Screen {
	
	private static final String TAG = Screen.class.getSimpleName();

	private Screen() {}
	
	public static boolean isTablet() {
		return Application.getAppResources().getBoolean(R.bool.is_tablet);
	}
	
	/** A tablet whose smallest width is at least 720dp. */
	public static boolean isLargeTablet() {
		return isTablet() && Application.getAppResources().getConfiguration().smallestScreenWidthDp >= 720;
	}

	public static ScreenTypes getScreenType() {
		// Only the large and small types are returned; MEDIUM_SCREEN never comes from here.
		return isTablet() ? ScreenTypes.LARGE_SCREEN : ScreenTypes.SMALL_SCREEN;
	}

	public static DeviceTypes getDeviceType() {
		return isTablet() ? DeviceTypes.TABLET : DeviceTypes.PHONE;
	}
	
	public static boolean isLandscape() {
		final DisplayMetrics metrics = Application.getAppResources().getDisplayMetrics();
		// A square display counts as portrait.
		return metrics.widthPixels > metrics.heightPixels;
	}

	public static boolean hasTwoPanes() {
		return Application.getAppResources().getBoolean(R.bool.has_two_panes);
	}
	
	public static boolean isDebugMode() {
		return DebugPrefsUtilKt.isDebugOverride();
	}
	
	public static boolean supportsLargeWebp() {
		if (!Application.getAppResources().getBoolean(R.bool.large_webp_support_enabled)) {
			return false;
		}
		final DisplayMetrics metrics = Application.getAppResources().getDisplayMetrics();
		// Both sides must exceed 1024 px: 1200x1920 passes, while 800x1280 and exactly 1024x1024
		// do not.
		return metrics.widthPixels > 1024 && metrics.heightPixels > 1024;
	}

  public enum DeviceTypes {
		PHONE(1, "phone"),
		TABLET(2, "tablet");

	  private final int level;
	  private final String label;

	  DeviceTypes(int level, String label) {
			this.level = level;
			this.label = label;
		}

	  public String getLabel() {
	    return label;
	  }
	}

	public enum ScreenTypes {
		LARGE_SCREEN(1, "high"),
		MEDIUM_SCREEN(2, "medium"),
		SMALL_SCREEN(3, "low");

	  private final int level;
	  private final String label;

	  ScreenTypes(int level, String label) {
			this.level = level;
			this.label = label;
		}
	}
}
