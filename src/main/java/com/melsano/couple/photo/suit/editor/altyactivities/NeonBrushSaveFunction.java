package com.melsano.couple.photo.suit.editor.altyactivities;

import android.graphics.Bitmap;

import g.a.a.e.c;

/**
 * Hands the bitmap and the incoming Boolean to saveAndReturn, then emits the bitmap rather than
 * the flag.
 */
public final class NeonBrushSaveFunction implements c {
    public final NeonBrushActivity activity;
    public final Bitmap bitmap;

    public NeonBrushSaveFunction(NeonBrushActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final Object a(Object obj) {
        Bitmap bitmap = this.bitmap;
        this.activity.saveAndReturn(bitmap, (Boolean) obj);
        return bitmap;
    }
}
