package com.sangcomz.fishbun.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for FishBun's selection badge {@code com.sangcomz.fishbun.util.RadioWithTextButton}
 * (FishBun is not served). Unselected it draws a ring in the stroke colour; selected it fills the
 * circle with the circle colour and draws either a text (the pick number) or a drawable on it.
 * isChecked(), getText() and getDrawable() tell what it shows.
 */
public class RadioWithTextButton extends View {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private Drawable drawable;

    public RadioWithTextButton(Context context) {
        this(context, null);
    }

    public RadioWithTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioWithTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.BLUE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    /** Clears the text and the drawable: the badge shows unselected. */
    public void unselect() {
        text = null;
        drawable = null;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        this.drawable = null;
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        this.text = null;
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public boolean isChecked() {
        return text != null || drawable != null;
    }

    public String getText() {
        return text;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - strokePaint.getStrokeWidth();
        if (isChecked()) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
            if (text != null) {
                canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            } else {
                int half = (int) (radius * 0.7f);
                drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                drawable.draw(canvas);
            }
        }
        canvas.drawCircle(cx, cy, radius, strokePaint);
    }
}
