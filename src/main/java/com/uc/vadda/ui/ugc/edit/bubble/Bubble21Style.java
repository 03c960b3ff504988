/*
 * Bubble style 21 draws its background by stretching a whole bitmap rather than a nine-patch.
 * loadPreview returns null, so BubbleRenderer.render skips its nine-patch step and relies on
 * drawDecoration to paint the bitmap for resourceId over the full bubble.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;

public class Bubble21Style extends DefaultBubbleStyle {
    public Bubble21Style() {
        super(R.drawable.bubble21, R.drawable.cover_bubble21,21);
    }
    @Override
    public int getTextSize(int length) {
        // Ignores the text length, so every text gets the same size; the renderer converts this
        // value from dp.
        return 18;
    }

    @Override
    public int getTintColor() {
        return Color.WHITE;
    }

    @Override
    public Bitmap loadPreview(Context context) {
        return null;
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+4;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom()+20;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft()+25;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight()+25;
    }

    @Override
    public void drawDecoration(Canvas canvas, float p, float l, float viewWidth,  float viewHeight) {
        // Decodes the bitmap afresh on every call and recycles it after drawing, so no bitmap is
        // kept between renders.
        Bitmap bmp = BitmapFactory.decodeResource(BaseApplication.getInstance().getResources(),resourceId);

        // The source is the whole bitmap and the target is the whole bubble, so the image is
        // scaled to fit; for example, a 100x50 bitmap fills a 300x120 bubble.
        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, (int) (viewWidth), (int) (viewHeight)), new Paint());
        bmp.recycle();
    }
    @Override
    public int getRotationOffset() {
        return 10;
    }

    @Override
    public int getMinHeight() {
        return 100;
    }

    @Override
    public String toString() {
        return "bubble21";
    }
}
