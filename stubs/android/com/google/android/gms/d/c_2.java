// Stand-in for Google Tag Manager (play-services-tagmanager, not served): the data layer; keeps every pushed map so
// tracking can be observed (getPushes()).
package com.google.android.gms.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2 {
    /** Value for "no object". */
    public static final Object a = new Object();

    private final List<Map<String, Object>> pushes = new ArrayList<>();

    /** Map of alternating keys and values. */
    public static Map<String, Object> a(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) throw new IllegalArgumentException("odd number of arguments");
        Map<String, Object> map = new HashMap<>();
        // Non-string keys become strings here, whereas Tag Manager's mapOf throws
        // IllegalArgumentException for them.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return map;
    }

    /** Pushes the values. */
    public synchronized void a(Map<String, Object> update) {
        pushes.add(new HashMap<>(update));
    }

    /** Pushes the event with its values. */
    public void a(String event, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<>(update);
        map.put("event", event);
        a(map);
    }

    public synchronized List<Map<String, Object>> getPushes() {
        return new ArrayList<>(pushes);
    }
}
