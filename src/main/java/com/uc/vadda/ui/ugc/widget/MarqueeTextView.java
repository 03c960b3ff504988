/*
 * Scrolls its text horizontally in a loop by posting itself to the view's message queue: every 32
 * ms run shifts the scroll offset by 1 dp and wraps it once the text has moved a full text width
 * plus a 24 dp gap past the start. start resumes from the current offset, restart first resets the
 * offset to textWidth + spacing, and detaching from the window stops further reposts.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.uc.vadda.util.DeviceUtils;

/**
 * 跑马灯TextView
 */

public class MarqueeTextView extends TextView implements Runnable {

    private int textWidth;
    private int scrollOffset;
    private boolean paused = false;
    private final int spacing;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = DeviceUtils.dipToPx(24, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width of the text area inside the padding; it stays 0 until the first measure.
        textWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    @Override
    public void run() {
        if (textWidth == 0){
            // A run before the first measure ends the loop without reposting, so start must be
            // called again later.
            return;
        }

        // 跑马灯效果，滚动距离每次减1dp
        scrollOffset -= DeviceUtils.dipToPx(1, getContext());
        // 滚动偏移为正且文字仍有平移时，取消平移
        if (scrollOffset > 0 && getTranslationX() > 0){
            setTranslationX(0);
        }
        scrollTo(scrollOffset, 0);

        if (!paused) {
            // 完全滚出左侧后，从右侧重新开始
            if (getScrollX() <= - (textWidth + spacing)) {
                scrollOffset = textWidth + spacing;
                scrollTo(scrollOffset, 0);
            }
            // While paused, run still does one step but does not repost itself.
            postDelayed(this, 32);
        }
    }

    public void start() {
        paused = false;
        removeCallbacks(this);
        post(this);
    }

    private void pause() {
        paused = true;
    }

    public void restart() {
        scrollOffset = textWidth + spacing;
        paused = false;
        removeCallbacks(this);
        post(this);
    }

    // 将文本向右平移150dp
    public void hideOffscreen() {
        setTranslationX(DeviceUtils.dipToPx(150, getContext()));
    }
}
