/*
 * Draws a recording progress bar with a background strip, a fill up to currentTime scaled against
 * maxTime, ticks at saved segment boundaries, a flag at minTime, a current-position marker, and a
 * label at the bottom showing either a below-minimum message or the elapsed time. The fill
 * switches from the app's red to the completed colour once minTime is reached. Time comes from
 * setCurrentTime or setGapList, or from refreshRunnable, which polls a TimeProvider every
 * refreshInterval ms. Detaching cancels pending callbacks and resets the gaps and the current
 * time.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garbeto.media.utils.WeakHandler;
import com.uc.vadda.R;

import java.util.LinkedList;
import java.util.List;

/**
 * record progress bar view
 */
public class RecordTimeBar extends View {

    private boolean initialized = true;

    private Context context;

    /**
     * 是否显示提示文字
     */
    private boolean showText = true;

    private boolean finished = false;

    /**
     * 定时更新UI间隔
     */
    private long refreshInterval;

    private Paint progressPaint, completedPaint, overlayPaint, backgroundPaint, gapPaint, markerPaint, minFlagPaint, labelBgPaint;
    private RectF backgroundRect = new RectF();
    private RectF progressRect = new RectF();
    private RectF overlayRect = new RectF();
    private RectF gapRect = new RectF();
    private RectF minFlagRect = new RectF();
    private RectF markerRect = new RectF();
    private RectF labelRect = new RectF();
    /**
     * When true, the solid fill stops at the last saved gap, and the span from there to
     * currentTime is painted with overlayPaint.
     */
    private boolean gapMode = false;

    private long currentTime, maxTime, minTime;
    private float barHeight;
    private float flagWidth;
    private float currentMarkerWidth;
    private float gapMarkerWidth;
    private float minFlagWidth;
    private float labelGap;
    private float labelPaddingX;
    private float labelPaddingY;

    private int completedColor;
    private int overlayColor;
    private int backgroundColor;
    private int gapColor;
    private int markerColor;
    private int minFlagColor;
    private int labelBgColor;

    /**
     * 最小录制时间提示文字大小、颜色
     */
    private float textSize;
    private Paint textPaint;
    private int textColor;

    /**
     * 是否绘制分割点
     */
    private boolean drawMinFlag = true;

    /**
     * 是否绘制空隙
     */
    private boolean drawGap = true;

    /**
     * Boundary times in ms of finished segments. The live currentTime is kept apart from this
     * list; getGapList and setGapList join and split the two.
     */
    private LinkedList<Long> gaps = new LinkedList<>();

    private WeakHandler handler = new WeakHandler();

    /**
     * Reads the provider, redraws, and reposts itself until currentTime reaches maxTime, so the
     * loop ends on its own. With no provider it neither updates nor reposts.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (timeProvider != null) {
                currentTime = timeProvider.getTime();
                invalidate();
                if (currentTime >= maxTime) {
                    if (!finished) {
                        finished = true;
                    }
                } else {
                    handler.postDelayed(refreshRunnable, refreshInterval);
                }
            }
        }

    };

    private TimeProvider timeProvider;

    public interface TimeProvider {

        long getTime();

    }

    public interface RecordListener {

        void onFinished();

    }

    public RecordTimeBar(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        this.context = context;
        // Reads attributes by index from the RecordProgressBar styleable array. Times default to
        // milliseconds (refresh 32, max 15000, min 3000); sizes default to dp converted to pixels.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecordProgressBar, defStyleAttrs, 0);
        refreshInterval = a.getInt(3, 32);
        currentTime = a.getInt(0, 0);
        maxTime = a.getInt(1, 15000);
        minTime = a.getInt(2, 3000);
        barHeight = a.getDimension(4, dpToPx(this.context, 6));
        flagWidth = a.getDimension(5, dpToPx(this.context, 3));
        currentMarkerWidth = a.getDimension(6, dpToPx(this.context, 2.5f));
        gapMarkerWidth = a.getDimension(7, dpToPx(this.context, 2));
        minFlagWidth = a.getDimension(8, dpToPx(this.context, 2));
        completedColor = a.getColor(9, 0xffffd855);
        overlayColor = a.getColor(10, 0xffff6060);
        backgroundColor = a.getColor(12, 0x4c000000);
        gapColor = a.getColor(11, 0xffffffff);
        markerColor = a.getColor(13, 0xffffffff);
        minFlagColor = a.getColor(14, 0xffffffff);
        textColor = a.getColor(16, 0xffffffff);
        labelBgColor = a.getColor(17, 0x80000000);
        textSize = a.getDimension(15, dpToPx(this.context, 12));
        labelGap = a.getDimension(20, dpToPx(this.context, 6));
        labelPaddingX = a.getDimension(18, dpToPx(this.context, 12));
        labelPaddingY = a.getDimension(19, dpToPx(this.context, 6));
        initPaints();
    }

    public RecordTimeBar(Context context) {
        this(context, null);
    }

    public RecordTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Stacks the label (text plus vertical padding on both sides), the gap between label and
        // bar, and the bar itself. For example, at density 2 the defaults give 24 + 24 + 12 + 12 =
        // 72 px.
        return (int) (labelPaddingY * 2 + textSize + labelGap + barHeight);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return showText ? (int) (labelPaddingX * 2 + textSize) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec, true), measureSize(heightMeasureSpec, false));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawProgress(canvas);
        drawGaps(canvas);
        drawMarkers(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        gaps.clear();
        currentTime = 0;
        initialized = true;
        super.onDetachedFromWindow();
    }

    /**
     * EXACTLY takes the spec size. Otherwise the suggested minimum plus padding is used, and under
     * AT_MOST the width grows to the offered size while the height is capped by it. For example,
     * with AT_MOST 1080 wide and 500 high and a 72 px minimum, the result is 1080 by 72.
     */
    private int measureSize(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight();
            result += padding;
            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    result = Math.max(result, size);
                } else {
                    result = Math.min(result, size);
                }
            }
        }
        return result;
    }

    private void initPaints() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(context.getResources().getColor(R.color.app_red));

        completedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        completedPaint.setColor(completedColor);

        overlayPaint = new Paint();
        overlayPaint.setColor(overlayColor);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);

        gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gapPaint.setColor(gapColor);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(markerColor);

        minFlagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minFlagPaint.setColor(minFlagColor);

        labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBgPaint.setColor(labelBgColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        backgroundRect.left = getPaddingLeft();
        backgroundRect.top = getPaddingTop();
        // Reduces to getWidth() minus the right padding.
        backgroundRect.right = (getWidth() - getPaddingLeft() - getPaddingRight()) + getPaddingLeft();
        backgroundRect.bottom = getPaddingTop() + barHeight;
        drawRectArea(canvas, backgroundRect, backgroundPaint);
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas) {
        progressRect.left = getPaddingLeft();
        progressRect.top = getPaddingTop();
        if (gapMode) {
            // With no gaps the right edge is 0 rather than the left padding, so the right > 0
            // check below skips the fill. Example: a content width of 1000, a last gap of 6000 and
            // a maxTime of 15000 give 400 plus the left padding.
            progressRect.right = gaps.isEmpty() ? 0 : (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * gaps.getLast()) / maxTime + getPaddingLeft();
        } else {
            // The width is multiplied by the long time before dividing by maxTime, e.g. 1000 *
            // 4500 / 15000 = 300.
            progressRect.right = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * currentTime) / maxTime + getPaddingLeft();
        }
        progressRect.bottom = getPaddingTop() + barHeight;
        if (progressRect.right > 0) {
            if (isMinReached()) {
                drawRectArea(canvas, progressRect, completedPaint);
            } else {
                drawRectArea(canvas, progressRect, progressPaint);
            }
        }
        // The overlay spans from the end of the solid fill to the live time, showing the part of
        // the current segment not yet saved.
        if (gapMode) {
            overlayRect.left = progressRect.right;
            overlayRect.right = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * currentTime) / maxTime + getPaddingLeft();
            overlayRect.top = progressRect.top;
            overlayRect.bottom = progressRect.bottom;
            drawRectArea(canvas, overlayRect, overlayPaint);
        }
    }

    /**
     * 绘制空隙
     */
    private void drawGaps(Canvas canvas) {
        if (drawGap) {
            for (Long cp : gaps) {
                // Each tick is centred on its boundary, half of gapMarkerWidth on either side.
                float cpx = (float) (cp * (getWidth() - getPaddingLeft() - getPaddingRight())) / maxTime + getPaddingLeft();
                gapRect.left = cpx - gapMarkerWidth / 2;
                gapRect.top = getPaddingTop();
                gapRect.right = cpx + gapMarkerWidth / 2;
                gapRect.bottom = getPaddingTop() + barHeight;
                drawRectArea(canvas, gapRect, gapPaint);
            }
        }
    }

    /**
     * 绘制标记
     */
    private void drawMarkers(Canvas canvas) {
        // The label appears only after recording starts, the min flag disappears once minTime is
        // reached, and the marker shows only strictly between 0 and maxTime.
        if (showText && currentTime > 0) {
            drawTimeLabel(canvas);
        }
        if (currentTime < minTime) {
            drawMinFlag(canvas);
        }
        if (currentTime > 0 && currentTime < maxTime) {
            drawCurrentMarker(canvas);
        }
    }

    /**
     * 绘制分割点
     */
    private void drawMinFlag(Canvas canvas) {
        if (drawMinFlag) {
            float mbx = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * minTime) / maxTime + getPaddingLeft();
            minFlagRect.left = mbx - minFlagWidth / 2;
            minFlagRect.top = getPaddingTop();
            minFlagRect.right = mbx + minFlagWidth / 2;
            minFlagRect.bottom = getPaddingTop() + barHeight;
            drawRectArea(canvas, minFlagRect, minFlagPaint);
        }
    }

    /**
     * 绘制当前位置标记
     */
    private void drawCurrentMarker(Canvas canvas) {
        float mx = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * currentTime) / maxTime + getPaddingLeft();
        // The marker ends exactly at the current x and extends leftward by its width, unlike the
        // centred ticks and flag.
        markerRect.left = mx - currentMarkerWidth;
        markerRect.top = getPaddingTop();
        markerRect.right = mx;
        markerRect.bottom = getPaddingTop() + barHeight;
        drawRectArea(canvas, markerRect, markerPaint);
    }

    /**
     * 绘制提示
     */
    private void drawTimeLabel(Canvas canvas) {
        float centerX;
        // Until the minimum is reached the label sits under the min flag; after that it is
        // centred. It is then clamped so its right edge stays inside the right padding.
        if (isMinReached()) {
            centerX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        } else {
            centerX = (float) ((getWidth() - getPaddingLeft() - getPaddingRight()) * minTime) / maxTime + getPaddingLeft();
        }
        String text = formatTime();
        float tw = textPaint.measureText(text);
        float lw = tw + labelPaddingX * 2;
        float lh = textSize + labelPaddingY * 2;
        if (centerX > getWidth() - getPaddingRight() - lw / 2) {
            centerX = getWidth() - getPaddingRight() - lw / 2;
        }
        if (!isMinReached()) {
            // Alpha follows a triangle wave with a 1200 ms period, making the label blink. At 300
            // ms, f = 0.25 and alpha = 63; at 600 ms it peaks at 127; at 900 ms it falls back to
            // 63.
            float f = (currentTime % 1200) / 1200f;
            float a = f < 0.5 ? f : (1 - f);
            int color = (int) (255 * a);
            labelBgPaint.setAlpha(color);
            textPaint.setAlpha(color);
        } else {
            labelBgPaint.setAlpha(128);
            textPaint.setAlpha(255);
        }
        labelRect.left = centerX - lw / 2;
        // The label hangs from the bottom edge of the view, while the bar occupies the top.
        labelRect.top = getHeight() - lh;
        labelRect.right = centerX + lw / 2;
        labelRect.bottom = getHeight();
        canvas.save();
        canvas.clipRect(labelRect);
        canvas.drawRoundRect(labelRect, lh / 2, lh / 2, labelBgPaint);
        canvas.restore();
        // Centres the text vertically on the label's midline. ascent is negative, so subtracting
        // the mean of descent and ascent moves the baseline down.
        float y = getHeight() - lh / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, centerX - tw / 2, y, textPaint);
    }

    /**
     * 绘制指定区域的图像
     */
    private void drawRectArea(Canvas canvas, RectF rect, Paint paint) {
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    private String formatTime() {
        String text;
        if (!isMinReached()) {
            text = getResources().getString(R.string.ugc_record_time_less_min);
        } else {
            // 75300 ms gives 75 s, shown as "1m15s", and 65000 ms gives "1m05s". Under a minute,
            // tenths are shown: 4300 ms gives "4.3s".
            int seconds = (int) (currentTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            text = minutes > 0 ? (minutes + "m" + (seconds > 9 ? seconds : ("0" + seconds)) + "s") : (seconds + "." + (currentTime / 100) % 10 + "s");
        }
        return text;
    }

    /**
     * 设置是否绘制空隙
     */
    public void setDrawGap(boolean draw) {
        this.drawGap = draw;
    }

    /**
     * 设置是否绘制分割点
     */
    public void setDrawMinFlag(boolean draw) {
        this.drawMinFlag = draw;
    }

    /**
     * 设置是否显示下方提示文字
     */
    public void setDrawText(boolean showText) {
        this.showText = showText;
    }

    /**
     * 获取指定范围
     */
    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
        invalidate();
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        invalidate();
    }

    /**
     * 设置当前进度
     */
    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
        invalidate();
    }

    /**
     * 设置定时更新时间间隔
     */
    public void setRefreshTime(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public long getRefreshTime() {
        return refreshInterval;
    }

    /**
     * 是否已经达到最小录制时间
     */
    public boolean isMinReached() {
        return currentTime >= minTime;
    }

    public void setTimeProvider(TimeProvider provider) {
        this.timeProvider = provider;
    }

    public int getGapSize() {
        return gaps.size();
    }

    /**
     * Returns a new list with currentTime appended as the last element, the shape that setGapList
     * expects back.
     */
    public List<Long> getGapList() {
        List<Long> gapList = new LinkedList<Long>();
        gapList.addAll(gaps);
        gapList.add(currentTime);
        return gapList;
    }

    /**
     * A null list is ignored. An empty list makes getLast throw NoSuchElementException. The last
     * element becomes currentTime and is removed, so a round trip through getGapList restores both
     * the gaps and the time. Polling is not started here.
     */
    public void setGapList(List<Long> gapList) {
        if (gapList != null) {
            gaps.clear();
            gaps.addAll(gapList);
            currentTime = gaps.getLast();
            gaps.removeLast();
            invalidate();
        }
    }

    private static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 2.5 dp at density 3 gives 7.5
        // + 0.5, which truncates to 8.
        return (int) (dp * scale + 0.5f);
    }

}
