/*
 * Custom view that draws a white disc with a faint drop shadow and, inside it, a red arc with
 * round caps whose start angle and sweep can be set from outside. Each setter stores its value and
 * invalidates the view. onDraw then rebuilds the disc and ring geometry from the dp radii on every
 * pass, centred in the view.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.util.DensityUtil;

public class CircularLoadingView extends View {

    /**
     * Multiplies both radii and the stroke width; the stroke width reads it only once, in
     * initPaints.
     */
    private int scale = 1;
    private Paint fillPaint = null;
    private Paint strokePaint = null;

    private RectF arcBounds = new RectF();
    private float outerRadius = 20f;
    private float ringRadius = 9f;
    private float start = 0;
    private float sweep = 270;

    public CircularLoadingView(Context context) {
        super(context);
        initPaints(context);
    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CircularLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Kept through code shrinking so that callers looking these accessors up by name still find
     * them; angles are in degrees, with 0 at three o'clock and positive values going clockwise.
     */
    @Keep
    public void setStart(float start) {
        this.start = start;
        invalidate();
    }
    @Keep
    public float getStart() {
        return start;
    }

    @Keep
    public void setSweep(float sweep) {
        this.sweep = sweep;
        invalidate();
    }

    @Keep
    public float getSweep() {
        return sweep;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so an odd width such as 41 px puts the centre at 20.
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;

        float fillRadius = DensityUtil.dpToPx(getContext(), outerRadius) * scale;
        float strokeRadius = DensityUtil.dpToPx(getContext(), ringRadius) * scale;
        arcBounds.set(centerX - strokeRadius, centerY - strokeRadius,
                centerX + strokeRadius, centerY + strokeRadius);

        canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        canvas.drawArc(arcBounds, start, sweep, false, strokePaint);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        // A software layer lets the shadow layer set below render on the disc.
        setLayerType(LAYER_TYPE_SOFTWARE, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setShadowLayer(DensityUtil.dpToPx(context, 4), 0, DensityUtil.dpToPx(context, 2),
                Color.argb(0x0A, 0, 0, 0));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#FF2B2B"));
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(DensityUtil.dpToPx(context, 3) * scale);
    }


}
