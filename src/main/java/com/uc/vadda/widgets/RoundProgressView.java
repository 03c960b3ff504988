/*
 * Draws a circular progress ring over an ImageView's normal content: a full track circle, an arc
 * for progress out of max starting at the top, and the progress number with a percent sign.
 * Colors, text size, max, starting progress and stroke width come from styled attributes.
 * setProgress clamps its value and schedules a redraw through postInvalidate.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.uc.vadda.R;

public class RoundProgressView extends ImageView {

    //引用
    private Context context;
    //最大进度
    private int max;
    //当前进度
    private int progress;
    //画笔
    private Paint paint;
    //外环颜色
    private int trackColor;
    //圆环颜色
    private int progressColor;
    //中间进度百分比的字符串的颜色
    private int textColor;
    //中间进度百分比的字符串的字体
    private float textSize;
    //圆环的宽度
    private float strokeWidth;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The attribute indices follow the order of the RoundProgressView styleable; a missing
     * attribute falls back to red, blue, green, 15, 100, 30 and 0 in that order.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint();
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView);
        //圆环的颜色
        trackColor = typedArray.getColor(0, Color.RED);
        //圆环进度的颜色
        progressColor = typedArray.getColor(1, Color.BLUE);
        //中间进度百分比的字符串的颜色
        textColor = typedArray.getColor(2, Color.GREEN);
        //中间进度百分比的字符串的字体
        textSize = typedArray.getDimension(3, 15);
        //设置进度的最大值
        max = typedArray.getInteger(4, 100);
        //当前的进度
        progress = typedArray.getInteger(5, 30);
        //圆环的宽度
        strokeWidth = typedArray.getDimension(6, 0);
        typedArray.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // The radius is half the width minus the stroke, so for a 100 px view with a 10 px stroke
        // it is 40 and the track's centerline is 40 px from the center.
        float radius = getWidth() / 2f - strokeWidth;
        paint.setColor(trackColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);

        paint.setColor(progressColor);
        // The arc's oval is inset by the stroke on each side; for the same 100 px view it spans 10
        // to 90, also a 40 px radius.
        RectF oval = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);

        // A max of 0 skips the arc, which avoids dividing progress by zero; otherwise progress 30
        // of 100 sweeps 108 degrees clockwise from -90, the top.
        if (max != 0) {
            canvas.drawArc(oval, -90, 360.0f * progress / max, false, paint);//根据进度画圆弧
        }

        // Stroke width 0 is set before the text so the ring's stroke does not thicken the glyphs.
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体

        float textWidth = paint.measureText(progress + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        // x is radius plus half the stroke minus half the text width, and the baseline y is the
        // same sum plus half the text size; with a 40 px radius and 10 px stroke, that gives x =
        // 45 - textWidth / 2.
        canvas.drawText(progress + "%", radius + strokeWidth / 2 - textWidth / 2, radius + strokeWidth / 2 + textSize / 2, paint); //画出进度百分比
    }

    /**
     * 设置进度的最大值
     *
     * @param max
     */
    public synchronized void setMax(int max) {
        // A negative max throws; the current progress is left as it is.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     *
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }

        // Values above max are lowered to max, so the check that follows always holds and the
        // redraw is always posted.
        if (progress > max) {
            progress = max;
        }

        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }
}
