// Stand-in for Google Tag Manager (play-services-tagmanager, not served): the TagManager entry point; no container is
// fetched, loading answers at once with a holder whose data layer records every push.
package com.google.android.gms.d;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;

public class d_2 {
    private static d_2 instance;
    private final c_2 dataLayer = new c_2();

    /** The one instance. */
    public static synchronized d_2 a(Context context) {
        if (instance == null) instance = new d_2();
        return instance;
    }

    /** The data layer. */
    public c_2 a() {
        return dataLayer;
    }

    /** Loads the container (here always an empty one). */
    public PendingResult<b_2> a(String containerId, int defaultContainerResource) {
        // Ready at once and always empty, whereas Tag Manager fetches the container.
        return PendingResults.immediatePendingResult(new b_2(new a_2()));
    }

    /** Verbose logging on or off (no logging here). */
    public void a(boolean verbose) {
    }
}
