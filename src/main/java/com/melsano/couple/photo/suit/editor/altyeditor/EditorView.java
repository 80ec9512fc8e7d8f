/*
 * RelativeLayout that builds its single child in the constructor: an ImageView with id 1, filling
 * and centred in the layout, showing the drawable from the first editorViewAttrs attribute when
 * one is set. getSource hands that ImageView out, forcing FIT_XY scaling on each call.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsano.couple.photo.suit.editor.ThemeAttrs;

/**
 * RelativeLayout holding one full-size ImageView, optionally filled from the first attribute in
 * ThemeAttrs.editorViewAttrs.
 */
public class EditorView extends RelativeLayout {
    private ImageView imageView;

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        imageView = new ImageView(getContext());
        // Id 1 is the anchor that the ALIGN_TOP and ALIGN_BOTTOM rules below refer to.
        imageView.setId(1);
        imageView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, turning the centring rule on.
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        if (attrs != null) {

            // Index 0 is the first entry of ThemeAttrs.editorViewAttrs.
            TypedArray styled = getContext().obtainStyledAttributes(attrs, ThemeAttrs.editorViewAttrs);
            Drawable drawable = styled.getDrawable(0);
            // The drawable is read before recycle, since the TypedArray must not be used
            // afterwards.
            styled.recycle();
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        indicatorParams.addRule(RelativeLayout.ALIGN_TOP, 1);
        indicatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        addView(imageView, imageParams);
    }

    public ImageView getSource() {
        // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }
}
