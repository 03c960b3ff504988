/*
 * Defines the bubble14 style, which paints a three-stop gradient fill behind the text and uses a
 * fixed text size. The same drawable goes into both image arguments, and loadPreview returns null,
 * so this style yields no preview bitmap.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.uc.vadda.R;

public class Bubble14Style extends DefaultBubbleStyle {

    public Bubble14Style() {
        super(R.drawable.bubble14, R.drawable.bubble14, 14);
    }

    /**
     * Returns a fixed 18 whatever the text length is.
     */
    @Override
    public int getTextSize(int length) {

        return 18;
    }

    @Override
    public int getMinHeight() {

        return super.getMinHeight();
    }

    @Override
    public Bitmap loadPreview(Context context) {

        return null;
    }

    @Override
    public void drawDecoration(Canvas canvas, float left, float top, float right, float bottom) {

        int c1 = Color.parseColor("#E5FFD300");
        int c2 = Color.parseColor("#E5FFB000");
        int c3 = Color.parseColor("#E5FFD300");

        // The gradient axis runs from (left, top) to (right, 0). The first and last stops match
        // and are spaced evenly around the middle one, and CLAMP holds the end colours past the
        // axis.
        final LinearGradient gradient = new LinearGradient(left, top, right, 0, new int[]{c1, c2, c3}, null, Shader.TileMode.CLAMP);

        Paint p = new Paint();

        p.setShader(gradient);
        p.setAntiAlias(true);

        // drawPaint fills the canvas's whole current clip, not just the given box, and bottom is
        // not used anywhere in this method.
        canvas.drawPaint(p);
    }

    @Override
    public String toString() {

        return "bubble14";
    }

}
