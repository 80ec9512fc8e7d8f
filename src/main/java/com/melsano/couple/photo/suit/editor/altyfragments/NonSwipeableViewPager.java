/*
 * A ViewPager that ignores every touch, so pages change only when code sets them, and whose
 * scrolls between pages always take 350 ms.
 */
package com.melsano.couple.photo.suit.editor.altyfragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    // Swaps the pager's internal scroller for one with a fixed scroll duration
    private void replaceScroller() {
        // mScroller is private in ViewPager and is reached through reflection; if the field is
        // missing or not writable, the default scroller stays.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");

            scroller.setAccessible(true);
            scroller.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {

        }
    }

    /**
     * Returning false from both touch handlers means the pager never swipes, while views inside
     * its pages still receive touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return false;
    }

    public class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {

            // The requested duration is ignored, and every scroll uses 350 ms.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
