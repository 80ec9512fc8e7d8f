package screen.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Stand-in for screen.util.ScreenSize, an outside helper that is not served. It replaces the
 * original with the display size in pixels as the window manager reports it, width first.
 */
public class ScreenSize {
    private final Activity activity;

    public ScreenSize(Activity activity) {
        this.activity = activity;
    }

    public int[] getSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
