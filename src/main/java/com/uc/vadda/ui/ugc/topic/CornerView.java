/*
 * Fills one corner of the view with the paint colour: the filled part is the corner left outside a
 * quarter-ellipse that spans the whole view. The constructor turns the first CornerView style
 * attribute into a single corner bit, and onDraw rebuilds one closed path from that bit and the
 * current size on every draw.
 */
package com.uc.vadda.ui.ugc.topic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.R;

public class CornerView extends View  {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path path = new Path();

    /**
     * Holds at most one CORNER_* bit, set by the constructor; zero leaves the path empty, so
     * nothing is drawn.
     */
    private int cornerFlags = 0;

    public CornerView(Context context) {
        this(context, null);
    }

    public CornerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(getResources().getColor(R.color.white));
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CornerView, defStyleAttr, 0);
            // Values 1 to 4 select top-left, top-right, bottom-left and bottom-right; any other
            // value, including the default 0, leaves cornerFlags at zero, as does an exception
            // while reading attributes.
            int cornerPos = typedArray.getInt(0, 0);
            switch (cornerPos) {
                case 1:
                    cornerFlags = CORNER_TOP_LEFT;
                    break;
                case 2:
                    cornerFlags = CORNER_TOP_RIGHT;
                    break;
                case 3:
                    cornerFlags = CORNER_BOTTOM_LEFT;
                    break;
                case 4:
                    cornerFlags = CORNER_BOTTOM_RIGHT;
                    break;
                default:
                    break;
            }
            typedArray.recycle();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until layout has given the view a positive width.
        if (getWidth() <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        path.reset();
        // Only the first matching branch runs (top-right, bottom-right, bottom-left, top-left), so
        // a single corner is drawn even if several bits are set.
        if ((cornerFlags & CORNER_TOP_RIGHT) != 0) {
            path.lineTo(0, 0);
            // The oval is twice the view's size; for a 100 by 100 view the arc runs clockwise from
            // its top point (0,0) to its right point (100,100), and the fill lies between that arc
            // and the top and right edges.
            RectF rectF = new RectF(-width, 0, width, height * 2);
            float startAngle = -90;
            float sweepAngle = 90;
            path.arcTo(rectF, startAngle, sweepAngle);
            path.lineTo(width, 0);
        } else if ((cornerFlags & CORNER_BOTTOM_RIGHT) != 0) {
            path.lineTo(0, width);
            path.lineTo(width, height);
            RectF rectF = new RectF(-width, -height, width, height);
            float startAngle = 0;
            float sweepAngle = 90;
            path.arcTo(rectF, startAngle, sweepAngle);
        } else if ((cornerFlags & CORNER_BOTTOM_LEFT) != 0) {
            path.lineTo(0, 0);
            path.lineTo(0, height);
            RectF rectF = new RectF(0, -height, width * 2, height);
            float startAngle = 90;
            float sweepAngle = 90;
            path.arcTo(rectF, startAngle, sweepAngle);
        } else if ((cornerFlags & CORNER_TOP_LEFT) != 0){
            path.lineTo(0, width);
            RectF rectF = new RectF(0, 0, width * 2, height * 2);
            float startAngle = 180;
            float sweepAngle = 90;
            path.arcTo(rectF, startAngle, sweepAngle);
            path.lineTo(0, 0);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Each corner is a distinct bit, so it can be tested with a mask.
     */
    private static final int CORNER_BOTTOM_RIGHT = 0x1 << 3;
    private static final int CORNER_BOTTOM_LEFT = 0x1 << 2;
    private static final int CORNER_TOP_RIGHT = 0x1 << 1;
    private static final int CORNER_TOP_LEFT = 0x1;
}
