/*
 * Draws a full-width underline and, while the field holds text, an X near its right padding edge;
 * a tap released in a strip at the right end empties the text. The mark's size and the touch strip
 * both come from clearSize(), so drawing and hit-testing scale together with the view height, and
 * the text watcher redraws after every edit so the mark follows the length.
 */
package com.uc.vadda.widgets.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A single-line search box drawn with a line under it and a clear mark at its right end while it
 * holds text; tapping the mark empties it.
 */
public class LineClearEditText extends EditText {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineClearEditText(Context context) {
        this(context, null);
    }

    public LineClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setBackgroundColor(0);
        paint.setColor(0xFF999999);
        // Stroke width in pixels for 2 dp; at density 3.0 this is 6 px.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
            }
        });
    }

    /**
     * Width of the touch strip left of the right padding; the drawn mark uses half of it. For a 96
     * px tall view this is 48, so the mark is 24 px across.
     */
    private int clearSize() {
        return getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is in scrolled coordinates when a long single line scrolls, so offsetting by
        // scrollX keeps the line and mark fixed to the view.
        int left = getScrollX();
        int bottom = getHeight() - 1;
        canvas.drawLine(left, bottom, left + getWidth(), bottom, paint);
        if (length() > 0) {
            int size = clearSize() / 2;
            int cx = left + getWidth() - getPaddingRight() - size;
            int cy = getHeight() / 2;
            canvas.drawLine(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, paint);
            canvas.drawLine(cx - size / 2, cy + size / 2, cx + size / 2, cy - size / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is checked, so down and move events still reach super. getX is
        // view-relative and unscrolled, which matches the clearSize strip, and returning true
        // keeps super from handling this release.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() > getWidth() - getPaddingRight() - clearSize()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
