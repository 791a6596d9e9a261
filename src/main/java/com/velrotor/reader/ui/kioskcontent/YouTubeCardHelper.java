/*
 * Binds a video item to a card: its title, an optional description and a Glide-loaded thumbnail. A
 * tap opens YoutubeDialogActivity for the item's video id. From Lollipop on, the tap also runs a
 * shared-element transition anchored on the card view.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeDialogActivity;
import com.velrotor.reader.view.AspectImageView;

public class YouTubeCardHelper {

    private static final String TAG = YouTubeCardHelper.class.getSimpleName();
    private BaseActivity activity;

    public YouTubeCardHelper(BaseActivity activity) {

        this.activity = activity;
    }


    public void bindVideo(final YoutubeContentItem item, final VideoCardViewHolder holder) {
        holder.title.setText(item.getTitle());

        // Optional fields
        if (holder.description != null) {
            final String description = item.getDescription();
            if (description != null && description.length() > 0) {
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        }

        // Only an AspectImageView gets the fixed 16:9 ratio; a plain ImageView keeps whatever its
        // layout gives it.
        if (holder.thumbnail instanceof AspectImageView) {
            final AspectImageView thumbnail = (AspectImageView) holder.thumbnail;
            thumbnail.setAspectRatioFromSize(16, 9);
        }

        Glide.with(Application.getAppContext())
                .load(item.getUrl())
                .into(holder.thumbnail);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videoDialogIntent = new Intent();
                videoDialogIntent.setClass(activity, YoutubeDialogActivity.class);
                videoDialogIntent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", item.getVideoId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is set just before building the options because
                    // makeSceneTransitionAnimation pairs the card with that name for the launched
                    // activity.
                    holder.cardView.setTransitionName(Application.getAppResources().getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions
                            .makeSceneTransitionAnimation(activity, holder.cardView, holder.cardView.getTransitionName());
                    activity.startActivity(videoDialogIntent, options.toBundle());
                } else {
                    activity.startActivity(videoDialogIntent);
                }
            }
        });
    }
}
