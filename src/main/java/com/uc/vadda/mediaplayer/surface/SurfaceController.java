/*
 * Chooses and creates the view that video is drawn on, hands its surface or holder to a Player,
 * and sizes that view. The VideoSurface it creates calls back into this controller for surface
 * lifecycle events and measure passes, and those are forwarded to the PlaybackListener, which also
 * supplies the play mode and video dimensions used for sizing. setPlaybackListener and
 * createSurfaceView are expected before attachSurface, onMeasure or the layout methods, since each
 * of these does nothing or returns false while the listener or view it needs is null. release
 * drops the context, view and listener.
 */
package com.uc.vadda.mediaplayer.surface;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.log.Logger;

/**
 * SurfaceView View 管理类
 * 负责surface views的创建、管理、状态监听
 */
public class SurfaceController implements SurfaceCallBack {

    private String logTag = "VMatePlayer_" + SurfaceController.class.getSimpleName();

    /**
     * Backend chosen by createSurfaceView: 0 is the SurfaceView path (display set through a
     * SurfaceHolder), 1 the TextureView path (a Surface handed over directly), 2 creates no view
     * here; attachSurface switches on it.
     */
    private int surfaceType = 0;

    private VideoSurface surfaceView = null;

    /**
     * Source of play mode and video size and receiver of forwarded surface events; null until set
     * and after release.
     */
    private PlaybackListener playerListener;

    private Context context;

    /**
     * Read by layoutSurface: 0 sizes from the surface height when the surface is smaller than the
     * screen, 2 stretches to the whole screen, 3 fills the screen keeping the ratio so one side
     * may exceed it, 4 reuses lastHeight, and any other value, including the default 1, fits
     * inside the screen keeping the ratio.
     */
    private int scaleMode = 1;

    /**
     * When true, onMeasure stretches to the measure specs whatever the play mode, instead of
     * keeping the video aspect ratio.
     */
    private boolean fitXY = false;

    /**
     * Height written by the previous layoutSurface call; mode 4 reuses it and falls to the default
     * branch while it is still 0.
     */
    private int lastHeight;

    public SurfaceController(Context context) {
        this.context = context;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playerListener = playbackListener;
    }

    /**
     * Mode 1 gives a TextureView on API 14 and above and a SurfaceView below; 0 and unknown values
     * give a SurfaceView; 2 only records the type, so the value returned is whatever surfaceView
     * already held, null on a fresh controller.
     */
    public VideoSurface createSurfaceView(int mode) {
        switch (mode) {
        case 1:
            // texture view, falls back to surface view below API 14
            if (Build.VERSION.SDK_INT >= 14) {
                surfaceType = 1;
                surfaceView = new VideoTextureView(context);
            } else {
                surfaceType = 0;
                surfaceView = new VideoSurfaceView(context);
            }
            break;
        case 2:
            surfaceType = 2;
            break;
        case 0:
        default:
            surfaceType = 0;
            surfaceView = new VideoSurfaceView(context);
            break;
        }
        Logger.logObject(logTag, "surfaceType = " + mode + " SURFACE_TYPE = " + surfaceType);
        // The view's init hooks surface events only when a callback is set, so this registration
        // has to happen before init is called.
        if (surfaceView != null) {
            surfaceView.setCallBack(this);
        }
        return surfaceView;
    }

    /**
     * The texture backend passes its Surface, which exists only after the texture becomes
     * available, so nothing is attached before that; the SurfaceView backend passes its holder,
     * null until surfaceCreated; type 2 attaches nothing.
     */
    public void attachSurface(Player player) {
        if (player != null && surfaceView != null) {
            switch (surfaceType) {
            case 1:
                Surface surface = surfaceView.getSurface();
                if (surface != null) {
                    player.setSurface(surface);
                }
                break;
            case 0:
                player.setDisplay(surfaceView.getSurfaceHolder());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only references are dropped; the view keeps this controller as its callback, so later view
     * events reach here and find the listener null.
     */
    public void release() {
        context = null;
        surfaceView = null;
        playerListener = null;
    }

    public void setFitXY(boolean fitXY) {
        this.fitXY = fitXY;
    }

    @Override
    public int getMode() {
        // -1 means no listener; VideoSurfaceView.init treats any value other than 2 as the
        // push-buffer setup.
        return playerListener != null ? playerListener.getMode() : -1;
    }

    @Override
    public void onSurfaceChanged() {
        if (playerListener != null) {
            playerListener.onSurfaceChanged();
        }
    }

    @Override
    public void onSurfaceCreated() {
        if (playerListener != null) {
            playerListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        if (playerListener != null) {
            playerListener.onSurfaceDestroyed();
        }
    }

    /**
     * 根据视频数据比例尺寸与给定的宽高 测量出实际显示的宽高
     * @param widthMeasureSpec 给定的宽
     * @param heightMeasureSpec 给定的高
     * @return 是否处理成功
     */
    @Override
    public boolean onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Returning false makes the calling view use its default measurement; that happens without
        // a listener or view, and for play modes other than 0 and 2 unless fitXY is set.
        if (playerListener != null && surfaceView != null) {
            Logger.logObject(logTag, "onMeasure widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
            if (fitXY) {
                return measureFitXY(widthMeasureSpec, heightMeasureSpec);
            } else {
                int mode = playerListener.getMode();
                if (mode == 0 || mode == 2) {
                    return measureKeepAspectRatio(widthMeasureSpec, heightMeasureSpec);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 根据视频数据比例尺寸与给定的宽高 测量出实际显示的宽高
     * 这里的处理是直接拉伸播放视频内容，而不是保持宽高比例
     * @param widthMeasureSpec 给定的宽
     * @param heightMeasureSpec 给定的高
     * @return 是否处理成功
     */
    private boolean measureFitXY(int widthMeasureSpec, int heightMeasureSpec) {
        if (playerListener != null && surfaceView != null) {
            Logger.logObject(logTag, "onMeasureFitXY");

            int videoWidth = playerListener.getVideoWidth();
            int videoHeight = playerListener.getVideoHeight();

            // getDefaultSize keeps the video size for UNSPECIFIED specs and takes the spec size
            // for AT_MOST and EXACTLY, so in a bounded parent the view fills the given area.
            int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
            int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
            surfaceView.setMeasuredSize(width, height);

            // Layout params are also set to the full width and the video's height at that width,
            // capped at the measured height; e.g. a 1280x720 video in a 1080x1920 area gives
            // 1080x607. Zero sizes skip this, avoiding division by zero.
            if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
                int scaledHeight = (int) (videoHeight * width * 1.0f / videoWidth);
                setLayoutSize(width, scaledHeight <= height ? scaledHeight : height);
            }

            return true;
        } else {
            return false;
        }
    }

    /** 根据视频数据比例尺寸与给定的宽高 测量出实际显示的宽高 这里的处理是根据比例等比显示 */
    private boolean measureKeepAspectRatio(int widthMeasureSpec, int heightMeasureSpec) {
        if (playerListener != null && surfaceView != null) {
            int videoWidth = playerListener.getVideoWidth();
            int videoHeight = playerListener.getVideoHeight();

            // These values stand only while the video size is unknown (zero): the view then takes
            // the spec sizes, or 0 for UNSPECIFIED specs.
            int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
            int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {
                // 原始视频尺寸不为0的情况下

                int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
                // From here height starts as the spec height in every branch below, which then
                // settle width and height.
                height = MeasureSpec.getSize(heightMeasureSpec);

                if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                    // 最理想的情况
                    // the size is fixed
                    // for compatibility, we adjust size based on aspect ratio
                    if (videoWidth * height < widthSpecSize * videoHeight) {
                        width = videoWidth * height / videoHeight;
                    } else if (videoWidth * height > widthSpecSize * videoHeight) {
                        height = videoHeight * widthSpecSize / videoWidth;
                        width = widthSpecSize;
                    } else {
                        width = widthSpecSize;
                    }
                } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                    // only the width is fixed, adjust the height to match
                    int scaledHeight = widthSpecSize * videoHeight / videoWidth;
                    // When an AT_MOST height is smaller than the scaled height, the width is kept
                    // and the height stays at that limit rather than shrinking the width.
                    if (heightSpecMode == MeasureSpec.AT_MOST && scaledHeight > height) {
                        width = widthSpecSize;
                    } else {
                        height = scaledHeight;
                        width = widthSpecSize;
                    }
                } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                    // only the height is fixed, adjust the width to match
                    width = videoWidth * height / videoHeight;
                    if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize;
                    }
                } else {
                    // neither the width nor the height are fixed, try to
                    // use actual video size
                    if (heightSpecMode == MeasureSpec.AT_MOST && videoHeight > height) {
                        // too tall, decrease both width and height
                        width = videoWidth * height / videoHeight;
                    } else {
                        // Without an exact side the video's own pixel size is used when it fits.
                        width = videoWidth;
                        height = videoHeight;
                    }
                    // Checked after the height limit, so a video too large both ways ends up
                    // bounded by the width, with height recomputed from the ratio.
                    if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                        // too wide, decrease both width and height
                        height = videoHeight * widthSpecSize / videoWidth;
                        width = widthSpecSize;
                    }
                }
            }
            Logger.logObject(logTag, "onMeasureKeepAspectRatio width = " + width + " height = " + height);

            // Goes through setMeasuredDimension on the view, which an onMeasure that skips super
            // must call.
            surfaceView.setMeasuredSize(width, height);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes into the view's existing layout params and reapplies them to trigger a new layout;
     * the view must already have layout params, as none are created here.
     */
    public void setLayoutSize(int widthPsize, int heightPsize) {
        if (surfaceView != null) {
            View view = surfaceView.getSurfaceView();
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = heightPsize;
                lp.width = widthPsize;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Sizes the surface view for the current scale mode and display aspect ratio.
     */
    private void layoutSurface(float overRideDar, int surfaceWidth, int surfaceHeight, float videoDar) {
        if (surfaceView != null) {
            View view = surfaceView.getSurfaceView();
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int sw = DeviceUtils.getScreenWidth(context);
                int sh = DeviceUtils.getScreenHeight(context);
                float dar = (float) sw / sh;
                // Screen ratio dar and the display aspect ratio widthDar drive every branch;
                // widthDar comes from overRideDar unless that is 0.01 or less, then from videoDar.
                float widthDar = (overRideDar <= 0.01f) ? videoDar : overRideDar;
                // The buffer size is recorded whatever layout is chosen.
                surfaceView.setSurfaceWidth(surfaceWidth);
                surfaceView.setSurfaceHeight(surfaceHeight);
                // Mode 0 applies only when the surface is smaller than the screen both ways,
                // otherwise it takes the default branch; e.g. height 480 at ratio 16/9 gives width
                // 853.
                if (scaleMode == 0 && surfaceWidth < sw && surfaceHeight < sh) {
                    lp.width = (int) (widthDar * surfaceHeight);
                    lp.height = surfaceHeight;
                } else if (scaleMode == 3) {
                    lp.width = dar > widthDar ? sw : (int) (sh * widthDar);
                    lp.height = dar < widthDar ? sh : (int) (sw / widthDar);
                } else if (scaleMode == 4 && lastHeight > 0) {
                    lp.width = (int) (widthDar * lastHeight);
                    lp.height = lastHeight;
                } else {
                    // E.g. a 1080x1920 portrait screen (dar 0.5625) with a 16:9 video gives
                    // 1080x607; mode 2 gives 1080x1920 regardless of the ratio.
                    boolean fill = scaleMode == 2;
                    lp.width = (fill || dar < widthDar ? sw : (int) (widthDar * sh));
                    lp.height = (fill || dar > widthDar ? sh : (int) (sw / widthDar));
                }
                // Saved so that a later mode 4 call keeps this height.
                lastHeight = lp.height;
                view.setLayoutParams(lp);
                // The buffer size is set apart from the view size; the texture backend ignores it.
                surfaceView.setFixedSize(surfaceWidth, surfaceHeight);
            }
        }
    }

    // ===============================================================================
    // public api
    // ===============================================================================

    public void updateLayout(int mode, float overrideDar, int surfaceWidth, int surfaceHeight, float videoDar) {
        if (playerListener != null) {
            scaleMode = mode;
            // Without a listener nothing changes, not even the stored scale mode.
            layoutSurface(overrideDar, surfaceWidth, surfaceHeight, videoDar);
        }
    }

    /**
     * Sizes the view from the video and screen sizes alone, without the display aspect ratio
     * updateLayout uses; the view's layout params must be FrameLayout params, or the cast fails.
     */
    public void applyScaleMode(int mode) {
        if (playerListener != null && surfaceView != null) {
            View view = surfaceView.getSurfaceView();
            if (view != null) {
                // Stored in the same field layoutSurface reads, so it also affects later
                // updateLayout calls.
                scaleMode = mode;
                int videoWidth = playerListener.getVideoWidth();
                int videoHeight = playerListener.getVideoHeight();

                int screenWidth = DeviceUtils.getScreenWidth(context);
                int screenHeight = DeviceUtils.getScreenHeight(context);

                // An unknown video size becomes the screen size, which also keeps the division
                // below from dividing by zero.
                if (videoHeight == 0) {
                    videoHeight = screenHeight;
                }
                if (videoWidth == 0) {
                    videoWidth = screenWidth;
                }

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

                switch (mode) {
                // Mode 0 uses the video's pixel size, centred in the parent.
                case 0:
                    lp.width = videoWidth;
                    lp.height = videoHeight;
                    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    break;
                default:
                    // Other modes take the full screen width; in portrait the height follows the
                    // video ratio (a 1080-wide screen with a 1280x720 video gives 607), in
                    // landscape it is the full screen height.
                    if (screenHeight > screenWidth) {
                        // 竖屏尺寸
                        lp.width = screenWidth;
                        lp.height = screenWidth * videoHeight / videoWidth;
                    } else {
                        // 横屏尺寸
                        lp.width = screenWidth;
                        lp.height = screenHeight;
                    }
                    break;
                }

                view.setLayoutParams(lp);
            }
        }
    }

}
