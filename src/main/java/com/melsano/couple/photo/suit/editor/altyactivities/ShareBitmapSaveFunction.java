/*
 * RxJava map step that has altyShareActivity.saveForShare write the stored bitmap and then passes
 * the incoming Boolean on unchanged, so an exception from the write reaches the subscriber's
 * onError instead.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.functions.Function;

public final class ShareBitmapSaveFunction implements Function<Boolean, Boolean> {
    public final altyShareActivity activity;
    public final Bitmap bitmap;

    public ShareBitmapSaveFunction(altyShareActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final Boolean apply(Boolean success) {
        this.activity.saveForShare(this.bitmap, success);
        return success;
    }
}
