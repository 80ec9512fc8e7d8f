/*
 * Static helpers that share no state. getScaledResourceBitmap decodes in two passes: the first
 * reads only the bounds, the second decodes at a power-of-two sample size, and the result is then
 * scaled to the exact size. For non-positive sizes it falls back to getResourceBitmap.
 * resizeBitmap and dpToPx only convert sizes.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.clipart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the auto-erase screen (EraserActivity): resource decoding for the checkerboard
 * backgrounds, the fit-inside resize of the image being edited, and dp to pixels.
 */
public class BitmapHelper {

    /**
     * Decodes a bitmap resource sampled down towards width x height, then scaled to exactly that
     * size. A non-positive size gives the resource at its own size.
     */
    public static Bitmap getScaledResourceBitmap(Context context, int resId, int width, int height) {
        if (width <= 0 || height <= 0) {
            return getResourceBitmap(context, resId);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels; it just fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Example: a 1000 x 800 resource for 200 x 150 doubles to 2 (500 x 400 still covers the
        // target) and then to 4 (250 x 200), but stops before 8 (125 < 200). It decodes at 250 x
        // 200 and is then scaled to 200 x 150.
        int sampleSize = 1;
        // Halving stops while the next step would still cover the target, so quality is kept.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId, options);
        // A null decode means the resource is not a bitmap, and an exact fit is returned without a
        // second bitmap.
        if (decoded == null || (decoded.getWidth() == width && decoded.getHeight() == height)) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        // createScaledBitmap can hand back its input unchanged, and recycling it then would also
        // recycle the result.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Decodes a bitmap resource at its own size; null when it is not a bitmap.
     */
    public static Bitmap getResourceBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size that fits inside
     * width x height (up or down). Returns null when there is nothing to scale or memory runs out.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return null;
        }
        try {
            // The smaller ratio wins; for example, 400 x 200 into 100 x 100 gives scale 0.25 and
            // 100 x 50.
            float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            // Math.max keeps a very thin bitmap from rounding to a zero size, which
            // createScaledBitmap rejects.
            int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel; for example, 10 dp at density 2.625 gives 26.25
        // + 0.5, which truncates to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
