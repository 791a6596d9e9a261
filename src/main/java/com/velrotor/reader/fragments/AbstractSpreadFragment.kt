package com.velrotor.reader.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import java.util.HashMap

/**
 * Abstract Fragment for spreads.
 *
 * [onSpreadVisibilityChanged] will be called when the spread is shown or hidden.
 */
abstract class AbstractSpreadFragment : Fragment(), SpreadFragment {


    /**
     * True only between onSaveInstanceState and the following onStart, so a restart after a
     * configuration change does not report a hide.
     */
    private var restored = false
    /**
     * Last reported visibility; callbacks fire only when this changes.
     */
    private var visible = false
    private val viewCache: HashMap<Int, View>? = null

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the fragment is added the hint is only stored; onResume reports it later.
        if (isAdded) {
            updateVisibility(isVisibleToUser)
        }
    }

    override fun onResume() {
        super.onResume()
        // Restore visibility
        if (isVisible && userVisibleHint) {
            updateVisibility(true)
        }
    }

    override fun onPause() {
        super.onPause()
        updateVisibility(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Indicate that this state comes from the last instance (change layout / orientation)
        restored = true
    }

    override fun onStart() {
        super.onStart()
        if (!restored)
            updateVisibility(false)
        restored = false
    }

    /**
     * This will be called whenever the spread is shown or hidden.

     * @param spreadVisible Parameter indicates if the spread is visible or not.
     */
    protected abstract fun onSpreadVisibilityChanged(spreadVisible: Boolean)

    /**
     * Compares against the last reported state, so repeated calls with the same value raise no
     * callback.
     */
    private fun updateVisibility(visibleNow: Boolean) {
        if (visibleNow != visible)
            onSpreadVisibilityChanged(visibleNow)
        visible = visibleNow
    }

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

}
