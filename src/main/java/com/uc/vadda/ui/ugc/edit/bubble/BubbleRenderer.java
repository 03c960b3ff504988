/*
 * Draws a text bubble into a new ARGB_8888 bitmap, taking colour, text size, paddings, backgrounds
 * and minimum sizes from a BubbleLayoutStyle. Callers set the text, width and style, then call
 * render. render rebuilds the paint and text layout and sizes the bitmap to the text plus padding.
 * It then draws the nine-patch from loadPreview, the style's decoration and the text inside the
 * padding. Once text and style are set, each render recycles the bitmap from the previous one, so
 * a returned bitmap stays valid only until the next such call. composeImage stretches a given
 * bitmap over an image file's pixels.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.uc.vadda.util.DeviceUtils;

/**
 * getMinHeight bounds the width and getRotationOffset the height.
 */
public class BubbleRenderer{

    /**
     * Holds the wrap width in pixels; the constructor sets it from 260 dp.
     */
    private int width;

    private String text = "";
    private BubbleLayoutStyle style;
    private TextPaint paint;
    private DynamicLayout layout;
    private Context context;
    private Bitmap bitmap;
    /**
     * When true, render still draws a padded bubble for empty text instead of returning null.
     */
    private boolean alwaysRender = false;

    public BubbleRenderer(Context context) {
        this.context = context;
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        setWidthDp(260);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWidthDp(int width){
        this.width = (int) dpToPx(width);
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public void setStyle(BubbleLayoutStyle style) {
        this.style = style;
    }

    public BubbleLayoutStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns false when text or style is missing. Otherwise it resets the shared paint before the
     * style adjusts it, so settings from an earlier style do not carry over. The wrap width is the
     * width minus both paddings; for example, 780 px with 60 px of padding leaves 720.
     */
    private boolean updateLayout() {
        if (text == null || style == null) {
            return false;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setColor(style.getTintColor());
        style.applyPaint(paint);


        paint.setTextSize(DeviceUtils.dipToPxFloat(style.getTextSize(text.length()),context));
        layout = new DynamicLayout(text, paint, (int) (width - dpToPx(style.getPaddingLeft() + style.getPaddingRight())), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        return true;
    }

    /**
     * Builds a second layout on a separate paint with the same size and wrap width, so the extra
     * pass from createTextPaint lines up with the main text.
     */
    private DynamicLayout buildLayout(TextPaint paint) {
        paint.setTextSize(DeviceUtils.dipToPxFloat(style.getTextSize(text.length()),context));
        return new DynamicLayout(text, paint, (int) (width - dpToPx(style.getPaddingLeft() + style.getPaddingRight())), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
    }

    private float dpToPx(int dp) {
        return DeviceUtils.dipToPx(dp, context);
    }

    public void setAlwaysRender(boolean alwaysRender) {
        this.alwaysRender = alwaysRender;
    }

    public Bitmap render() {
        if(!updateLayout()){
            return null;
        }
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
        // Empty text returns null unless alwaysRender is set; the old bitmap has already been
        // recycled by this point.
        if(text.length() <= 0 && !alwaysRender){
            return null;
        }
        // A single line hugs the text, for example 300 px of text plus 60 px of padding gives 360;
        // two or more lines use the full wrap width.
        int bubbleWidth = layout.getLineCount() == 1 ?  (int) (layout.getLineWidth(0) + dpToPx(style.getPaddingLeft() + style.getPaddingRight())) : width;
        if (bubbleWidth < dpToPx(style.getMinHeight())) {
            bubbleWidth = (int) dpToPx(style.getMinHeight());
        }
        int bubbleHeight = (int) (layout.getHeight() + dpToPx(style.getPaddingTop() + style.getPaddingBottom()));
        if (bubbleHeight < dpToPx(style.getRotationOffset())) {
            bubbleHeight = (int) dpToPx(style.getRotationOffset());
        }
        bitmap = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A non-null result must carry nine-patch chunk data, since it is stretched with NinePatch
        // over the whole bitmap; a null result skips this background.
        Bitmap bmp = style.loadPreview(context);
        if(bmp != null){
            NinePatch ninePatch = new NinePatch(bmp, bmp.getNinePatchChunk(), "temp");
            ninePatch.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        style.drawDecoration(canvas, 0, 0, bubbleWidth, bubbleHeight);
        // Moves the origin to the padding corner so both text passes draw inside the padding; the
        // translate below moves it back.
        canvas.translate(dpToPx(style.getPaddingLeft()), dpToPx(style.getPaddingTop()));

        // Draws an extra text pass under the main text when the style supplies its own paint;
        // applyPaintBounds then lets the style adjust the main paint for the bubble width.
        TextPaint clipPaint = style.createTextPaint(0,0,bubbleWidth,0);
        if (clipPaint != null) {
            DynamicLayout clipLayout = buildLayout(clipPaint);
            clipLayout.draw(canvas);
        }
        style.applyPaintBounds(paint, 0,0,bubbleWidth,0);
        layout.draw(canvas);

        canvas.translate(-dpToPx(style.getPaddingLeft()), -dpToPx(style.getPaddingTop()));
        canvas.save();
        // The preview bitmap serves only this render and is recycled; the result stays in the
        // field.
        if(bmp != null){
            bmp.recycle();
        }
        return bitmap;
    }


    /**
     * Makes a mutable ARGB_8888 copy of the decoded file so it can be drawn on and stretches
     * frontBmp over all of it; a null frontBmp returns the plain copy. The result is separate from
     * the field, so render never recycles it.
     */
    public Bitmap composeImage(String path,Bitmap frontBmp){
        Bitmap bitmap = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
        if(frontBmp != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(frontBmp, new Rect(0, 0, frontBmp.getWidth(), frontBmp.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
            canvas.save();
        }
        return bitmap;
    }
}
