/*
 * Wraps the parsed config JSON and hands out typed views of it: settings, Navigation, KioskConfigs
 * built from the navigation, and Overrides. Missing or mistyped sections are logged and replaced
 * by empty objects, so callers get a non-null value.
 */
package com.velrotor.reader.model.config

import com.velrotor.reader.utilities.logThrowable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Config(private val config: JSONObject) {
    fun getSettings(): JSONObject {
        return try {
            config.getJSONObject("settings")
        } catch (e: JSONException) {
            e.logThrowable(this::class.java)
            JSONObject()
        }
    }

    fun getNavigation(): Navigation {
        return try {
            val navigation = config.getJSONArray("navigation")
            Navigation(navigation)
        } catch (e: JSONException) {
            e.logThrowable(this::class.java)
            Navigation(JSONArray())
        }
    }

    fun getConfigJson(): JSONObject = config

    fun getKioskConfigs(): KioskConfigs = KioskConfigs(getNavigation())

    /**
     * Per-config-key settings from "overrides"; a key without overrides gives an empty object.
     */
    fun getOverrides(): Overrides = Overrides(config.optJSONObject("overrides") ?: JSONObject())

    override fun toString(): String {
        return config.toString()
    }

    fun toIndentedString(indentSpaces: Int): String {
        return config.toString(indentSpaces)
    }

    /**
     * getJSONObject returns the stored settings object, so the write lands inside config and shows
     * in toString and getConfigJson.
     */
    fun putString(key: String, value: String) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            e.logThrowable(this::class.java)
        }
    }

    /**
     * Here and in putInteger, a null value goes through the Object overload of put, which removes
     * the key instead of storing null.
     */
    fun putBoolean(key: String, value: Boolean?) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            e.logThrowable(this::class.java)
        }
    }

    fun putInteger(key: String, value: Int?) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            e.logThrowable(this::class.java)
        }
    }
}

/**
 * The navigation items of type "kiosk"; an unknown id gives an empty object.
 */
class KioskConfigs(private val navigation: Navigation) {
    /**
     * Filtered once at construction: items that are not objects are dropped, and later changes to
     * the navigation array are not seen.
     */
    private val kiosks: List<JSONObject> = (0 until navigation.getItems().length())
        .mapNotNull { navigation.getItemAt(it) }
        .filter { it.optString("type") == "kiosk" }

    /**
     * optString gives an empty string for a missing id, so a null id never matches and yields an
     * empty object.
     */
    fun getKioskConfig(id: String?): JSONObject = kiosks.firstOrNull { it.optString("id") == id } ?: JSONObject()

    fun getKioskConfigAt(index: Int): JSONObject = kiosks.getOrNull(index) ?: JSONObject()

    fun getKioskIds(): List<String> = kiosks.map { it.optString("id") }
}

class Overrides(private val overrides: JSONObject) {
    fun get(key: String): JSONObject = overrides.optJSONObject(key) ?: JSONObject()
}
