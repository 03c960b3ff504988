/*
 * Draws video on a SurfaceView and relays the holder's lifecycle events to a SurfaceCallBack,
 * keeping the current holder and the surface size last reported. init must follow setCallBack,
 * since it registers for holder events only when a callback is set. Measurement is handed to the
 * callback and falls back to the standard SurfaceView measure when that returns false. The holder,
 * and so getSurface and hasSurface, are available only between surfaceCreated and
 * surfaceDestroyed.
 */
package com.uc.vadda.mediaplayer.surface;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.uc.vadda.util.log.Logger;

public class VideoSurfaceView extends SurfaceView implements VideoSurface {

    /**
     * Last size reported by surfaceChanged or written by the controller's layout code.
     */
    private int surfaceWidth;

    private int surfaceHeight;

    private String logTag = "VMatePlayer_" + VideoSurfaceView.class.getSimpleName();

    private SurfaceCallBack callBack;

    /**
     * Set on surfaceCreated and cleared on surfaceDestroyed; null means no drawable surface yet.
     */
    private SurfaceHolder surfaceHolder = null;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCallBack(SurfaceCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void init() {
        if (callBack != null) {
            Logger.logError(logTag, "initSurfaceView");
            getHolder().addCallback(holderCallback);
            // Mode 2 gets a normal RGBA_8888 surface; other modes, including -1 when no listener
            // is set, use the push-buffer type.
            if (callBack.getMode() == 2) {
                getHolder().setFormat(PixelFormat.RGBA_8888);
                getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            } else {
                getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    @Override
    public View getSurfaceView() {
        return this;
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public Surface getSurface() {
        return surfaceHolder == null ? null : surfaceHolder.getSurface();
    }

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    @Override
    public void setSurfaceWidth(int width) {
        this.surfaceWidth = width;
    }

    @Override
    public void setSurfaceHeight(int height) {
        this.surfaceHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null callback or a false result leaves measurement to SurfaceView's own onMeasure.
        if (callBack == null || !callBack.onMeasure(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (callBack != null) {
                Logger.logError(logTag, "surfaceChanged w = " + width + " h = " + height);
                // Keeps the screen on while this surface is shown.
                holder.setKeepScreenOn(true);
                surfaceWidth = width;
                surfaceHeight = height;
                callBack.onSurfaceChanged();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (callBack != null) {
                Logger.logError(logTag, "surfaceCreated");
                // Storing the holder here is what lets attachSurface hand a display to the player.
                surfaceHolder = holder;
                holder.addCallback(holderCallback);
                callBack.onSurfaceCreated();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Once release has cleared the callback this event is ignored, so the holder is not
            // cleared then either.
            if (callBack != null) {
                Logger.logError(logTag, "surfaceDestroyed");
                surfaceHolder = null;
                callBack.onSurfaceDestroyed();
            }
        }
    };

    @Override
    public void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    public void setFixedSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }

    @Override
    public void release() {
        // Stops event forwarding and measurement delegation; the holder callback stays registered.
        callBack = null;
    }

    @Override
    public boolean hasSurface() {
        return surfaceHolder != null;
    }

}
