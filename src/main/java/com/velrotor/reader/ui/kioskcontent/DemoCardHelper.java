/*
 * Fills and wires a card offering a demo catalog for download. bind stores the Provisional and
 * removal callback in fields, sets the click listeners and then calls populate for text, colors
 * and cover image. The listeners read those fields when clicked, so a later bind with another
 * Provisional changes what an earlier-bound card's tap downloads. A card tap records a preference
 * flag, shows progress, starts the download through the activity and removes the card after a
 * delay; the close button removes it at once.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class DemoCardHelper {
    private static final String TAG = DemoCardHelper.class.getSimpleName();
    private BaseActivity activity;

    private Provisional provisional;
    private Handler handler;
    private RemoveDemoCallback removeCallback;

    public DemoCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void bind(final DemoCardViewHolder holder, RemoveDemoCallback removeCallback, Provisional provisional) {
        this.provisional = provisional;
        // Handler() attaches to the calling thread's Looper, so bind must run on a thread that has
        // one, normally the main thread, or this constructor throws.
        handler = new Handler();
        this.removeCallback = removeCallback;

        if (provisional != null) {
            holder.image.setAspectRatioFromSize(this.provisional.getWidth(), this.provisional.getHeight());
        }

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DemoCardHelper.this.removeCallback.removeDemoFromAdapter();
            }
        });
        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs the card's own listener, so the open button and a tap on the
                // card start the same download.
                holder.cardView.callOnClick();
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderPreferenceUtilities.putBooleanAsync("has_demo_catalog_been_downloaded", true);
                activity.setProgressVisible(true);
                activity.downloadCatalog(DemoCardHelper.this.provisional, null, false, 1);


                // Remove from adapter after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DemoCardHelper.this.removeCallback != null) {
                            DemoCardHelper.this.removeCallback.removeDemoFromAdapter();
                        }
                    }
                }, 1000);
            }
        });

        populate(holder);
    }

    private void populate(final DemoCardViewHolder holder) {
        // With a null Provisional nothing is filled, so a recycled holder keeps whatever text,
        // colors and image it showed before.
        if (provisional != null) {
            String publicationsLabel = ResourcesUtilities.getString(R.string.navdrawer_item_my_publications);
            holder.text.setText(Application.getAppResources().getString(R.string.demo_card_text, provisional.getCleanTitle(), publicationsLabel));
            applyColors(holder);

            holder.image.setAspectRatioFromSize(this.provisional.getWidth(), this.provisional.getHeight());
            Glide.with(activity).load(this.provisional.getVersionedImageUrl())
                    .error(R.drawable.card_front_page_placeholder)
                    .into(new SimpleTarget<GlideDrawable>() {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                            holder.image.setImageDrawable(resource);
                                            holder.image.invalidate();
                                        }
                                    });
        }
    }

    /**
     * Text and both buttons contrast with theme accent 1 itself, while the cover tint, download
     * icon and download label use the scaled accent, so the two dark checks can pick different
     * colors.
     */
    private void applyColors(DemoCardViewHolder holder) {
        Resources res = Application.getAppResources();
        int white = res.getColor(R.color.White);
        int black = res.getColor(R.color.Black);
        int primary1 = res.getColor(R.color.theme_accent_1);
        int scaled = UIHelper.scaleColorForBackground(primary1);
        if (UIHelper.isDarkColor(primary1)) {
            // Accent 1 is dark, so use white text
            holder.text.setTextColor(white);
            holder.openButton.setTextColor(white);
            holder.closeButton.setTextColor(white);
        } else {
            // Accent 1 is light, so use black text
            holder.text.setTextColor(black);
            holder.openButton.setTextColor(black);
            holder.closeButton.setTextColor(black);
        }
        float darken = 0.25f;
        float desaturate = 0.2f;
        holder.image.setColorFilter(UIHelper.createColorFilter(scaled, darken, desaturate));

        if (UIHelper.isDarkColor(scaled)) {
            holder.downloadIcon.setImageResource(R.drawable.ic_file_download_white_24dp);
            holder.downloadText.setTextColor(white);
        } else {
            holder.downloadIcon.setImageResource(R.drawable.ic_file_download_black_24dp);
            holder.downloadText.setTextColor(black);
        }
    }

    /**
     * Implemented by whoever owns the card list; called at once by the close button and 1000 ms
     * after a card tap.
     */
    public interface RemoveDemoCallback {
        void removeDemoFromAdapter();
    }
}
