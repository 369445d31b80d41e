package com.dorvanor.conference.pic.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Request manager that hands out {@link GlideRequest} builders and keeps its default
 * options as {@link GlideOptions}.
 *
 * @see com.bumptech.glide.RequestManager
 * @see GlideOptions
 * @see GlideRequest
 */
public class GlideRequests extends RequestManager {

    /**
     * Arguments pass straight to RequestManager, which starts and stops this manager's requests
     * with the given lifecycle.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    /**
     * Every builder this manager creates starts here, so each is a GlideRequest; the unchecked
     * casts in the overrides below hold only while this stays true.
     */
    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * The superclass returns this same manager, so the cast always holds and chained calls keep
     * the GlideRequests type.
     */
    @NonNull
    @Override
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Replaces the defaults rather than merging; the new value still passes through
     * setRequestOptions below.
     */
    @NonNull
    @Override
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Bitmap> asBitmap() {
        // Raw cast: the superclass builds this request through as() above, which already returned
        // a GlideRequest.
        return (GlideRequest) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest) super.asGif();
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequest) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest) super.load(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest) super.load(string);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest) super.load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest) super.load(file);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@RawRes @Nullable @DrawableRes  Integer resourceId) {
        return (GlideRequest) super.load(resourceId);
    }

    @CheckResult
    @SuppressWarnings("deprecation")
    @Override
    // Overriding to return more specific request type
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest) super.load(url);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<File> downloadOnly() {
        // These three produce File results, not Drawable like the load overloads.
        return (GlideRequest) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest) super.download(model);
    }

    @NonNull
    @CheckResult
    @Override
    // Overriding to return more specific request type
    public GlideRequest<File> asFile() {
        return (GlideRequest) super.asFile();
    }

    /**
     * Stored options pass through here, so later code can treat the manager's defaults as
     * GlideOptions.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof com.dorvanor.conference.pic.glide.GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Wrap plain options so the stored options are always GlideOptions
            super.setRequestOptions(new com.dorvanor.conference.pic.glide.GlideOptions().apply(toSet));
        }
    }
}
