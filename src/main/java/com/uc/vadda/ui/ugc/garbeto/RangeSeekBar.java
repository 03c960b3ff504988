/*
 * Keeps the selected range in ms between fixed absolute bounds; toX and toValue convert between
 * values and x positions, leaving one handle width free at each side. A touch picks the nearer
 * handle on down and moves it through the clamping setters. The listener hears the down, optional
 * moves and a final up. Mode only changes the handle colour in onDraw.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The two-handle bar over the thumbnail strip that picks a range of a video, in ms: the handles
 * never come closer than the minimum cut time. The listener hears the touch action, which handle
 * moved and the range.
 */
public class RangeSeekBar extends View {
    public enum Thumb {
        MIN, MAX
    }

    public enum Mode {
        CUT, CROP
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMinThumb,
                            Thumb pressedThumb);
    }

    private final long absoluteMin;
    private final long absoluteMax;
    private final float thumbWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long selectedMin;
    private long selectedMax;
    private long minCutTime;
    private boolean notifyWhileDragging;
    private Mode mode = Mode.CROP;
    private Thumb pressed;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax, int thumbWidthDp) {
        super(context);
        this.absoluteMin = absoluteMin;
        // At least one ms wide, so toX never divides by zero.
        this.absoluteMax = Math.max(absoluteMax, absoluteMin + 1);
        // Converted to px and quartered: 40 dp at density 2 gives 20 px.
        this.thumbWidth = thumbWidthDp * context.getResources().getDisplayMetrics().density / 4;
        this.selectedMin = absoluteMin;
        this.selectedMax = this.absoluteMax;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setMinCutTime(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        this.notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    public void setSelectedMinValue(long value) {
        // Clamped between absoluteMin and selectedMax - minCutTime: with a max of 8000 and a
        // minimum cut of 3000, asking for 6000 gives 5000. If both bounds cannot hold, the lower
        // one wins.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax - minCutTime));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // Mirrors the minimum: never above absoluteMax and never below selectedMin + minCutTime.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin + minCutTime));
        invalidate();
    }

    private float toX(long value) {
        // E.g. width 1000, handle width 20 and range 0..10000: the usable width is 960, and 5000
        // maps to 20 + 480 = 500.
        float usable = getWidth() - 2 * thumbWidth;
        return thumbWidth + usable * (value - absoluteMin) / (absoluteMax - absoluteMin);
    }

    private long toValue(float x) {
        // The usable width is at least 1 and the share is clamped to 0..1, so touches past the
        // ends give the bounds and a view not yet laid out does not divide by zero.
        float usable = Math.max(1f, getWidth() - 2 * thumbWidth);
        float share = Math.max(0f, Math.min(1f, (x - thumbWidth) / usable));
        return absoluteMin + (long) (share * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = toX(selectedMin);
        float right = toX(selectedMax);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, left, getHeight(), paint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), paint);
        paint.setColor(mode == Mode.CUT ? 0xFFFFD855 : Color.WHITE);
        // The handles sit outside the selection: the min handle just left of its x, the max handle
        // just right of its x.
        canvas.drawRect(left - thumbWidth, 0, left, getHeight(), paint);
        canvas.drawRect(right, 0, right + thumbWidth, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle wins and a tie goes to MIN; the listener hears the unchanged
                // range on down.
                pressed = Math.abs(x - toX(selectedMin)) <= Math.abs(x - toX(selectedMax)) ? Thumb.MIN : Thumb.MAX;
                notifyListener(action);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a preceding down is not handled.
                if (pressed == null) {
                    return false;
                }
                if (pressed == Thumb.MIN) {
                    setSelectedMinValue(toValue(x));
                } else {
                    setSelectedMaxValue(toValue(x));
                }
                if (notifyWhileDragging) {
                    notifyListener(action);
                }
                return true;
            case MotionEvent.ACTION_UP:
            // Cancel is reported as ACTION_UP, and only if a handle was pressed, so the listener
            // sees one end per gesture.
            case MotionEvent.ACTION_CANCEL:
                if (pressed != null) {
                    notifyListener(MotionEvent.ACTION_UP);
                }
                pressed = null;
                return true;
            default:
                return false;
        }
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeChanged(this, selectedMin, selectedMax, action, pressed == Thumb.MIN, pressed);
        }
    }
}
