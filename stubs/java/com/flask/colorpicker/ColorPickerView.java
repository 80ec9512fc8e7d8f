/*
 * Stand-in for QuadFlask's ColorPickerView (com.github.QuadFlask:colorpicker, package
 * com.flask.colorpicker), which is not served. The app only names its wheel types, which
 * ColorPickerDialogBuilder.wheelType takes; the stand-in dialog shows swatches instead of a
 * wheel, so there is no view here.
 */
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        /**
         * Only FLOWER exists here; the library's enum also has CIRCLE.
         */
        FLOWER
    }
}
