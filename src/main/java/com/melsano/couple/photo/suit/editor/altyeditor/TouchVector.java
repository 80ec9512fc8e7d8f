/*
 * A PointF used as a 2-D vector to measure the turn between two finger spans.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.graphics.PointF;

class TouchVector extends PointF
{
    /**
     * Returns the signed angle in degrees from the first vector to the second, between -360 and
     * 360; both arguments are normalized in place, so callers lose their lengths.
     */
    static float angleBetween(TouchVector belowVector, TouchVector aboveVector)
    {
        belowVector.normalize();
        aboveVector.normalize();
        return (float)((Math.atan2(aboveVector.y, aboveVector.x) - Math.atan2(belowVector.y, belowVector.x))*180/Math.PI);
    }

    private void normalize()
    {
        float magnitude = (float)Math.sqrt(this.x * this.x + this.y * this.y);
        this.x = (this.x / magnitude);
        this.y = (this.y / magnitude);
    }
}
