package com.velrotor.reader.model.config

import com.velrotor.reader.utilities.logThrowable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Config(private val config: JSONObject) {
    /**
     * Returns an empty, detached object when "settings" is missing or not an object.
     */
    fun getSettings(): JSONObject {
        return try {
            config.getJSONObject("settings")
        } catch (e: JSONException) {
            logThrowable(e, this::class.java)
            JSONObject()
        }
    }

    /**
     * A missing or malformed "navigation" array yields an empty navigation rather than an
     * exception.
     */
    fun getNavigation(): Navigation {
        return try {
            val navigation = config.getJSONArray("navigation")
            Navigation(navigation)
        } catch (e: JSONException) {
            logThrowable(e, this::class.java)
            Navigation(JSONArray())
        }
    }

    override fun toString(): String {
        return config.toString()
    }

    fun toIndentedString(indentSpaces: Int): String {
        return config.toString(indentSpaces)
    }

    /**
     * Writes into the live settings object, so the change shows in toString; if "settings" is
     * missing, the value goes to a throwaway object and is lost.
     */
    fun putString(key: String, value: String) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            logThrowable(e, this::class.java)
        }
    }

    /**
     * A null value removes the key, following JSONObject.put.
     */
    fun putBoolean(key: String, value: Boolean?) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            logThrowable(e, this::class.java)
        }
    }

    fun putInteger(key: String, value: Int?) {
        try {
            getSettings().put(key, value)
        } catch (e: JSONException) {
            logThrowable(e, this::class.java)
        }
    }
}
