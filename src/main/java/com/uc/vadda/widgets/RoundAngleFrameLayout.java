/*
 * Draws its children with rounded corners, each with its own radius taken from XML attributes or
 * set together through setRadius. dispatchDraw draws the children into an offscreen layer, then
 * paints each corner's outside region with a DST_OUT paint, which erases those pixels before the
 * layer is put back on the canvas.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.uc.vadda.R;

public class RoundAngleFrameLayout extends FrameLayout {

    /**
     * cornerPaint erases rather than paints: under DST_OUT the opaque source removes the
     * destination, so its white color never shows.
     */
    private Paint cornerPaint;
    private Paint layerPaint;

    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;

    public RoundAngleFrameLayout(Context context) {
        this(context, null);
    }

    public RoundAngleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleFrameLayout);
            // Attribute 0 is a shared radius, and attributes 1 to 4 override single corners with
            // it as their default; with radius 8 and only attribute 1 set to 16, the top-left
            // corner is 16 and the other three are 8. Without attributes all four stay 0 and
            // nothing is clipped until setRadius.
            float radius = ta.getDimension(0, 0);

            topLeftRadius = ta.getDimension(1, radius);
            topRightRadius = ta.getDimension(2, radius);
            bottomLeftRadius = ta.getDimension(3, radius);
            bottomRightRadius = ta.getDimension(4, radius);

            ta.recycle();
        }
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));


        layerPaint = new Paint();
        layerPaint.setXfermode(null);
    }

    public void setRadius(int radius) {
        topLeftRadius = radius;
        topRightRadius = radius;
        bottomLeftRadius = radius;
        bottomRightRadius = radius;
        // invalidate redraws the view so the new radii are applied on the next dispatchDraw.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The separate layer confines the DST_OUT erasing to this view's own pixels; drawn
        // straight onto the canvas it would also clear whatever lies behind the view.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), layerPaint, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        // cut out the rounded corners
        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomLeftCorner(canvas);
        drawBottomRightCorner(canvas);
        canvas.restore();
    }

    private void drawTopLeftCorner(Canvas canvas) {
        // A radius of 0 or less skips the corner entirely.
        if (topLeftRadius > 0) {
            Path path = new Path();
            // The path runs from (r, 0) along the arc of the 2r square's circle, from its top
            // point at -90 degrees back 90 degrees to its left point (0, r). Closed with the two
            // edge lines, it encloses the area between the corner and the arc; for r 10 that lies
            // inside the square from (0, 0) to (10, 10).
            path.moveTo(0, topLeftRadius);
            path.lineTo(0, 0);
            path.lineTo(topLeftRadius, 0);
            path.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90, -90);
            path.close();
            canvas.drawPath(path, cornerPaint);
        }
    }

    private void drawTopRightCorner(Canvas canvas) {
        if (topRightRadius > 0) {
            int width = getWidth();
            Path path = new Path();
            path.moveTo(width - topRightRadius, 0);
            path.lineTo(width, 0);
            path.lineTo(width, topRightRadius);
            // The arc starts at the oval's right point (width, r) at 0 degrees and sweeps back 90
            // degrees to its top point (width - r, 0), the start of the path.
            path.arcTo(new RectF(width - topRightRadius * 2, 0, width, topRightRadius * 2), 0, -90);
            path.close();
            canvas.drawPath(path, cornerPaint);
        }
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        if (bottomLeftRadius > 0) {
            int height = getHeight();
            Path path = new Path();
            path.moveTo(0, height - bottomLeftRadius);
            path.lineTo(0, height);
            path.lineTo(bottomLeftRadius, height);
            // The arc goes from the oval's bottom point (r, height) at 90 degrees forward to its
            // left point (0, height - r), closing the bottom-left corner region.
            path.arcTo(new RectF(0, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height), 90, 90);
            path.close();
            canvas.drawPath(path, cornerPaint);
        }
    }

    private void drawBottomRightCorner(Canvas canvas) {
        if (bottomRightRadius > 0) {
            int height = getHeight();
            int width = getWidth();
            Path path = new Path();
            path.moveTo(width - bottomRightRadius, height);
            path.lineTo(width, height);
            path.lineTo(width, height - bottomRightRadius);
            // The arc goes from the right point (width, height - r) at 0 degrees forward to the
            // bottom point (width - r, height), closing the bottom-right corner region.
            path.arcTo(new RectF(width - bottomRightRadius * 2, height - bottomRightRadius * 2, width, height), 0, 90);
            path.close();
            canvas.drawPath(path, cornerPaint);
        }
    }
}
