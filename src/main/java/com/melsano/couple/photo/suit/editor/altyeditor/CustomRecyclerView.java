/*
 * RecyclerView that stops intercepting a touch gesture once its summed horizontal movement exceeds
 * its summed vertical movement, leaving the drag to its children. Distances add as absolute
 * values, so moving right 10 px and back left 10 px counts as 20. directionLocked together with
 * scrollDirection == ACTION_MOVE marks the horizontal lock; any event that falls through to super
 * clears it.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    int scrollDirection = -1;
    boolean directionLocked = false;
    private float lastX;
    private float lastY;
    private float accumulatedDx;
    private float accumulatedDy;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                accumulatedDy = accumulatedDx = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();
                float newY = event.getY();
                float dx = Math.abs(newX - lastX);
                float dy = Math.abs(newY - lastY);
                accumulatedDx += dx;
                accumulatedDy += dy;
                lastX = newX;
                lastY = newY;
                // Once locked, every later move in the gesture is refused without recomputing.
                if (directionLocked && scrollDirection == MotionEvent.ACTION_MOVE) {
                    return false;
                } else if (accumulatedDx > accumulatedDy) {
                    directionLocked = true;
                    scrollDirection = MotionEvent.ACTION_MOVE;
                    return false;
                }
                break;
        }

        // Reached by down, up, cancel and moves where vertical still dominates; each of these
        // clears the lock before the list decides.
        scrollDirection = event.getAction();
        directionLocked = false;
        return super.onInterceptTouchEvent(event);
    }
}
