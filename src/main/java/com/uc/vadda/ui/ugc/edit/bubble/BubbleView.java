/*
 * Displays a bubble as a bitmap produced by a renderer, sizes the view to that bitmap, and draws
 * it with bitmap filtering so scaled and rotated drawing stays smooth. Hit tests and bounds are
 * computed in the parent's coordinates from the view's current transform, and the gesture
 * listeners rely on them. scaleBy and rotateBy change that transform directly.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BubbleView extends ImageView {

    private RectF bounds;
    private Bitmap cacheBitmap;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_XY);
        bounds = new RectF();

    }

    /**
     * mapRect of a rotated rectangle yields its axis-aligned bounding box, so a rotated bubble is
     * hit anywhere in that larger box. The matrix is relative to the view's own origin, which is
     * why left and top are added to reach parent coordinates.
     */
    public boolean containsPoint(float x, float y) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        getMatrix().mapRect(rect);

        rect.set(rect.left + getLeft(), rect.top + getTop(), rect.right + getLeft(), rect.bottom + getTop());

        return rect.contains(x, y);
    }

    public RectF getBoundsRect() {
        RectF rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        Matrix m = getMatrix();
        m.mapRect(rect);

        rect.set(rect.left + getLeft(), rect.top + getTop(), rect.right + getLeft(), rect.bottom + getTop());

        return rect;
    }

    public void setBounds(float x, float y, float w, float h) {
        bounds.set(x, y, w, h);
    }

    public boolean canScale() {
        return true;
    }

    public void scaleBy(float s) {
        // Scale compounds from the current value, with a floor of 0.5 and no ceiling.
        float scale = getScaleX() * s;
        scale = scale < 0.5f ? 0.5f : scale;

        setScaleX(scale);
        setScaleY(scale);

        if (!canScale()) {
            setScaleX(scale / s);
            setScaleY(scale / s);
        }
    }

    public void rotateBy(float rotate) {
        // The remainder keeps the angle's magnitude under 360, and negative angles stay negative.
        setRotation((getRotation() + rotate) % 360);

        if (!canScale()) {
            setRotation((getRotation() - rotate) % 360);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modew = MeasureSpec.getMode(widthMeasureSpec);
        int modeh = MeasureSpec.getMode(heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Once a bitmap is cached, its size replaces the parent's sizes while the modes are kept.
        // OR-ing the mode bits onto a size builds the spec the same way MeasureSpec does.
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            w = cacheBitmap.getWidth();
            h = cacheBitmap.getHeight();
        }

        super.onMeasure(w|modew, h|modeh);
    }

    @Override
    public void draw(Canvas canvas) {
        DrawFilter filter = canvas.getDrawFilter();
        // The previous filter is restored after drawing, so only this view gets anti-aliasing and
        // bitmap filtering.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.draw(canvas);
        canvas.setDrawFilter(filter);
    }

    public void renderFrom(BubbleRenderer renderer) {
        if (renderer != null) {
            // The old bitmap is recycled before rendering, and a null render leaves the view with
            // no image. The copy makes the result a mutable ARGB_8888 bitmap.
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
            cacheBitmap = renderer.render();
            if (cacheBitmap != null) {
                cacheBitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            setImageBitmap(cacheBitmap);
        }
    }
}
