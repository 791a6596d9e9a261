// Stand-in for Google Analytics' exception parser (play-services-analytics-impl, not served): base of the app's
// StandardExceptionParser, which overrides the description a(thread, throwable).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class g {
    public g(Context context, Collection<String> additionalPackages) {
    }

    public String a(String thread, Throwable t) {
        // Analytics gives "Name (@class:method:line) {thread}" for the root cause; this stub gives
        // only "Name (@thread)".
        return t.getClass().getSimpleName() + " (@" + thread + ")";
    }
}
