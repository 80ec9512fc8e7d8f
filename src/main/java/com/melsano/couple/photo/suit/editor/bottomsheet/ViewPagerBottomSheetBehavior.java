/*
 * Adds two things to the material bottom-sheet behaviour: a lookup from a sheet view, and a switch
 * that leaves nested scrolling on only in the pager's current page. ViewPagerUtils calls
 * invalidateScrollingChild on each page change, and that method relies on each page's left edge to
 * work out its position. setCallback keeps at most one callback of its own registered at a time.
 */
package com.melsano.couple.photo.suit.editor.bottomsheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ScrollingView;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom-sheet behaviour for a sheet that holds a ViewPager. BottomSheetBehavior lets the first
 * nested-scrolling view it finds in the sheet scroll inside it; in a pager that is a list of
 * whichever page was added first. This one makes it the list of the current page instead (see
 * {@link #invalidateScrollingChild}, which ViewPagerUtils calls on every page change).
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * The callback that setCallback last registered, kept so the next call can remove it.
     */
    private BottomSheetCallback callback;

    public ViewPagerBottomSheetBehavior() {
    }

    /**
     * The behaviour of the given sheet view, which must be a direct child of a CoordinatorLayout.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        // A wrong parent or a different behaviour, including a plain BottomSheetBehavior, raises
        // IllegalArgumentException instead of returning null.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }

    /**
     * Replaces the callback set here before (null removes it).
     */
    public void setCallback(BottomSheetCallback callback) {
        // Only the stored callback is removed; callbacks added directly with
        // addBottomSheetCallback stay.
        if (this.callback != null) {
            removeBottomSheetCallback(this.callback);
        }
        this.callback = callback;
        if (callback != null) {
            addBottomSheetCallback(callback);
        }
    }

    /**
     * Leaves nested scrolling on only for the scrolling views of the pager's current page, so
     * that page's list is the one the behaviour finds, and lays the sheet out again, which is
     * when the behaviour looks for it. Pages are told apart by where the pager placed them; before
     * the pager has a width nothing changes (the first page added is then the current one).
     */
    void invalidateScrollingChild(View bottomSheet, ViewPager viewPager) {
        // One page slot is the visible width plus the page margin. Example: width 1080, padding 0
        // on each side and margin 20 give 1100.
        int pageWidth = viewPager.getWidth() - viewPager.getPaddingLeft()
                - viewPager.getPaddingRight() + viewPager.getPageMargin();
        if (pageWidth <= 0) {
            return;
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            // Decor views are not pages and keep their nested scrolling unchanged.
            if (((ViewPager.LayoutParams) page.getLayoutParams()).isDecor) {
                continue;
            }
            // Example: with pageWidth 1100, a page whose left edge is 2200 is position 2; rounding
            // absorbs offsets under half a slot.
            int position = Math.round((page.getLeft() - viewPager.getPaddingLeft()) / (float) pageWidth);
            setNestedScrolling(page, position == viewPager.getCurrentItem());
        }
        bottomSheet.requestLayout();
    }

    /**
     * Walks the whole subtree, so lists at any depth are switched. A ScrollingView that is also a
     * ViewGroup is switched and has its children visited too.
     */
    private static void setNestedScrolling(View view, boolean enabled) {
        if (view instanceof ScrollingView) {
            ViewCompat.setNestedScrollingEnabled(view, enabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Sheet events: onStateChanged with the new state (STATE_HIDDEN once hidden) and onSlide while
     * it moves.
     */
    public abstract static class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    }
}
