/*
 * Builds a linear blur mask. A source bitmap is drawn into an offscreen bitmap, then a rotated
 * vertical alpha gradient keeps it outside a band around the focus line and clears it inside that
 * band. Caller coordinates are divided by scale to get bitmap pixels. The result becomes this
 * view's image and is also returned by getLinearShiftBitmap.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GradientMaskView extends AppCompatImageView {
    private Canvas maskCanvas;
    private Bitmap maskBitmap;
    private Paint gradientPaint;
    /**
     * bitmapWidth and height are the size of maskBitmap, and height also bounds every gradient
     * stop.
     */
    private int bitmapWidth, height;
    private double scale;

    public GradientMaskView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * @noinspection CatchMayIgnoreException
     */
    public GradientMaskView(Context context, int width, int height, double scale) {
        this(context, null);
        this.bitmapWidth = width;
        this.scale = scale;
        this.height = height;
        try {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception exception) {
        }
        maskCanvas = new Canvas(maskBitmap);
        gradientPaint = new Paint();
    }

    /**
     * Draws the bitmap at the origin, stretched to its own width and this view's height, over
     * whatever the canvas already holds.
     */
    private void drawFitted(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int w;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                w = (bitmapWidth * bitmap.getHeight()) / bitmap.getWidth();
            } else {
                w = (bitmapWidth * bitmap.getWidth()) / bitmap.getHeight();
            }
            Bitmap scaled = BitmapScaler.scale(bitmap, bitmap.getWidth(), height);
            if (scaled != null && !scaled.isRecycled()) {
                maskCanvas.drawBitmap(scaled, 0.0f, 0.0f, null);
            }
        }
    }

    /**
     * Mode 0 draws focusBitmap with 3 px soft edges; other modes draw bokehBitmap, clear core ±r/4.
     * With cy 540, r 405 and height 1080, the band is 337.5..742.5 and the mode-1 core is
     * 438.75..641.25.
     */
    public void drawGradient(int mode, float centerX, float centerY, float angle, float radius, Bitmap focusBitmap, Bitmap bokehBitmap) {
        try {
            float cx = (float) (centerX / scale);
            float cy = (float) (centerY / scale);
            float r = (float) (radius / scale);
            if (mode == 0) {
                drawFitted(focusBitmap);
            } else {
                drawFitted(bokehBitmap);
            }
            // White with zero alpha
            int transparent = 0x00FFFFFF;
            int opaque = Color.WHITE;
            // The six colours pair with six stops. The bitmap is kept down to the band top, ramps
            // to cleared at the inner top, stays cleared to the inner bottom, then ramps back to
            // kept at the band bottom and below.
            int[] colors = new int[]{opaque, opaque, transparent, transparent, opaque, opaque};
            float startY = cy - r / 2.0f;
            // Every stop is clamped to 0..height, so when the band lies partly off the bitmap its
            // stops pile up on that edge and stay in order.
            float top = ViewUtils.clamp(startY, 0.0f, height);
            float innerTop, innerBottom;
            if (mode == 0) {
                innerTop = ViewUtils.clamp(startY + 3.0f, 0.0f, height);
                innerBottom = ViewUtils.clamp(r / 2.0f + cy - 3.0f, 0.0f, height);
            } else {
                innerTop = ViewUtils.clamp(cy - r / 4.0f, 0.0f, height);
                innerBottom = ViewUtils.clamp(r / 4.0f + cy, 0.0f, height);
            }
            float bottom = ViewUtils.clamp(r / 2.0f + cy, 0.0f, height);
            gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) height, colors, new float[]{
                    0.0f,
                    top / (float) height,
                    innerTop / (float) height,
                    innerBottom / (float) height,
                    bottom / (float) height,
                    1.0f
            }, Shader.TileMode.CLAMP));
            gradientPaint.setAntiAlias(true);
            // DST_IN keeps the pixels already on the canvas, multiplied by the gradient alpha.
            // Opaque stops keep the bitmap and transparent stops clear it.
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            maskCanvas.save();
            // The gradient is vertical before rotation, so rotating about the focus centre turns
            // the band to the given angle. The rectangle reaches one height beyond the bitmap's
            // top, bottom and left side.
            maskCanvas.rotate(angle, cx, cy);
            maskCanvas.drawRect(-height, -height, height * 2, height * 2, gradientPaint);
            maskCanvas.restore();
            // The view is given the updated mask each call. An exception or out-of-memory error
            // skips this step and leaves the previous image in place.
            setImageBitmap(maskBitmap);
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /**
     * Returns the live mask bitmap, so later drawGradient calls change the bitmap the caller
     * holds.
     */
    public Bitmap getLinearShiftBitmap() {
        return maskBitmap;
    }
}
