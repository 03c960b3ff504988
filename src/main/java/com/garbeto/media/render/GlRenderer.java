package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.garbeto.media.camera.CameraController;
import com.garbeto.media.camera.CameraManager;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.gl.BeautyFilter;
import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.EglManager;
import com.garbeto.media.gl.GlFilter;
import com.garbeto.media.gl.TextureMatrix;
import com.garbeto.media.gl.WatermarkFilter;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.tracking.EventTracker;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.garbeto.media.utils.GlDetails;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Preview renderer: takes camera frames from a SurfaceTexture, runs them
 * through the filter chain, draws them to the screen and, while recording,
 * hands the processed frames to an {@link EglFrameDrawer} or a {@link PixelReader}.
 * <p>
 * Work queued with {@link #queueTask} runs at the end of {@link #onDrawFrame}.
 */
@TargetApi(18)
public class GlRenderer implements SurfaceTexture.OnFrameAvailableListener,
        GLSurfaceView.Renderer, FrameRenderer {
    private FrameRenderer.FrameListener frameListener;
    private GLSurfaceView glSurfaceView;
    private BeautyFilter beautyFilter;
    private WatermarkFilter watermarkFilter;
    /** Filter used by {@link #frameDrawer} for the final pass. */
    protected GlFilter finalFilter;
    /** Filter that receives the camera texture. */
    protected GlFilter cameraFilter;
    protected FrameDrawer frameDrawer;
    protected FrameBufferPair previewBuffers;
    protected int videoWidth;
    protected int videoHeight;

    private SurfaceTexture cameraTexture;
    /**
     * Guards eglDrawer and pixelReader. The setters replace them from other threads while
     * onDrawFrame is using them on the GL thread.
     */
    private final Lock drawLock = new ReentrantLock();
    /**
     * Guards only frameAvailable, which is shared between the SurfaceTexture callback and the GL
     * thread.
     */
    private final Lock textureLock = new ReentrantLock();

    /**
     * Set by the frame callback. Cleared only on the GL thread, after updateTexImage has latched
     * the frame.
     */
    private boolean frameAvailable = false;

    private int textureId = -1;

    /** Draws processed frames to the surface encoder. */
    protected EglFrameDrawer eglDrawer;

    private Bitmap overlayBitmap;
    protected PixelReader pixelReader;

    private boolean mirrored;

    /** Recording state: 0=idle, 1=recording, 2=finished (frame rate tracked). */
    private int recordState = 0;
    /** Frames written during current recording segment. */
    private long frameCount = 0;
    /** System time when current recording segment started. */
    private long recordStartTime = 0;
    private String glRendererName = "";
    /** Whether the beauty filter is applied. */
    private boolean beautyEnabled = true;
    /** Thread-safe queue for tasks to run at the end of onDrawFrame(). */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private VideoConfiguration videoConfig;
    protected int viewWidth;
    protected int viewHeight;

    public GlRenderer(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        beautyFilter = new BeautyFilter(this.glSurfaceView.getContext().getApplicationContext());
        cameraFilter = GlFilter.createOesFilter();
        watermarkFilter = new WatermarkFilter(glSurfaceView.getContext().getApplicationContext());
        finalFilter = GlFilter.createDefaultFilter();
        frameDrawer = new FrameDrawer(finalFilter);
        TextureMatrix.setFlip(finalFilter.getPosMatrix(), false, true);
        TextureMatrix.setFlip(cameraFilter.getPosMatrix(), false, true);
    }

    @Override
    public void setFrameListener(FrameRenderer.FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return cameraTexture;
    }

    @Override
    public void setConfiguration(VideoConfiguration config) {
        this.videoConfig = config;
    }

    @Override
    public void setWatermark(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    @Override
    public void setWatermarkScaled(Bitmap bitmap, float scale) {
        watermarkFilter.setWatermark(bitmap, scale);
    }

    /**
     * A null encoder ends the recording segment. A non-null one replaces the drawer. A new segment
     * starts only if none is running, so swapping encoders mid-recording keeps the frame count and
     * start time.
     */
    @Override
    public void setSurfaceEncoder(SurfaceEncoder surfaceEncoder) {
        drawLock.lock();
        if (surfaceEncoder != null) {
            eglDrawer = new EglFrameDrawer(finalFilter, surfaceEncoder);
            configureDrawer(eglDrawer);
            if (overlayBitmap != null) {
                EffectRenderer effectRenderer = new EffectRenderer();
                effectRenderer.setBitmap(overlayBitmap);
                // The overlay is sized to the camera frame (videoWidth x videoHeight), not to the
                // encoder output.
                effectRenderer.setSize(videoWidth, videoHeight);
                eglDrawer.setOverlay(effectRenderer);
            }
            if (recordState == 0 || recordState == 2) {
                recordState = 1;
                frameCount = 0;
                recordStartTime = System.currentTimeMillis();
            }
        } else {
            // The rate is reported only when a drawer existed. A segment started through
            // setEncoder alone is not reported here.
            if (recordState == 1 && eglDrawer != null) {
                recordState = 2;
                reportFrameRate();
            }
            eglDrawer = null;
        }
        drawLock.unlock();
    }

    /**
     * videoConfig must be set through setConfiguration before a non-null call. Any previous reader
     * is released before it is replaced.
     */
    @Override
    public void setEncoder(YuvEncoder encoder) {
        drawLock.lock();
        if (encoder != null) {
            if (pixelReader != null) {
                pixelReader.release();
            }
            int width = MediaUtil.getVideoSize(videoConfig.width);
            int height = MediaUtil.getVideoSize(videoConfig.height);
            // The texture id given here is a placeholder. onDrawFrame passes the real texture each
            // frame through draw.
            pixelReader = new PixelReader(-1, encoder);
            pixelReader.setSize(videoWidth, videoHeight);
            pixelReader.setOutputSize(width, height);
            pixelReader.setFlipped(mirrored);
            if (overlayBitmap != null) {
                EffectRenderer effectRenderer = new EffectRenderer();
                effectRenderer.setBitmap(overlayBitmap);
                effectRenderer.setSize(videoWidth, videoHeight);
                pixelReader.setOverlay(effectRenderer);
            }
            if (recordState == 0 || recordState == 2) {
                recordState = 1;
                frameCount = 0;
                recordStartTime = System.currentTimeMillis();
            }
        } else {
            if (recordState == 1 && pixelReader != null) {
                recordState = 2;
                reportFrameRate();
            }
            if (pixelReader != null)
                pixelReader.release();
            pixelReader = null;
        }
        drawLock.unlock();
    }

    /** Reports average recording frame rate to analytics. */
    private void reportFrameRate() {
        // Example: 300 frames over 10000 ms gives 300 * 1000 / 10000 = 30 fps, with integer
        // division truncating. A zero duration is skipped to avoid dividing by zero. When both a
        // drawer and a reader are active, each frame counts twice.
        long duration = System.currentTimeMillis() - recordStartTime;
        if (duration > 0) {
            long fps = frameCount * 1000 / duration;
            CameraController cc = CameraManager.getInstance().getCurrentController();
            int cameraId = cc != null ? cc.cameraId : -1;
            EventTracker.getInstance().getTracker().track("garbeto_sdk", "action", "record_frame_rate",
                    "frame_rate", fps, "camera", cameraId, "width", videoWidth, "height", videoHeight,
                    "gles_ver", String.valueOf(EglManager.getInstance().getVersion()),
                    "gl_renderer", glRendererName);
        }
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only the flag is set here. updateTexImage has to run on the thread that owns the GL
        // context, so the texture is updated in onDrawFrame.
        textureLock.lock();
        frameAvailable = true;
        textureLock.unlock();

        glSurfaceView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // A new surface comes with a fresh GL context, so the camera texture and every filter are
        // recreated here.
        viewHeight = viewWidth = 0;
        Logger.log("LfMedia", "Render surface created");
        initTexture();
        RecordManager.getInstance().start();
        finalFilter.init();
        cameraFilter.init();
        beautyFilter.init();
        watermarkFilter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.log("LfMedia", "Render surface changed width=" + width + ", height=" + height);
        this.viewWidth = width;
        this.viewHeight = height;

        // If glGetString fails, the previous name is kept ("" at first) and is still recorded
        // below.
        try {
            glRendererName = GLES20.glGetString(GLES20.GL_RENDERER);
        } catch (Throwable ignore) {
        }
        MetaDataBuilder.getInstance().putNested("gles", "renderer", glRendererName);
        MetaDataBuilder.getInstance().putNested("gles", "ver",
                String.valueOf(EglManager.getInstance().getVersion()));
        GlDetails.getInstance().put("gl-renderer", glRendererName);
        GlDetails.getInstance().put("gl-ver", String.valueOf(EglManager.getInstance().getVersion()));

        RecordManager.getInstance().pause();
        if (frameListener != null) {
            frameListener.onSurfaceReady();
        }

        // This must run before applyDrawerSize so the drawer gets the new video size. If the
        // camera is not previewing, previewBuffers and the video size stay as they were.
        updatePreviewSize();
        applyDrawerSize(frameDrawer);
    }

    protected void applyDrawerSize(FrameDrawer frameDrawer) {
        frameDrawer.setPreviewSize(videoWidth, videoHeight);
        frameDrawer.setOutputSize(viewWidth, viewHeight);
        frameDrawer.setRotation(1);
    }

    protected void configureDrawer(FrameDrawer frameDrawer) {
        int width = MediaUtil.getVideoSize(videoConfig.width);
        int height = MediaUtil.getVideoSize(videoConfig.height);
        frameDrawer.setPreviewSize(videoWidth, videoHeight);
        frameDrawer.setOutputSize(width, height);
        frameDrawer.setRotation(1);
        frameDrawer.setFlipped(mirrored);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The encoders receive the previewBuffers texture from the previous call, before this
        // frame's camera image is latched. The recorded frame therefore lags the preview by one
        // draw.
        drawLock.lock();
        if (eglDrawer != null && previewBuffers != null) {
            // Blocks until all earlier GL commands have completed before the texture is read by
            // another surface or by pixel readback.
            GLES20.glFinish();
            eglDrawer.draw(previewBuffers.getTexture());
            frameCount++;
        }
        // Like the drawer above, this reads previewBuffers only once updatePreviewSize has
        // created it.
        if (pixelReader != null && previewBuffers != null) {
            GLES20.glFinish();
            pixelReader.draw(previewBuffers.getTexture());
            pixelReader.readFrame();
            frameCount++;
        }
        drawLock.unlock();

        textureLock.lock();
        if (frameAvailable) {
            // Runs only when a new frame was flagged. Otherwise the last latched image is
            // processed again.
            cameraTexture.updateTexImage();
            // The camera transform goes to cameraFilter, the first pass of the chain.
            cameraTexture.getTransformMatrix(cameraFilter.getTexMatrix());
            frameAvailable = false;
        }
        textureLock.unlock();

        // Chain order: camera, beauty (if enabled), watermark, RecordManager transform, then
        // final. All passes render through previewBuffers.
        int c = applyCameraPasses(textureId);
        c = composeFrame(c);

        c = finalFilter.applyFilter(true, previewBuffers, c);

        if (frameDrawer != null) {
            frameDrawer.draw(c);
        }

        // Queued tasks run on the GL thread after the frame is drawn, so they never change a
        // drawer in the middle of a frame.
        runPendingTasks();
    }

    /**
     * Without a preview buffer, the camera texture is returned unprocessed.
     */
    protected int applyCameraPasses(int textureId) {
        int c = textureId;
        if (previewBuffers != null) {
            c = cameraFilter.applyFilter(true, previewBuffers, c);
            if (beautyEnabled) {
                c = beautyFilter.applyFilter(true, previewBuffers, c);
            }
            c = watermarkFilter.applyFilter(true, previewBuffers, c);
            RecordManager.getInstance().setSize(videoWidth, videoHeight);
            c = RecordManager.getInstance().transform(c);
        }
        return c;
    }

    /**
     * Hook for subclasses to lay out the frame after beauty (PreviewRenderer puts the duet video
     * beside the camera). Here it returns the texture unchanged.
     */
    protected int composeFrame(int textureId) {
        return textureId;
    }

    /** Drains and executes all pending tasks at end of onDrawFrame. */
    private void runPendingTasks() {
        // The monitor is held while tasks run. A task that queues another task gets it run in the
        // same drain, because the loop rechecks the list.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst().run();
            }
        }
    }

    /** Queue a task to run at the end of the next onDrawFrame. */
    protected void queueTask(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(task);
        }
    }

    @Override
    public void setBeauty(final boolean beauty, final boolean lowBeauty) {
        beautyEnabled = beauty;
    }

    @Override
    @Deprecated
    public void setRecording(boolean isRecording) {

    }

    @Override
    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    /**
     * Must run on the GL thread with a current context. The texture is bound on texture unit 0.
     */
    private void initTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        this.textureId = textures[0];
        this.cameraTexture = new SurfaceTexture(this.textureId);
        this.cameraTexture.setOnFrameAvailableListener(this);

        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        GLES20.glDisable(GL10.GL_CULL_FACE);
        GLES20.glDisable(GL10.GL_BLEND);

        GLES20.glActiveTexture(GL10.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Sizes the preview frame buffer to the current camera preview size
     * while the camera is previewing.
     */
    protected void updatePreviewSize() {
        // Only while previewing. Otherwise the video size and buffer are left unchanged.
        if (CameraManager.getInstance().getState() == CameraManager.CameraState.PREVIEW) {
            CameraController cc = CameraManager.getInstance().getCurrentController();
            if (cc != null) {
                int camW, camH;
                // In landscape the longer side is the width. A 1280x720 camera gives 1280x720 in
                // landscape and 720x1280 in portrait.
                if (CameraManager.getInstance().isLandscape()) {
                    camW = Math.max(cc.width, cc.height);
                    camH = Math.min(cc.width, cc.height);
                } else {
                    camW = Math.min(cc.width, cc.height);
                    camH = Math.max(cc.width, cc.height);
                }
                videoWidth = camW;
                videoHeight = camH;
                if (previewBuffers != null) {
                    // The old buffer is released before a new one is allocated, so a resize does
                    // not hold two buffers.
                    previewBuffers.release();
                    previewBuffers = null;
                }
                previewBuffers = new FrameBufferPair(camW, camH, false);
            }
        }
    }

    @Override
    public void setMirrored(final boolean isMirrored) {
        // Stored for drawers and readers created later. Existing ones are updated on the GL thread
        // through the task queue.
        mirrored = isMirrored;
        queueTask(new Runnable() {
            @Override
            public void run() {
                if (eglDrawer != null) {
                    eglDrawer.setFlipped(isMirrored);
                }
                if (pixelReader != null) {
                    pixelReader.setFlipped(isMirrored);
                }
            }
        });
    }
}
