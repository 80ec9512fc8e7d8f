/*
 * Drives the linear blur band. One finger moves the band's centre, and two fingers turn it and
 * scale its width. Each change redraws the gradient mask and the guide lines with the same centre,
 * angle and radius. A fade animation on the line view follows a tap, a drag or a show, and its
 * listener reads the shared mode field to decide what to redraw and when to hide the lines. bind
 * must be called before show or onTouch, because it supplies the views, the bitmaps and the
 * animations.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melsano.couple.photo.suit.editor.R;

class RotateGestureHandler {

    /**
     * Raw screen position of the current move. lastRawPoint holds the previous one, or -1,-1 to
     * mark that the next move only records a base point.
     */
    private FloatPoint rawPoint = new FloatPoint();
    /**
     * Current positions of the two fingers, read from pointer indices 0 and 1.
     */
    private FloatPoint pointerA = new FloatPoint();
    private FloatPoint pointerB = new FloatPoint();
    private FloatPoint lastRawPoint = new FloatPoint();
    /**
     * Finger positions at the previous two-finger move, or where the fingers landed. The turn is
     * measured from the line through them.
     */
    private FloatPoint startPointA = new FloatPoint();
    private FloatPoint startPointB = new FloatPoint();
    private FloatPoint center = new FloatPoint();
    private Context context;
    private GradientMaskView gradientView;
    private LineOverlayView lineView;
    private Bitmap primaryBitmap;
    private Bitmap overlayBitmap;
    /**
     * angle is in degrees within 0..360. radius is the full band width, with half of it on each
     * side of the centre.
     */
    private float angle, radius;
    private Animation fadeInAnim, fadeOutAnim, restoreAnim;
    private double lastDistance;
    /**
     * Set by startAnim before each animation: 1 after a tap or show, 2 when a drag starts, 3 for
     * the closing fade-out.
     */
    private int mode;
    /**
     * Set by any move with one or two fingers. A release with it false counts as a tap.
     */
    private boolean active;
    private int screenSize;


    private class FadeListener implements Animation.AnimationListener {
        private FadeListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            onFadeEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            onFadeStart();
        }
    }

    /**
     * A 1080 px screen width gives centre 540,540, angle 0 and radius 405.
     */
    RotateGestureHandler(Context context) {
        this.context = context;
        screenSize = ViewUtils.getScreenWidth(context);
        center.set((float) (screenSize / 2), (float) (screenSize / 2));
        angle = 0.0f;
        radius = ((float) screenSize) * 0.375f;
    }

    /**
     * Mode 1 chains into the fade-out as mode 3. Modes 2 and 3 redraw and hide the lines, and mode
     * 3 passes 1 as the mask mode.
     */
    private void onFadeEnd() {
        switch (mode) {
            case 1:
                startAnim(lineView, fadeOutAnim, 3);
                return;
            case 2:
                refreshViews(0);
                lineView.setVisibility(View.GONE);
                return;
            case 3:
                refreshViews(1);
                lineView.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Modes 1 and 3 redraw in mask mode 0 when the fade starts. Modes 1 and 2 then make the lines
     * visible, while mode 3 leaves them as they are.
     */
    private void onFadeStart() {
        switch (mode) {
            case 1:
                refreshViews(0);
                break;
            case 2:
                break;
            case 3:
                refreshViews(0);
                return;
            default:
                return;
        }
        lineView.setVisibility(View.VISIBLE);
    }

    /**
     * Each animation gets its own listener, but all listeners act on the one mode field, so the
     * outcome depends on the mode at callback time.
     */
    private void loadAnimations() {
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.altylpha_in);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.altyphoto_alpha_out);
        restoreAnim = AnimationUtils.loadAnimation(context, R.anim.altyphoto_alpha_in);
        configureAnim(restoreAnim);
        configureAnim(fadeInAnim);
        configureAnim(fadeOutAnim);
    }

    private void configureAnim(Animation animation) {
        // Keeps the end alpha after an animation finishes, until another animation starts on the
        // line view.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new FadeListener());
    }

    /**
     * Redraws at the current centre, also after a tap and on show, so a tap recentres the band
     * and a new blur shows at once. Any error is swallowed, so a failed frame leaves the last
     * image on screen.
     */
    private void refreshViews(int maskMode) {
        try {
            // overlayBitmap is passed as the focus bitmap and primaryBitmap as the bokeh bitmap,
            // so mask mode 0 draws the overlay and other modes draw the photo.
            gradientView.drawGradient(maskMode, center.x, center.y, angle, radius, overlayBitmap, primaryBitmap);
            gradientView.invalidate();
            // The radius doubles as the line gap, so the lines sit on the outer edges of the
            // gradient band.
            lineView.drawLines(center.x, center.y, angle, radius);
            lineView.invalidate();
        } catch (Throwable ignored) {
        }
    }

    private void startAnim(View view, Animation animation, int newMode) {
        try {
            // Mode is set before the animation starts, so the start callback sees the new value.
            // It stays set if starting throws.
            mode = newMode;
            view.startAnimation(animation);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true for every event, consuming the whole gesture.
     */
    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            // If nothing moved since down, this is a tap: it recentres on the touched point and
            // fades the lines in. Otherwise the lines fade out and the mask is redrawn in mode 1.
            case 1:
                if (event.getPointerCount() == 1) {
                    if (!active) {
                        center.x = event.getX();
                        center.y = event.getY();
                        startAnim(lineView, fadeInAnim, 1);
                        break;
                    } else {
                        // The mask is drawn in mask mode 1 now. The mode 3 callbacks redraw in
                        // mode 0 when the fade starts and in mode 1 again when it ends.
                        startAnim(lineView, fadeOutAnim, 3);
                        refreshViews(1);
                        break;
                    }
                }
                break;
            case 2:
                // After a pointer lifts, the first move only rebases, so the centre does not jump
                // to the remaining finger.
                if (lastRawPoint.x == -1.0f && lastRawPoint.y == -1.0f) {
                    lastRawPoint.x = event.getRawX();
                    lastRawPoint.y = event.getRawY();
                } else if (event.getPointerCount() != 1 && event.getPointerCount() == 2) {
                    active = true;
                    pointerA.x = event.getX(0);
                    pointerA.y = event.getY(0);
                    pointerB.x = event.getX(1);
                    pointerB.y = event.getY(1);

                    // Compares the vector between the fingers at the last reference with the
                    // vector between them now.
                    float dirX1 = startPointB.x - startPointA.x;
                    float dirY1 = startPointB.y - startPointA.y;
                    float dirX2 = pointerB.x - pointerA.x;
                    float dirY2 = pointerB.y - pointerA.y;
                    float dot = dirX1 * dirX2 + dirY1 * dirY2;
                    float cross = dirX1 * dirY2 - dirX2 * dirY1;
                    // The cosine is clamped to 0..1 before acos, so each step turns by 0 to 90
                    // degrees. acos(-1) is pi for the radian-to-degree step. From (100,0) to
                    // (100,100) the cosine is 0.7071, which gives 45 degrees.
                    float angleDelta = (float) ((float) Math.acos(Math.max(Math.min(dot / Math.sqrt(dirX1 * dirX1 + dirY1 * dirY1) / Math.sqrt(dirX2 * dirX2 + dirY2 * dirY2), 1.0), 0.0)) * 180.0f / Math.acos(-1.0d));
                    // The sign of the cross product sets the direction. In that example it is
                    // 100*100 - 100*0 = 10000, so the turn is +45.
                    if (cross < 0.0f) {
                        angleDelta = -angleDelta;
                    }
                    angle += angleDelta;
                    // Wraps the angle into 0..360: 370 becomes 10 and -15 becomes 345, while
                    // exactly 360 stays 360.
                    while (angle > 360.0f) {
                        angle -= 360.0f;
                    }
                    while (angle < 0.0f) {
                        angle += 360.0f;
                    }
                    double distance = ViewUtils.pointerDistance(event);
                    // Band width scales with finger spread and never drops below 40. Width 405
                    // with the spread going from 200 to 100 becomes 202.5.
                    radius = (float) (distance / lastDistance * (double) radius);
                    radius = Math.max(radius, 40.0f);
                    refreshViews(0);
                    lastDistance = distance;
                    // The current fingers become the reference, so the next move measures only its
                    // own turn.
                    startPointA.x = pointerA.x;
                    startPointA.y = pointerA.y;
                    startPointB.x = pointerB.x;
                    startPointB.y = pointerB.y;
                    return true;
                } else {
                    rawPoint.x = event.getRawX();
                    rawPoint.y = event.getRawY();
                    if (!active) {
                        active = true;
                        // The first one-finger move fades the lines in as mode 2, which shows them
                        // when the fade starts and hides them when it ends.
                        startAnim(lineView, fadeInAnim, 2);
                    }
                    rawPoint.x = event.getRawX();
                    rawPoint.y = event.getRawY();
                    // Pans by the raw screen delta: raw 100,200 to 130,190 moves the centre by
                    // +30,-10.
                    center.x += rawPoint.x - lastRawPoint.x;
                    center.y += rawPoint.y - lastRawPoint.y;
                    lastRawPoint.x = rawPoint.x;
                    lastRawPoint.y = rawPoint.y;
                    refreshViews(0);
                    break;
                }
                break;
            case 5:
                // A new finger landing resets the first reference point. With two or more
                // pointers, the second reference and the base spread are set as well.
                startPointA.x = event.getX(0);
                startPointA.y = event.getY(0);
                if (event.getPointerCount() >= 2) {
                    startPointB.x = event.getX(1);
                    startPointB.y = event.getY(1);
                    lastDistance = ViewUtils.pointerDistance(event);
                    break;
                }
                break;
            case 6:
                // Marks the base point stale so the next move rebases.
                lastRawPoint.x = -1.0f;
                lastRawPoint.y = -1.0f;
                break;
            case 0:
                // Records the raw base for panning and the first finger's reference point.
                lastRawPoint.x = event.getRawX();
                lastRawPoint.y = event.getRawY();
                startPointA.x = event.getX(0);
                startPointA.y = event.getY(0);
                if (event.getPointerCount() >= 2) {
                    startPointB.x = event.getX(1);
                    startPointB.y = event.getY(1);
                }
                if (event.getPointerCount() == 1) {
                    // A new single-finger gesture counts as a possible tap until a move arrives.
                    active = false;
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Stores the views and bitmaps used by every redraw and loads fresh animations. The bitmap
     * fields change only through this call.
     */
    void bind(GradientMaskView gradientView, LineOverlayView lineView, Bitmap primaryBitmap, Bitmap overlayBitmap) {
        this.gradientView = gradientView;
        this.lineView = lineView;
        this.primaryBitmap = primaryBitmap;
        this.overlayBitmap = overlayBitmap;
        loadAnimations();
    }

    void show() {
        // Shows the gradient and runs the restore fade in mode 1. That draws the current band,
        // shows the lines, then chains into the fade-out.
        this.gradientView.setVisibility(View.VISIBLE);
        startAnim(lineView, restoreAnim, 1);
    }
}
