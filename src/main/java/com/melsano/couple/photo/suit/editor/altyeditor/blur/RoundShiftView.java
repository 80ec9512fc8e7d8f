/*
 * Builds a radial blur mask. The source bitmap is chosen by mode: the focus bitmap for mode 0, the
 * bokeh bitmap otherwise. It is drawn into an offscreen ARGB bitmap the size of the mask, and then
 * kept only where a radial gradient is opaque, by painting a full-size rectangle with a DST_IN
 * gradient paint. The result is shown as the view's image and is also returned by
 * getRoundShiftBitmap. The centre and radius arrive in view space and are divided by scale, so the
 * four-argument constructor, which sets scale, bitmap, canvas and paint, has to be used before
 * applyShiftMask.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundShiftView extends AppCompatImageView {
    private Paint maskPaint;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    private int height;
    private double scale;
    private int width;

    public RoundShiftView(Context context, int maskWidth, int maskHeight, double scale) {
        this(context, null);
        this.width = maskWidth;
        this.height = maskHeight;
        this.scale = scale;
        try {
            maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
        }

        maskCanvas = new Canvas(maskBitmap);
        maskPaint = new Paint();
    }

    public Bitmap getRoundShiftBitmap() {
        return maskBitmap;
    }

    public RoundShiftView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /**
     * Does nothing for a null or recycled source. Otherwise it stretches the source to its own
     * width and the mask height and draws it at the top-left corner.
     */
    private void drawScaledBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int scaledSide;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                scaledSide = this.width * bitmap.getHeight();
            } else {
                scaledSide = this.width * bitmap.getWidth();
            }
            int width2 = scaledSide / (bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight());
            Bitmap scaleBitmap = BitmapScaler.scale(bitmap, bitmap.getWidth(), this.height);
            if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
                this.maskCanvas.drawBitmap(scaleBitmap, 0.0f, 0.0f, null);
            }
        }
    }


    // blurSharpness is the gradient's radius
    public void applyShiftMask(int mode, float centerX, float centerY, float blurSharpness, Bitmap focusBitmap, Bitmap bokehBitmap) {
        float halfSharpness = blurSharpness / 2.0f;
        int shaderColors[];

        if (mode == 0) {
            drawScaledBitmap(focusBitmap);

        } else {
            drawScaledBitmap(bokehBitmap);
        }

        // 16777215 is 0x00FFFFFF, fully transparent white, and -1 is opaque white. Under DST_IN,
        // the transparent stops erase the source near the centre and the opaque stops keep it.
        shaderColors = new int[]{16777215, 16777215, -1, -1};

        // In mode 0 the fade begins 3 units inside the radius, giving a thin feather; in other
        // modes it begins at half the radius. With a sharpness of 100 the stops are 0, 0.97, 1, 1
        // in mode 0 and 0, 0.5, 1, 1 otherwise.
        float innerEdge = blurSharpness - (float) 3;
        if (mode != 0) {
            innerEdge = blurSharpness - halfSharpness;
        }
        // Both edges are clamped to [0, height], so a mask shorter than the radius pulls the stops
        // toward the centre.
        float min = Math.max(Math.min(innerEdge, (float) this.height), 0.0f);
        float min2 = Math.max(Math.min(blurSharpness, (float) this.height), 0.0f);

        // The stop positions are fractions of the radius, so they are unaffected by dividing the
        // radius by scale. CLAMP keeps the outer colour, opaque white, past the radius.
        this.maskPaint.setShader(new RadialGradient(
                (float) (((double) centerX) / this.scale),
                (float) (((double) centerY) / this.scale),
                (float) (((double) blurSharpness) / this.scale),
                shaderColors,
                new float[]{0.0f, min / blurSharpness, min2 / blurSharpness, 1.0f},
                Shader.TileMode.CLAMP));


        // DST_IN multiplies each mask pixel by the gradient's alpha at that point: the centre
        // becomes transparent and the outside is left intact.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.maskCanvas.drawRect(0.0f, 0.0f, width, height, maskPaint);
        setImageBitmap(this.maskBitmap);
    }


}
