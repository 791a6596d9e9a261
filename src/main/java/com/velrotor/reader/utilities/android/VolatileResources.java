package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;

import com.velrotor.reader.utilities.AppConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources whose values the app config's "settings" override: a setting named like a resource
 * entry (e.g. "url_kiosk", "debug", "dynamic_engine_version") replaces that string, bool or integer.
 * reset() drops the values read so far after the config changed.
 */
public class VolatileResources extends Resources {
    private final Context context;
    private final Map<Integer, Object> cache = new HashMap<>();

    public VolatileResources(Context context, Resources resources) {
        super(resources.getClassLoader());
        // Lookups that no setting overrides go to the given resources' implementation.
        setImpl(resources.getImpl());
        this.context = context;
    }

    public synchronized void reset() {
        cache.clear();
    }

    /** The setting for the resource's entry name, or null when the config has none. */
    private synchronized Object setting(int id) {
        // A null result is cached as well, so a resource with no setting does not reach the config
        // again until reset().
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        Object value = null;
        // Any failure, such as no config or no entry name for the id, counts as no setting and is
        // cached as such.
        try {
            JSONObject settings = AppConfig.getConfig().getSettings();
            String name = getResourceEntryName(id);
            value = settings.has(name) ? settings.get(name) : null;
        } catch (Exception ignored) {
        }
        cache.put(id, value);
        return value;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        Object value = setting(id);
        return value != null ? value.toString() : super.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        Object value = setting(id);
        return value != null ? value.toString() : super.getString(id);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        Object value = setting(id);
        // Any setting other than "true", in any case, reads as false rather than falling back to
        // the resource.
        return value != null ? Boolean.parseBoolean(value.toString()) : super.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        Object value = setting(id);
        // A JSON number is cut by intValue (2.9 gives 2); a string that is not an integer throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue()
                : value != null ? Integer.parseInt(value.toString()) : super.getInteger(id);
    }
}
