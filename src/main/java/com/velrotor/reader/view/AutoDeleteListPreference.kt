/*
 * A ListPreference that always uses the auto_delete_title string as both its title and its dialog
 * title, and whose choice dialog can be opened from code.
 */
package com.velrotor.reader.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.preference.ListPreference
import android.util.AttributeSet
import com.velrotor.reader.R
import com.velrotor.reader.utilities.android.ResourcesUtilities

class AutoDeleteListPreference : ListPreference {

    constructor(context: Context) : super(context) {
        setAutoDeleteTitle()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setAutoDeleteTitle()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setAutoDeleteTitle()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setAutoDeleteTitle()
    }

    /**
     * Each constructor calls this after the superclass has read its attributes, so it replaces any
     * title given in XML.
     */
    private fun setAutoDeleteTitle() {
        title = ResourcesUtilities.getString(R.string.auto_delete_title)
        dialogTitle = ResourcesUtilities.getString(R.string.auto_delete_title)
    }

    fun showAutoDeleteDialog() {
        // Opens the list dialog with no saved state bundle, as a click on the preference does.
        showDialog(null)
    }
}
