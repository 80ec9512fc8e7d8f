/*
 * A single mutable static bitmap slot that any code can reach; it is null until assigned.
 */
package com.melsano.couple.photo.suit.editor.helper;

import android.graphics.Bitmap;

public class SharedBitmap {
    public static Bitmap sharedBitmap;
}
