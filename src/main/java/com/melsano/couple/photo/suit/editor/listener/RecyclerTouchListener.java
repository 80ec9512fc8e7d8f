/*
 * Turns touches on a RecyclerView's rows into click and long-click calls, each with the row view
 * and its adapter position. Events over a row go to a GestureDetector. A completed single tap
 * fires onClick and consumes the event, while a long press fires onLongClick from inside the
 * detector. Other events pass through, so scrolling keeps working.
 */
package com.melsano.couple.photo.suit.editor.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private ItemClickListener itemClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.itemClickListener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report the completed tap, which onInterceptTouchEvent turns into a
                // click.
                return true;
            }

            // Runs from within the detector, and the event that led here is not consumed.
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // A single tap on a child is reported and consumed
        if (child != null && this.itemClickListener != null && this.gestureDetector.onTouchEvent(e)) {
            this.itemClickListener.onClick(child, rv.getChildAdapterPosition(child));
            return true;
        }
        // Returning false leaves the event to the RecyclerView's normal handling, such as
        // scrolling.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * The position comes from getChildAdapterPosition, so it can be RecyclerView.NO_POSITION.
     */
    public interface ItemClickListener {
        void onClick(View child, int position);

        void onLongClick(View child, int position);
    }
}
