/*
 * Single-method callback that is notified with a Bitmap once it is ready.
 */
package com.melsano.couple.photo.suit.editor.listener;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapReady(Bitmap bitmap);
}
