/*
 * Shows still frames of a video as a cover preview. The constructor builds a VideoCoverShowSurface
 * and starts a seek HandlerThread; once the surface reports its Surface, a CoverShower is created
 * on the UI thread and frame 0 is requested. seekTo queues only the newest time on the seek
 * thread, where renderFrame draws it through CoverShower and refreshes the surface. setDataSource
 * needs to run before the Surface arrives, because createCoverShower reads dataSource at that
 * moment; the rotated video size it records drives fitViewToVideo whenever a global layout changes
 * this view's size.
 */
package com.garbeto.media.facade.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.garbeto.media.shortvideo.cover.shower.CoverShower;
import com.garbeto.media.shortvideo.cover.shower.VideoCoverShowSurface;

/**
 * Hosts a VideoCoverShowSurface that fills this layout and refits it to the video's aspect ratio
 * whenever a global layout changes its size. Frames render on a private seek thread, so call
 * release() to stop that thread.
 */
public class CoverFrameView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private Context context;

    private Surface surface;
    private HandlerThread seekThread;
    private Handler seekHandler;
    private int surfaceWidth;
    private int surfaceHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Time of the last drawn frame; starting at -100 lets the first seekTo(0) pass the 10-unit
     * skip test in renderFrame.
     */
    private long lastFrameTime = -100;
    private String dataSource;
    private int videoWidth;
    private int videoHeight;
    /**
     * Kept only so initCoverShowSurface can hand it to the surface; later changes go straight
     * through setPaster.
     */
    private Bitmap paster;
    private Bitmap lookupBitmap;
    private CoverShower coverShower;
    private VideoCoverShowSurface coverShowSurface;
    private ViewGroup coverView;
    private SurfaceListener surfaceListener;

    /**
     * Runs on the seek thread's looper, so frame decoding never blocks the UI thread.
     */
    private Handler.Callback seekCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // seekTo stores the time as a boxed Long, which this cast unboxes.
                    long time = (long) msg.obj;
                    renderFrame(time);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * Receives the Surface from VideoCoverShowSurface and moves CoverShower creation onto the UI
     * thread with post().
     */
    private com.garbeto.media.shortvideo.cover.shower.SurfaceListener surfaceCallback = new com.garbeto.media.shortvideo.cover.shower.SurfaceListener() {
        @Override
        public void onSurfaceAvailable(Surface surface) {
            CoverFrameView.this.surface = surface;
            post(new Runnable() {
                @Override
                public void run() {
                    createCoverShower();
                    // Listeners are told the surface is ready only after the CoverShower exists,
                    // so a seekTo from onSurfaceReady has something to draw with.
                    if (surfaceListener != null) {
                        surfaceListener.onSurfaceReady();
                    }
                }
            });
        }
    };

    public CoverFrameView(Context context) {
        this(context, null);
    }

    public CoverFrameView(Context context, AttributeSet attributeSet) {
       this(context, attributeSet, 0);
    }

    /**
     * All constructors end here; the surface and seek thread exist from construction on, so seekTo
     * can be called at any time after.
     */
    public CoverFrameView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        initCoverShowSurface();
    }

    public void setCoverView(ViewGroup coverView) {
        this.coverView = coverView;
        if(this.coverView != null) {
            // Added after coverShowSurface, so in this RelativeLayout it draws on top of the video
            // frame.
            addView(this.coverView);
        }
    }

    public void setPaster(Bitmap bmp) {
        setPaster(bmp, false);
    }

    /**
     * The one-argument form passes global as false; the value is forwarded unchanged to setCover.
     */
    public void setPaster(Bitmap bmp, boolean global) {
        paster = bmp;
        if (coverShowSurface != null) {
            coverShowSurface.setCover(paster, global);
        }
    }

    public void setLookup(Bitmap bmp) {
        lookupBitmap = bmp;
        if (coverShowSurface != null) {
            coverShowSurface.setLookupBitmap(lookupBitmap);
        }
    }

    public void setOnSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    private void initCoverShowSurface() {
        coverShowSurface = new VideoCoverShowSurface(context);
        // The surface first fills the layout; onGlobalLayout later shrinks it to the video's
        // aspect ratio.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverShowSurface.setLayoutParams(layoutParams);
        coverShowSurface.setSurfaceListener(surfaceCallback);
        coverShowSurface.setPaster(paster);
        coverShowSurface.setLookupBitmap(lookupBitmap);
        coverShowSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Sizes are recorded only while a listener is set, so the listener hears a change
                // only when width or height differs from the last reported pair.
                if(surfaceListener != null && (surfaceWidth != width || surfaceHeight != height)) {
                    surfaceWidth = width;
                    surfaceHeight = height;
                    surfaceListener.onSurfaceSizeChanged(surfaceWidth, surfaceHeight);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        addView(coverShowSurface);
        // Must start before any seekTo, because seekTo uses seekHandler without a null check.
        startSeekThread();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Synchronized with release so the thread and handler are not swapped while release is
     * stopping them.
     */
    private synchronized void startSeekThread() {
        seekThread = new HandlerThread("SeekThread");
        seekThread.start();
        seekHandler = new Handler(seekThread.getLooper(), seekCallback);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        VideoDurationReader durationReader = new VideoDurationReader(dataSource);
        int videoRotation = durationReader.getRotation();
        // Sizes are stored as displayed: a 1920x1080 stream with rotation 90 becomes videoWidth
        // 1080, videoHeight 1920.
        if(videoRotation == 90 || videoRotation == 270) {
            videoWidth = durationReader.getHeight();
            videoHeight = durationReader.getWidth();
        } else {
            videoWidth = durationReader.getWidth();
            videoHeight = durationReader.getHeight();
        }
    }

    private void createCoverShower() {
        coverShower = new CoverShower(dataSource, surface);
         // Requests the first frame as soon as the shower exists, so the cover is not blank.
         seekTo(0);
    }

    public void seekTo(long us) {
        // Dropping queued requests means a fast scrub renders only the latest position, not every
        // step.
        seekHandler.removeCallbacksAndMessages(null);
        Message message = seekHandler.obtainMessage();
        message.what = 1;
        message.obj = us;
        seekHandler.sendMessage(message);
    }

    // Runs on the seek thread; skips requests too close to the last rendered time
    private void renderFrame(long us) {
        // With lastFrameTime 500, a request for 505 is skipped and 510 is drawn; with no surface
        // nothing is drawn and lastFrameTime stays as it was.
        if (Math.abs(us - lastFrameTime) >= 10 && surface != null) {
            if (coverShower != null) {
                coverShower.showFrame(us);
            }
            if (coverShowSurface != null) {
                coverShowSurface.refresh();
            }
            // Updated only after a draw, so getTime reports what is on screen rather than what was
            // requested.
            lastFrameTime = us;
        }
    }

    /**
     * Written on the seek thread and read here, so the value can trail a just-issued seekTo; it is
     * -100 before any frame is drawn.
     */
    public long getTime() {
        return lastFrameTime;
    }

    // Fits the view inside this layout keeping the video's aspect ratio, centered
    private void fitViewToVideo(View view) {
        // Example: layout 1080x1920, video 1920x1080 gives ratios 0.5625 and 1.78, so the view is
        // 1080x607 with a top margin of (1920-607)/2 = 656.
        int topMargin = 0;
        int leftMargin = 0;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        float baseRatio = (float) viewWidth / videoWidth;
        float targetRatio = (float) viewHeight / videoHeight;
        // Equal ratios, as with a 720x1280 video in a 1080x1920 layout (both 1.5), mean the view
        // fills the layout exactly.
        if(baseRatio == targetRatio) {
            params.width = viewWidth;
            params.height = viewHeight;
        } else if(baseRatio > targetRatio) {
            params.width = (int) (videoWidth * targetRatio);
            params.height = viewHeight;
            leftMargin = (viewWidth - params.width) / 2;
        } else {
            int newHeight = (int) (baseRatio * videoHeight);
            params.width = viewWidth;
            params.height = newHeight;
            topMargin = (viewHeight - params.height) / 2;
        }
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    public synchronized void release() {
        if (seekHandler != null) {
            // Pending seeks are cleared before the shower is released, so the seek thread is not
            // left with work for a released shower.
            seekHandler.removeCallbacksAndMessages(null);
        }
        if (coverShower != null) {
            coverShower.release();
        }
        if (seekThread != null) {
            seekThread.quit();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Fitting sets layout params, which requests another layout; refitting at the same size
        // would run this listener on every frame.
        if (viewWidth == getWidth() && viewHeight == getHeight()) {
            return;
        }
        // The size is stored before the zero check, so repeated zero-size passes also stop at the
        // early return.
        viewWidth = getWidth();
        viewHeight = getHeight();
        if(viewHeight == 0 || viewWidth == 0) {
            return;
        }
        fitViewToVideo(coverShowSurface);
        if(coverView != null) {
            fitViewToVideo(coverView);
        }
    }

    /**
     * onSurfaceReady runs on the UI thread after CoverShower is built; onSurfaceSizeChanged
     * reports each new surface size from the holder callback.
     */
    public interface SurfaceListener {
        void onSurfaceReady();
        void onSurfaceSizeChanged(int width, int height);
    }
}
