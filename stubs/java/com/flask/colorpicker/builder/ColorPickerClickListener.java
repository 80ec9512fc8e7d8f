/*
 * Stand-in for QuadFlask's ColorPickerClickListener (com.flask.colorpicker.builder, not served):
 * the picker's positive button, given the colour chosen last and all the picker's colours.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
