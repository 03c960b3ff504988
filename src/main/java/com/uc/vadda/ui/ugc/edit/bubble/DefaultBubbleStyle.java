/*
 * Plain bubble style: fixed paddings, a white tint, a text size stepped by text length, no
 * decoration or custom paint, and a preview decoded from its drawable resource.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

public class DefaultBubbleStyle implements BubbleLayoutStyle {

    protected int width, resourceId, type;
    /**
     * Pixel limit that setMaxWidth can change; it is 297 until then.
     */
    protected int maxWidth = 297;
    private boolean selected = false;

    public DefaultBubbleStyle(int width, int resId, int type) {
        this.width = width;
        this.resourceId = resId;
        this.type = type;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int getStyleWidth() {
        return width;
    }

    @Override
    public int getStyleHeight() {
        // Height is the minimum height, 20.
        return getMinHeight();
    }

    public void setMaxWidth(int pixel) {
        maxWidth = pixel;
    }

    @Override
    public int getTextSize(int length) {
        // Lengths 24 to 29 match no branch and keep 24; e.g. 12 gives 34, and 30 or more gives 18.
        int ret = 24;
        if (length < 10) {
            ret = 40;
        } else if (length < 16) {
            ret = 34;
        } else if (length < 24) {
            ret = 28;
        } else if (length >= 30){
            ret = 18;
        }
        return ret;
    }

    @Override
    public int getMinHeight() {
        return 20;
    }

    @Override
    public void drawDecoration(Canvas canvas, float x, float y, float w, float h) {

    }

    @Override
    public void applyPaint(Paint paint) {

    }

    @Override
    public TextPaint createTextPaint(float x, float y, float w, float h) {
        // Returns null, so this style supplies no text paint of its own.
        return null;
    }

    @Override
    public void applyPaintBounds(Paint paint, float x, float y, float w, float h) {

    }

    @Override
    public int getRotationOffset() {
        return 0;
    }

    @Override
    public int getPaddingTop() {
        return 8;
    }

    @Override
    public int getPaddingBottom() {
        return 8;
    }

    @Override
    public int getPaddingLeft() {
        return 12;
    }

    @Override
    public int getPaddingRight() {
        return 12;
    }

    @Override
    public int getTintColor() {
        return Color.WHITE;
    }

    @Override
    public Bitmap loadPreview(Context c) {
        // Decodes a new bitmap on each call.
        return BitmapFactory.decodeResource(c.getResources(), resourceId);
    }

    @Override
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // Any BubbleLayoutStyle with the same resource id is equal, even if its type or width
        // differs.
        if (o instanceof BubbleLayoutStyle) {
            BubbleLayoutStyle style = (BubbleLayoutStyle)o;
            ret = getResourceId() == style.getResourceId();
        }

        return ret;
    }
}
