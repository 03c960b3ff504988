/*
 * A SeekBar that, after its normal drawing, draws the current progress as bold white centered text
 * over the thumb while enabled. When disabled, it draws a white rectangle of the thumb rect size
 * in the same place instead. The thumb center is recomputed on every draw from the padding, the
 * thumb offset, the progress fraction and the thumb size.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.uc.vadda.R;

public class TextSeekbar extends SeekBar {

    private TextPaint textPaint;
    private Paint rectPaint;
    private int thumbSize;
    private int thumbRectWidth;
    private int thumbRectHeight;

    public TextSeekbar(Context context) {
        this(context, null);
    }

    public TextSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        thumbSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
        thumbRectWidth = getResources().getDimensionPixelSize(R.dimen.thumb_rect_width);
        thumbRectHeight = getResources().getDimensionPixelSize(R.dimen.thumb_rect_height);

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.thumb_text_size));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.WHITE);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = String.valueOf(getProgress());
        Rect rect = new Rect();
        if (isEnabled()) {
            textPaint.getTextBounds(text, 0, text.length(), rect);
        } else {
            // When disabled there is no text, so the rectangle's own size is used for vertical
            // placement.
            rect.set(0, 0, thumbRectWidth, thumbRectHeight); //Disabled时的初始宽高
        }
        // Padding minus the thumb offset gives the edges of the range that the thumb travels
        // across.
        int leftInset = getPaddingLeft() - getThumbOffset();
        int rightInset = getPaddingRight() - getThumbOffset();
        int width = getWidth() - leftInset - rightInset;
        // getMax() must be nonzero. With a max of 0, this float division gives NaN or infinity.
        float scroll = (float) getProgress() / getMax();
        // The term thumbSize * (0.5 - scroll) shifts the point half a thumb right at 0 and half a
        // thumb left at max, so it tracks the thumb center. Example: width 400, leftInset 20,
        // thumbSize 40 and progress 50 of 100 give 200 + 20 + 0 = 220.
        float progressX = width * scroll + leftInset + thumbSize * (0.5f - scroll);
        // Half the height of the text or rectangle is added below the vertical center. Using that
        // as the baseline or bottom edge centers the content vertically.
        float progressY = getHeight() / 2.0f + rect.height() / 2.0f;
        if (isEnabled()) {
            canvas.drawText(text, progressX, progressY, textPaint);
        } else {
            // The rectangle's bottom edge is at progressY, so it is centered the same way as the
            // text. Halving the width in integers drops a pixel when the width is odd.
            canvas.drawRect(progressX - thumbRectWidth / 2, progressY - thumbRectHeight, progressX + thumbRectWidth / 2,
                    progressY, rectPaint);
        }
    }
}
