/*
 * Wraps the navigation JSON array with lookups by index and by id.
 */
package com.velrotor.reader.model.config

import org.json.JSONArray
import org.json.JSONObject

class Navigation(private val items: JSONArray) {
    fun getItems(): JSONArray = items

    fun getItemAt(index: Int): JSONObject? = items.optJSONObject(index)

    /**
     * Items that are not objects are skipped, and the stored id must equal the string, so a
     * numeric id 5 does not match "5". No match gives an empty object.
     */
    fun findItemById(id: String): JSONObject =
        (0 until items.length())
            .map { getItems().optJSONObject(it) }
            .firstOrNull { it != null && it.has("id") && it.opt("id") == id }
            ?: JSONObject()
}
