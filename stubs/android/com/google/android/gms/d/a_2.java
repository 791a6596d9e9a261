// Stand-in for Google Tag Manager (play-services-tagmanager, not served): a container holding the macro callbacks
// registered with it.
package com.google.android.gms.d;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private final Map<String, a_3> callbacks = new HashMap<>();

    /** Registers the callback that computes the function-call macro of that name. */
    public synchronized void a(String name, a_3 callback) {
        callbacks.put(name, callback);
    }

    public interface a_3 {
        Object a(String name, Map<String, Object> params);
    }
}
