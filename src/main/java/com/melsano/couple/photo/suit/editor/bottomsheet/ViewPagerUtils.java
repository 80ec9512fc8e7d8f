/*
 * Connects a ViewPager to the ViewPagerBottomSheetBehavior of the sheet around it. findBottomSheet
 * climbs the parents to the view carrying that behaviour, and setupViewPager adds a page listener
 * that has the behaviour recheck its scrolling child on each selection.
 */
package com.melsano.couple.photo.suit.editor.bottomsheet;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerUtils {

    /**
     * For a pager inside a sheet with a {@link ViewPagerBottomSheetBehavior}: pages change only
     * through code (the tabs), and each change makes the new page's list the one that scrolls with
     * the sheet. Swiping itself is already off in altyfragments.NonSwipeableViewPager, the pager
     * the sheet's layout uses. Call it once the pager is in the sheet.
     */
    public static void setupViewPager(ViewPager viewPager) {
        View sheet = findBottomSheet(viewPager);
        // A pager outside such a sheet gets no listener and raises no exception.
        if (sheet == null) {
            return;
        }
        // from cannot throw here, since findBottomSheet already matched the behaviour type.
        ViewPagerBottomSheetBehavior<View> behavior = ViewPagerBottomSheetBehavior.from(sheet);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // sheet and behavior are captured now, so a behaviour installed later on the same
                // sheet is not reached by this listener.
                behavior.invalidateScrollingChild(sheet, viewPager);
            }
        });
    }

    // The nearest ancestor (or the view itself) that carries the sheet behaviour
    private static View findBottomSheet(View view) {
        while (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof ViewPagerBottomSheetBehavior) {
                return view;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
