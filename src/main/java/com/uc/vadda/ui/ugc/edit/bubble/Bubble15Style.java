/*
 * Defines the bubble15 style, whose text is painted with a four-stop gradient laid across the
 * text's box instead of a solid colour.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;

import com.uc.vadda.R;

public class Bubble15Style extends DefaultBubbleStyle {

    public Bubble15Style() {
        super(R.drawable.bubble15, Color.WHITE, 15);
    }

    @Override
    public TextPaint createTextPaint(float left, float top, float right, float bottom) {

        int c1 = Color.parseColor("#FF00DFF2");
        int c2 = Color.parseColor("#FF00ACFF");
        int c3 = Color.parseColor("#FF9C00FF");
        int c4 = Color.parseColor("#FFFF0081");

        // The axis runs diagonally from (left, top) to (right, bottom), so the colour shifts both
        // across and down the text. The four stops are evenly spaced.
        final LinearGradient gradient = new LinearGradient(left, top, right, bottom, new int[]{c1, c2, c3, c4}, null, Shader.TileMode.CLAMP);

        TextPaint paint = new TextPaint();

        paint.setShader(gradient);
        // FILL_AND_STROKE with a 10-pixel stroke widens each glyph outline by about 5 on every
        // side. The round caps and joins keep the widened corners rounded, on top of fake bold.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10);
        paint.setFakeBoldText(true);
        // A new TextPaint and shader are built on each call, so the gradient always matches the
        // bounds passed in.
        return paint;
    }

    @Override
    public String toString() {

        return "bubble15";
    }

}
