/*
 * Loads FishBun images with Glide. loadDetailImage fits the whole image inside the view, while
 * loadImage fills grid cells by cropping, decoding at the view's current size and showing a
 * quarter-size preview first. Glide.with takes the view's context, so requests follow that
 * context's lifecycle.
 */
package com.sangcomz.fishbun.adapter.image.impl;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.sangcomz.fishbun.adapter.image.ImageAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class GlideAdapter implements ImageAdapter {
    @Override
    public void loadDetailImage(ImageView target, Uri loadUrl) {
        // Both arguments must be non-null.
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(loadUrl, "loadUrl");
        RequestOptions options = new RequestOptions().centerInside();
        Intrinsics.checkNotNullExpressionValue(options, "RequestOptions().centerInside()");
        Glide.with(target.getContext()).load(loadUrl).apply(options).into(target);
    }

    @Override
    public void loadImage(ImageView target, Uri loadUrl) {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(loadUrl, "loadUrl");
        // The RGB_565 preference uses 2 bytes per pixel instead of 4, which cuts memory for
        // thumbnails.
        RequestOptions options = new RequestOptions().centerCrop();
        options.format(DecodeFormat.PREFER_RGB_565);
        // override uses the view's size at call time, and thumbnail(0.25f) shows a version at a
        // quarter of that size until the full load finishes.
        Glide.with(target.getContext()).load(loadUrl).apply(options).override(target.getWidth(), target.getHeight()).thumbnail(0.25f).into(target);
    }
}
