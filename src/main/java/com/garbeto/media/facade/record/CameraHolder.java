/*
 * Drives camera preview and recording for a RenderCameraView: init builds the video and audio
 * controllers and the wake lock, setRenderCameraView wires the renderer and a surface listener,
 * and each ready surface opens the camera through the shared CameraManager singleton. The result
 * of opening the camera reaches RecordCallback as calls posted on handler. startRecord checks the
 * SDK level, camera and audio state and reports failures to the IRecordListener instead. Preview
 * frames go to RecordManager and, when a brightness listener is set, are sampled at most once per
 * interval. cameraOpened and cameraError are shared by the surface, error and frame callbacks.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.PowerManager;

import com.garbeto.media.audio.AudioChecker;
import com.garbeto.media.camera.CameraController;
import com.garbeto.media.camera.CameraInitializer;
import com.garbeto.media.camera.CameraManager;
import com.garbeto.media.camera.error.CameraConfigException;
import com.garbeto.media.camera.error.CameraException;
import com.garbeto.media.camera.error.CameraParamException;
import com.garbeto.media.camera.error.CameraStateException;
import com.garbeto.media.camera.error.CameraWrapperException;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.controller.AudioController;
import com.garbeto.media.controller.IRecordListener;
import com.garbeto.media.controller.StreamController;
import com.garbeto.media.controller.VideoController;
import com.garbeto.media.processor.IProcessor;
import com.garbeto.media.shortvideo.AudioPlayer;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.garbeto.media.ui.RenderSurfaceView;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.WeakHandler;

class CameraHolder {

    private RenderCameraView renderCameraView;
    /**
     * Both defaults are handed to streamController in init. setVideoConfig can replace the video
     * one later, while audioConfig keeps its default and also decides audioAvailable.
     */
    private VideoConfiguration videoConfig = VideoConfiguration.createDefault();
    private AudioConfiguration audioConfig = AudioConfiguration.createDefault();
    private Context context;
    /**
     * Set by the camera error callback and cleared just before each preview start.
     */
    private boolean cameraError = false;
    private WeakHandler handler = new WeakHandler();
    private PowerManager.WakeLock wakeLock;
    private IRecordListener recordListener;
    private RecordCallback recordCallback;
    private boolean audioAvailable;
    /**
     * True only after openCamera succeeds, and cleared when the surface is destroyed, the camera
     * is restarted or it is released. startRecord refuses with code 1 while this is false.
     */
    private boolean cameraOpened;
    private FrameCallback brightnessListener;
    /**
     * Minimum milliseconds between two brightness reports; 0 reports on every frame after the
     * first.
     */
    private long brightnessInterval;
    /**
     * Kept so resumePreview can register the same frame callback again.
     */
    private Camera.PreviewCallback previewCallback;
    private VideoController recorder;
    final float zoomStep = 0.18f;

    private StreamController streamController;
    private FilterType filterType = FilterType.NONE;
    private Bitmap lookupBitmap;

    /**
     * Must run before setRenderCameraView, startRecord and the other methods that use recorder or
     * streamController, which are created here. Audio availability is tested only once, here,
     * against the default audio configuration.
     */
    public void init(Context context) {
        Logger.info("LfMedia", "Version : 1.0.0");
        Logger.info("LfMedia", "Branch : master");
        this.context = context;
        // The lock is only created here; it is held from startRecord until stopRecord or release.
        wakeLock = ((PowerManager) this.context.getSystemService(this.context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "LfMedia");
        recorder = new VideoController(this.context);
        AudioController audioController = new AudioController();
        streamController = new StreamController(recorder, audioController);
        streamController.setAudioConfiguration(audioConfig);
        streamController.setVideoConfiguration(videoConfig);
        audioAvailable = AudioChecker.isAvailable(audioConfig);
    }

    /**
     * Hands the view's renderer to the recorder. If that renderer already has a surface texture,
     * any running camera is closed and reopened on it at once; otherwise the camera opens later
     * from onSurfaceReady.
     */
    public void setRenderCameraView(RenderCameraView renderCameraView) {
        this.renderCameraView = renderCameraView;
        this.renderCameraView.getRenderer().setWatermark(lookupBitmap);
        recorder.setRenderer(this.renderCameraView.getRenderer());
        if (this.renderCameraView.getSurfaceTexture() != null) {
            // Surface already exists: restart the camera on it
            CameraManager.getInstance().stopPreview();
            CameraManager.getInstance().closeCamera();
            // Cleared with the close so recording checks fail until openCamera succeeds again.
            cameraOpened = false;
            Logger.info("CameraHolder", "setRenderCameraView");
            openCamera(this.renderCameraView.getSurfaceTexture());
        }

        this.renderCameraView.setSurfaceListener(surfaceListener);
        updatePreviewState(true);
    }

    public void setRecordListener(IRecordListener recordListener) {
        this.recordListener = recordListener;
        streamController.setRecordListener(recordListener);
    }

    /**
     * Opens the camera whenever the view's surface becomes ready and tears it down when the
     * surface goes away, so preview follows the surface lifetime.
     */
    private RenderSurfaceView.SurfaceListener surfaceListener = new RenderSurfaceView.SurfaceListener() {
        @Override
        public void onSurfaceReady() {
            Logger.info("CameraHolder", "onSurfaceCreated");
            openCamera(renderCameraView.getSurfaceTexture());
        }

        @Override
        public void onSurfaceDestroyed() {
            CameraManager.getInstance().setErrorCallback(null);
            CameraManager.getInstance().stopPreview();
            CameraManager.getInstance().closeCamera();
            // After this, startRecord reports code 1 until a new surface opens the camera.
            cameraOpened = false;
        }
    };

    // Error codes reported to the RecordCallback: 0 means no error
    private void openCamera(SurfaceTexture surface) {
        // By exception type: CameraConfigException 1, CameraParamException 2, CameraException 3,
        // CameraWrapperException 4, CameraStateException 5. The error callback later reports 6, 7
        // and 8. A failed CameraInitializer.init skips all camera setup.
        int errorCode = 0;
        try {
            CameraInitializer.init(context);
        } catch (CameraException e) {
            e.printStackTrace();
            errorCode = 3;
        } catch (CameraParamException e) {
            e.printStackTrace();
            errorCode = 2;
        }

        if (errorCode == 0) {
            // State is read before the texture is set. If the camera is already previewing, only
            // the texture is swapped and the callbacks, setup and startPreview are skipped, yet
            // onStart is still posted.
            CameraManager.CameraState state = CameraManager.getInstance().getState();
            CameraManager.getInstance().setPreviewTexture(surface);
            if (state != CameraManager.CameraState.PREVIEW) {
                try {
                    CameraManager.getInstance().setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            cameraError = true;
                            int errorType;
                            switch (error) {
                                // Any other code becomes 8.
                                case Camera.CAMERA_ERROR_UNKNOWN:
                                    errorType = 6;
                                    break;

                                case Camera.CAMERA_ERROR_SERVER_DIED:
                                    errorType = 7;
                                    break;

                                default:
                                    errorType = 8;
                                    break;
                            }
                            if (recordCallback != null) {
                                // Copied into a final local for the posted Runnable, so onError
                                // runs later through handler and not inside the camera's own
                                // callback.
                                final int innerCameraError = errorType;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run
                                            () {
                                        recordCallback.onError(innerCameraError);
                                    }
                                });
                            }
                        }
                    });
                    CameraManager.getInstance().setupPreview();
                    previewCallback = new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] bytes, Camera camera) {
                            handlePreviewFrame(bytes, camera);
                        }
                    };
                    CameraManager.getInstance().setPreviewCallback(previewCallback);
                    // Resetting the timer makes the first frame of the new preview only start
                    // brightness timing.
                    lastFrameTime = 0L;
                    // Cleared before startPreview so frames of the new preview are not dropped
                    // because of an earlier error.
                    cameraError = false;
                    CameraManager.getInstance().startPreview();
                } catch (CameraWrapperException e) {
                    e.printStackTrace();
                    errorCode = 4;
                } catch (CameraConfigException e) {
                    e.printStackTrace();
                    errorCode = 1;
                } catch (CameraStateException e) {
                    e.printStackTrace();
                    errorCode = 5;
                }
            }
        }

        // On success onStart is posted and cameraOpened set. On failure only the numeric code is
        // posted, and cameraOpened keeps its previous value.
        if (errorCode == 0) {
            if (recordCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordCallback.onStart();
                    }
                });
            }
            cameraOpened = true;
        } else {
            if (recordCallback != null) {
                final int innerCameraError = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordCallback.onError(innerCameraError);
                    }
                });
            }
        }
    }

    public void addProcessor(IProcessor processor) {
        streamController.setProcessor(processor);
    }

    public void setVideoConfig(VideoConfiguration videoConfig) {
        this.videoConfig = videoConfig;
        streamController.setVideoConfiguration(videoConfig);
    }

    /**
     * Only forwards the config to CameraManager; this method does not reopen the camera.
     */
    public void setConfig(RecordConfig config) {
        CameraManager.getInstance().setConfig(config);
    }

    /**
     * Checks run in the order SDK level, camera, audio, so the first failure wins. For example, on
     * API 17 with no camera open the result is 3, not 1.
     */
    private int checkEnvironment() {
        Logger.debug("LfMedia", "Check start");
        int errorCode;
        if (Build.VERSION.SDK_INT < 18) {
            Logger.debug("LfMedia", "Android sdk version error");
            errorCode = 3;
        } else if (!cameraOpened) {
            Logger.debug("LfMedia", "The camera have not open");
            errorCode = 1;
        } else if (!audioAvailable) {
            Logger.debug("LfMedia", "Can not record the audio");
            errorCode = 2;
        } else {
            Logger.debug("LfMedia", "Check end");
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * Returns true only when every check passes. Otherwise the code goes to recordListener (not
     * recordCallback) and nothing starts.
     */
    public boolean startRecord() {
        int errorCode = checkEnvironment();
        boolean isStart = false;
        if (errorCode == 0) {
            beginRecording();
            isStart = true;
        } else {
            if (recordListener != null) {
                recordListener.onError(errorCode);
            }
        }
        return isStart;
    }

    private void beginRecording() {
        // The wake lock is taken before streaming starts, and stopRecord releases it before
        // stopping.
        acquireWakeLock();
        streamController.start();
    }

    public void setRecordingOptions(boolean recordVideo, boolean recordAudio) {
        this.streamController.setTracksEnabled(recordVideo, recordAudio);
    }

    public void stopRecord() {
        releaseWakeLock();
        streamController.stop();
    }

    private void acquireWakeLock() {
        // Wake locks are reference counted by default, and releasing an unheld one throws. The
        // isHeld checks keep repeated starts from stacking and keep a stop without a start from
        // failing.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Needs setRenderCameraView to have run first, as do the other beauty and filter setters.
     */
    public void setBeautyEnabled(boolean beauty) {
        renderCameraView.setBeauty(beauty);
        if (beauty) {
            updatePreviewState(false);
        } else {
            updatePreviewState(true);
        }
    }

    public void setLowBeauty(boolean lowBeauty) {
        renderCameraView.setLowBeauty(lowBeauty);
    }

    public void setAdvancedBeauty(boolean advancedBeauty) {
        renderCameraView.setIsTakeAdvancedBeauty(advancedBeauty);
    }

    public boolean isBeautyEnabled() {
        return renderCameraView.isBeautyEnabled();
    }

    public void updatePreviewState(boolean noFilter) {
    }

    /**
     * Acts only when the type changes, so setting the same type twice does nothing. NONE clears
     * the lookup; any other type loads its image from assets at filterType.getPath() and hands it
     * to the view, which queues it at scale 1.
     */
    public void setFilter(FilterType filterType) {
        if (filterType != this.filterType) {
            this.filterType = filterType;
            if (this.filterType == FilterType.NONE) {
                renderCameraView.setLookup(null);
                updatePreviewState(true);
            } else {
                Bitmap lookup = FileUtil.getImageFromAssetsFile(context, filterType.getPath());
                renderCameraView.setLookup(lookup);
                updatePreviewState(false);
            }
        }
    }

    public void setZoom(float zoom) {
        streamController.setVolume(zoom);
    }

    /**
     * Unlike the beauty setters, this does nothing before a view is attached.
     */
    public void setMirrored(boolean isMirrored) {
        if (this.renderCameraView != null) {
            this.renderCameraView.setMirrored(isMirrored);
        }
    }

    public void setRecordCallback(RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }


    /**
     * Acts only when CameraManager reports a preview available. It calls onPause directly (not
     * through handler), stops the renderer's preview and re-registers the saved frame callback
     * with a fresh brightness timer.
     */
    public void resumePreview() {
        if (CameraManager.getInstance().isPreviewAvailable()) {
            if (recordCallback != null) {
                recordCallback.onPause();
            }
            if (renderCameraView != null && renderCameraView.getRenderer() != null) {
                renderCameraView.getRenderer().stopPreview();
            }
            if (previewCallback != null) {
                CameraManager.getInstance().setPreviewCallback(previewCallback);
                lastFrameTime = 0L;
            }
        }
    }

    public CameraController getCameraInstance() {
        return CameraManager.getInstance().getController();
    }


    public void toggleCamera() {
        CameraManager.getInstance().switchCamera();
    }

    public boolean isCameraRunning() {
        return CameraManager.getInstance().isRunning();
    }

    /**
     * Nulling wakeLock after releasing it turns later acquire and release calls into no-ops.
     * cameraOpened is cleared so startRecord fails with code 1.
     */
    public void release() {
        releaseWakeLock();
        wakeLock = null;

        CameraManager.getInstance().closeCamera();
        CameraManager.getInstance().releaseCamera();
        cameraOpened = false;
        streamController.release();
    }

    /**
     * A null listener turns brightness sampling off; the interval is in milliseconds, compared
     * against System.currentTimeMillis.
     */
    public void setBrightnessListener(long brightnessInterval, FrameCallback brightnessListener) {
        this.brightnessInterval = brightnessInterval;
        this.brightnessListener = brightnessListener;
    }

    private long lastFrameTime = 0L;

    private void handlePreviewFrame(byte[] data, Camera camera) {
        // Frames are used only while CameraManager is in PREVIEW and no camera error has been
        // seen. Once the error callback sets cameraError, it stays set until a preview is started again.
        if (CameraManager.getInstance().getState() == CameraManager.CameraState.PREVIEW) {
            if (!cameraError) {
                Camera.Size size = null;
                // Any Exception or Error from reading the preview size or dispatching ends this
                // frame early, so no brightness is computed for it.
                try {
                    size = camera.getParameters().getPreviewSize();
                    RecordManager.getInstance().dispatchFrame(data, size.width, size.height, CameraManager.getInstance().getFacing());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } catch (Error error) {
                    error.printStackTrace();
                    return;
                }

                if (brightnessListener != null && size != null) {
                    // The first frame after a reset only stamps the time. With a 500 ms interval
                    // and a stamp at 1000, a frame at 1400 is skipped and one at 1500 reports and
                    // becomes the new stamp.
                    if (lastFrameTime == 0L) {
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastFrameTime >= brightnessInterval) {
                            lastFrameTime = System.currentTimeMillis();
                            // ratio maps column i to a row so the samples follow the diagonals. At
                            // 1280x720 the ratio is 0.5625, and column 640 reads row 360 for the
                            // first sample and row 720 - 360 = 360 for the second.
                            float ratio = 1.0f * size.height / size.width;

                            // Average luma sampled along both diagonals of the frame
                            long value = 0L;
                            for (int i = 0; i < size.width; i++) {
                                value += (data[Math.round(i * ratio) * size.width + i] & 0x0FF);
                                value += (data[(size.height - Math.round(ratio * i)) * size.width + i] & 0x0FF);
                            }
                            // Each sample is masked to 0..255, so the average of the width*2
                            // samples, truncated by integer division, stays in that range.
                            value = value / (size.width * 2);
                            brightnessListener.onBrightness((int) value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed to the recorder created in init.
     */
    public void setPtsSource(AudioPlayer ptsSource) {
        recorder.setPtsSource(ptsSource);
    }
}
