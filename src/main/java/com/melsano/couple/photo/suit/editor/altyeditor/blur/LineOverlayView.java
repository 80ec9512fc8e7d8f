/*
 * Draws the two guide lines of the linear blur into an offscreen bitmap and shows that bitmap as
 * the view's image. Each call clears the bitmap, places the lines half the gap above and below the
 * centre, and rotates them about the centre by the given angle.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LineOverlayView extends AppCompatImageView {
    private Bitmap bitmap;
    private Paint clearPaint, linePaint;
    private Canvas canvas;
    private double scale;
    private int size;

    public LineOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LineOverlayView(Context context, int width, int height, double scale) {
        this(context, null);
        this.scale = scale;
        // Only the height is kept. It clamps the line positions and sets how far the lines reach.
        this.size = height;
        try {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception unused) {
        }
        this.canvas = new Canvas(this.bitmap);
        initPaints();
    }

    private void initPaints() {
        this.clearPaint = new Paint();
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.linePaint = new Paint();
        // Semi-transparent white, alpha 178 of 255, 3 px wide.
        this.linePaint.setARGB(178, 255, 255, 255);
        this.linePaint.setStrokeWidth(3.0f);
        this.linePaint.setAntiAlias(true);
    }

    public void drawLines(float centerX, float centerY, float angle, float gap) {
        // CLEAR wipes the whole bitmap, so no line from the previous call remains.
        this.canvas.drawPaint(this.clearPaint);
        float lineCenter = (float) (centerY / this.scale);
        float halfGap = (float) (gap / this.scale) / 2.0f;
        // Positions are clamped before rotation. Centre 540, gap 405 and scale 1 put the lines at
        // 337.5 and 742.5, the outer edges of the gradient band drawn with the same values.
        float top = ViewUtils.clamp(lineCenter - halfGap, 0.0f, this.size);
        float bottom = ViewUtils.clamp(halfGap + lineCenter, 0.0f, this.size);
        this.canvas.save();
        this.canvas.rotate(angle, (float) (centerX / this.scale), lineCenter);
        // Before rotation, each line runs a full size beyond both sides of the 0..size range.
        this.canvas.drawLine((float) (-this.size), top, (float) (this.size * 2), top, this.linePaint);
        this.canvas.drawLine((float) (-this.size), bottom, (float) (this.size * 2), bottom, this.linePaint);
        this.canvas.restore();
        setImageBitmap(this.bitmap);
    }
}
