/*
 * The contract each bubble style implements so the editor can size, pad, tint and draw text
 * bubbles, build their text paint, rotate them and show a selectable preview of the style. It only
 * declares methods and holds no state or behaviour of its own, so every rule for a style lives in
 * its implementation.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * How a text bubble style lays out and paints its text: sizes, paddings, tint, the decoration drawn
 * around the text and its preview image. Sizes are in dp.
 */
public interface BubbleLayoutStyle {
    int getTextSize(int length);

    int getMinHeight();

    void drawDecoration(Canvas canvas, float x, float y, float w, float h);

    void applyPaint(Paint paint);

    TextPaint createTextPaint(float x, float y, float w, float h);

    void applyPaintBounds(Paint paint, float x, float y, float w, float h);

    int getRotationOffset();

    int getPaddingTop();

    int getPaddingBottom();

    int getPaddingLeft();

    int getPaddingRight();

    int getTintColor();

    Bitmap loadPreview(Context context);

    int getResourceId();

    int getType();

    int getStyleWidth();

    int getStyleHeight();

    boolean isSelected();

    void setSelected(boolean selected);
}
