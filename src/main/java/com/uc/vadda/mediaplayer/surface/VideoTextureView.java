/*
 * Draws video on a TextureView, wrapping the SurfaceTexture in a Surface when it becomes available
 * and reporting created, changed and destroyed events to a SurfaceCallBack. The view registers
 * itself as its own texture listener in init, which does so only when a callback is set. There is
 * no SurfaceHolder: getSurfaceHolder returns null and setFixedSize does nothing, so callers pass
 * getSurface to the player instead. Measurement is delegated to the callback as in the SurfaceView
 * backend.
 */
package com.uc.vadda.mediaplayer.surface;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.uc.vadda.util.log.Logger;

/**
 * see TextureView
 */
@TargetApi(14)
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, VideoSurface {

    private String logTag = "VMatePlayer_" + VideoTextureView.class.getSimpleName();

    private SurfaceCallBack callBack;

    /**
     * Created when the texture becomes available and released and cleared when it is destroyed;
     * null outside that window.
     */
    private Surface surface;

    private int surfaceWidth;

    private int surfaceHeight;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getSurfaceView() {
        return this;
    }

    @Override
    public void setCallBack(SurfaceCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void init() {
        if (callBack != null) {
            Logger.logError(logTag, "initSurfaceView");
            setSurfaceTextureListener(this);
        }
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    @Override
    public Surface getSurface() {
        return surface;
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
    public void setFixedSize(int width, int height) {
        // surfaceTexture 不需要设置大小
    }

    @Override
    public void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    public void release() {
        callBack = null;
    }

    @Override
    public boolean hasSurface() {
        // Availability comes from TextureView itself, not from the surface field.
        return isAvailable();
    }

    /* interface */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.logError(logTag, "onSurfaceTextureAvailable");
        if (callBack != null) {
            // Without a callback the texture is not wrapped, so getSurface stays null and no
            // events fire.
            surface = new Surface(surfaceTexture);
            surfaceWidth = width;
            surfaceHeight = height;
            // Created is reported before changed, the order a SurfaceHolder uses, so listeners
            // have a surface before they act on its size.
            callBack.onSurfaceCreated();
            callBack.onSurfaceChanged();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (callBack != null) {
            Logger.logError(logTag, "onSurfaceTextureSizeChanged width = " + width + " height = " + height);
            surfaceWidth = width;
            surfaceHeight = height;
            callBack.onSurfaceChanged();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.logError(logTag, "onSurfaceTextureDestroyed");
        // Both the texture and its wrapping Surface are released, and the field is cleared even
        // when no callback is set; returning true lets TextureView treat the texture as finished.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        surface = null;
        if (callBack != null) {
            callBack.onSurfaceDestroyed();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null callback or a false result leaves measurement to TextureView's own onMeasure.
        if (callBack == null || !callBack.onMeasure(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
