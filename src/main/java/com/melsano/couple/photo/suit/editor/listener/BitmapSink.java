/*
 * Single-method callback that receives a Bitmap that was picked.
 */
package com.melsano.couple.photo.suit.editor.listener;

import android.graphics.Bitmap;

public interface BitmapSink {
    void onBitmapPicked(Bitmap bitmap);
}
