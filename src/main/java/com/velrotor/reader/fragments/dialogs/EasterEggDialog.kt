/*
 * Builds a plain alert dialog showing one animated vector image and an OK button. The animation is
 * started 400 ms after creation, and only when UIHelper reports that system animations are
 * enabled. Otherwise the drawable stays still.
 */
package com.velrotor.reader.fragments.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.widget.ImageView
import com.velrotor.reader.R
import com.velrotor.reader.utilities.UIHelper

/**
 * Suppresses warnings from the framework DialogFragment and its activity property.
 */
@Suppress("DEPRECATION")
class EasterEggDialog : DialogFragment() {

    private val viewCache: HashMap<Int, ImageView>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val imageView = ImageView(activity)
        val animation = AnimatedVectorDrawableCompat.create(
                activity, R.drawable.velrotor_animation
        )

        // If the drawable cannot be created, the dialog still opens, with an empty image view.
        if (animation != null) {
            imageView.setImageDrawable(animation)
            if (UIHelper.areAnimationsEnabled(activity.contentResolver)) {
                // Start animation with a delay
                imageView.postDelayed({ animation.start() }, 400)
            }
        }

        // Passing null as the listener means OK simply dismisses the dialog, with no further
        // action.
        return AlertDialog.Builder(activity).setView(imageView)
                .setPositiveButton(R.string.ok, null).create()
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

}
