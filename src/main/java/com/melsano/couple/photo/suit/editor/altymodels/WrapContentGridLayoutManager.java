/*
 * GridLayoutManager whose layout pass catches and discards any Exception raised by the standard
 * grid layout. The constructors only forward their arguments to GridLayoutManager.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * This signature lets RecyclerView create the manager from an XML layoutManager attribute.
     */
    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Catches Exception only, so Errors still propagate. A caught failure ends that layout
        // pass early, without logging, and may leave children partly placed until the next layout.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            // layout errors are ignored on purpose
        }
    }
}
