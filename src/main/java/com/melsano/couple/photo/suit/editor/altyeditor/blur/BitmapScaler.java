/*
 * Resizes a bitmap to an exact width and height with a filtered scale matrix, scaling each axis on
 * its own, so the aspect ratio is not kept.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class BitmapScaler {

    static Bitmap scale(Bitmap bitmap, int targetWidth, int targetHeight) {
        // A zero or negative target becomes 1. A 200x100 bitmap asked for 400 by 0 gets scale
        // factors 2 and 0.01, which gives 400x1.
        int newWidth = targetWidth <= 0 ? 1 : targetWidth; // Ensure minimum width is 1
        int newHeight = targetHeight <= 0 ? 1 : targetHeight;      // Ensure minimum height is 1

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = ((float) newWidth) / ((float) width);
        float scaleY = ((float) newHeight) / ((float) height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
