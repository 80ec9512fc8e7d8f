/*
 * Turns one view's touch gestures into moves and zooms of that same view. ACTION_DOWN records
 * where a pan starts, and a second finger switches to pinch scaling if the two fingers are far
 * enough apart. ACTION_MOVE then applies either the scale or the translation, and lifting one of
 * two fingers rebases the pan on the finger that is left. The fields hold one gesture's state, so
 * one instance follows one gesture at a time. onTouch always returns true, which keeps the rest of
 * each gesture coming to it.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.clipart;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pans the touched view with one finger (translation) and scales it with two (scaleX/scaleY,
 * about the view's centre). The auto-erase screen sets it on the container that holds the image,
 * and reads the container's scaleX back when the user leaves zoom mode.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    /**
     * Bounds for the pinch result: a computed 12.0 is stored as 8.0, and 0.3 as 0.5.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8.0f;

    private float startRawX;
    private float startRawY;
    private float startTranslationX;
    private float startTranslationY;
    private float startDistance;
    private float startScale;
    private boolean scaling;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPan(view, event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Event coordinates are in the view's own (scaled) space, so the distance is
                    // multiplied by the scale to get the distance on screen.
                    startDistance = distance(event) * view.getScaleX();
                    startScale = view.getScaleX();
                    // Fingers within 10 screen pixels of each other never start a pinch, which
                    // keeps the later division by startDistance away from zero; those two fingers
                    // pan instead.
                    scaling = startDistance > 10f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaling && event.getPointerCount() >= 2) {
                    // Both distances are in screen pixels. Example: startScale 1.0 and
                    // startDistance 200, with the fingers now 300 apart on screen, give 1.0 * 300
                    // / 200 = 1.5. With three or more fingers only the first two count.
                    float scale = startScale * (distance(event) * view.getScaleX()) / startDistance;
                    scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (!scaling) {
                    // Raw coordinates do not move with the view, so the drag does not jitter.
                    view.setTranslationX(startTranslationX + event.getRawX() - startRawX);
                    view.setTranslationY(startTranslationY + event.getRawY() - startRawY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 means one finger stays
                // down.
                if (event.getPointerCount() == 2) {
                    scaling = false;
                    // The finger left on screen goes on panning from where it is now.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    startRawX = event.getRawX() + (event.getX(remaining) - event.getX(0)) * view.getScaleX();
                    startRawY = event.getRawY() + (event.getY(remaining) - event.getY(0)) * view.getScaleY();
                    startTranslationX = view.getTranslationX();
                    startTranslationY = view.getTranslationY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scaling = false;
                break;
        }
        return true;
    }

    private void startPan(View view, MotionEvent event) {
        scaling = false;
        startRawX = event.getRawX();
        startRawY = event.getRawY();
        startTranslationX = view.getTranslationX();
        startTranslationY = view.getTranslationY();
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
