package com.dorvanor.conference.pic.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options kept as the defaults of {@link GlideRequests}.
 *
 * @see GlideRequests
 */
public final class GlideOptions extends RequestOptions {
}
