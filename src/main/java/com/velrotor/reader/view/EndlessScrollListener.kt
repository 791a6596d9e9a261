/*
 * Watches a RecyclerView's scrolling and asks the subclass for more content near either end.
 * Scrolling down near the bottom uses the published value of the last provisional; scrolling up
 * near the top uses that of the first. A value seen for the first time leads to loadPublished,
 * with step -1 or 1 and the number of provisionals sharing that value. The same value seen again,
 * when it equals minDate or maxDate, leads to loadMore. Both directions share lastPublished, and
 * setProvisionals must be called when the list changes.
 */
package com.velrotor.reader.view

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.ui.kioskcontent.KioskFragment
import com.velrotor.reader.utilities.Screen

abstract class EndlessScrollListener(
        private val layoutManager: LinearLayoutManager,
        private var provisionals: ArrayList<Provisional>,
        private val minDate: String,
        private val maxDate: String,
        private val position: Int
) : RecyclerView.OnScrollListener() {
    private var lastPublished: String? = null
    private var onScrolledListener: KioskFragment.OnScrolledListener? = null
    /**
     * Number of items from an end that still counts as near it; tablets start loading earlier.
     */
    private val preloadThreshold = if (Screen.isTablet()) 4 else 2

    fun setProvisionals(provisionals: ArrayList<Provisional>) {
        this.provisionals = provisionals
    }

    fun setOnScrolledListener(listener: KioskFragment.OnScrolledListener?) {
        onScrolledListener = listener;
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = recyclerView.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // Example on a phone: 20 items, 5 visible, first visible 13 gives 15 <= 15, so a positive
        // dy triggers; an empty list never does.
        if ((totalItemCount - visibleItemCount <= firstVisibleItem + preloadThreshold) && (provisionals.size > 0) && (dy > 0)) {
            val newPublished = provisionals.last().published
            // A repeat of any value other than minDate does nothing.
            if ((newPublished == minDate) && (newPublished == lastPublished)) {
                loadMore()
            } else if (newPublished != lastPublished) {
                // Loads the first newPublished page
                val publishedCount = countPublished(newPublished)
                loadPublished(newPublished, -1, publishedCount)
                // Recorded so that later scroll events in this zone do not load the same value
                // again.
                lastPublished = newPublished
            }
        }

        if ((firstVisibleItem <= preloadThreshold) && (provisionals.size > 0) && (dy < 0)) {
            val newPublished = provisionals.first().published
            if ((newPublished == maxDate) && (newPublished == lastPublished)) {
                loadMore()
            } else if (newPublished != lastPublished) {
                // Loads the first newPublished page
                val publishedCount = countPublished(newPublished)
                loadPublished(newPublished, 1, publishedCount)
                lastPublished = newPublished
            }
        }

        // Reports only when a listener is set and the RecyclerView has at least one child.
        onScrolledListener?.let {
            recyclerView.getChildAt(0)?.let {
                onScrolledListener?.onScrolled(position, recyclerView.computeVerticalScrollOffset(), dy)
            }
        }
    }

    /**
     * Counts the provisionals whose published value equals newPublished; the result is passed on
     * as pagesInPublished.
     */
    private fun countPublished(newPublished: String): Int {
        var publishedCount = 0
        provisionals.forEach {
            if (newPublished == it.published) publishedCount += 1
        }
        return publishedCount
    }

    abstract fun loadPublished(newPublished: String, step: Int, pagesInPublished: Int)

    abstract fun loadMore()
}
