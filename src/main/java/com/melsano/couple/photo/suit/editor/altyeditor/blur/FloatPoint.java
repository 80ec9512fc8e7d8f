/*
 * Mutable float x,y pair that the gesture handlers reuse for points.
 */
package com.melsano.couple.photo.suit.editor.altyeditor.blur;

class FloatPoint {
    float x;
    float y;

    FloatPoint() {
    }

    void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
