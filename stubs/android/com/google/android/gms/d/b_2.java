// Stand-in for Google Tag Manager (play-services-tagmanager, not served): the holder of a loaded container.
package com.google.android.gms.d;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class b_2 implements Result {
    private final a_2 container;

    b_2(a_2 container) {
        this.container = container;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    /** The container. */
    public a_2 c() {
        return container;
    }

    /** Refreshes the container (nothing to fetch here). */
    public void d() {
    }
}
