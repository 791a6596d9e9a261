/*
 * Holds a support activity together with a handler on the creating thread's looper and two
 * drawable state sets; the private constructor makes of() the only way to get one, and each call
 * returns a new wrapper.
 */
package com.velrotor.reader.utilities;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Wraps a support activity; instances are created with {@link #of}.
 */
@TargetApi(LOLLIPOP)
public class LUtils {

  private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
  private static final int[] EMPTY_STATE_SET = {};
  protected AppCompatActivity activity;
  private Handler handler = new Handler();

  private LUtils(AppCompatActivity activity) {
    this.activity = activity;
  }

  public static LUtils of(AppCompatActivity activity) {
    return new LUtils(activity);
  }


}
