package com.velrotor.reader.view.images;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The disk cache option every Glide request of the app uses: the transformed result is cached.
 */
public final class GlideHelper {
    private GlideHelper() {
    }

    public static DiskCacheStrategy getDefaultOption() {
        // Only the transformed result is cached, so a new size or transformation loads the source
        // again.
        return DiskCacheStrategy.RESULT;
    }
}
