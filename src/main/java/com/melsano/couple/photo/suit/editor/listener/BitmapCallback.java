/*
 * Single-method callback that hands a loaded Bitmap to its implementer.
 */
package com.melsano.couple.photo.suit.editor.listener;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
