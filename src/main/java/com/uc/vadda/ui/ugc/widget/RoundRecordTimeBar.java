/*
 * Draws a round record button with a ring that fills clockwise from the top as currentTime grows
 * toward maxTime, and a short red mark at each saved segment end in gaps. While recording,
 * tickRunnable reads the TimeSource every tickDelay on a WeakHandler and redraws. expandButton
 * starts that loop after its two animations, and collapseButton takes one last reading and stops
 * it. gaps holds the end times of earlier segments and currentTime holds the end of the current
 * one. deleteLastGap, getGapList and setGapList move values between the two. The ring uses the
 * track color until minTime is reached and the progress color after that.
 */
package com.uc.vadda.ui.ugc.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garbeto.media.utils.WeakHandler;
import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;

import java.util.LinkedList;
import java.util.List;

public class RoundRecordTimeBar extends View {

    /**
     * Every pending tick is posted here, so removeCallbacksAndMessages(null) stops the time loop.
     */
    private WeakHandler handler = new WeakHandler();

    private Context context;

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint clipPaint;
    private Paint gapPaint;
    private float strokeWidth;
    /**
     * 1 means idle (set at start and on detach), 2 is set when the expand animation swaps to the
     * pause drawable, and 3 is set when the collapse animation swaps back. Only state 2 draws the
     * pause drawable.
     */
    private int state;
    private long minTime;
    private long maxTime;
    /**
     * The delay in milliseconds between readings of the TimeSource while recording. At 32 that is
     * about 31 redraws per second.
     */
    private long tickDelay;
    private boolean maxReached;
    private boolean showingClip;
    private long currentTime;
    /**
     * Ascending end times of finished segments, in the same unit as currentTime. Segments are
     * added by expandButton and removed by deleteLastGap.
     */
    private LinkedList<Long> gaps = new LinkedList<>();
    private boolean drawGaps = true;

    private Drawable bgDrawable;
    private Drawable tapDrawable;
    private Drawable pauseDrawable;
    private int tapSize, tapMaxSize;
    private int pauseSize, pauseMaxSize;

    private TimeSource timeSource;
    private ValueAnimator expandTapAnimator;
    private ValueAnimator collapseTapAnimator;
    private ValueAnimator expandPauseAnimator;
    private ValueAnimator collapsePauseAnimator;
    private ValueAnimator seekAnimator;

    public interface TimeSource {
        long getTime();
    }

    /**
     * 数值更新
     */
    private Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            if (timeSource != null) {
                currentTime = timeSource.getTime();
                invalidate();
                // The loop reschedules itself only while currentTime is below maxTime. Once the
                // limit is reached, no further tick is posted, so readings stop at the cap.
                if (currentTime >= maxTime) {
                    if (!maxReached) {
                        maxReached = true;
                    }
                } else {
                    handler.postDelayed(tickRunnable, tickDelay);
                }
            }
        }
    };

    public RoundRecordTimeBar(Context context) {
        this(context, null);
    }

    public RoundRecordTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRecordTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs, defStyleAttr);
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        // These defaults last until setMinTime or setMaxTime is called. The times are compared
        // with currentTime, so they share the TimeSource's unit.
        state = 1;
        minTime = 3000;
        maxTime = 15000;
        tickDelay = 32;
        strokeWidth = DisplayUtil.dipToPx(context, 4);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(this.context.getResources().getColor(R.color.white_50_p));
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(this.context.getResources().getColor(R.color.white_95_p));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);

        clipPaint = new Paint();
        clipPaint.setColor(this.context.getResources().getColor(R.color.ugc_record_bar_clip_color));
        clipPaint.setStrokeWidth(strokeWidth);
        clipPaint.setStyle(Paint.Style.STROKE);

        gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gapPaint.setColor(this.context.getResources().getColor(R.color.app_red));
        gapPaint.setStrokeWidth(strokeWidth);
        gapPaint.setStyle(Paint.Style.STROKE);

        bgDrawable = getResources().getDrawable(R.drawable.ugc_round_record_bg);
        tapDrawable = getResources().getDrawable(R.drawable.ugc_round_record_tap);
        pauseDrawable = getResources().getDrawable(R.drawable.ugc_round_record_pause);
        tapMaxSize = DisplayUtil.dipToPx(this.context, 72);
        pauseMaxSize = DisplayUtil.dipToPx(this.context, 72);
        tapSize = tapMaxSize;
        pauseSize = pauseMaxSize;

    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping pending ticks and resetting gaps, time and state means a view that is attached
        // again starts empty.
        handler.removeCallbacksAndMessages(null);
        gaps.clear();
        currentTime = 0;
        state = 1;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // Drawing order: the background and tap drawable first, then the pause drawable on top in
        // state 2, then the ring, and the gap marks last so they stay visible over the arc.
        if (state == 2) {
            drawPauseButton(canvas);
        }
        drawProgress(canvas);
        drawGaps(canvas);
    }

    private void drawBackground(Canvas canvas) {
        bgDrawable.setBounds(0, 0, getWidth(), getHeight());
        bgDrawable.draw(canvas);
        // The offset is computed from the width only and used on both axes, so the drawable is
        // centered only when the view is square.
        int offset = (getWidth() - tapSize) / 2;
        tapDrawable.setBounds(offset, offset, offset + tapSize, offset + tapSize);
        tapDrawable.draw(canvas);
    }

    private void drawPauseButton(Canvas canvas) {
        int offset = (getWidth() - pauseSize) / 2;
        pauseDrawable.setBounds(offset, offset, offset + pauseSize, offset + pauseSize);
        pauseDrawable.draw(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // The oval is inset by half the stroke width so the stroked arc stays inside the view's
        // bounds.
        RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
        // The time is turned into a sweep angle. For example, 6000 of 15000 gives 144 degrees.
        // maxTime must be positive for the angle to be finite.
        float degrees = currentTime * 360.0F / maxTime;
        // In clip mode, the main arc stops at the last gap, and the segment after it is drawn
        // separately in clipPaint.
        if(showingClip){
            long lastGap = gaps.isEmpty() ? 0 : gaps.getLast();
            degrees = lastGap * 360.0F / maxTime;
        }
        if (isMinReached()) {
            canvas.drawArc(rectF, -90, degrees, false, progressPaint);
        } else {
            canvas.drawArc(rectF, -90, degrees, false, trackPaint);
        }
        if(showingClip){
            long lastGap = !gaps.isEmpty() ? gaps.getLast() : 0;
            // The clip arc starts where the main arc ends and sweeps across currentTime minus the
            // last gap. Example: with gaps [4000], currentTime 9000 and maxTime 15000, the main
            // arc sweeps 96 degrees and the clip arc starts at 6 degrees and sweeps 120.
            canvas.drawArc(rectF, -90 + degrees, (currentTime - lastGap) * 360.0F / maxTime, false, clipPaint);
        }

    }

    private void drawGaps(Canvas canvas) {
        if(!drawGaps){
            return;
        }
        for (long gap : gaps) {
            RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
            // Each mark is a fixed 3-degree arc starting at the gap's angle, measured from the
            // top. A gap at 7500 of 15000 starts at 90 degrees, which is the bottom of the ring.
            canvas.drawArc(rectF, (-90 + (gap * 360.0F / maxTime)), 3, false, gapPaint);
        }
    }

    public void expandButton() {
        // Calling reverse() on a 0-to-1 animator plays it backwards, so tapSize shrinks from full
        // size toward zero. Its end listener then switches to state 2 and grows the pause
        // drawable.
        expandTapAnimator = ValueAnimator.ofFloat(0, 1);
        expandTapAnimator.setDuration(200);
        expandTapAnimator.setInterpolator(Easing.create(Easing.InterpolatorType.EaseOutBack));
        expandTapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tapSize = (int) (animation.getAnimatedFraction() * tapMaxSize);
                invalidate();
            }
        });
        expandTapAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = 2;
                expandPauseAnimator.start();
            }
        });

        expandPauseAnimator = ValueAnimator.ofFloat(0, 1);
        expandPauseAnimator.setDuration(200);
        expandPauseAnimator.setInterpolator(Easing.create(Easing.InterpolatorType.EaseOutBack));
        expandPauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pauseSize = (int) (animation.getAnimatedFraction() * pauseMaxSize);
                invalidate();
            }
        });
        expandPauseAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the pause drawable is fully grown, the time reached so far becomes a
                // segment boundary. A zero time is skipped, so the first segment adds no mark at
                // the start.
                if (currentTime != 0) {
                    gaps.add(currentTime);
                }
                // Ticking starts only after both expand animations finish, so the ring does not
                // move during the 400 ms of animation.
                handler.postDelayed(tickRunnable, tickDelay);
            }
        });
        expandTapAnimator.reverse();
    }

    public void collapseButton() {
        collapseTapAnimator = ValueAnimator.ofFloat(0, 1);
        collapseTapAnimator.setDuration(200);
        collapseTapAnimator.setInterpolator(Easing.create(Easing.InterpolatorType.EaseOutBack));
        collapseTapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tapSize = (int) (animation.getAnimatedFraction() * tapMaxSize);
                invalidate();
            }
        });

        collapsePauseAnimator = ValueAnimator.ofFloat(0, 1);
        collapsePauseAnimator.setDuration(200);
        collapsePauseAnimator.setInterpolator(Easing.create(Easing.InterpolatorType.EaseOutBack));
        collapsePauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pauseSize = (int) (animation.getAnimatedFraction() * pauseMaxSize);
                invalidate();
            }
        });
        collapsePauseAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = 3;
                collapseTapAnimator.start();
            }
        });

        // Shrinking the pause drawable runs first. Its end listener sets state 3 and grows the tap
        // drawable back.
        collapsePauseAnimator.reverse();
        // One last reading is taken before the ticks are removed, so the ring shows the exact stop
        // time instead of the last 32 ms sample.
        if (timeSource != null) {
            currentTime = timeSource.getTime();
            invalidate();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void setBtnBackground(int drawableId) {
        // No invalidate is called here, so the new background appears at the next redraw.
        bgDrawable = getResources().getDrawable(drawableId);
    }

    public boolean isMinReached() {
        return currentTime >= minTime;
    }

    public void deleteLastGap() {
        maxReached = false;
        showingClip = false;
        if(gaps.size() > 0){
            // Rolls back the current segment: the last boundary becomes the current time. Example:
            // gaps [4000, 9000] with currentTime 12000 become gaps [4000] with currentTime 9000.
            // With no gaps, the time returns to 0. maxReached is also cleared, so finishRecording
            // can act again.
            long lastElement = gaps.getLast();
            gaps.removeLast();
            currentTime = lastElement;
            invalidate();
        }else{
            currentTime = 0;
            invalidate();
        }
    }

    public void highlightLastGap(){
        // Clip mode is turned on only when some time has been recorded.
        if(currentTime > 0) {
            showingClip = true;
            invalidate();
        }
    }

    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public int getGapSize(){
        return gaps.size();
    }

    public List<Long> getGapList(){
        List<Long> list = new LinkedList<>();
        list.addAll(gaps);
        // The returned list is a new list of every boundary with currentTime appended last.
        // setGapList takes this form back.
        list.add(currentTime);
        return list;
    }

    /**
     * 还原界面状态
     */
    public void setGapList(List<Long> list) {
        if(list != null){
            gaps.clear();
            gaps.addAll(list);
            // The last entry is moved back into currentTime. A non-null list must not be empty,
            // because getLast on an empty LinkedList throws NoSuchElementException.
            currentTime = gaps.getLast();
            gaps.removeLast();
            invalidate();
        }
    }

    public void setDrawGap(boolean drawGap){
        drawGaps = drawGap;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public boolean isMaxReached() {
        // This is computed from currentTime on each call and does not read the maxReached field.
        return currentTime >= maxTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
        invalidate();
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        invalidate();
    }

    public void finishRecording() {
        // maxReached makes this run once until deleteLastGap clears it. It jumps the ring to full
        // and stops the time loop.
        if (!maxReached) {
            maxReached = true;
            currentTime = maxTime;
            invalidate();
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void animateToLastGap(boolean show, final RecordTimeBar.RecordListener listener) {
        if (show) {
            // With show true, currentTime is animated down to the last boundary, or to 0 with no
            // gaps, over 150 ms, and onFinished is called at the end. The times are narrowed to
            // int for the animator.
            seekAnimator = ValueAnimator.ofInt((int) currentTime, (int) (gaps.isEmpty() ? 0 : gaps.getLast()));
            seekAnimator.setDuration(150);
            seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentTime = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            seekAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
            seekAnimator.start();
        } else {
            // With show false, a running seek is cancelled and clip mode is turned off.
            // currentTime stays at whatever value the animation had reached.
            if (seekAnimator != null && seekAnimator.isRunning()) {
                seekAnimator.cancel();
            }
            showingClip = false;
            invalidate();
        }
    }

}
