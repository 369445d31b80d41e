/*
 * A subclass of Glide's RequestBuilder that adds nothing and only passes its arguments to the
 * parent. Its package-private constructor means only code in this package can create it.
 */
package com.dorvanor.conference.pic.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder handed out by {@link GlideRequests}.
 *
 * @see GlideRequests
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
