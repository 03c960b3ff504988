/*
 * Draws the bubble background: a rounded rectangle plus a triangular arrow pointing right, filled
 * as one path with a single paint. onMeasure sizes the rectangle to leave tailWidth free on the
 * right, and onDraw adds the arrow into that strip. The path is rebuilt on every draw from the
 * current width and height.
 */
package com.uc.vadda.widgets.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.util.DensityUtil;

public class UGCNewFeatureGuideBgView extends View {

    RectF rect;
    private float cornerRadius;
    private float tailWidth, arrowHeight, arrowGap;
    Paint paint;

    public UGCNewFeatureGuideBgView(Context context) {
        super(context);
        initPaint();
    }

    public UGCNewFeatureGuideBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public UGCNewFeatureGuideBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(0x99000000);
        rect = new RectF();
        tailWidth = DensityUtil.dpToPx(getContext(), 5);
        arrowHeight = DensityUtil.dpToPx(getContext(), 8);
        arrowGap = DensityUtil.dpToPx(getContext(), 2);
        cornerRadius = DensityUtil.dpToPx(getContext(), 20);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The rectangle stops tailWidth (5dp) short of the right edge, leaving room for the arrow
        // tip that onDraw places on the edge itself.
        rect.set(0, 0, getMeasuredWidth() - tailWidth, getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Path path = new Path();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // draw the arrow
        path.moveTo(getWidth() - tailWidth - arrowGap, getHeight()/2 - arrowHeight / 2 - arrowGap);
        // The arrow's base sits arrowGap (2dp) inside the rectangle, so the two shapes overlap.
        // The base spans arrowHeight plus a gap on each side, for example 8 + 2 + 2 = 12dp,
        // centred on the vertical middle, and the tip touches the right edge.
        path.lineTo(getWidth(), getHeight() / 2);
        path.lineTo(getWidth() - tailWidth - arrowGap, getHeight()/2 + arrowHeight / 2 + arrowGap);
        path.close();
        canvas.drawPath(path, paint);
    }
}
