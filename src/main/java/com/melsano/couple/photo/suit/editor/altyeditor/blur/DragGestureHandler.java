/*
 * Drives the circular blur focus. One finger moves the focus centre and two fingers pinch its
 * radius, and each change redraws the shift mask view and the guide circle view together. A fade
 * animation on the guide view follows a tap, a drag or a show. Its start and end callbacks read
 * the shared mode field to choose what to redraw and when to hide the guide. bind must run before
 * show or onTouch, because it supplies the views, the bitmaps and the animations.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melsano.couple.photo.suit.editor.R;

class DragGestureHandler {
    /**
     * Raw screen position of the current move. lastRawPoint holds the previous one, or -1,-1 to
     * mark that the next move only records a base point.
     */
    private FloatPoint rawPoint = new FloatPoint();
    private FloatPoint lastRawPoint = new FloatPoint();
    private FloatPoint center = new FloatPoint();
    private Context context;
    private Animation fadeInAnim, fadeOutAnim, restoreAnim;
    private Bitmap primaryBitmap, overlayBitmap;
    private RoundShiftView circleView;
    private RoundCenterView radialView;
    private float radius;
    private double lastDistance;
    private boolean dragging;
    /**
     * Set by startAnim just before each animation starts: 1 after a tap or show, 2 at the start of
     * a drag and 3 for the closing fade-out. Every animation callback branches on it.
     */
    private int mode;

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
     * The focus starts in the middle of a square of screen width, with a radius of 0.1875 of that
     * width. A 1080 px width gives centre 540,540 and radius 202.5.
     */
    DragGestureHandler(Context context) {
        this.context = context;
        int size = ViewUtils.getScreenWidth(context);
        center.set(size / 2, size / 2);
        radius = ((float) size) * 0.1875f;
    }

    /**
     * Mode 1 chains into the fade-out as mode 3. Modes 2 and 3 redraw and hide the guide, and mode
     * 3 passes 1 as the mask mode.
     */
    private void onFadeEnd() {
        switch (mode) {
            case 1:
                startAnim(radialView, fadeOutAnim, 3);
                return;
            case 2:
                refreshViews(0);
                radialView.setVisibility(View.GONE);
                return;
            case 3:
                refreshViews(1);
                radialView.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Modes 1 and 3 redraw in mask mode 0 when their fade starts. Modes 1 and 2 then make the
     * guide visible, while mode 3 leaves its visibility alone.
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
        radialView.setVisibility(View.VISIBLE);
    }

    /**
     * Each animation gets its own listener, but all listeners act on the one mode field, so the
     * result depends on the mode at callback time, not on which animation fired.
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
        // view.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new FadeListener());
    }

    /**
     * Redraws at the current centre, also after a tap and on show, so a tap recentres the circle
     * and a new blur shows at once. Errors are swallowed, so the last frame stays on screen.
     */
    private void refreshViews(int maskMode) {
        try {
            circleView.applyShiftMask(maskMode, center.x, center.y, radius, overlayBitmap, primaryBitmap);
            circleView.invalidate();
            radialView.drawCenterCircle(center.x, center.y, radius);
            radialView.invalidate();
        } catch (Throwable unused) {
        }
    }

    private void startAnim(View view, Animation animation, int newMode) {
        // Mode is set before startAnimation so the start callback already sees the new value. It
        // stays set even if starting the animation throws.
        mode = newMode;
        try {
            view.startAnimation(animation);
        } catch (Exception unused) {
        }
    }

    /**
     * Returns true for every event. Moves pan the centre by raw screen deltas, pinches scale the
     * radius, and a release decides between a tap and the end of a gesture.
     */
    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case 2:
                // After a pointer lifts, the first move only rebases, so the centre does not jump
                // when the remaining finger takes over.
                if (lastRawPoint.x == -1.0f && lastRawPoint.y == -1.0f) {
                    lastRawPoint.x = event.getRawX();
                    lastRawPoint.y = event.getRawY();
                } else if (event.getPointerCount() == 1 || event.getPointerCount() != 2) {
                    rawPoint.x = event.getRawX();
                    rawPoint.y = event.getRawY();
                    // The first move of a gesture fades the guide in as mode 2, which shows the
                    // guide when the fade starts and hides it when the fade ends.
                    if (!dragging) {
                        dragging = true;
                        try {
                            startAnim(radialView, fadeInAnim, 2);
                        } catch (Exception ignored) {
                        }
                    }
                    center.x += rawPoint.x - lastRawPoint.x;
                    center.y += rawPoint.y - lastRawPoint.y;
                    lastRawPoint.x = rawPoint.x;
                    lastRawPoint.y = rawPoint.y;
                    refreshViews(0);
                } else {
                    // A pinch also counts as movement, so the release that follows is not taken as
                    // a tap. This path starts no fade.
                    dragging = true;

                    double distance = ViewUtils.pointerDistance(event);
                    // The radius scales by the change in finger spread since the last move, and
                    // never drops below 40. For example, radius 200 with the spread going from 100
                    // to 150 becomes 300.
                    radius = (float) (distance / lastDistance * (double) radius);
                    radius = Math.max(radius, 40f);
                    refreshViews(0);
                    // Storing the spread each time makes the next scale relative to this move, not
                    // to the start of the pinch.
                    lastDistance = distance;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Base spread for the first pinch move. It is taken only when exactly two
                    // pointers are down.
                    lastDistance = ViewUtils.pointerDistance(event);
                }
                break;
            // If nothing moved since down, this is a tap: it recentres on the touched point and
            // fades the guide in. Otherwise the guide fades out and the mask is redrawn in mode 1.
            case MotionEvent.ACTION_UP:
                // Tap coordinates come from getX/getY, relative to the view, while drags use raw
                // screen deltas.
                if (event.getPointerCount() == 1) {
                    if (!dragging) {
                        center.x = event.getX();
                        center.y = event.getY();
                        startAnim(radialView, fadeInAnim, 1);
                    } else {
                        // The mask is drawn in mask mode 1 now. The mode 3 callbacks then redraw
                        // it in mode 0 when the fade starts and in mode 1 again when it ends.
                        startAnim(radialView, fadeOutAnim, 3);
                        refreshViews(1);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Marks the base point stale so the next move rebases instead of jumping.
                lastRawPoint.x = -1.0f;
                lastRawPoint.y = -1.0f;
                break;
            case MotionEvent.ACTION_DOWN:
                lastRawPoint.x = event.getRawX();
                lastRawPoint.y = event.getRawY();
                if (event.getPointerCount() == 1) {
                    // A new single-finger gesture counts as a possible tap until a move arrives.
                    dragging = false;
                    System.currentTimeMillis();
                }
                break;
        }
        return true;
    }

    /**
     * Stores the views and bitmaps used by every redraw and loads fresh animations. The bitmap
     * fields change only through this call.
     */
    void bind(RoundShiftView circleView, RoundCenterView radialView, Bitmap primaryBitmap, Bitmap overlayBitmap) {
        this.circleView = circleView;
        this.radialView = radialView;
        this.primaryBitmap = primaryBitmap;
        this.overlayBitmap = overlayBitmap;
        loadAnimations();
    }

    void show() {
        // Shows the mask view and runs the restore fade in mode 1. That draws the current focus,
        // shows the guide, then chains into the fade-out.
        circleView.setVisibility(View.VISIBLE);
        startAnim(radialView, restoreAnim, 1);
    }
}
