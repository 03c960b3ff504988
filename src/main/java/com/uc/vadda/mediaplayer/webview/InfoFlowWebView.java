/*
 * Extends the SDK WebView so that URL loads stop once the view has been destroyed, and so that
 * core scroll changes reach one optional listener. destroy() sets a flag that loadUrl checks
 * before delegating, and a NullPointerException thrown by the superclass during a load is logged
 * as a warning instead of propagating.
 */
package com.uc.vadda.mediaplayer.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.uc.vadda.util.log.Logger;
import com.uc.webview.export.WebView;

public class InfoFlowWebView extends WebView {

    private ScrollListener mScrollListener;

    /**
     * Set only after super.destroy() returns and never reset, so once true every later loadUrl
     * call is skipped.
     */
    private boolean mIsDestroyed;

    public InfoFlowWebView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void loadUrl(String url) {
        // A NullPointerException from inside the superclass load is caught and logged here rather
        // than thrown to the caller.
        try {
            if (!isDestroyed()) {
                super.loadUrl(url);
            }
        } catch (NullPointerException e) {
            Logger.logWarning("WebView", "WebView internal has been released.");
        }
    }

    @Override
    public void coreOnScrollChanged(int l, int t, int oldl, int oldt) {
        super.coreOnScrollChanged(l, t, oldl, oldt);
        // The listener is optional; with none set, the scroll change only reaches the superclass.
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    public ScrollListener getOnScrollChangeListener() {
        return mScrollListener;
    }

    @Override
    public void destroy() {
        super.destroy();
        mIsDestroyed = true;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    public interface ScrollListener {
        void onScrollChanged(WebView webView, int l, int t, int oldl, int oldt);
    }

}
