/*
 * Camera preview view: a FrameLayout that hosts a RenderSurfaceView, whose renderer is chosen by
 * record mode, with a focus indicator layered over it. Taps show the indicator and ask
 * AutoFocusHelper to focus, and pinches step CameraManager's zoom. Zoom is blocked while a focus
 * is in progress. In PK mode a PreviewRenderer can also play a duet video; the play controls do
 * nothing in other modes. Visibility changes add or remove the surface view, and onMeasure sizes
 * one side from the other using the aspect ratio.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.garbeto.media.R;
import com.garbeto.media.camera.CameraManager;
import com.garbeto.media.camera.ZoomProgressListener;
import com.garbeto.media.camera.focus.AutoFocusHelper;
import com.garbeto.media.camera.focus.FocusPieView;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.GlRenderer;
import com.garbeto.media.render.PreviewRenderer;
import com.garbeto.media.ui.RenderSurfaceView;
import com.garbeto.media.utils.WeakHandler;

public class RenderCameraView extends FrameLayout {

    private RenderSurfaceView renderSurfaceView;
    private FrameRenderer renderer;
    private ZoomProgressListener zoomProgressListener;
    private Context context;
    private boolean beauty;
    private boolean lowBeauty;

    private boolean touchLocked = false;
    /**
     * True while renderSurfaceView is a child. setVisibility keeps it in step, and setRenderType
     * adds the new surface view only when it is true.
     */
    private boolean surfaceAttached = true;
    /**
     * Width divided by height, used by onMeasure; it comes from XML or defaults to 9/16.
     */
    private float aspectRatio = 9f / 16f;
    private float defaultScale = 0.5f;
    private WeakHandler handler;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private FrameRenderer.RecordMode renderType = FrameRenderer.RecordMode.NORMAL;
    private AutoFocusHelper focusManager;
    /**
     * Set from onFocusStart until onFocusResult; while true, pinch gestures do not zoom.
     */
    private boolean focusing;
    private FocusPieView focusPieView;

    public RenderCameraView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RenderCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Attributes are read before init so that the render type from XML decides which renderer
        // init builds.
        readAttributes(attrs);
        init();
    }

    public RenderCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    private void init() {
        handler = new WeakHandler();
        // Runs before the focus indicator is added, so the surface view sits beneath it at index
        // 0.
        setRenderType(renderType);

        focusPieView = new FocusPieView(context);
        LayoutParams pieParams = new LayoutParams(dpToPx(context, 60), dpToPx(context, 60));
        pieParams.gravity = Gravity.CENTER;
        addView(focusPieView, pieParams);

        focusManager = new AutoFocusHelper();
        focusManager.setListener(new FocusStateListener());

        gestureDetector = new GestureDetector(context, new TapListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ZoomListener());
    }

    /**
     * Replaces the whole surface view and renderer, so a surface listener set earlier stays on the
     * old view and must be set again. When called after init, the new view is appended last, above
     * the focus indicator. While detached, the new view is built but only added on the next
     * VISIBLE.
     */
    public void setRenderType(FrameRenderer.RecordMode recordMode) {
        if (renderSurfaceView != null) {
            removeView(renderSurfaceView);
            renderSurfaceView = null;
        }

        this.renderType = recordMode;

        renderSurfaceView = new RenderSurfaceView(context);
        // NORMAL builds a GlRenderer and PK a PreviewRenderer; any other mode keeps the previous
        // renderer on the new surface view.
        if (renderType == FrameRenderer.RecordMode.NORMAL) {
            renderer = new GlRenderer(renderSurfaceView);
        } else if (renderType == FrameRenderer.RecordMode.PK) {
            renderer = new PreviewRenderer(renderSurfaceView);
        }
        renderSurfaceView.initRenderer(renderer);
        LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (surfaceAttached) {
            addView(renderSurfaceView, surfaceParams);
        }
    }

    public boolean openDuetVideo(String path) {
        // Only a PreviewRenderer (PK mode) accepts a duet video; in any other mode this returns
        // false.
        if (renderSurfaceView != null && renderer instanceof PreviewRenderer) {
            return ((PreviewRenderer) renderer).open(path);
        }
        return false;
    }

    public void onResume() {
        if (renderSurfaceView != null && renderer instanceof PreviewRenderer) {
            ((PreviewRenderer) renderer).releasePlayer();
        }
    }

    /**
     * All segments are gone: in PK mode the duet video goes back to its start.
     */
    public void reset() {
        if (renderSurfaceView != null && renderer instanceof PreviewRenderer) {
            ((PreviewRenderer) renderer).rewind();
        }
    }

    /**
     * Pauses the duet player, and only when the renderer is a PreviewRenderer.
     */
    public void onPause() {
        if (renderSurfaceView != null && renderer instanceof PreviewRenderer) {
            ((PreviewRenderer) renderer).pausePlayer();
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 60 dp at density 2.75
     * gives 165 + 0.5, so 165, and at density 3 it gives 180.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Reads the CameraLivingView attributes; an unknown render type ordinal falls back to NORMAL.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraLivingView);

        aspectRatio = a.getFloat(R.styleable.CameraLivingView_lf_aspect_ratio, 9f / 16f);
        int ordinal = a.getInt(R.styleable.CameraLivingView_lf_render_type, FrameRenderer.RecordMode.NORMAL.ordinal());
        if (ordinal == FrameRenderer.RecordMode.PK.ordinal()) {
            renderType = FrameRenderer.RecordMode.PK;
        } else {
            renderType = FrameRenderer.RecordMode.NORMAL;
        }

    }

    public void setOnZoomProgressListener(ZoomProgressListener zoomProgressListener) {
        this.zoomProgressListener = zoomProgressListener;
    }

    /**
     * Applies to the current surface view only, so it must be called again after setRenderType.
     */
    public void setSurfaceListener(RenderSurfaceView.SurfaceListener listener) {
        renderSurfaceView.setSurfaceListener(listener);

    }

    /**
     * CameraHolder opens the camera at once only when this returns a non-null texture.
     */
    public SurfaceTexture getSurfaceTexture() {
        return renderer.getSurfaceTexture();
    }

    public FrameRenderer getRenderer() {
        return renderer;
    }

    /**
     * Acts only on a change. VISIBLE adds the surface view back and INVISIBLE or GONE remove it;
     * the surface view changes before the layout's own visibility does.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != getVisibility()) {
            switch (visibility) {
                case VISIBLE:
                    attachRenderView();
                    break;

                case INVISIBLE:
                    detachRenderView();
                    break;

                case GONE:
                    detachRenderView();
                    break;
            }
            super.setVisibility(visibility);
        }
    }

    private void attachRenderView() {
        if (!surfaceAttached) {
            LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Index 0 puts the surface view back beneath the focus indicator.
            addView(renderSurfaceView, 0, surfaceParams);
            surfaceAttached = true;
        }
    }

    private void detachRenderView() {
        if (surfaceAttached) {
            removeView(renderSurfaceView);
            surfaceAttached = false;
        }
    }

    /**
     * Each change sends both flags to the renderer, so setting one keeps the other's current
     * value.
     */
    public void setBeauty(boolean beauty) {
        this.beauty = beauty;
        renderer.setBeauty(beauty, lowBeauty);
    }

    public void setLowBeauty(boolean beauty) {
        this.lowBeauty = beauty;
        renderer.setBeauty(this.beauty, lowBeauty);
    }

    /**
     * The advanced beauty flag reaches the renderer as setRecording.
     */
    public void setIsTakeAdvancedBeauty(boolean takeAdvancedBeauty) {
        renderer.setRecording(takeAdvancedBeauty);
    }

    public boolean isBeautyEnabled() {
        return renderer.isBeautyEnabled();
    }

    public void setLookup(Bitmap lookup) {
        applyLookup(lookup, 1);
    }

    /**
     * The renderer call is queued through renderSurfaceView.queueEvent instead of running on the
     * caller's thread; setLookup uses scale 1.
     */
    public void applyLookup(final Bitmap lookup, final float scale) {
        renderSurfaceView.queueEvent(new Runnable() {

            @Override
            public void run() {
                renderer.setWatermarkScaled(lookup, scale);
            }
        });
    }

    public void queueRender(Runnable r) {
        renderSurfaceView.queueEvent(r);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (renderSurfaceView != null)
            renderSurfaceView.setZOrderMediaOverlay(isMediaOverlay);
    }

    public void setMirrored(final boolean isMirrored) {
        renderer.setMirrored(isMirrored);
    }

    /**
     * When touchLocked, both detectors always see the event and it is consumed. Otherwise PK mode
     * returns true without using either detector. Other modes return the pinch detector's result
     * while still passing the event to the tap detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean gestureVal = true;
        if (touchLocked) {
            boolean scaleVal = scaleGestureDetector.onTouchEvent(event);
            gestureVal = gestureDetector.onTouchEvent(event);
            if (gestureVal || scaleVal) {
                gestureVal = true;
            }
        } else {
            // Gestures are ignored in PK mode
            if (renderType != FrameRenderer.RecordMode.PK) {
                gestureVal = scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
            }
        }

        return gestureVal;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * With an exact width and an at-most height, height becomes width / aspectRatio (1080 / 0.5625
     * = 1920). With an exact height and an at-most width, width becomes height * aspectRatio (1920
     * * 0.5625 = 1080). Any other mix of modes is measured as given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSpecSize / aspectRatio), MeasureSpec.EXACTLY);
        } else if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSpecSize * aspectRatio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each scale event moves the zoom one step in or out, whatever the size of the pinch. A factor
     * of exactly 1 returns false, and while focusing the event is consumed without zooming. The
     * listener receives the value that zoom() returns.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!focusing) {
                float zoom = 0;
                if (detector.getScaleFactor() > 1) {
                    zoom = CameraManager.getInstance().zoom(true);
                    if (zoomProgressListener != null) {
                        zoomProgressListener.onZoom(zoom);
                    }
                } else if (detector.getScaleFactor() < 1) {
                    zoom = CameraManager.getInstance().zoom(false);
                    if (zoomProgressListener != null) {
                        zoomProgressListener.onZoom(zoom);
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * A confirmed single tap shows the focus indicator with exposure at the tap point and asks the
     * focus helper to focus.
     */
    public class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (focusManager != null) {
                focusPieView.focusAt(e.getX(), e.getY());
            }
            focusPieView.focusAtWithExposure(e.getX(), e.getY());
            focusManager.requestFocus();

            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * onFocusStart shows and animates the indicator and sets focusing. onFocusResult clears
     * focusing whether or not the focus succeeded, which lets pinch zoom work again.
     */
    private class FocusStateListener implements AutoFocusHelper.FocusListener {

        @Override
        public void onFocusStart() {
            Log.e("CameraDebug", " onFocuStart");
            focusPieView.setFocusImage(true);
            focusing = true;
            focusPieView.setVisibility(VISIBLE);
            focusPieView.playFocusAnimation(1000);
            requestLayout();
        }

        @Override
        public void onFocusResult(boolean success) {
            Log.e("CameraDebug", " onFocusReturns");
            focusing = false;
        }
    }
}
