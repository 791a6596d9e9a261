/*
 * Reads org.json arrays as a String array without blank entries, e.g. ["a"," ","b"] gives
 * ["a","b"], or in for-loops.
 */
@file:JvmName("JSONHelper")

package com.velrotor.reader.model.config

import org.json.JSONArray
import org.json.JSONObject

fun toStringArray(array: JSONArray?): Array<String> {
    if (array == null) return arrayOf()

    return (0 until array.length())
        .map { array.optString(it) }
        .filter { it.isNotBlank() }
        .toTypedArray()
}

/**
 * Each element must be a JSONObject, otherwise the cast throws.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> =
    (0 until this.length())
        .asSequence()
        .map { this[it] as JSONObject }
        .iterator()
