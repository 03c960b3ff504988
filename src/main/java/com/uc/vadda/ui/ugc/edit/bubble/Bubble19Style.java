/*
 * Defines the bubble19 style: a rounded rectangle behind the text, and slanted bold text filled
 * with a two-stop gradient. applyPaint sets only the skew. applyPaintBounds receives the text box,
 * so it builds the text shader against those bounds.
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

public class Bubble19Style extends DefaultBubbleStyle {

    public Bubble19Style() {
        super(R.drawable.bubble19, R.drawable.bubble19, 19);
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

        int c1 = Color.parseColor("#FFFFFFFF");
        int c2 = Color.parseColor("#FFFFFFFF");

        // Both stops are the same colour, so this shader paints a uniform fill.
        final LinearGradient gradient = new LinearGradient(left, top, right, bottom, new int[]{c1, c2}, null, Shader.TileMode.CLAMP);

        Paint p = new Paint();

        p.setShader(gradient);
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        RectF r = new RectF(left, top, right, bottom);

        // Only the given box is filled, with corner radii of 8 on both axes.
        canvas.drawRoundRect(r, 8, 8, p);
    }

    @Override
    public void applyPaint(Paint paint) {
        // Only the skew is set here; bold and the shader are set in applyPaintBounds, where the
        // bounds are known.
        paint.setTextSkewX(-0.25f);
    }

    @Override
    public void applyPaintBounds(Paint paint, float left, float top, float right, float bottom) {
        int c1 = Color.parseColor("#FFFF7C4A");
        int c2 = Color.parseColor("#FFFF2C2B");

        // The text gradient runs diagonally from (left, top) to (right, bottom) of the bounds
        // passed in. It is rebuilt on each call, so it follows changes in the text's size.
        final LinearGradient gradient = new LinearGradient(left, top, right, bottom, new int[]{c1, c2}, null, Shader.TileMode.CLAMP);

        paint.setShader(gradient);
        paint.setFakeBoldText(true);
    }

    @Override
    public String toString() {

        return "bubble19";
    }

}
