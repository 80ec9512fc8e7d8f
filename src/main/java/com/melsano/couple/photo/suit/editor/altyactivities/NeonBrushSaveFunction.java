/*
 * RxJava map step that makes NeonBrushActivity.saveAndReturn act on the stored bitmap with the
 * incoming Boolean, then emits that same bitmap downstream in place of the Boolean.
 */
package com.melsano.couple.photo.suit.editor.altyactivities;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.functions.Function;

public final class NeonBrushSaveFunction implements Function {
    public final NeonBrushActivity activity;
    public final Bitmap bitmap;

    public NeonBrushSaveFunction(NeonBrushActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final Object apply(Object obj) {
        Bitmap bitmap = this.bitmap;
        this.activity.saveAndReturn(bitmap, (Boolean) obj);
        return bitmap;
    }
}
