/*
 * Records a stroke: the constructor copies the given path, matrix and paint, so later edits to the
 * caller's objects leave this state unchanged. The getters return the stored copies themselves.
 */
package com.melsano.couple.photo.suit.editor.helper;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class PathState {
    private Path path;
    private Matrix matrix;
    private Paint paint;

    public PathState(Path path, Matrix matrix, Paint paint) {
        this.path = new Path(path);
        this.matrix = new Matrix(matrix);
        this.paint = new Paint(paint);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }
}
