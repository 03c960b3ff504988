/*
 * Lets the user pick a segment of a local video, optionally change its playback speed, and
 * transcode that segment before opening the video editor. A horizontal strip of thumbnails, filled
 * by a background frame extractor through ActivityHandler, scrolls under a RangeSeekBar whose
 * window spans at most 15 seconds; the strip's scroll offset plus the two thumb values give
 * cropStartMs and cropEndMs. VideoView previews the selection in a loop, driven by a
 * once-per-second ticker and a position indicator animator, with isSeeking deciding whether a
 * finished seek restarts playback. Confirming hands the range to an Encoder, whose listener closes
 * the progress dialog and either opens the editor or restores the preview.
 */
package com.uc.vadda.ui.ugc.local;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.encoder.Encoder;
import com.garbeto.media.facade.encoder.EncoderFactory;
import com.garbeto.media.facade.encoder.EncoderListener;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.ui.ugc.garbeto.EdgeSpaceDecoration;
import com.uc.vadda.ui.ugc.garbeto.FrameData;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.garbeto.RangeSeekBar;
import com.uc.vadda.ui.ugc.garbeto.StorageUtils2;
import com.uc.vadda.ui.ugc.garbeto.ThumbnailAdapter;
import com.uc.vadda.ui.ugc.garbeto.VideoCutThread;
import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class LFVideoCropActivity extends BaseFragmentActivity {

    private static final String TAG = LFVideoCropActivity.class.getSimpleName();
    private ActivityHandler activityHandler = new ActivityHandler(this);
    private Handler progressHandler = new Handler();
    private ThumbnailAdapter thumbAdapter;
    private int touchSlop;
    private LinearLayout seekBarLayout;
    private RangeSeekBar rangeSeekBar;
    /**
     * Selected range on the output timeline in ms: the seek bar thumb values shifted by
     * scrollOffsetMs. Both are reset to the start of the strip whenever setupTimeline runs.
     */
    private long cropStartMs, cropEndMs;
    /**
     * Time the thumbnail strip has been scrolled past its start, derived in onScrolled from the
     * pixel offset through msPerPixel.
     */
    private long scrollOffsetMs = 0;
    /**
     * Length read from the file. outputDurationMs is this divided by playbackSpeed, e.g. 30000 ms
     * at speed 1/3 gives 90000 ms and at speed 3 gives 10000 ms.
     */
    private long sourceDurationMs;
    private long outputDurationMs;
    private VideoDurationReader mediaReader;
    /**
     * Strip offset at the last accepted scroll. It only changes when a step reaches touchSlop, so
     * small steps add up until they cross it.
     */
    private int lastScrollOffset;
    /**
     * Spans the whole thumbnail strip, unlike pixelsPerMs, which maps only the visible seek bar
     * window onto the screen.
     */
    private float msPerPixel; // time per pixel on timeline
    private int timelineWidth;
    /**
     * True when the latest onScrolled moved at least touchSlop; onScrollStateChanged pauses
     * playback only in that case.
     */
    private boolean hasScrolledFar;
    private VideoView videoView;
    private RecyclerView thumbRecycler;
    /**
     * While true, a completed seek does not restart playback, so drags and scrolls can seek
     * repeatedly without resuming the preview.
     */
    private boolean isSeeking;
    private View backView;
    private View confirmView;
    private String localPath;
    private String tempPath;
    private String outputPath;
    private String topicTitle;
    private String refer;
    private Encoder transcoder;
    private LoadingDialog progressDialog;
    /**
     * Maps the seek bar window onto the screen-wide timeline width and is used to place the
     * position indicator.
     */
    private float pixelsPerMs;
    private Context activityContext;
    private ImageView positionIcon;
    private TextView timeText;
    private View timeView;
    private View speedView;
    private TextView speedIconView;
    private ImageView speedBackView;
    /**
     * Set by the speed radio group; outputDurationMs is derived from it.
     */
    private float playbackSpeed = 1.0f;
    private RadioButton verySlowRadio, slowRadio, standardRadio, quickRadio, veryQuickRadio;
    private RadioGroup speedRadioGroup;
    private ImageView speedBgView;
    private ImageView coverBlurView;
    private VideoCutThread frameExtractor;
    private EdgeSpaceDecoration edgeSpaceDecoration;
    private ValueAnimator progressAnimator;
    /**
     * Cleared when the editor returns a result, so onDestroy skips the exit_record event.
     */
    private boolean shouldRecordExit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before content is set, so these window calls come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lf_activity_video_edit);
        activityContext = this;
        MetaDataBuilder.getInstance().putValue("key_desc_parent_transcode", "local-trans");
        // Any failure during setup, such as a duration string that Long.valueOf cannot parse,
        // lands here; the activity shows the file-missing toast and logs enter_crop_fail but is
        // not finished.
        try {
            initData();
            initViews();
            bindListeners();
            setupTimeline();
            initVideoPlayer();
        } catch (Throwable throwable) {
            Toast.makeText(LFVideoCropActivity.this, R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "enter_crop_fail", "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // The seek's completion listener restarts playback from the crop start when no drag or
            // scroll is seeking.
            videoView.seekTo((int) cropStartMs);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops everything that can still call back into this activity: the indicator animation,
        // player, reader, encoder, scroll listener, frame extractor and both handlers.
        if (progressAnimator != null)
            progressAnimator.cancel();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mediaReader != null) {
            mediaReader.release();
        }
        if (transcoder != null) {
            transcoder.release();
        }
        if (thumbRecycler != null) {
            thumbRecycler.removeOnScrollListener(scrollListener);
        }

        if (frameExtractor != null) {
            frameExtractor.cancel();
        }

        activityHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);

        // Removes the temporary directory that was handed to the frame extractor.
        if (!TextUtils.isEmpty(tempPath)) {
            StorageUtils2.deleteRecursively(new File(tempPath));
        }
        if(shouldRecordExit) {
            Analytics.getInstance().logEvent("ugc_video", "action", "exit_record", "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "refer", refer, "page", "crop");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 closes this screen too, passing RESULT_OK back when it was
        // returned, and marks the exit so no exit_record event is logged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            shouldRecordExit = false;
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the launch extras and the source duration, and finishes when the file is missing or
     * shorter than MediaConstants.VIDEO_MIN_DURATION. finish() does not return early, so the
     * widths below are computed in every case and onCreate's remaining setup still runs.
     */
    private void initData() {
        topicTitle = getIntent().getStringExtra("topic_title");
        refer = getIntent().getStringExtra("refer");
        localPath = getIntent().getStringExtra("localPath");
        File videoFile = new File(localPath);
        if (!videoFile.exists()) {
            Toast.makeText(this, R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_LONG).show();
            finish();
        } else {
            mediaReader = new VideoDurationReader(localPath);
            outputDurationMs = Long.valueOf(mediaReader.extractDurationString());
            sourceDurationMs = outputDurationMs;
            if (outputDurationMs < MediaConstants.VIDEO_MIN_DURATION) {
                Toast.makeText(LFVideoCropActivity.this, R.string.ugc_album_select_too_short_tips, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Screen width minus 32dp, e.g. a 1080 px screen at density 3 gives 1080 - 96 = 984 px.
        timelineWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 32.0F);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    private void initViews() {
        seekBarLayout = ((LinearLayout) findViewById(R.id.id_seekBarLayout));
        backView = findViewById(R.id.id_iv_back);
        confirmView = findViewById(R.id.ugc_album_crop_confirm);
        videoView = (VideoView) findViewById(R.id.uVideoView);
        positionIcon = (ImageView) findViewById(R.id.positionIcon);
        thumbRecycler = ((RecyclerView) findViewById(R.id.id_rv_id));
        thumbRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Each thumbnail is a tenth of the timeline width, so ten thumbnails fill one screen.
        thumbAdapter = new ThumbnailAdapter(this, (DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 32.0F)) / 10);
        thumbRecycler.setAdapter(thumbAdapter);
        thumbRecycler.addOnScrollListener(scrollListener);

        timeText = (TextView) findViewById(R.id.ugc_crop_time_text);

        timeView = findViewById(R.id.ugc_crop_time);
        speedView = findViewById(R.id.ugc_crop_select_speed);
        speedIconView = (TextView) findViewById(R.id.ugc_crop_speed_icon);
        speedBackView = (ImageView) findViewById(R.id.ugc_album_crop_back_speed);
        speedBgView = (ImageView) findViewById(R.id.ugc_radio_speed_bg);
        verySlowRadio = (RadioButton) findViewById(R.id.radioButtonVerySlow);
        slowRadio = (RadioButton) findViewById(R.id.radioButtonSlow);
        standardRadio = (RadioButton) findViewById(R.id.radioButtonStandard);
        quickRadio = (RadioButton) findViewById(R.id.radioButtonQuick);
        veryQuickRadio = (RadioButton) findViewById(R.id.radioButtonVeryQuick);
        speedRadioGroup = (RadioGroup) findViewById(R.id.radioGroupSpeed);
        coverBlurView = (ImageView) findViewById(R.id.ugc_cover_blur_bg);

        // The cover may be delivered off the main thread, so the blurred copy is set on the UI
        // thread; a blur failure is only logged and leaves the background unchanged.
        CoverLoader.getInstance().loadCoverAsync(localPath, new CoverLoader.Callback2() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                if (bitmap != null) {
                    LFVideoCropActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                coverBlurView.setBackgroundDrawable(new BitmapDrawable(StackBlur.blur(bitmap, 10, 480, 854)));
                            } catch (Exception e) {
                                Logger.logTaggedWithThrowable(this, "error", e);
                            }
                        }
                    });
                }
            }
        });
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With too little storage only a toast is shown and no encoding starts; otherwise
                // playback is paused before the crop begins.
                if(!StorageUtils2.hasEnoughStorage()) {
                    Toast.makeText(activityContext, R.string.ugc_record_no_space, Toast.LENGTH_SHORT).show();
                } else {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    startCrop();
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_crop_next", "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "refer", refer);
                }
            }
        });

        speedIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTimeView();
                showSpeedView();
            }
        });

        speedBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpeedView();
                showTimeView();
            }
        });

        // Each option sets the speed factor, slides the highlight and picks an analytics mode
        // index from 0 to 4; an unknown id keeps mode 2 and the previous speed. The output
        // duration is then recomputed and setupTimeline rebuilds thumbnails, seek bar and range
        // from scratch, so the previous selection is lost.
        speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int mode = 2;
                if (checkedId == R.id.radioButtonVerySlow) {
                    playbackSpeed = 1 / 3f;
                    animateSpeedIndicator(speedBgView, verySlowRadio, speedRadioGroup);
                    mode = 0;
                } else if (checkedId == R.id.radioButtonSlow) {
                    playbackSpeed = 1 / 2f;
                    animateSpeedIndicator(speedBgView, slowRadio, speedRadioGroup);
                    mode = 1;
                } else if (checkedId == R.id.radioButtonStandard) {
                    playbackSpeed = 1;
                    animateSpeedIndicator(speedBgView, standardRadio, speedRadioGroup);
                    mode = 2;
                } else if (checkedId == R.id.radioButtonQuick) {
                    playbackSpeed = 2;
                    animateSpeedIndicator(speedBgView, quickRadio, speedRadioGroup);
                    mode = 3;
                } else if (checkedId == R.id.radioButtonVeryQuick) {
                    playbackSpeed = 3;
                    animateSpeedIndicator(speedBgView, veryQuickRadio, speedRadioGroup);
                    mode = 4;
                }
                outputDurationMs = (long) (sourceDurationMs / playbackSpeed);
                setupTimeline();
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "speed_mode_click", "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "mode_item", mode);
            }
        });
    }

    /**
     * The time and speed panels swap places: the time panel leaves to the left while the speed
     * panel enters from the right, and the back button reverses this.
     */
    private void hideTimeView() {
        Animation goOutAnim = AnimationUtils.loadAnimation(activityContext, R.anim.out_to_left);
        timeView.setVisibility(View.GONE);
        timeView.startAnimation(goOutAnim);
    }

    private void showTimeView() {
        Animation comeinAnim = AnimationUtils.loadAnimation(activityContext, R.anim.in_from_left);
        timeView.setVisibility(View.VISIBLE);
        timeView.startAnimation(comeinAnim);
    }

    private void hideSpeedView() {
        Animation goOutAnim = AnimationUtils.loadAnimation(activityContext, R.anim.out_to_right);
        speedView.setVisibility(View.GONE);
        speedView.startAnimation(goOutAnim);
    }

    private void showSpeedView() {
        Animation comeinAnim = AnimationUtils.loadAnimation(activityContext, R.anim.in_from_right);
        speedView.setVisibility(View.VISIBLE);
        speedView.startAnimation(comeinAnim);
    }

    /**
     * Slides the highlight image under the chosen button over 300 ms by animating its left margin.
     */
    private void animateSpeedIndicator(final ImageView indicatorView, View button, View group) {
        final RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        // distance is how far to move rather than an absolute position. It is measured from the
        // current margin to the chosen button's left edge inside the group.
        final int distance = button.getLeft() + group.getLeft() - ivParams.leftMargin;
        final int start = ivParams.leftMargin;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The margin goes from start to start + distance. EaseOutBack can push the fraction
                // past 1, so the indicator briefly overshoots.
                int leftMargin = (int) (distance * animation.getAnimatedFraction()) + start;
                setIndicatorMargin(indicatorView, leftMargin);
            }
        });
        animator.start();
    }

    /**
     * The layout params are set again so the new margin takes effect on the next layout.
     */
    private void setIndicatorMargin(ImageView indicatorView, int margin) {
        RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        ivParams.leftMargin = margin;
        indicatorView.setLayoutParams(ivParams);
    }

    /**
     * Rebuilds the timeline for outputDurationMs. Up to 15 s, ten thumbnails fill the screen and
     * the seek bar spans the whole video; longer videos get ten thumbnails per 15 s, so the strip
     * scrolls and the seek bar spans 15 s. Example: 45000 ms on a 984 px width gives frameWidth
     * 98, imageCount 30 and a 2940 px strip.
     */
    private void setupTimeline() {
        long duration = outputDurationMs;
        int frameWidth = this.timelineWidth / 10;
        int imageCount = 10;
        int timelineWidth = this.timelineWidth;
        boolean exceed15s = false;
        if (!(duration <= 15000L)) {
            exceed15s = true;
            // Float math then truncation: 20000 ms gives 13.33, so 13 thumbnails.
            imageCount = (int) ((duration * 1.0f / 15000.0f) * 10.0f);
            timelineWidth = imageCount * frameWidth;
        }
        // The previous extraction is cancelled and the adapter cleared before a new one starts, so
        // frames from the old duration do not mix with the new ones.
        if (frameExtractor != null)
            frameExtractor.cancel();

        if (edgeSpaceDecoration != null) {
            thumbRecycler.removeItemDecoration(edgeSpaceDecoration);
        }
        // The old decoration is removed before the new one is added, so edge spacing is not
        // applied twice.
        edgeSpaceDecoration = new EdgeSpaceDecoration(DensityUtil.dpToPx(this, 16.0F), imageCount);
        thumbAdapter.clear();
        thumbRecycler.addItemDecoration(edgeSpaceDecoration);

        if (exceed15s) {
            rangeSeekBar = new RangeSeekBar(this, 0L, 15000L, 48);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(15000L);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, duration, 48);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(duration);
        }
        rangeSeekBar.setMinCutTime(3000L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
        seekBarLayout.removeAllViews();
        seekBarLayout.addView(rangeSeekBar);

        // Uses the local strip width, e.g. 45000 / 2940 is about 15.3 ms per pixel of scroll.
        msPerPixel = ((outputDurationMs * 1.0f) / timelineWidth) * 1.0f;
        tempPath = StorageUtils2.getTempDirectoryPath(this);
        int width = (DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 32.0F)) / 10;
        int height = DensityUtil.dpToPx(this, 48.0F);
        // Frames are sent to activityHandler, whose handleMessage adds each what-0 message to the
        // adapter.
        frameExtractor = new VideoCutThread(width, height, activityHandler, localPath, tempPath, 0L, duration, imageCount);
        frameExtractor.start();

        cropStartMs = 0;
        scrollOffsetMs = 0;
        if (exceed15s) {
            cropEndMs = 15000L;
        } else {
            cropEndMs = duration;
        }
        // Uses the field width, not the strip width, because the seek bar window covers one
        // screen: 984 / 15000 is about 0.066 px per ms.
        pixelsPerMs = (1.0f * this.timelineWidth) / (cropEndMs - cropStartMs);
        updateTimeText();
    }

    private void updateTimeText() {
        // e.g. a range from 0 to 12340 ms shows 12.3S.
        double selectLength = (cropEndMs - cropStartMs) / 1000.0;
        DecimalFormat df = new DecimalFormat("0.0");
        timeText.setText(df.format(selectLength) + "S");
    }

    /**
     * Seeks that complete while isSeeking is false restart playback and the indicator; reaching
     * the end of the file loops back to the crop start.
     */
    private void initVideoPlayer() {
        videoView.setVideoPath(localPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if(!isSeeking) {
                            LFVideoCropActivity.this.startPlayback();
                        }
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo((int) cropStartMs);
                videoView.start();
            }
        });
        startPlayback();
    }

    /**
     * Computes how far the strip has scrolled from the first visible item, assuming every item has
     * its width: position 3, width 98 px, left -20 gives 3*98 + 20 = 314 px. Returns 0 when no
     * view is laid out; onScrolled treats minus 16dp as the start of the strip.
     */
    private int getScrollOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbRecycler.getLayoutManager();
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        View firstView = layoutManager.findViewByPosition(firstItem);
        if (firstView == null) {
            return 0;
        }
        return firstItem * firstView.getWidth() - firstView.getLeft();
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Logger.logObject(TAG, "-------newState:>>>>>" + newState);
            // State 0 is RecyclerView.SCROLL_STATE_IDLE.
            if (newState == 0) {
                isSeeking = false;
            } else {
                isSeeking = true;
                if (hasScrolledFar && videoView != null && videoView.isPlaying()) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            isSeeking = false;
            int newOffset = getScrollOffset();
            // Steps below touchSlop are ignored and lastScrollOffset is kept, so slow scrolling
            // accumulates until it crosses the slop.
            if (Math.abs(lastScrollOffset - newOffset) < touchSlop) {
                hasScrolledFar = false;
            } else {
                hasScrolledFar = true;
                // Back at the start the offset equals minus the 16dp edge space, and the range is
                // just the thumb values.
                if (newOffset == -DensityUtil.dpToPx(activityContext, 16.0F)) {
                    scrollOffsetMs = 0;
                    cropStartMs = rangeSeekBar.getSelectedMinValue();
                    cropEndMs = rangeSeekBar.getSelectedMaxValue();
                } else {
                    if (videoView != null && videoView.isPlaying()) {
                        pausePlayback();
                    }
                    isSeeking = true;
                    // Adding 16dp back maps the start to 0 ms; e.g. offset 484 px with 16dp = 48
                    // px at 15.3 ms per px gives about 8140 ms.
                    scrollOffsetMs = (long) ((newOffset + DensityUtil.dpToPx(activityContext, 16.0F)) * msPerPixel);
                    cropStartMs = rangeSeekBar.getSelectedMinValue() + scrollOffsetMs;
                    cropEndMs = rangeSeekBar.getSelectedMaxValue() + scrollOffsetMs;
                    videoView.seekTo((int) cropStartMs);
                }
                lastScrollOffset = newOffset;
            }
        }
    };

    /**
     * Holds the activity weakly so queued frame messages cannot keep a destroyed activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<LFVideoCropActivity> activityRef;

        ActivityHandler(LFVideoCropActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LFVideoCropActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0 && activity.thumbAdapter != null) {
                FrameData frame = (FrameData) msg.obj;
                activity.thumbAdapter.addFrame(frame);
            }
        }
    }

    /**
     * Checks the loop point once per second, so playback can run up to about a second past
     * cropEndMs before jumping back.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            checkLoopPosition();
            progressHandler.postDelayed(progressTicker, 1000);
        }
    };

    private final EncoderListener transcodeListener = new EncoderListener() {
        @Override
        public void onFinish() {
            // The finished encoding closes the dialog and moves on to the edit screen with the
            // output path.
            hideProgressDialog();
            goToPublish(outputPath, true);
        }

        // Encoding ended without finishing: the partial output is deleted, the preview resumes and
        // the failure is logged.
        @Override
        public void onStop() {
            hideProgressDialog();
            deleteOutputFile();
            if (!videoView.isPlaying()) {
                videoView.start();
            }
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "crop_failed", "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "refer", refer);
        }

        // Progress can be reported from a thread other than the main one, so the dialog is updated
        // on the UI thread.
        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                }
            });

        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMinThumb, RangeSeekBar.Thumb pressedThumb) {
            // Thumb values are relative to the visible window, so the scroll offset is added to
            // place them on the output timeline.
            cropStartMs = scrollOffsetMs + minValue;
            cropEndMs = scrollOffsetMs + maxValue;
            switch (action) {
                // Press pauses; drag seeks to the moving thumb with isSeeking set so seek
                // completion does not resume playback; release seeks to the start with isSeeking
                // cleared, so that seek's completion restarts the loop.
                case MotionEvent.ACTION_DOWN:
                    isSeeking = false;
                    pausePlayback();
                    break;

                case MotionEvent.ACTION_UP:
                    isSeeking = false;
                    videoView.seekTo((int) cropStartMs);
                    break;

                case MotionEvent.ACTION_MOVE:
                    isSeeking = true;
                    videoView.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? cropStartMs : cropEndMs));
                    break;

                default:
                    break;
            }
            updateTimeText();
        }
    };

    /**
     * Moves the indicator across the selected part of the visible window in real time. cropStartMs
     * - scrollOffsetMs is the left thumb value, so with 0 to 15000 ms, 0.066 px per ms and 48 px
     * edge space it runs from 48 to about 1032 px over 15 s.
     */
    private void startProgressAnimation() {
        Logger.logObject(TAG, "--anim--onProgressUpdate---->>>>>>>" + videoView.getCurrentPosition());
        if (positionIcon.getVisibility() == View.GONE) {
            positionIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        progressAnimator = ValueAnimator.ofInt((int) (DensityUtil.dpToPx(this, 16.0F) + (cropStartMs - scrollOffsetMs) * pixelsPerMs), (int) (DensityUtil.dpToPx(this, 16.0F) + (cropEndMs - scrollOffsetMs) * pixelsPerMs)).setDuration(cropEndMs - cropStartMs);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (Integer) animation.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        progressAnimator.start();
    }

    /**
     * Restarts the preview and indicator and reschedules the ticker, removing any pending tick
     * first so that only one ticker runs.
     */
    private void startPlayback() {
        videoView.start();
        positionIcon.clearAnimation();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        startProgressAnimation();
        progressHandler.removeCallbacks(progressTicker);
        progressHandler.post(progressTicker);
    }

    /**
     * Once playback has reached the range end, it jumps back to the start and restarts the
     * indicator animation from the left thumb.
     */
    private void checkLoopPosition() {
        if (videoView.getCurrentPosition() >= cropEndMs) {
            videoView.seekTo((int) cropStartMs);
            positionIcon.clearAnimation();
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            startProgressAnimation();
        }
    }

    /**
     * Clears isSeeking so a later completed seek can resume playback. The ticker is removed only
     * if the video was playing; the indicator is hidden and stopped in any case.
     */
    private void pausePlayback() {
        isSeeking = false;
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            progressHandler.removeCallbacks(progressTicker);
        }
        if (positionIcon.getVisibility() == View.VISIBLE) {
            positionIcon.setVisibility(View.GONE);
        }
        positionIcon.clearAnimation();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    /**
     * Stops the preview, then configures an encoder to trim the selected range of the source into
     * a new file, with progress shown in the dialog.
     */
    private void startCrop() {
        showProgressDialog(getString(R.string.ugc_edit_process));
        try {
            pausePlayback();
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Logger.logWarning("VideoCrop", Log.getStackTraceString(e));
        }
        outputPath = StorageUtils2.newVideoFile(this).getAbsolutePath();

        transcoder = EncoderFactory.create(this);
        transcoder.setSize(MediaConstants.OUTPUT_HEIGHT, MediaConstants.OUTPUT_WIDTH);
        transcoder.setPaths(localPath, outputPath);
        transcoder.setTrim(cropStartMs * 1000, cropEndMs * 1000, true);
        transcoder.setBitrate(2000);
        transcoder.setListener(transcodeListener);

        // 10005 is the decoder error, also used when prepare throws
        int res = 10005;
        try {
            res = transcoder.prepare();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        // 10000 counts as a successful prepare, after which the listener reports the outcome; any
        // other code shows an error, closes the dialog and restores the preview.
        if (res != 10000) {
            showCropError(res);
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "crop_failed", "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
        }
    }

    /**
     * Codes outside 10001 to 10007 show no toast but still close the dialog and resume the
     * preview.
     */
    private void showCropError(int code) {
        switch (code) {
            case 10001:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_path, Toast.LENGTH_LONG).show();
                break;
            case 10002:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_time, Toast.LENGTH_LONG).show();
                break;
            case 10003:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_size, Toast.LENGTH_LONG).show();
                break;
            case 10004:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_no_track, Toast.LENGTH_LONG).show();
                break;
            case 10005:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_decoder, Toast.LENGTH_LONG).show();
                break;
            case 10006:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_encoder, Toast.LENGTH_LONG).show();
                break;
            case 10007:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_muxer, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        hideProgressDialog();
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void deleteOutputFile() {
        if (!TextUtils.isEmpty(outputPath)) {
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
    }

    /**
     * Passes the trimmed path, the deleteVideo flag and the topic title to the editor; the other
     * arguments are fixed values.
     */
    private void goToPublish(String videoPath, boolean deleteVideo) {
        VideoInfo videoInfo = new VideoInfo(
                videoPath,
                deleteVideo,
                topicTitle,
                false,
                -1,
                0,
                null,
                null,
                null,
                null,
                0L,
                null,
                null,
                null,
                null,
                null
        );
        NavigationUtils.openVideoEdit((Activity) activityContext, videoInfo, "album", 1, refer);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "crop_succ", "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "refer", refer);
    }

    private void hideProgressDialog() {
        dismissProgressDialog();
    }

    private void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
        progressDialog.setMessage(msg);
    }

    /**
     * Posts to the UI thread so encoder callbacks from any thread can close the dialog; it is
     * cancelled only if still showing.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }
}
