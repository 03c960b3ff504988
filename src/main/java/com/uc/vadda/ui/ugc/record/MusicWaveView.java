/*
 * Draws a row of pseudo-random red bars as a song's waveform, sized so that the fixed content
 * width covers displayTime out of totalTime. Callers set both times and then call
 * updateLayoutWidth. That method widens the FrameLayout params, creates the bar heights and
 * redraws. onDraw and onMeasure then read the widths and height it stored.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

import java.util.Random;

public class MusicWaveView extends View
{
    /**
     * 需要显示的时长
     */
    private int displayTime;

    /**
     * 总时长
     */
    private int totalTime;

    private int screenWidth;

    /** 新建一个画出波形图的paint */
    private Paint barPaint = new Paint();

    private Rect barRect = new Rect();

    /** 波形图的最大高度 */
    private int maxBarHeight;

    /**
     * Relative bar heights in [0.25, 1), one per 8-px slot; null until updateLayoutWidth has run.
     */
    private float[] waveHeights;

    // 设置音乐显示内容长度
    private int contentWidth;

    // 设置左右padding
    private int leftPadding;

    private int layoutHeight;

    /**
     * Full laid-out width including both side paddings; 0 until updateLayoutWidth has run.
     */
    private int musicWidth;

    public MusicWaveView(Context context)
    {
        super(context);
        initView(context);
    }

    public MusicWaveView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MusicWaveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context)
    {
        maxBarHeight = DensityUtil.dip2px(context, 40.0f);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        contentWidth = DensityUtil.dip2px(context, 232.0f);
        // Centres the content width plus a fixed 96 dp inside the screen width. For example, a
        // 1080 px screen, a 696 px content width and 288 px for 96 dp give (1080 - 696 - 288) / 2
        // = 48 px per side.
        leftPadding = (screenWidth - contentWidth - DensityUtil.dip2px(context, 96.0f)) / 2;

        setWillNotDraw(false);
        barPaint.setAntiAlias(true);
        barPaint.setColor(getResources().getColor(R.color.app_red));
    }

    public void updateLayoutWidth()
    {
        // Returns early while either time is unset, which also avoids dividing by a zero
        // displayTime.
        if (displayTime == 0 || totalTime == 0)
            return;

        // Worked: totalTime 30000, displayTime 10000, contentWidth 696 and leftPadding 48 give 3 *
        // 696 + 96 = 2184 px.
        int targetWidth = (int)((float)totalTime / displayTime * contentWidth) + leftPadding * 2;

        // The cast requires that the view already holds FrameLayout params from its parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.width = targetWidth;
        setLayoutParams(params);

        musicWidth = targetWidth;
        layoutHeight = params.height;

        generateWaveHeights();

        invalidate();
    }

    private void generateWaveHeights()
    {
        // Each bar takes an 8-px slot, so 2184 - 96 = 2088 px gives 261 bars.
        int barCount = (musicWidth - leftPadding * 2) / 8;
        waveHeights = new float[barCount];
        Random random = new Random();
        // Seeding with totalTime makes the same duration always produce the same bar pattern.
        random.setSeed(totalTime);
        int i = 0;
        while (i < barCount)
        {
            waveHeights[i] = random.nextFloat();
            // nextFloat is in [0, 1); lifting values below 0.25 keeps every bar at least a quarter
            // of maxBarHeight.
            if (waveHeights[i] < 0.25)
            {
                waveHeights[i] += 0.25;
            }
            i++;
        }
    }

    public void setDisplayTime(int displayTime)
    {
        this.displayTime = displayTime;
    }

    public void setTotalTime(int totalTime)
    {
        this.totalTime = totalTime;
    }

    public int getMusicLayoutWidth()
    {
        // Width covered by the bars alone, without the two side paddings.
        return musicWidth - leftPadding * 2;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (getHeight() == 0 || waveHeights == null)
            return;

        for (int i = 0; i < waveHeights.length; i++)
        {
            int barHeight = (int)(maxBarHeight * waveHeights[i]);
            // 因为View的高度和波形图的高度可能不等，所以需要计算offset从而保证波形图垂直居中。
            int barLeft = i * 8 + leftPadding;
            int barTop = (getHeight() - barHeight) / 2;
            // Bars are 6 px wide in 8-px slots, which leaves 2-px gaps.
            barRect.set(barLeft, barTop, barLeft + 6, barTop + barHeight);
            canvas.drawRect(barRect, barPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = 0;
        if (widthMode == MeasureSpec.AT_MOST)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (widthMode == MeasureSpec.EXACTLY)
        {
            width = widthMeasureSpec;
        }
        if (widthMode == MeasureSpec.UNSPECIFIED)
        {
            // With no limit from the parent, the width and height stored by updateLayoutWidth are
            // used; both are 0 before it runs.
            width = musicWidth;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = 0;
        if (heightMode == MeasureSpec.AT_MOST)
        {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        if (heightMode == MeasureSpec.EXACTLY)
        {
            height = heightMeasureSpec;
        }

        if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            height = layoutHeight;
        }
        setMeasuredDimension(width, height);
    }
}
