/*
 * Defines the bubble18 style: no preview bitmap, a two-stop gradient rounded rectangle drawn
 * behind the text, and slanted bold text.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.uc.vadda.R;

public class Bubble18Style extends DefaultBubbleStyle {

    public Bubble18Style() {
        super(R.drawable.bubble18, R.drawable.bubble18, 18);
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

        int c1 = Color.parseColor("#FFB500BC");
        int c2 = Color.parseColor("#FF2104E2");

        // The gradient axis runs from (left, top) to (right, 0) with two evenly spaced stops;
        // CLAMP holds the end colours beyond the axis.
        final LinearGradient gradient = new LinearGradient(left, top, right, 0, new int[]{c1, c2}, null, Shader.TileMode.CLAMP);

        Paint p = new Paint();

        p.setShader(gradient);
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        RectF r = new RectF(left, top, right, bottom);

        // Unlike the drawPaint fill in the bubble12 to bubble14 styles, only the given box is
        // filled here, with corner radii of 8 on both axes.
        canvas.drawRoundRect(r, 8, 8, p);
    }

    @Override
    public void applyPaint(Paint paint) {
        // A skew of -0.25 shears the glyph tops to the right, giving an italic slant without an
        // italic typeface.
        paint.setTextSkewX(-0.25f);
        paint.setFakeBoldText(true);
    }

    @Override
    public String toString() {

        return "bubble18";
    }

}
