/*
 * TextView that reloads its resource-based text and hint on language change through a
 * LocalizedText helper. It also draws the left compound drawable and the text as one horizontally
 * centered group.
 */
package com.uc.vadda.language.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.uc.vadda.language.LocalizedText;

public class TextView extends android.widget.TextView {
    LocalizedText helper;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHelper(attrs);
    }

    private void initHelper(AttributeSet attrs) {
        helper = new LocalizedText();
        helper.attach(this, attrs);
    }

    /**
     * Use this instead of setText so the id is remembered and the text is reloaded when the
     * language changes.
     */
    public void setTextById(int id) {
        helper.setTextResId(id);
    }

    public void setTextWithString(String text) {
        helper.setText(text);
    }

    // Center the left drawable together with the text horizontally
    @Override
    protected void onDraw(Canvas canvas) {
        // Index 0 of getCompoundDrawables is the left drawable; without one, drawing is unchanged.
        Drawable d = getCompoundDrawables()[0];
        if (d != null) {
            String text = getText().toString();
            Paint paint = getPaint();
            // Measures the whole text as a single line, so the centering assumes the text does not
            // wrap.
            float x = paint.measureText(text);

            int padding = getCompoundDrawablePadding();
            float w = x + d.getIntrinsicWidth() + padding;
            // Example: a width of 300, text of 100, a drawable of 24 and padding of 8 give w = 132
            // and gap = 168, so the content shifts right by 84.
            float gap = getWidth() - w;
            canvas.translate(gap / 2, 0);
        }
        super.onDraw(canvas);
    }
}
