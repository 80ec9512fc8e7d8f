/*
 * Static helpers for the blur views: converting dp to pixels, reading the screen size from display
 * metrics, measuring the distance between the first two touch pointers, and clamping a float to a
 * range.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class ViewUtils {

    static int dpToPx(Context c, float dp) {
        float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values; 25dp
        // at density 2.625 gives 65.625 + 0.5, which becomes 66.
        return (int) (dp * scale + 0.5f);
    }

    static int getScreenWidth(Context c) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    static int getScreenHeight(Context c) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

     /**
      * Reads pointers 0 and 1, so the event is expected to carry at least two pointers.
      */
     static double pointerDistance(MotionEvent motionEvent) {
        float dx = motionEvent.getX(0) - motionEvent.getX(1);
        float dy = motionEvent.getY(0) - motionEvent.getY(1);
        return Math.sqrt((double) ((dy * dy) + (dx * dx)));
    }

    /**
     * Values within 1e-8 of a bound snap to that bound. For example, clamp(0.5, 1, 5) returns 1
     * and clamp(7, 1, 5) returns 5.
     */
    static float clamp(float value, float min, float max) {
        double lower = min + 1.0E-8;
        if (value < lower) {
            value = min;
        }
        return value > max - 1.0E-8 ? max : value;
    }
}
