/*
 * Draws a filled speech-bubble shape in one paint colour on top of whatever the ImageView itself
 * draws: a rounded rectangle with a triangular arrow sticking out of one side. The setters store
 * the side, alignment, offset, arrow size and corner radius. onLayout then turns these into the
 * body rectangle and the three arrow points, and onDraw builds one path from both and fills it.
 * The geometry is recomputed only in onLayout, so setter changes appear after the next layout
 * pass.
 */
package com.uc.vadda.manager.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class GuideBackgroud extends ImageView {

    Paint paint;
    private int color;
    RectF rect;
    int[][] arrowPoints;
    Path path;
    private float radius;

    public enum ArrowSide {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    public enum ArrowAlign {
        START,
        CENTER,
        END
    }

    /**
     * The default is an arrow on the top edge, centred along it.
     */
    private ArrowSide arrowSide = ArrowSide.TOP;
    private ArrowAlign arrowAlign = ArrowAlign.CENTER;

    /**
     * The distance in px from the start or end edge to the nearest base corner of the arrow;
     * CENTER ignores it.
     */
    private int shift;
    /**
     * arrowWidth is always the horizontal extent and arrowHeight the vertical one, whatever the
     * side. For TOP and BOTTOM the width runs along the edge, while for LEFT and RIGHT the width
     * is how far the arrow sticks out.
     */
    private int arrowWidth;
    private int arrowHeight;

    public GuideBackgroud(Context context) {
        super(context);
        init();
    }

    public GuideBackgroud(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideBackgroud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        arrowWidth  = DensityUtil.dpToPx(getContext(), 12);
        arrowHeight = DensityUtil.dpToPx(getContext(), 6);
        radius = DensityUtil.dpToPx(getContext(), 8);

        color = getContext().getResources().getColor(R.color.app_red);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(color);

        rect = new RectF();
        path = new Path();

        // [0] = tip, [1] and [2] = base corners of the arrow; each as {x, y}
        arrowPoints = new int[3][2];
    }

    /**
     * The value is stored and used directly as the ARGB colour of the fill paint; it is not looked
     * up as a resource.
     */
    public void setSolidColor(int resColor) {
        color = resColor;
        if (paint != null)
            paint.setColor(color);
    }

    public void setArrow(ArrowSide side, ArrowAlign align, int shift) {
        arrowSide = side;
        arrowAlign = align;
        this.shift = shift;
    }

    public void setArrowSize(int width, int height) {
        arrowWidth = width;
        arrowHeight = height;
    }

    public int getArrowWidth() {
        return arrowWidth;
    }

    public int getArrowHeight() {
        return arrowHeight;
    }

    public ArrowSide getArrowPos() {
        return arrowSide;
    }

    public ArrowAlign getArrowAlign() {
        return arrowAlign;
    }

    public int getShift() {
        return shift;
    }

    public void setRadius(float r) {
        radius = r;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateRect();
        updateArrowPoints();
    }

    /**
     * Shrinks the body by the arrow's depth on the arrow side, so the arrow fits inside the view
     * bounds. For example, a 300x140 view with a TOP arrow 6 high gets a body from y=6 to y=140.
     */
    private void updateRect() {
        int right = getWidth(), left = 0, top = 0, bottom = getHeight();
        if (arrowSide == ArrowSide.LEFT)
            left = arrowWidth;
        else if (arrowSide == ArrowSide.RIGHT)
            right = getWidth() - arrowWidth;

        if (arrowSide == ArrowSide.TOP)
            top = arrowHeight;
        else if (arrowSide == ArrowSide.BOTTOM)
            bottom = getHeight() - arrowHeight;

        rect.set(left, top, right, bottom);
    }

    /**
     * Example for TOP with width 300, arrowWidth 12 and arrowHeight 6: CENTER gives a tip at
     * (150,0) and base corners at (144,6) and (156,6). START with shift 10 gives tip x 16 and base
     * x 10 and 22, and END gives tip x 284. The base corners lie on the body's edge, so the
     * triangle joins the rectangle.
     */
    private void updateArrowPoints() {
        if (arrowSide == ArrowSide.LEFT) {
            arrowPoints[0][0] = 0;
            arrowPoints[1][0] = arrowWidth;
            arrowPoints[2][0] = arrowWidth;
            // For side arrows the span along the edge is arrowHeight, so the tip sits half of it
            // beyond the shift.
            if (arrowAlign == ArrowAlign.CENTER)
                arrowPoints[0][1] = getHeight() / 2;
            else if (arrowAlign == ArrowAlign.START)
                arrowPoints[0][1] = shift + arrowHeight / 2;
            else
                arrowPoints[0][1] = getHeight() - shift - arrowHeight / 2;
            arrowPoints[1][1] = arrowPoints[0][1] - arrowHeight / 2;
            arrowPoints[2][1] = arrowPoints[0][1] + arrowHeight / 2;
        } else if (arrowSide == ArrowSide.RIGHT) {
            arrowPoints[0][0] = getWidth();
            arrowPoints[1][0] = getWidth() - arrowWidth;
            arrowPoints[2][0] = getWidth() - arrowWidth;
            if (arrowAlign == ArrowAlign.CENTER)
                arrowPoints[0][1] = getHeight() / 2;
            else if (arrowAlign == ArrowAlign.START)
                arrowPoints[0][1] = shift + arrowHeight / 2;
            else
                arrowPoints[0][1] = getHeight() - shift - arrowHeight / 2;
            arrowPoints[1][1] = arrowPoints[0][1] - arrowHeight / 2;
            arrowPoints[2][1] = arrowPoints[0][1] + arrowHeight / 2;
        } else if (arrowSide == ArrowSide.TOP) {
            arrowPoints[0][1] = 0;
            arrowPoints[1][1] = arrowHeight;
            arrowPoints[2][1] = arrowHeight;
            if (arrowAlign == ArrowAlign.CENTER)
                arrowPoints[0][0] = getWidth() / 2;
            else if (arrowAlign == ArrowAlign.START)
                arrowPoints[0][0] = shift + arrowWidth / 2;
            else
                arrowPoints[0][0] = getWidth() - shift - arrowWidth / 2;
            arrowPoints[1][0] = arrowPoints[0][0] - arrowWidth / 2;
            arrowPoints[2][0] = arrowPoints[0][0] + arrowWidth / 2;
        } else if (arrowSide == ArrowSide.BOTTOM) {
            arrowPoints[0][1] = getHeight();
            arrowPoints[1][1] = getHeight() - arrowHeight;
            arrowPoints[2][1] = getHeight() - arrowHeight;
            if (arrowAlign == ArrowAlign.CENTER)
                arrowPoints[0][0] = getWidth() / 2;
            else if (arrowAlign == ArrowAlign.START)
                arrowPoints[0][0] = shift + arrowWidth / 2;
            else
                arrowPoints[0][0] = getWidth() - shift - arrowWidth / 2;
            arrowPoints[1][0] = arrowPoints[0][0] - arrowWidth / 2;
            arrowPoints[2][0] = arrowPoints[0][0] + arrowWidth / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ImageView's own content is drawn first, so the bubble is painted over it.
        super.onDraw(canvas);

        setLayerType(LAYER_TYPE_NONE, null);

        path.reset();
        // The triangle is added after the rounded rectangle as a second closed contour. With the
        // path's default winding fill both contours are painted, and because the triangle's base
        // sits on the body's edge they read as one shape.
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.moveTo(arrowPoints[1][0], arrowPoints[1][1]);
        path.lineTo(arrowPoints[0][0], arrowPoints[0][1]);
        path.lineTo(arrowPoints[2][0], arrowPoints[2][1]);
        path.close();
        canvas.drawPath(path, paint);
    }
}
