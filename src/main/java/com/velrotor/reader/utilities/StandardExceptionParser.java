package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.g;

import java.util.Collection;

// Describes an exception by its thread name followed by the full stack trace.
public class StandardExceptionParser extends g {

  public StandardExceptionParser(Context context,
                                 Collection<String> additionalPackages) {
    super(context, additionalPackages);
  }

  /**
   * Output has the form "{main} " followed by the full stack trace text.
   */
  @Override
  public String a(String thread, Throwable t) {
    return "{" + thread + "} " + Log.getStackTraceString(t);
  }
}
