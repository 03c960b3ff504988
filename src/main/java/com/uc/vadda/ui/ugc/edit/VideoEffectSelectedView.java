/*
 * Draws an effect timeline: a playback cursor at a 0..1 progress, plus, depending on mode, either
 * a draggable repeat or slow range with a centred bar icon, or a full-width rounded highlight.
 * Pixel positions are recomputed from the fractional fields on every draw, and hitTest and dragBy
 * read those pixel fields, so touch handling works against the last drawn layout. A touch that
 * starts on the cursor drags it and reports each new progress through onProgressDragged. A touch
 * that starts inside the range drags the range and reports its start fraction through
 * onRangeSelected on release.
 */
package com.uc.vadda.ui.ugc.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;

public class VideoEffectSelectedView extends View {
    private Drawable cursorDrawable;
    private float touchX;
    private float touchY;
    private int thumbWidth;
    private Paint fillPaint;
    private Context context;
    private Paint highlightPaint;
    private int barWidth;
    private int barHeight;
    /**
     * Width taken from the first measure pass and kept afterwards; all cursor and range math uses
     * it.
     */
    private int viewWidth;
    private Drawable repeatThumbDrawable;
    private int trackHeight;
    /**
     * repeatX, slowX and cursorX are left edges in pixels, written by the draw methods and moved
     * by dragBy.
     */
    private int repeatX;
    private int slowX;
    private int cursorX;
    private int repeatWidth = 0;
    private int slowWidth = 0;
    private Drawable barDrawable;
    private Drawable slowThumbDrawable;

    /**
     * EXACTLY takes the parent's size, AT_MOST the smaller of default and limit, and UNSPECIFIED
     * the default; e.g. default 40 under AT_MOST 30 gives 30.
     */
    protected int measureDimension(int defaultSize,int measureSpec){
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY){
            result = size ;
        }else if(mode == MeasureSpec.AT_MOST){
            result = Math.min(defaultSize,size);
        }else
        {
            result = defaultSize ;
        }
        return result ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first width spec sets viewWidth, so later passes with another width leave the
        // range math unchanged.
        if(viewWidth == 0){
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        widthMeasureSpec = measureDimension(viewWidth,widthMeasureSpec);
        // Without an exact height the view falls back to barHeight, the bar icon's height.
        heightMeasureSpec = measureDimension(barHeight,heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
    }

    /**
     * Fractions of the width: progress places the cursor, and repeatProgress and slowProgress
     * place the left edge of each range.
     */
    private double repeatProgress;
    private double progress;
    /**
     * 0 draws only the cursor; the MODE_ constants choose what onDraw adds beneath it.
     */
    private int mode = 0;
    private final static int MODE_REPEAT = 1;
    private final static int MODE_BK = 2;
    private final static int MODE_SLOW = 3;

    /**
     * Range widths are given as fractions of viewWidth.
     */
    private float repeatScale;
    private double slowProgress;
    private float slowScale;
    /**
     * Set on ACTION_DOWN from hitTest: TOUCH_BK ignores the gesture, TOUCH_RANGE drags the range,
     * and the value MODE_SLOW drags the cursor.
     */
    private int touchTarget;
    private final static int TOUCH_BK = 1;
    private final static int TOUCH_RANGE = 2;
    private int pointerId;

    private OnEffectSelectListener effectListener;

    public void setOnEffectSelectListener(OnEffectSelectListener l) {
        effectListener = l;
    }

    public void setProgress(double p) {
        progress = p;
        invalidate();
    }

    public void clearMode() {
        mode = 0;
        invalidate();
    }

    public void showBackground() {
        mode = MODE_BK;
        invalidate();
    }

    public void setRepeatRange(double pos, float scale) {
        repeatProgress = pos;
        repeatScale = scale;
        mode = MODE_REPEAT;
        invalidate();
    }

    public void setSlowRange(double pos, float scale) {
        slowProgress = pos;
        slowScale = scale;
        mode = MODE_SLOW;
        invalidate();
    }

    public interface OnEffectSelectListener {
        void onProgressDragged(double progress);

        void onRangeSelected(double progress);
    }

    public VideoEffectSelectedView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public VideoEffectSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public VideoEffectSelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void drawCursor(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // The cursor travels w minus its own width so it stays inside the view at progress 1; e.g.
        // w 1000, thumb 12 and progress 0.5 give x 494. The result is kept for hitTest and dragBy.
        cursorX = (int) (progress * (w - thumbWidth));
        cursorDrawable.setBounds(cursorX, 0, cursorX + thumbWidth, h);
        cursorDrawable.draw(canvas);
    }

    private  void drawRepeatRange(Canvas canvas) {
        int h = getMeasuredHeight();

        // Half of the spare height goes above the track and half below to centre it; e.g. h 120
        // and track 108 place it from 6 to 114.
        int vertical = (h - trackHeight);

        // Unlike the cursor, range position and width both scale the full viewWidth; e.g. scale
        // 0.1 and progress 0.3 on 1000 px give a 100 px range starting at 300.
        repeatWidth = (int) (repeatScale * viewWidth);
        repeatX = (int) (repeatProgress * viewWidth);
        repeatThumbDrawable.setBounds(repeatX, vertical / 2, repeatX + repeatWidth,  h - vertical / 2);
        repeatThumbDrawable.draw(canvas);

        // The bar icon is centred in the range horizontally and in the view vertically.
        int iconX = repeatX + (repeatWidth - barWidth) / 2;
        int iconY = (h - barHeight) / 2;
        barDrawable.setBounds(iconX, iconY, iconX + barWidth, iconY + barHeight);
        barDrawable.draw(canvas);
    }

    private void drawSlowRange(Canvas canvas) {
        int h = getMeasuredHeight();

        int vertical = (h - trackHeight);

        slowWidth = (int) (slowScale * viewWidth);
        slowX = (int) (slowProgress * viewWidth);
        slowThumbDrawable.setBounds(slowX, vertical / 2, slowX + slowWidth, h - vertical / 2);
        slowThumbDrawable.draw(canvas);

        int iconX = slowX + (slowWidth - barWidth) / 2;
        int iconY = (h - barHeight) / 2;

        barDrawable.setBounds(iconX, iconY, iconX + barWidth, iconY + barHeight);
        barDrawable.draw(canvas);
    }

    private void drawBackground(Canvas canvas) {
        int radius = DisplayUtil.dipToPx(context, 3f);
        int h = getMeasuredHeight();
        int vertical = (h - trackHeight);
        // The highlight spans the full width at track height, with 3 dp corners.
        RectF bkRect = new RectF(0, vertical / 2, viewWidth, h - vertical / 2);
        canvas.drawRoundRect(bkRect, (float)radius, (float)radius, highlightPaint);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // Sizes are converted from dp once here; the range widths set now are replaced from the
        // scale on the first range draw.
        thumbWidth = DisplayUtil.dipToPx(context, 4f);
        trackHeight = DisplayUtil.dipToPx(context, 36f);
        repeatWidth = DisplayUtil.dipToPx(context, 48f);
        slowWidth = DisplayUtil.dipToPx(context, 48f);
        barWidth = DisplayUtil.dipToPx(context, 14f);
        barHeight = DisplayUtil.dipToPx(context, 12f);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#E5FCA833"));
        highlightPaint.setAntiAlias(true);

        cursorDrawable = getContext().getResources().getDrawable(R.drawable.ugc_edit_effect_cursor);
        repeatThumbDrawable = getResources().getDrawable(R.drawable.ugc_edit_effect_repeat_thumb);
        slowThumbDrawable = getResources().getDrawable(R.drawable.ugc_edit_effect_slow_thumb);
        barDrawable = getResources().getDrawable(R.drawable.ugc_edit_effect_vertical_bar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At most one of range or background is drawn, and the cursor is then drawn on top.
        if(mode == MODE_REPEAT) {
            drawRepeatRange(canvas);
        } else if(mode == MODE_SLOW) {
            drawSlowRange(canvas);
        } else if(mode == MODE_BK) {
            drawBackground(canvas);
        }
        drawCursor(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        boolean ret = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false for a down that hits nothing means the view gets no further
                // events of that gesture.
                touchTarget = hitTest(ev.getX(), ev.getY());
                if (touchTarget != TOUCH_BK) {
                    touchX = ev.getX();
                    touchY = ev.getY();
                    pointerId = ev.getPointerId(ev.getActionIndex());
                    ret = true;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves from a pointer other than the one that went down, or after the target was
                // reset, are ignored.
                int id = ev.getPointerId(ev.getActionIndex());
                if (id != pointerId || touchTarget == TOUCH_BK) {
                    break;
                }
                ret = true;

                // Each move applies the whole-pixel delta since the previous event. Any fraction of
                // a pixel is carried to the next move, because touchX advances by dx only.
                int dx = (int) (ev.getX() - touchX);
                dragBy(dx);
                touchX += dx;
                touchY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Only a range drag reports on release, giving the range's current start fraction;
                // a cursor drag already reported while moving.
                if (effectListener != null && touchTarget == TOUCH_RANGE) {
                    if (mode == MODE_SLOW) {
                        effectListener.onRangeSelected(slowProgress);
                    } else if (mode == MODE_REPEAT) {
                        effectListener.onRangeSelected(repeatProgress);
                    }
                }
                // Resetting the target ends the drag so stray moves change nothing.
                touchTarget = TOUCH_BK;
                ret = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {

                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {

                break;
            }
        }
        return ret;
    }

    // Returns TOUCH_RANGE inside the effect range, MODE_SLOW on the cursor, TOUCH_BK otherwise.
    private int hitTest(float x, float y) {
        // The cursor's hit zone runs from three thumb widths left of cursorX to four right, giving
        // three widths of slack on each side of the drawn thumb; e.g. cursorX 200 and thumb 12
        // accept 164 to 248. Where it overlaps a range, the range wins.
        int hitTarget = TOUCH_BK;
        if (mode == MODE_SLOW) {
            if (x >= slowX && x <= slowX + slowWidth) {
                hitTarget = TOUCH_RANGE;
            } else if (x >= cursorX - thumbWidth * 3 && x <= cursorX + thumbWidth * 4 && mode != MODE_BK) {
                hitTarget = MODE_SLOW;
            } else {
                hitTarget = TOUCH_BK;
            }
        } else if (mode == MODE_REPEAT) {

            if (x >= repeatX && x <= repeatX + repeatWidth) {
                hitTarget = TOUCH_RANGE;
            } else if (x >= cursorX - thumbWidth * 3 && x <= cursorX + thumbWidth * 4&& mode != MODE_BK) {
                hitTarget = MODE_SLOW;
            } else {
                hitTarget = TOUCH_BK;
            }
        } else {
            // With no range, the cursor is draggable unless the background highlight is showing,
            // so in background mode every touch is ignored.
            if (x >= cursorX - thumbWidth * 3 && x <= cursorX + thumbWidth * 4 && mode != MODE_BK) {
                hitTarget = MODE_SLOW;
            } else {
                hitTarget = TOUCH_BK;
            }
        }
        return hitTarget;
    }

    private void dragBy(int dx) {
        // touchTarget MODE_SLOW means a cursor drag; otherwise the range of the current mode
        // moves.
        if (touchTarget == MODE_SLOW) {
            // A step that would push the cursor outside 0..viewWidth-thumbWidth is dropped whole,
            // not clamped, so a fast drag can stop short of the edge.
            if (cursorX + dx >= 0 && cursorX + dx <= viewWidth - thumbWidth) {
                cursorX = cursorX + dx;
                // Inverse of drawCursor's mapping; e.g. cursorX 494 on 1000 px with thumb 12 gives
                // 0.5.
                progress = cursorX * 1.0 / (viewWidth-thumbWidth);

                invalidate();
                if (effectListener != null) {
                    effectListener.onProgressDragged(progress);
                }
            }
        } else if (mode == MODE_SLOW) {
            // The range must stay fully inside the view. Its start fraction is pixels over
            // viewWidth, e.g. 300 of 1000 gives 0.3, and it is reported only on ACTION_UP.
            if (slowX + dx >= 0 && slowX + dx <= viewWidth - slowWidth) {
                slowX = slowX + dx;
                slowProgress = slowX * 1.0 / viewWidth;

                invalidate();
            }
        } else if(mode == MODE_REPEAT) {
            if (repeatX + dx >= 0 && repeatX + dx <= viewWidth - repeatWidth) {
                repeatX = repeatX + dx;
                repeatProgress = repeatX * 1.0 / viewWidth;

                invalidate();
            }
        }
    }
}
