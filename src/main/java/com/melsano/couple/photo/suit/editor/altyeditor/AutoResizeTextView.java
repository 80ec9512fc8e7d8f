/*
 * EditText that shrinks its text to fit its content box, choosing a size between minTextSize (12
 * sp by default) and the requested size. Size changes, text edits and the setters call autoFit,
 * which measures the inner area. findSizeCached then returns either the size stored for the
 * current text length or the result of a binary search driven by sizeTester. The result is applied
 * in px through super.setTextSize, so the requested size kept in textSize is never overwritten by
 * a fitted size.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class AutoResizeTextView extends AppCompatEditText {
    /**
     * Space the text must fit in, with its left and top at 0 and its right and bottom set by
     * autoFit.
     */
    private final RectF textRect = new RectF();
    /**
     * Text length mapped to fitted size in px. It is cleared whenever the bounds, the requested
     * size, the minimum size or the line limit change. The line setters skip this while the super
     * constructor runs, before the cache exists.
     */
    private final SparseIntArray sizeCache = new SparseIntArray();
    /**
     * -1 means no line limit; the overridden getMaxLines returns this field, which the tester
     * reads.
     */
    private int maxLines;
    private float lineSpacingMultiplier = 1.0F;
    private float lineSpacingAdd = 0.0F;
    private int textWidth;
    /**
     * Requested size in px and the upper bound of every search.
     */
    private float textSize;
    private boolean sizeCacheEnabled = true;
    /**
     * autoFit does nothing until the constructor has finished, since the super constructor can
     * trigger setters and text changes before sizeTester exists.
     */
    private boolean initialized = false;

    private final SizeTester sizeTester;

    private float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        minTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()
        );
        textSize = getTextSize();
        // 0 means no setter ran during the super constructor, so the default becomes unlimited
        // lines.
        if (maxLines == 0) {
            maxLines = -1;
        }

        // The tester sets sizes on this copy, so trial sizes never alter the paint used for
        // drawing.
        TextPaint textPaint = new TextPaint(getPaint());

        sizeTester = new SizeTester() {
            final RectF textBounds = new RectF();

            @Override
            @SuppressLint("NewApi")
            public int compareSize(int contentMaxSize, RectF rectF) {
                // Each candidate is measured at 1.2 times its size, leaving a margin: a 20 px
                // candidate must fit when laid out at 24 px.
                textPaint.setTextSize(contentMaxSize * 1.2f);
                String text = getText().toString();
                boolean singleline = getMaxLines() == 1;
                // One line never wraps, so height is one line's font spacing and width is the
                // whole text's width.
                if (singleline) {
                    textBounds.bottom = textPaint.getFontSpacing();
                    textBounds.right = textPaint.measureText(text);
                } else {
                    StaticLayout layout;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        StaticLayout.Builder builder;
                        builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, textWidth)
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(lineSpacingAdd, lineSpacingMultiplier)
                                .setIncludePad(true);
                        layout = builder.build();
                    } else {
                        layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingAdd, true);
                    }

                    // More lines than allowed means too big, whatever the height.
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textBounds.bottom = layout.getHeight();
                    int width = -1;
                    // The widest line becomes the width that must fit.
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (width < layout.getLineWidth(i)) {
                            width = (int) layout.getLineWidth(i);
                        }
                    }
                    textBounds.right = width;
                }

                textBounds.offsetTo(0, 0);
                // Returns -1 for fits and 1 for too big; 0 is never returned, so the search always
                // narrows to the edge.
                if (rectF.contains(textBounds)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
        initialized = true;
    }

    private void autoFit() {
        if (!initialized) {
            return;
        }

        int startSize = (int) minTextSize;
        int heightLimit = getMeasuredHeight() -
                getCompoundPaddingBottom() - getCompoundPaddingTop();

        // Not below 0: before the first measure the width is 0 while the padding may not be, and a
        // layout of negative width throws.
        textWidth = Math.max(0, getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
        textRect.right = textWidth;

        textRect.bottom = heightLimit;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findSizeCached(startSize, (int) textSize, sizeTester, textRect));
    }

    /**
     * The tester never returns 0 here, so the loop runs until lo passes hi and ends with the
     * largest fitting size. Trace with start 12, end 30 and sizes up to 20 fitting: 21 too big
     * gives hi 20; 16, 18, 19 and 20 fit, so lo reaches 21 and 20 is returned. If even start
     * fails, start - 1 comes back; if end is below start, start comes back.
     */
    private int binarySearchSize(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int bestSize = start;
        int lo = start;
        int hi = end;
        int sizeTesterResult;
        int middle;
        while (lo <= hi) {
            // Addition binds tighter than >>>, so this is (lo + hi) >>> 1; the unsigned shift
            // keeps the midpoint non-negative even if the sum overflows.
            middle = lo + hi >>> 1;
            sizeTesterResult = sizeTester.compareSize(middle, availableSpace);
            if (sizeTesterResult < 0) {
                bestSize = lo;
                lo = middle + 1;
            } else if (sizeTesterResult > 0) {
                hi = middle - 1;
                bestSize = hi;
            } else {
                bestSize = middle;
                break;
            }
        }
        return bestSize;
    }

    private int findSizeCached(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        if (!sizeCacheEnabled) {
            return binarySearchSize(start, end, sizeTester, availableSpace);
        }
        String text = getText().toString();
        // Only the length is the key, so texts of equal length share a size until a bound or size
        // change clears the cache; editing the text does not clear it.
        int key = text == null ? 0 : text.length();
        int size = sizeCache.get(key);
        // SparseIntArray returns 0 for a missing key, so 0 means not cached yet.
        if (size != 0) {
            return size;
        }
        size = binarySearchSize(start, end, sizeTester, availableSpace);
        sizeCache.put(key, size);
        return size;
    }

    public void refitText() {
        autoFit();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public TextPaint getPaint() {
        return super.getPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared before refitting so the new bounds are searched rather than served an old size.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    public void setEnableSizeCache(boolean enable) {
        sizeCacheEnabled = enable;
        sizeCache.clear();
        autoFit();
    }

    /**
     * Neither clears the cache nor refits; the new spacing applies at the next search for an
     * uncached length.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        if (initialized) {
            sizeCache.clear();
        }
        refitText();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        if (initialized) {
            sizeCache.clear();
        }
        refitText();
    }

    /**
     * Taken in px, as it is compared with px sizes and truncated to int as the search's lower
     * bound.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        sizeCache.clear();
        refitText();
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index);
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        if (initialized) {
            sizeCache.clear();
        }
        refitText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        maxLines = singleLine ? 1 : -1;
        if (initialized) {
            sizeCache.clear();
        }
        refitText();
    }

    @Override
    public void setTextSize(float size) {
        // In sp, as TextView takes it.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Stores the requested size converted to px; autoFit applies the fitted size through
     * super.setTextSize, so this override is not entered again.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        autoFit();
    }

    /**
     * Negative means the text fits in rectF at that size, positive means too big, and zero means
     * an exact fit that ends the search.
     */
    private interface SizeTester {
        int compareSize(int contentMaxSize, RectF rectF);
    }
}
