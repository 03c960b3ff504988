package com.uc.vadda.mediaplayer.surface;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Common face of the SurfaceView and TextureView backends. getSurfaceHolder() is null for the
 * texture backend, and setFixedSize does nothing there.
 */
public interface VideoSurface {

    View getSurfaceView();

    void setCallBack(SurfaceCallBack callBack);

    void init();

    SurfaceHolder getSurfaceHolder();

    boolean hasSurface();

    Surface getSurface();

    /* surface status field define */

    int getSurfaceWidth();

    int getSurfaceHeight();

    void setSurfaceWidth(int width);

    void setSurfaceHeight(int height);

    void setFixedSize(int width, int height);

    void setMeasuredSize(int width, int height);

    void release();
}
