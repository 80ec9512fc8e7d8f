/*
 * Single-method callback that receives a resulting Bitmap.
 */
package com.melsano.couple.photo.suit.editor.listener;

import android.graphics.Bitmap;

public interface BitmapConsumer {
    void onBitmapResult(Bitmap bitmap);
}
