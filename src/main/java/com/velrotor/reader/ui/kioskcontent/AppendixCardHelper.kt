/*
 * Fills the appendix card's carousel with one item per provisional. setup attaches this helper's
 * layout manager, adds a single divider and installs a fresh AppendixAdapter. Each item shows the
 * first front-page image, the clean title and the published date. A tap opens SpreadActivity with
 * the catalog and provisional when the catalog is fully downloaded; otherwise it calls
 * downloadCatalog on the activity. A null list gives zero items.
 */
package com.velrotor.reader.ui.kioskcontent

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrotor.reader.Application
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.R
import com.velrotor.reader.SpreadActivity
import com.velrotor.reader.activityhelper.Keys
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.formatYYYYMMDD
import com.velrotor.reader.utilities.android.SystemUtil
import com.velrotor.reader.view.AspectImageView
import android.support.v7.widget.DividerItemDecoration
import com.velrotor.reader.view.inflate
import com.velrotor.reader.view.loadUrl
import org.norsarix.doAsync
import org.norsarix.runIfAlive

open class AppendixCardHelper(private val activity: BaseActivity, private val provisionals: List<Provisional>?) {

    /**
     * Created once per helper and reused by every setup call, laying items out horizontally
     * without reversing them.
     */
    private val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

    fun setup(holder: AppendixCardViewHolder) {
        holder.recyclerView.let {
            it.layoutManager = layoutManager
            // Guards against adding another divider each time the same recycler view is set up
            // again.
            if (it.itemDecorationCount == 0) {
                it.addItemDecoration(DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.HORIZONTAL))
            }
            it.adapter = AppendixAdapter()
        }
    }

    inner class AppendixAdapter : RecyclerView.Adapter<AppendixAdapter.ViewHolder>() {

        init {
            // Stable ids need getItemId to return the same value for the same provisional across
            // updates.
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long {
            with(provisionals!![position]) {
                // The id is the hash of customer and catalog joined as text. For example, customer
                // "ab" with catalog 12 hashes "ab12". Two entries with the same pair get the same
                // id.
                return "$customer$catalog".hashCode().toLong()
            }
        }

        override fun getItemCount(): Int {
            return provisionals?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppendixAdapter.ViewHolder {
            return parent.inflate(R.layout.appendix_item_layout)
                    .let { ViewHolder(it) }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only called for positions below getItemCount, which is 0 for a null list, so the
            // non-null assertion is not reached then.
            val provisional = provisionals!![position]

            // frontPages must not be empty, because first() throws on an empty list.
            provisional.frontPages
                    .first()
                    .image
                    .run {
                        holder.frontPageImage.loadUrl(url, width, height)
                    }

            with(provisional) {
                holder.frontPageImage.setOnClickListener(createClickListener(provisional))
                holder.appendixText.text = cleanTitle
                // Uses the cover_card_date pattern, unlike the kiosk_date pattern used on
                // cover-image cards.
                holder.appendixDate.text = formatYYYYMMDD(published, Application.getAppResources().getString(R.string.cover_card_date))
            }
        }

        /**
         * A null provisional makes the tap do nothing, and no progress indicator is shown.
         */
        private fun createClickListener(provisional: Provisional?) = View.OnClickListener {
            provisional?.let {
                activity.setProgressVisible(true)

                // Opens the spread only when the catalog is fully downloaded, otherwise hands the provisional to the activity
                doAsync {
                    val databaseHelper = DatabaseHelper.getInstance()
                    val catalog = databaseHelper.getCatalog(it.customer, it.catalog)

                    // Requires a fully downloaded catalog, a stricter test than the per-article
                    // isAvailable check on cover-image cards.
                    val isAvailable = catalog?.isFullyDownloaded() ?: false
                    if (isAvailable) {
                        catalog?.copyAuthenticateResponse(it)
                    }

                    runIfAlive {
                        if (isAvailable) {
                            // REORDER_TO_FRONT brings an existing SpreadActivity in the task
                            // forward instead of stacking a new one.
                            Intent(activity, SpreadActivity::class.java)
                                    .apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }
                                    .apply {
                                        putExtra(Keys.CATALOG, catalog)
                                        putExtra(Keys.PROVISIONAL, provisional)
                                    }
                                    .also { activity.startActivity(it) }

                            // Whether the kiosk activity stays on the back stack depends on
                            // SystemUtil.shouldFinishAfterOpening.
                            if (SystemUtil.shouldFinishAfterOpening()) {
                                activity.finish()
                            }
                        } else {
                            // Passes no article ref, so the download targets the catalog as a
                            // whole. The progress indicator is left on.
                            activity.downloadCatalog(provisional, null, false, 0)
                        }
                    }
                }
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Each non-null assertion fails while the holder is being built if the item layout
             * lacks that id.
             */
            val frontPageImage = itemView.findViewById<AspectImageView>(R.id.front_page_image)!!
            val appendixText = itemView.findViewById<TextView>(R.id.appendix_text)!!
            val appendixDate = itemView.findViewById<TextView>(R.id.appendix_date)!!
        }
    }
}
