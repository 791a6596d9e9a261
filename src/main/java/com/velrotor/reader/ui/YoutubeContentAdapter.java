/*
 * Shows a list of video items in a RecyclerView, drawing the first position as a header card and
 * the rest as regular cards. Position 0 gets view type 0. On creation that type picks the header
 * layout, and on binding it gets a thumbnail loaded through a custom target plus a trimmed
 * description. Other rows load the thumbnail straight into the view without animation. Tapping any
 * card opens YoutubeDialogActivity for that item's video ID, with a shared-element transition on
 * API 21 and above.
 */
package com.velrotor.reader.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;

import java.util.ArrayList;

public class YoutubeContentAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this initial list with the one it is given, and the adapter reads
     * that list by reference.
     */
    private ArrayList<YoutubeContentItem> items = new ArrayList<>();
    private BaseActivity activity;

    public class YoutubeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private TextView descriptionView;

        private ImageView thumbnailView;

        private CardView cardView;

        public YoutubeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.youtube_content_title);
            descriptionView = (TextView) itemView.findViewById(R.id.youtube_content_description);
            thumbnailView = (ImageView)itemView.findViewById(R.id.youtube_content_thumbnail);
            cardView = (CardView)itemView.findViewById(R.id.youtube_content_cardview);
        }
    }

    public YoutubeContentAdapter(BaseActivity activity, ArrayList<YoutubeContentItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((YoutubeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public YoutubeViewHolder inflateViewHolder(ViewGroup parent, int resId) {
        // The second argument is the view type, not a resource ID: 0 picks the header layout, and
        // any other value picks the regular one.
        View v =  resId == 0 ?  LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_content_header_placeholder, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_content_placeholder, parent, false);
        return new YoutubeContentAdapter.YoutubeViewHolder(v);
    }

    public void bindViewHolder(final YoutubeViewHolder holder, int position) {
        final YoutubeContentItem item = items.get(position);

        if (getItemViewType(position) == 0) {
            bindItemContent(item, holder, false);
            // Nine empty lines are set first. setTrimmedText then replaces them with the
            // description, or hides the view when the description is empty and leaves those lines
            // in place.
            holder.descriptionView.setText("\n\n\n\n\n\n\n\n\n");
            setTrimmedText(holder.descriptionView, item.getDescription());
        } else {
            // Only the header binds a description; regular rows set the title, thumbnail and click
            // handling.
            bindItemContent(item, holder, true);
        }
    }

    private void bindItemContent(final YoutubeContentItem item, final YoutubeViewHolder holder, boolean loadDirectly) {
        holder.titleView.setText(item.getTitle());

        if (loadDirectly) {
            Glide.with(activity)
                    .load(item.getUrl())
                    .dontAnimate()
                    .into(holder.thumbnailView);
        } else {
            Glide.with(activity)
                    .load(item.getUrl())
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            holder.thumbnailView.setImageDrawable(resource);
                            holder.thumbnailView.invalidate();
                        }
                    });
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setClass(activity, YoutubeDialogActivity.class);
                // The dialog activity reads the video ID from this extra key.
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", item.getVideoId());

                // card transition animation
                if (Build.VERSION.SDK_INT >= 21) {
                    // Scene transitions need API 21. The card is given the shared transition name
                    // and passed as the shared element, while older versions start the activity
                    // without options.
                    holder.cardView.setTransitionName(Application.getAppResources().getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.cardView, holder.cardView.getTransitionName());
                    activity.startActivity(intent, options.toBundle());
                } else {
                    activity.startActivity(intent);
                }
            }
        });
    }

    private void setTrimmedText(TextView textView, String text) {
        if (text.length() > 1200) {
            // Longer descriptions are cut to their first 1199 characters: a 1500-character text
            // keeps characters 0 to 1198.
            text = text.substring(0, 1199);
        }

        if(text.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            try {
                textView.setText(text);
            }
            catch (Exception e) {
                // failures while setting the text are ignored
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header type; every other position is type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
