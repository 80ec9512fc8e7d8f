/*
 * Supplies a BottomSheetDialog with the fragment's theme, whose setContentView installs a
 * ViewPagerBottomSheetBehavior on the sheet container as soon as content is placed. The behaviour
 * exists only from then on, so ViewPagerUtils.setupViewPager and ViewPagerBottomSheetBehavior.from
 * find it only after the subclass has set its content.
 */
package com.melsano.couple.photo.suit.editor.bottomsheet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A dialog fragment shown as a bottom sheet whose container carries a
 * {@link ViewPagerBottomSheetBehavior}, so a sheet holding a ViewPager scrolls the list of the
 * page on screen. Subclasses set their content in setupDialog and find the behaviour with
 * {@link ViewPagerBottomSheetBehavior#from} on the content's parent.
 */
public class BaseBottomSheetDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme lets a subclass pick the dialog theme.
        return new BottomSheetDialog(requireContext(), getTheme()) {
            @Override
            public void setContentView(View view) {
                // The super call comes first because it wraps the content in the dialog's layout,
                // which is where design_bottom_sheet comes from; the lookup below needs it.
                super.setContentView(view);
                // The content now sits in the dialog's sheet container; its plain
                // BottomSheetBehavior gives way to one that follows the pager's current page.
                View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                // Set up as the dialog's own: peeking at its automatic height, and hideable.
                ViewPagerBottomSheetBehavior<View> behavior = new ViewPagerBottomSheetBehavior<>();
                behavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
                behavior.setHideable(true);
                ((CoordinatorLayout.LayoutParams) sheet.getLayoutParams()).setBehavior(behavior);
            }
        };
    }
}
