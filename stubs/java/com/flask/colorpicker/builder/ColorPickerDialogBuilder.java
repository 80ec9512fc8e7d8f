/*
 * Stand-in for QuadFlask's ColorPickerDialogBuilder (com.github.QuadFlask:colorpicker, package
 * com.flask.colorpicker.builder), which is not served. It has the builder calls the app makes
 * (AddTextDialogFragment and NeonBrushActivity): with, setTitle, initialColor, wheelType, density,
 * setOnColorSelectedListener, setPositiveButton, setNegativeButton and build, which gives an
 * AlertDialog. In place of the colour wheel the dialog shows a grid of swatches: the initial
 * colour, then "density" hues around the wheel in three shades each and a row of greys. A tap
 * selects a swatch (and tells the OnColorSelectedListener); the positive button hands the
 * selected colour on. Each swatch's tag is its colour and its content description "#AARRGGBB".
 */
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorPickerDialogBuilder {
    private final Context context;
    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 10;
    private int selectedColor;
    private OnColorSelectedListener onColorSelectedListener;
    private final List<View> swatches = new ArrayList<>();

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    /** The real wheel types differ only in how the wheel is drawn; the swatches are the same. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /** The number of hues (columns) in the grid. */
    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener onClickListener) {
        // allColors is always a one-element array holding the selected colour here, where the
        // library passes the colours of all its colour slots.
        builder.setPositiveButton(text, (dialog, which) ->
                onClickListener.onClick(dialog, selectedColor, new Integer[]{selectedColor}));
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(text, onClickListener);
        return this;
    }

    public AlertDialog build() {
        int columns = Math.max(1, density);
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * dp);
        grid.setPadding(pad, pad, pad, 0);

        LinearLayout first = newRow(grid);
        addSwatch(first, initialColor, dp);
        for (int i = 1; i < columns; i++) {
            addSpace(first);
        }
        // Full colour, pale and dark shades of each hue, then greys from white to black.
        float[][] shades = {{1f, 1f}, {0.45f, 1f}, {1f, 0.55f}};
        for (float[] shade : shades) {
            LinearLayout row = newRow(grid);
            for (int i = 0; i < columns; i++) {
                addSwatch(row, Color.HSVToColor(new float[]{360f * i / columns, shade[0], shade[1]}), dp);
            }
        }
        LinearLayout greys = newRow(grid);
        for (int i = 0; i < columns; i++) {
            float value = columns == 1 ? 0f : 1f - (float) i / (columns - 1);
            addSwatch(greys, Color.HSVToColor(new float[]{0f, 0f, value}), dp);
        }

        select(initialColor, dp);
        builder.setView(grid);
        return builder.create();
    }

    private LinearLayout newRow(LinearLayout grid) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addSpace(LinearLayout row) {
        row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
    }

    private void addSwatch(LinearLayout row, int color, float dp) {
        View swatch = new View(context);
        swatch.setTag(color);
        swatch.setContentDescription(String.format(Locale.ROOT, "#%08X", color));
        swatch.setOnClickListener(v -> {
            select(color, dp);
            if (onColorSelectedListener != null) {
                onColorSelectedListener.onColorSelected(color);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Math.round(28 * dp), 1f);
        int margin = Math.round(2 * dp);
        params.setMargins(margin, margin, margin, margin);
        row.addView(swatch, params);
        swatches.add(swatch);
    }

    // Marks the swatches of this colour with a frame
    private void select(int color, float dp) {
        selectedColor = color;
        for (View swatch : swatches) {
            int swatchColor = (Integer) swatch.getTag();
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(swatchColor);
            shape.setCornerRadius(4 * dp);
            if (swatchColor == color) {
                shape.setStroke(Math.round(3 * dp), Color.DKGRAY);
            } else {
                shape.setStroke(Math.round(dp), Color.LTGRAY);
            }
            swatch.setBackground(shape);
        }
    }
}
