/*
 * Draws a focus marker into an offscreen ARGB bitmap the size of the mask and shows that bitmap as
 * the view's image. The marker is a translucent white ring plus a small centre icon. Every
 * coordinate passed to drawCenterCircle is divided by scale, so callers pass view-space values and
 * the marker lands in mask space. Each call wipes the bitmap first, so only the latest marker is
 * visible.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melsano.couple.photo.suit.editor.R;

public class RoundCenterView extends AppCompatImageView {
    private Context context;
    private Bitmap resultBitmap;
    private Bitmap centerBitmap;
    private Paint clearPaint;
    private Paint strokePaint;
    private Canvas canvas;
    private double scale;


    public RoundCenterView(Context context, int maskWidth, int maskHeight, double scale) {
        this(context, (AttributeSet) null);
        // The four-argument constructor replaces the context stored by the two-argument one with
        // the application context, and uses it to decode the icon resource.
        this.context = context.getApplicationContext();
        this.scale = scale;

        this.centerBitmap = getCenterBitmap();
        try {
            this.resultBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
        }
        this.canvas = new Canvas(this.resultBitmap);
        initPaints();
    }

    public RoundCenterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    private void initPaints() {
        this.clearPaint = new Paint();
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // An alpha of 178 out of 255 makes the white ring about 70% opaque.
        this.strokePaint.setARGB(178, 255, 255, 255);
        this.strokePaint.setStrokeWidth(3.0f);
    }

    private Bitmap getCenterBitmap() {
        // 25dp is converted to pixels and then divided by scale, so the icon keeps its on-screen
        // size once the mask is scaled back up. For example, density 2 and scale 2 give 50px / 2 =
        // 25px square.
        double dpToPx = ((double) ViewUtils.dpToPx(this.context, 25.0f)) / this.scale;
        return BitmapScaler.scale(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.altyphoto_blur_round_center), (int) dpToPx, (int) dpToPx);
    }

    public void drawCenterCircle(float centerx, float centery, float raduis) {
        // The CLEAR xfermode sets every pixel to transparent, erasing the marker from the previous
        // call before the new one is drawn.
        this.canvas.drawPaint(this.clearPaint);
        float x = (float) (((double) centerx) / this.scale);
        float y = (float) (((double) centery) / this.scale);
        float radius = (float) (((double) raduis) / this.scale);
        this.canvas.drawCircle(x, y, radius, this.strokePaint);
        // Shifting by half the icon's width and height centres it on (x, y); the halves use
        // integer division.
        this.canvas.drawBitmap(this.centerBitmap, (x - ((float) (this.centerBitmap.getWidth() / 2))), (y - ((float) (this.centerBitmap.getHeight() / 2))), null);
        setImageBitmap(this.resultBitmap);
    }
}
