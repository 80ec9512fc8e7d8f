package com.melsano.couple.photo.suit.editor.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on RecyclerView children through ItemClickListener.
 */
public class RecyclerTouchListener implements RecyclerView.s {
    private GestureDetector gestureDetector;
    private ItemClickListener itemClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.itemClickListener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report the completed tap, which b turns into a
                // click.
                return true;
            }

            public void onLongPress(MotionEvent e) {
                View child = recyclerView.S(e.getX(), e.getY());
                // A long press outside any child, or with no listener, is ignored.
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.f0(child));
                }
            }
        });
    }

    @Override
    public boolean b(RecyclerView rv, MotionEvent e) {
        View child = rv.S(e.getX(), e.getY());
        // A single tap on a child is reported and consumed
        if (child != null && this.itemClickListener != null && this.gestureDetector.onTouchEvent(e)) {
            this.itemClickListener.onItemClick(child, rv.f0(child));
            return true;
        }
        // Anything that is not a tap on a child is left unconsumed.
        return false;
    }

    @Override
    public void c(boolean disallowIntercept) {
    }

    @Override
    public void a(RecyclerView rv, MotionEvent e) {
    }

    public interface ItemClickListener {
        void onItemClick(View child, int position);

        void onItemLongClick(View child, int position);
    }
}
