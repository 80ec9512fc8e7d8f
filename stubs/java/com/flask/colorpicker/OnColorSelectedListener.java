/*
 * Stand-in for QuadFlask's OnColorSelectedListener (com.flask.colorpicker, not served): told of
 * each colour the user taps in the picker.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
