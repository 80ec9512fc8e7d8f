/*
 * Fits a width:height ratio into a source size and converts percentages and densities against the
 * result. getInstance stores the sizes and ratio in static fields and recomputes the frame on
 * every call, so each holder of the single instance sees the latest values. The getters and
 * percent helpers return 0 until getInstance has run.
 */
package com.melsano.couple.photo.suit.editor.helper;

import android.content.Context;

public class ScreenRatio {
    private static ScreenRatio instance = null;
    private static int outputWidth;
    private static int outputHeight;
    private static int ratioWidth = 1;
    private static int ratioHeight = 1;
    private static int sourceWidth;
    private static int sourceHeight;

    /**
     * Scales by horizontal dpi over 160, rounded; e.g. size 10 at xdpi 320 gives 20.
     */
    public static int scaleToDensity(Context context, int size) {
        return Math.round(((float) size) * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /**
     * Both arrays need at least two elements, read as width then height.
     */
    public static ScreenRatio getInstance(Context context, int[] screenSize, int[] screenRatio) {
        if (instance == null) {
            instance = new ScreenRatio();
        }
        sourceWidth = screenSize[0];
        sourceHeight = screenSize[1];
        ratioWidth = screenRatio[0];
        ratioHeight = screenRatio[1];
        calculateRatio(context);
        return instance;
    }

    // Fits the ratio into the source size: the longer ratio side takes the full source side
    private static void calculateRatio(Context context) {
        if (ratioWidth > ratioHeight) {
            outputWidth = sourceWidth;
            // Integer division truncates; e.g. width 1080 at 16:9 gives 1080*9/16 = 607.
            outputHeight = (outputWidth * ratioHeight) / ratioWidth;
        } else if (ratioWidth < ratioHeight) {
            outputHeight = sourceHeight;
            outputWidth = (outputHeight * ratioWidth) / ratioHeight;
        } else {
            // A square ratio takes the source width for both sides and ignores sourceHeight.
            outputWidth = sourceWidth;
            outputHeight = outputWidth;
        }
    }

    public String toHexColor(int color) {
        // The mask drops the alpha byte, leaving six hex digits; e.g. 0xFF336699 gives "#336699".
        return String.format("#%06X", Integer.valueOf(16777215 & color));
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    /**
     * The argument is a percentage; e.g. 25 with outputHeight 800 gives 200.
     */
    public float percentOfHeight(float height) {
        return (((float) outputHeight) * height) / 100.0f;
    }

    public float percentOfWidth(float width) {
        return (((float) outputWidth) * width) / 100.0f;
    }
}
