/*
 * Inflates a layout with this ViewGroup as its parent and attaches it only when attachToRoot is
 * true.
 */
package com.velrotor.reader.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
