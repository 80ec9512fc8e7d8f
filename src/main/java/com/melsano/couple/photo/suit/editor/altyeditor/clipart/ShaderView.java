/*
 * Draws a magnifier in its own overlay. EraserView calls update on each touch with the bitmap
 * point, the brush radius and the screen cursor, and calls hide on lift. onDraw clips to a circle
 * and fills it with the tiled background, then optionally the original at low alpha, then the
 * edited image, all through one matrix that enlarges about the touched point. The brush ring and
 * border are drawn afterwards, outside the clip. backgroundBitmap and tileShader are read from
 * EraserActivity on every draw, so changes there show on the next frame.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.clipart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.melsano.couple.photo.suit.editor.altyactivities.EraserActivity;

/**
 * The loupe of the auto-erase screen: while EraserView is touched it shows, twice enlarged in a
 * circle in a top corner (the one away from the cursor), the area under the cursor over the current
 * checkerboard (EraserActivity.backgroundBitmap), with the brush circle. In restore mode the
 * original (EraserActivity.tileShader) shows faintly under the edited image, as the screen's
 * green preview does. It never takes touches.
 */
public class ShaderView extends View {
    private static final float ZOOM = 2.0f;

    private final Paint backgroundPaint = new Paint();
    private final Paint originalPaint = new Paint();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint();
    private final Paint brushPaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final Path clip = new Path();
    /**
     * The bitmap the current background shader was built for, so a shader is rebuilt only when the
     * checkerboard changes.
     */
    private Bitmap tiledBackground;

    private Bitmap image;
    private float pointX;
    private float pointY;
    private float brushRadius;
    private boolean showOriginal;
    private float cursorX;
    private float cursorY;

    public ShaderView(Context context) {
        super(context);
        // Alpha 80 out of 255 lets the edited image over it stay dominant.
        originalPaint.setAlpha(80);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(Color.WHITE);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(2);
        brushPaint.setColor(Color.RED);
        brushPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.LTGRAY);
    }

    /**
     * Shows the loupe around (x, y) of the image (bitmap pixels), with a brush of radius (bitmap
     * pixels); rawX and rawY are the cursor's place on screen.
     */
    void update(Bitmap image, float x, float y, float radius, boolean showOriginal, float rawX, float rawY) {
        int[] location = new int[2];
        // The view's own screen position turns raw screen coordinates into local ones.
        getLocationOnScreen(location);
        this.image = image;
        pointX = x;
        pointY = y;
        brushRadius = radius;
        this.showOriginal = showOriginal;
        cursorX = rawX - location[0];
        cursorY = rawY - location[1];
        invalidate();
    }

    void hide() {
        // With image null, onDraw returns before drawing anything.
        image = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || image.isRecycled()) {
            return;
        }
        // For example, a 1080 x 1920 view gives radius 180, margin 36 and a centre at (216, 216).
        float radius = Math.min(getWidth(), getHeight()) / 6.0f;
        float margin = radius / 5;
        float centerX = margin + radius;
        float centerY = margin + radius;
        // The loupe moves to the other corner when the cursor is under it.
        if (cursorX < 2 * (radius + margin) && cursorY < 2 * (radius + margin)) {
            centerX = getWidth() - margin - radius;
        }
        Bitmap background = EraserActivity.backgroundBitmap;
        if (background != null && !background.isRecycled()) {
            if (background != tiledBackground) {
                tiledBackground = background;
                backgroundPaint.setShader(new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        } else {
            tiledBackground = null;
            backgroundPaint.setShader(null);
        }
        canvas.save();
        clip.reset();
        clip.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        // Bitmap point (pointX, pointY) lands on the loupe's centre, enlarged ZOOM times.
        matrix.setScale(ZOOM, ZOOM);
        // For example, with pointX 300 and centre 216, the x offset is 216 - 600 = -384, so bitmap
        // x 300 lands at 600 - 384 = 216.
        matrix.postTranslate(centerX - pointX * ZOOM, centerY - pointY * ZOOM);
        BitmapShader original = EraserActivity.tileShader;
        if (showOriginal && original != null) {
            // The local matrix is set on every draw, so the original's pattern lines up with the
            // enlarged image.
            original.setLocalMatrix(matrix);
            originalPaint.setShader(original);
            canvas.drawCircle(centerX, centerY, radius, originalPaint);
        }
        canvas.drawBitmap(image, matrix, imagePaint);
        canvas.restore();
        // Drawn after restore, so the ring is not clipped; the radius is multiplied by ZOOM to
        // match the enlarged image.
        canvas.drawCircle(centerX, centerY, brushRadius * ZOOM, brushPaint);
        canvas.drawCircle(centerX, centerY, radius, borderPaint);
    }
}
