/*
 * Fills a cover-image card from a teaser and an optional provisional, and makes its two tap
 * targets work. bind runs bindContent first, then setOnClickListeners. bindContent writes the
 * date, the title flag, the headline and an optional teaser image. If a provisional is present, it
 * also loads that provisional's front page. A tap on the card looks the catalog up through
 * DatabaseHelper and either starts DynamicArticleActivity with an intent from buildArticleIntent
 * or calls downloadCatalog on the activity. A tap on the front page goes to
 * FrontPageCardHelper.CoverClickListener. Both paths use the same provisional, which may be null.
 */
package com.velrotor.reader.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.velrotor.reader.Application
import com.velrotor.reader.BaseActivity
import com.velrotor.reader.DynamicArticleActivity
import com.velrotor.reader.R
import com.velrotor.reader.model.content.Provisional
import com.velrotor.reader.model.content.Teaser
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.ui.kioskcontent.CoverImageCardViewHolder
import com.velrotor.reader.ui.kioskcontent.FrontPageCardHelper
import com.velrotor.reader.utilities.formatToday
import com.velrotor.reader.utilities.formatYYYYMMDD
import com.velrotor.reader.utilities.StringHelper
import com.velrotor.reader.view.AspectImageView
import com.velrotor.reader.view.TopCropImageView
import com.velrotor.reader.view.images.GlideHelper
import org.norsarix.doAsync
import org.norsarix.runIfAlive

class CoverImageCardHelper(
        private val activity: BaseActivity,
        private val provisional: Provisional?
) {

    fun bind(teaser: Teaser, holder: CoverImageCardViewHolder) {
        bindContent(teaser, holder)
        setOnClickListeners(teaser, holder)
    }

    private fun setOnClickListeners(teaser: Teaser, holder: CoverImageCardViewHolder) {
        holder.rootLayout.setOnClickListener {
            activity.setProgressVisible(true)
            // Looks up the catalog off the main thread; the article is opened directly only if it is available
            doAsync {
                val databaseHelper = DatabaseHelper.getInstance()
                val catalog = databaseHelper.getCatalog(teaser.customer, teaser.catalog)

                // A catalog missing from the database counts as not available, so the tap falls
                // through to downloadCatalog.
                val isAvailable = catalog?.isAvailable(teaser.refId) ?: false
                if (isAvailable) {
                    // Runs in the background block and only in the available case, so the catalog
                    // has been given the provisional before the article opens.
                    catalog?.copyAuthenticateResponse(provisional)
                }

                runIfAlive {
                    if (isAvailable) {
                        val intent = buildArticleIntent(teaser.customer, teaser.catalog, teaser.refId)
                        // Request code 1002 comes back to the activity's onActivityResult. The
                        // progress indicator is switched off only on this branch, not after
                        // downloadCatalog.
                        activity.startActivityForResult(intent, 1002)
                        activity.setProgressVisible(false)
                    } else {
                        activity.downloadCatalog(provisional, teaser.refId, true, 0)
                    }
                }
            }

        }

        // This listener sits on frontPageImage, which is separate from the rootLayout listener
        // above. It is built with null as its third argument.
        FrontPageCardHelper.CoverClickListener(activity, provisional, null)
                .also { holder.frontPageImage.setOnClickListener(it) }
    }

    private fun bindContent(teaser: Teaser, holder: CoverImageCardViewHolder) {
        teaser.run {
            holder.date.text = StringHelper.capitalize(
                    formatYYYYMMDD(published, Application.getAppResources().getString(R.string.kiosk_date)))

            // The title shows only when today's formatted day equals publishedDay. INVISIBLE keeps
            // its space in the layout, so the card does not shift.
            holder.title.visibility = if (formatToday() == publishedDay) View.VISIBLE else View.INVISIBLE
            holder.headline.text = title

            // A null image hides the view with GONE. An empty string leaves the view visible, but
            // loadImage skips the load.
            teaser.image
                    ?.let {
                        holder.image.visibility = View.VISIBLE
                        // A square image takes priority and gets FIT_CENTER. A TopCropImageView
                        // otherwise gets MATRIX. Any other view keeps the scale type it already
                        // had.
                        when {
                            teaser.squareImage != null -> holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
                            holder.image is TopCropImageView -> holder.image.scaleType = ImageView.ScaleType.MATRIX
                        }
                        if (holder.image is AspectImageView) {
                            holder.image.setAspectRatioFromSize(teaser.imageWidth, teaser.imageHeight)
                        }
                        loadImage(it, holder.image)
                    }
                    ?: run {
                        holder.image.visibility = View.GONE
                    }


        }
        // With no provisional, frontPageImage is left as it is.
        provisional?.let {
            holder.frontPageImage.setAspectRatioFromSize(it.width, it.height)

            val frontPage = it.getFrontPage(1)
            // When the first front page has no image URL, the load falls back to
            // versionedImageUrl.
            val url = frontPage?.image?.url

            Glide.with(Application.getAppContext())
                    .load(url ?: it.versionedImageUrl)
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .error(R.drawable.card_front_page_placeholder)
                    .diskCacheStrategy(GlideHelper.getDefaultOption())
                    .into(holder.frontPageImage)
        }
    }

    private fun loadImage(s: String, view: ImageView) {
        // An empty string starts no request, so the view keeps whatever it showed before.
        if (s.isNotEmpty()) {
            Glide.with(Application.getAppContext())
                    .load(s)
                    .into(view)
        }
    }

    /**
     * Marks the article as opened from a teaser and asks for it to be reordered to the front. The
     * type extra is fixed at 1.
     */
    private fun buildArticleIntent(customer: String, catalogId: Int, refId: String): Intent {
        return Intent(activity, DynamicArticleActivity::class.java).apply {
            putExtra("extra_customer", customer)
            putExtra("extra_catalog_id", catalogId)
            putExtra("extra_type", 1)
            putExtra("extra_article_ref", refId)
            putExtra("extra_from_teaser_or_library", true)
            putExtra("extra_reorder_article_to_front", true)
        }
    }
}
