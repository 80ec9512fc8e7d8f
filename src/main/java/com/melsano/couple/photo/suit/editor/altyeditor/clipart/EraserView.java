/*
 * Keeps two copies of the image. originalBitmap, whose pixels are cached in originalPixels, never
 * changes; workingBitmap is what the view shows and what touches edit. onTouchEvent maps the
 * cursor from view coordinates to bitmap coordinates, draws restore strokes as they move, runs an
 * auto erase on lift, and records each as a Step in undoSteps. rebuild resets the working copy
 * from originalPixels and replays every step through apply. Auto erases read the original's
 * colours, so earlier erases never change which pixels a later one reaches.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.clipart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.melsano.couple.photo.suit.editor.helper.PathState;

import java.util.ArrayList;

/**
 * The editor of the auto-erase screen (EraserActivity). It shows a working copy of the image it is
 * given and edits it in two modes:
 * Mode 2 (auto): lifting the finger erases, from the point under the cursor, every connected pixel
 * whose colour in the original is within the threshold of that point's colour (each of A, R, G and
 * B differs by at most the threshold);
 * Mode 4 (restore): a round brush paints the original pixels back.
 * Mode 0 edits nothing. The cursor sits offset screen pixels above the finger (below for a negative
 * offset), and the brush radius is in screen pixels; both are divided by the container's zoom
 * scale given to updateScale. Each tap or stroke is one undo step; undo rebuilds the working copy
 * from the original and replays the remaining steps, as the manual eraser does.
 */
public class EraserView extends ImageView {

    public interface UndoRedoListener {
        /**
         * Both methods are called together after every change to either list, and once when a
         * listener is set.
         */
        void onUndoChanged(boolean canUndo, int undoCount);

        void onRedoChanged(boolean canRedo, int redoCount);
    }

    public interface ActionListener {
        /**
         * 0 when a touch starts (the screen hides its seek bars), 1 when it ends.
         */
        void onAction(int visibility);

        /**
         * The number of pixels the last auto erase cleared.
         */
        void onActionUpdate(int value);
    }

    /**
     * One undo step: a restore stroke (in bitmap coordinates) or an auto erase at a point.
     */
    private static class Step {
        /**
         * A non-null stroke marks a restore step; otherwise x, y and threshold describe an auto
         * erase.
         */
        PathState stroke;
        int x;
        int y;
        int threshold;
    }

    private int mode = 0;
    private boolean touchEnabled = true;
    private int radius = 30;
    /**
     * Per-channel limit on a 0 to 255 scale, compared in isSimilar.
     */
    private int threshold = 30;
    private int offset = 0;
    /**
     * Zoom of the container; radius and offset are divided by it to get view pixels.
     */
    private float scale = 1.0f;

    private Bitmap originalBitmap;
    /**
     * Cached once per image, so flood fills and rebuilds do not read pixels from the bitmap again.
     */
    private int[] originalPixels;
    private Bitmap workingBitmap;
    private Canvas workingCanvas;
    private final Paint restorePaint = new Paint();
    private final Paint cursorPaint = new Paint();
    private final ArrayList<Step> undoSteps = new ArrayList<>();
    /**
     * Steps are stored in the order they were applied; the last step undone sits at the end of
     * redoSteps.
     */
    private final ArrayList<Step> redoSteps = new ArrayList<>();

    private Path strokePath;
    private float lastX;
    /**
     * The previous touch point in bitmap coordinates, which is where the next move segment starts.
     */
    private float lastY;
    private boolean touching;
    private float cursorX;
    private float cursorY;

    private ShaderView shaderView;
    private UndoRedoListener undoRedoListener;
    private ActionListener actionListener;

    public EraserView(Context context) {
        super(context);
        restorePaint.setAntiAlias(true);
        restorePaint.setStyle(Paint.Style.STROKE);
        restorePaint.setStrokeCap(Paint.Cap.ROUND);
        restorePaint.setStrokeJoin(Paint.Join.ROUND);
        // SRC puts the original pixels back as they were, whatever is under the brush now.
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3);
        cursorPaint.setColor(Color.RED);
    }

    /**
     * Edits a copy, so the caller may recycle its bitmap. The history starts empty.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        recycleBitmaps();
        undoSteps.clear();
        redoSteps.clear();
        if (bitmap != null) {
            // The original copy is immutable and the working copy mutable; both are ARGB_8888, so
            // their pixel ints can be swapped freely.
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            workingCanvas = new Canvas(workingBitmap);
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            originalPixels = new int[width * height];
            originalBitmap.getPixels(originalPixels, 0, width, 0, 0, width, height);
            // CLAMP plus an identity canvas matrix make a stroke at bitmap point p paint the
            // original's pixel at p.
            restorePaint.setShader(new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // After a null bitmap this passes null, because recycleBitmaps has already cleared
        // workingBitmap.
        super.setImageBitmap(workingBitmap);
        notifyUndoRedo();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMODE(int mode) {
        this.mode = mode;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void updateScale(float scale) {
        // A non-positive zoom becomes 1, so that radius / scale and offset / scale never divide by
        // zero.
        this.scale = scale > 0 ? scale : 1.0f;
    }

    public void setShaderView(ShaderView shaderView) {
        this.shaderView = shaderView;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
        // Reports the current counts straight away, so the buttons start in the right state.
        notifyUndoRedo();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /**
     * Erases again with the current threshold when the last step is an auto erase.
     */
    public void applyThreshold() {
        // Works only when the last step is an auto erase; with no steps, or a stroke on top,
        // nothing changes.
        if (undoSteps.isEmpty() || undoSteps.get(undoSteps.size() - 1).stroke != null) {
            return;
        }
        // The step is changed in place and everything is replayed, so no undo step is added and
        // redo stays as it was.
        undoSteps.get(undoSteps.size() - 1).threshold = threshold;
        rebuild();
    }

    public void undo() {
        if (undoSteps.isEmpty() || workingBitmap == null) {
            return;
        }
        // Erased pixels cannot be restored from the working copy, so undo rebuilds from the
        // original instead of reversing one step.
        redoSteps.add(undoSteps.remove(undoSteps.size() - 1));
        rebuild();
        notifyUndoRedo();
    }

    public void redo() {
        if (redoSteps.isEmpty() || workingBitmap == null) {
            return;
        }
        Step step = redoSteps.remove(redoSteps.size() - 1);
        undoSteps.add(step);
        // The working copy already equals the replay of undoSteps, so applying only this step
        // gives the same result as a full rebuild.
        apply(step);
        invalidate();
        notifyUndoRedo();
    }

    /**
     * A copy of the edited image; null when there is none.
     */
    public Bitmap getFinalBitmap() {
        if (workingBitmap == null || workingBitmap.isRecycled()) {
            return null;
        }
        // The copy stays valid after release recycles the working bitmap.
        return workingBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void release() {
        // The view drops its reference first, so it stops drawing the bitmap before it is
        // recycled.
        super.setImageBitmap(null);
        recycleBitmaps();
        undoSteps.clear();
        redoSteps.clear();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the container's zoom listener have the touch.
        if (!touchEnabled || workingBitmap == null || (mode != 2 && mode != 4)) {
            return false;
        }
        cursorX = event.getX();
        // For example, offset 100 at zoom 2 puts the cursor 50 view pixels above the finger, which
        // shows as 100 pixels on screen.
        cursorY = event.getY() - offset / scale;
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap pixels into the padded content area, so padding is taken
        // off before the inverse maps back.
        getImageMatrix().invert(inverse);
        float[] point = {cursorX - getPaddingLeft(), cursorY - getPaddingTop()};
        inverse.mapPoints(point);
        // For example, radius 30 at zoom 2 is 15 view pixels; if the image is shown at half size,
        // that is 30 bitmap pixels.
        float bitmapRadius = inverse.mapRadius(radius / scale);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (actionListener != null) {
                    actionListener.onAction(0);
                }
                if (mode == 4) {
                    // The stroke width is the brush diameter.
                    restorePaint.setStrokeWidth(bitmapRadius * 2);
                    strokePath = new Path();
                    strokePath.moveTo(point[0], point[1]);
                    // A zero-length segment lets the round cap paint a dot for a tap without
                    // movement.
                    strokePath.lineTo(point[0], point[1]);
                    // The canvas matrix is reset because apply may have left a replayed stroke's
                    // matrix on it.
                    workingCanvas.setMatrix(null);
                    workingCanvas.drawPath(strokePath, restorePaint);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 4 && strokePath != null) {
                    strokePath.lineTo(point[0], point[1]);
                    workingCanvas.setMatrix(null);
                    // Only the new segment is drawn; the whole path is kept for the undo step.
                    workingCanvas.drawLine(lastX, lastY, point[0], point[1], restorePaint);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                Step step = null;
                if (mode == 4 && strokePath != null) {
                    step = new Step();
                    // The path is already in bitmap coordinates, so it is recorded with an
                    // identity matrix.
                    step.stroke = new PathState(strokePath, new Matrix(), restorePaint);
                    strokePath = null;
                } else if (mode == 2 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    step = new Step();
                    step.x = (int) point[0];
                    step.y = (int) point[1];
                    step.threshold = threshold;
                    int cleared = apply(step);
                    if (actionListener != null) {
                        actionListener.onActionUpdate(cleared);
                    }
                }
                if (step != null) {
                    undoSteps.add(step);
                    // Any new step makes the redo history unreachable, so it is cleared.
                    redoSteps.clear();
                    notifyUndoRedo();
                }
                if (shaderView != null) {
                    shaderView.hide();
                }
                if (actionListener != null) {
                    actionListener.onAction(1);
                }
                invalidate();
                return true;
        }
        lastX = point[0];
        lastY = point[1];
        if (shaderView != null) {
            // The raw coordinates are in screen pixels, so the offset is not divided by the zoom
            // here.
            shaderView.update(workingBitmap, point[0], point[1], bitmapRadius, mode == 4,
                    event.getRawX(), event.getRawY() - offset);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touching && workingBitmap != null) {
            // Drawn in view coordinates at radius / scale, the same size the brush has in bitmap
            // space.
            canvas.drawCircle(cursorX, cursorY, radius / scale, cursorPaint);
        }
    }

    /**
     * Applies one step to the working copy; returns the pixels an auto erase cleared.
     */
    private int apply(Step step) {
        if (step.stroke != null) {
            // Strokes recorded by this view carry the identity matrix.
            workingCanvas.setMatrix(step.stroke.getMatrix());
            workingCanvas.drawPath(step.stroke.getPath(), step.stroke.getPaint());
            return 0;
        }
        return eraseSimilar(step.x, step.y, step.threshold);
    }

    private void rebuild() {
        int width = workingBitmap.getWidth();
        int height = workingBitmap.getHeight();
        // Resets to the untouched original, then replays the steps in their recorded order.
        workingBitmap.setPixels(originalPixels, 0, width, 0, 0, width, height);
        for (Step step : undoSteps) {
            apply(step);
        }
        invalidate();
    }

    /**
     * Flood fill from (x, y) over the original's pixels similar to the one there, clearing them in
     * the working copy.
     */
    private int eraseSimilar(int x, int y, int limit) {
        int width = workingBitmap.getWidth();
        int height = workingBitmap.getHeight();
        // A point outside the bitmap clears nothing, and the step still counts as one undo step.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        int[] pixels = new int[width * height];
        workingBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int seed = originalPixels[y * width + x];
        // Every index is marked when it is pushed, so each pixel is pushed at most once and the
        // stack can never exceed width * height.
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        int top = 0;
        int cleared = 0;
        stack[top++] = y * width + x;
        seen[y * width + x] = true;
        while (top > 0) {
            int index = stack[--top];
            // Dissimilar pixels are popped but not expanded, so they form the border of the
            // region.
            if (!isSimilar(originalPixels[index], seed, limit)) {
                continue;
            }
            // Pixels that are already transparent are not counted, but the fill still passes
            // through them when their original colour matches.
            if (pixels[index] != Color.TRANSPARENT) {
                pixels[index] = Color.TRANSPARENT;
                cleared++;
            }
            int px = index % width;
            int py = index / width;
            if (px > 0 && !seen[index - 1]) {
                seen[index - 1] = true;
                stack[top++] = index - 1;
            }
            if (px < width - 1 && !seen[index + 1]) {
                seen[index + 1] = true;
                stack[top++] = index + 1;
            }
            if (py > 0 && !seen[index - width]) {
                seen[index - width] = true;
                stack[top++] = index - width;
            }
            if (py < height - 1 && !seen[index + width]) {
                seen[index + width] = true;
                stack[top++] = index + width;
            }
        }
        workingBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return cleared;
    }

    private static boolean isSimilar(int color, int seed, int limit) {
        // For example, with limit 30, seed (255, 200, 100, 50) and pixel (255, 225, 80, 50) differ
        // by 0, 25, 20 and 0, so they are similar.
        return Math.abs(Color.alpha(color) - Color.alpha(seed)) <= limit
                && Math.abs(Color.red(color) - Color.red(seed)) <= limit
                && Math.abs(Color.green(color) - Color.green(seed)) <= limit
                && Math.abs(Color.blue(color) - Color.blue(seed)) <= limit;
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoChanged(!undoSteps.isEmpty(), undoSteps.size());
            undoRedoListener.onRedoChanged(!redoSteps.isEmpty(), redoSteps.size());
        }
    }

    private void recycleBitmaps() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (workingBitmap != null) {
            workingBitmap.recycle();
            workingBitmap = null;
        }
        // Clearing these makes onTouchEvent return false until a new bitmap is set.
        workingCanvas = null;
        originalPixels = null;
    }
}
