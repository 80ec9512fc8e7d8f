/*
 * Handles touches on one overlay view in the editor. One finger drags it, and two fingers pan,
 * scale and rotate it through TwoFingerGestureDetector. Taps and long presses go to a Callback.
 * Every event reaches both detectors first; single-finger dragging then follows one active pointer
 * id and moves the view by its local-coordinate offset from the press point. On release the handle
 * view decides whether the item is selected, and a view dropped outside the source image animates
 * back to zero translation. Press and release are also reported to an ItemListener, tagged with
 * the overlay type.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsano.couple.photo.suit.editor.listener.ItemListener;

class DragTouchListener implements View.OnTouchListener {
  private Callback callback;
  /**
   * Scratch rectangle reused by isPointInView; getDrawingRect overwrites it on each call, so the
   * bounds set in the constructor are never read by a hit test.
   */
  private Rect hitRect;

  private boolean rotateEnabled = true;
  private boolean dragEnabled = true;
  private boolean scaleEnabled = true;
  private float minScale = 0.5F;
  private float maxScale = 10.0F;

  /**
   * Scratch buffer for getLocationOnScreen, reused across hit tests.
   */
  private int[] location = new int[2];
  /**
   * Pointer position at ACTION_DOWN in the view's own coordinates. Moves measure from here without
   * updating it, because the view follows the finger and the pointer returns to this local point.
   */
  private float lastX;
  private float lastY;

  private boolean lockGesture;

  private OnSelectListener selectListener;
  private TwoFingerGestureDetector twoFingerDetector;
  private final GestureDetector tapDetector;
  private View handleView;
  private ImageView sourceView;

  /**
   * Id of the pointer that drives single-finger dragging. It is INVALID_POINTER_ID between
   * gestures, so findPointerIndex returns -1 and moves are ignored.
   */
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private ItemListener itemListener;

  DragTouchListener(Context context, View handleView, RelativeLayout container, ImageView sourceImage,boolean lockGesture, ItemListener itemListener){
    this.lockGesture = lockGesture;
    this.twoFingerDetector = new TwoFingerGestureDetector(new GestureHandler());
    this.tapDetector = new GestureDetector(context, new TapListener());
    this.handleView = handleView;
    this.sourceView = sourceImage;
    this.itemListener = itemListener;
    if(handleView != null){
        this.hitRect = new Rect(handleView.getLeft(), handleView.getTop(), handleView.getRight(), handleView.getBottom());
    }else{
      this.hitRect = new Rect(0,0,0,0);
    }
  }

  void setCallback(final Callback callback) {
    this.callback = callback;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Both detectors see every event before the drag check, so taps and two-finger gestures still
    // work when dragging is off.
    twoFingerDetector.onTouch(v, event);
    tapDetector.onTouchEvent(event);
    if(!dragEnabled){
      return true;
    }

    final int action = event.getAction();
    int eventX = (int) event.getRawX();
    int eventY = (int) event.getRawY();


    switch (action & event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE: {
        // ONLY determine movement during `ACTION_MOVE` events.
        final int pointerIndex = event.findPointerIndex(activePointerId);
        // is the active pointer still present?
        if (pointerIndex != -1) {
          final float x = event.getX(pointerIndex);
          final float y = event.getY(pointerIndex);
          // if the user is performing a two-finger gesture, ignore drag detection
          if (!twoFingerDetector.isInProgress()) {
              // Example: pressed at local (50, 50) and now at (60, 50) gives dx 10; after the view
              // moves by 10, the finger sits at local (50, 50) again.
              translateView(v, x - lastX, y - lastY);
          }
        }
        break;
      }

      case MotionEvent.ACTION_DOWN: {
        lastX = event.getX();
         lastY=  event.getY();
        event.getRawX();
        event.getRawY();
        // On ACTION_DOWN the only pointer is at index 0.
        activePointerId = event.getPointerId(0);
        if(handleView != null){
          handleView.setVisibility(View.VISIBLE);
        }
        // Raises the touched overlay above its siblings in the container.
        v.bringToFront();

        notifyItemState(v, true);
        break;
      }

      case MotionEvent.ACTION_POINTER_DOWN: {
        //ignored
        break;
      }

      case MotionEvent.ACTION_POINTER_UP: {
        // Extract the index of the pointer that left the touch sensor
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
          // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          lastX = event.getX(newPointerIndex);
          lastY = event.getY(newPointerIndex);
          activePointerId = event.getPointerId(newPointerIndex);
        }
        break;
      }

      case MotionEvent.ACTION_CANCEL: {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        break;
      }

      case MotionEvent.ACTION_UP: {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        // Raw screen coordinates are compared against the screen-space rectangles from
        // isPointInView. A release over the handle selects the view; otherwise a release outside
        // the source image slides it back to its layout position.
        if (handleView != null && isPointInView(handleView, eventX, eventY)) {
          if (selectListener != null) {
            selectListener.onSelected(v);
          }
        } else if (!isPointInView(sourceView, eventX, eventY)) {
          // move out of image so rest to default
          v.animate().translationX(0.0f).translationY(0.0f);
        }
        if(handleView != null) {
          handleView.setVisibility(View.GONE);
        }
        notifyItemState(v, false);

        break;
      }

      default:
        break;
    }

    // Consuming every event keeps the rest of the gesture coming to this listener.
    return true;
  }

  /**
   * Wraps at most once: 190 becomes -170 and -200 becomes 160.
   */
  private static float normalizeAngle(float degrees) {
    if (degrees > 180.0f) {
      degrees -= 360.0f;
    } else if (degrees < -180.0f) {
      degrees += 360.0f;
    }
    return degrees;
  }

  /**
   * The delta is in the view's local coordinates. mapVectors applies the view's scale and rotation
   * but not its translation, so at scale 2 a local move of 10 becomes 20 in the parent, and at 90
   * degrees (10, 0) becomes (0, 10).
   */
  private static void translateView(View view, float dx, float dy) {
    // map the delta through the view's matrix before applying it as translation
    float[] mapped = new float[]{ dx, dy };
    view.getMatrix().mapVectors(mapped);
    view.setTranslationX(view.getTranslationX() + mapped[0]);
    view.setTranslationY(view.getTranslationY() + mapped[1]);
  }

  /**
   * Moving the pivot would shift a scaled or rotated view on screen. This maps the local origin
   * before and after the change and subtracts the difference from the translation, so the view
   * stays put; it returns early when the pivot is unchanged.
   */
  private static void setPivot(final View view, final float px, final float py) {
    if (view.getPivotX() == px && view.getPivotY() == py) {
      return;
    }

    float[] prePivot = new float[]{0.0f, 0.0f};
    view.getMatrix().mapPoints(prePivot);
    view.setPivotX(px);
    view.setPivotY(py);
    float[] postPivot = new float[]{0.0f, 0.0f};
    view.getMatrix().mapPoints(postPivot);

    final float dx = postPivot[0] - prePivot[0];
    final float dy = postPivot[1] - prePivot[1];
    view.setTranslationX(view.getTranslationX() - dx);
    view.setTranslationY(view.getTranslationY() - dy);
  }

  /**
   * A press reports onItemPressed and a release reports onItemSelected. TEXT is reported only for
   * a TextView while a selectListener is set. Nothing is reported without an itemListener.
   */
  private void notifyItemState(View v, boolean pressed) {

    // A TextView without a selectListener is reported as EMOJI, and any other view as IMAGE.
    if(v instanceof  TextView){
      if(selectListener != null){
        if(itemListener == null){
          return;
        }
        if(pressed) {
          itemListener.onItemPressed(OverlayType.TEXT);
        }else{
          itemListener.onItemSelected(OverlayType.TEXT);
        }
      }else{
        if(itemListener == null){
          return;
        }
        if(pressed) {
          itemListener.onItemPressed(OverlayType.EMOJI);
        }else {
          itemListener.onItemSelected(OverlayType.EMOJI);
        }
      }
    }else {
      if(itemListener == null){
        return;
      }
      if(pressed) {
        itemListener.onItemPressed(OverlayType.IMAGE);
      }else{
        itemListener.onItemSelected(OverlayType.IMAGE);
      }
    }
  }


  interface OnSelectListener {

    void onSelected(View view);
  }

  interface Callback{
    void onLongPress();
    void onClick();
  }
  /**
   * Forwards long presses and single taps to the callback and does nothing while none is set.
   */
  private final class TapListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public void onLongPress(MotionEvent motionEvent) {
      super.onLongPress(motionEvent);
      if (callback != null) {
        callback.onLongPress();
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
      if (callback != null) {
        callback.onClick();
      }
      return true;
    }
  }
  /**
   * Builds the view's bounds in screen coordinates by offsetting its drawing rect by its on-screen
   * location, then tests the raw point against them.
   */
  private boolean isPointInView(View view, int x, int y){
    view.getDrawingRect(hitRect);
    view.getLocationOnScreen(location);
    hitRect.offset(location[0], location[1]);
    return hitRect.contains(x, y);

  }
  /**
   * Values that one gesture update hands to applyTransform.
   */
  private class GestureParams {

    float scaleFactor;
    float rotationDelta;
    float deltaX;
    float deltaY;
    float pivotX;
    float pivotY;
    float minScale;
    float maxScale;
  }


  /**
   * The pivot is set first so that scaling and rotation turn about the gesture's start focus. The
   * scale is multiplied and then clamped: at 8 with factor 1.5, the result 12 is clamped to a
   * maxScale of 10, and both axes get the same value.
   */
  private static void applyTransform(final View view, final GestureParams params) {
    setPivot(view, params.pivotX, params.pivotY);
    translateView(view, params.deltaX, params.deltaY);

    // clamp the new scale factor
    final float newscale = view.getScaleX() * params.scaleFactor;
    float scale = Math.max(params.minScale, Math.min(params.maxScale, newscale));
    view.setScaleX(scale);
    view.setScaleY(scale);

    // set the new rotation
    view.setRotation(normalizeAngle(view.getRotation() + params.rotationDelta));
  }

  /**
   * Turns two-finger gestures into transforms. The start records the focus point and span vector,
   * and each update measures rotation and pan against that start.
   */
  private class GestureHandler extends TwoFingerGestureDetector.GestureListenerAdapter {

    private float startFocusX;
    private float startFocusY;
    private TouchVector startVector = new TouchVector();


    @Override
    public boolean onGestureUpdate(View view, TwoFingerGestureDetector detector) {
      final GestureParams params = new GestureParams();
      // A disabled scale, rotation or drag contributes its identity value, 1 or 0.
      params.scaleFactor = scaleEnabled ? detector.getScaleFactor() : 1.0f;
      params.rotationDelta = rotateEnabled ? TouchVector.angleBetween(startVector, detector.getSpanVector()) : 0.0f;
      params.deltaX = dragEnabled ? detector.getFocusX() - startFocusX : 0.0f;
      params.deltaY = dragEnabled ? detector.getFocusY() - startFocusY : 0.0f;
      params.pivotX = startFocusX;
      params.pivotY = startFocusY;
      params.minScale = minScale;
      params.maxScale = maxScale;
      applyTransform(view, params);
      return !lockGesture;

    }

    @Override
    public boolean onGestureStart(View view, TwoFingerGestureDetector detector) {
      startFocusX = detector.getFocusX();
      startFocusY = detector.getFocusY();
      startVector.set(detector.getSpanVector());
      return lockGesture;
    }
  }
}
