/*
 * Previews a video with one of four effects (none, reverse, a repeated span or a slowed span),
 * lets the user place the repeat or slow span on a strip of ten thumbnails, and returns the choice
 * as an activity result. onCreate reads video, music and earlier effect settings from the intent,
 * then builds views, wires listeners, starts thumbnail extraction and reapplies the earlier
 * effect. The player gets its source in onResume and stops in onPause. effectType, the start
 * percents and the span fractions are shared by the select methods, the progress callback and the
 * result.
 */
package com.uc.vadda.ui.ugc.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.facade.play.MagicPlayerView;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.mediaplayer.network.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 为视频添加特效
 */
public class VideoEffectActivity extends BaseFragmentActivity {
    /**
     * Effect ids; the same values travel in the key_param_effect_type extra in both directions and
     * name the GIF asset of each effect, e.g. effect/3.gif for slow.
     */
    private static final int EFFECT_NONE = 0;
    private static final int EFFECT_REPEAT = 1;
    private static final int EFFECT_BACKINTIME = 2;
    private static final int EFFECT_SLOW = 3;

    private View backButton;
    private View nextButton;
    private Context context;
    private String videoPath;
    private String musicPath;
    private long musicStartTime;
    private long musicEndTime;
    private MagicPlayerView playerView;
    private View playerContainer;
    /**
     * Currently applied effect; every select method sets it, and each effect click handler uses it
     * to ignore a tap on the effect already chosen.
     */
    private int effectType = EFFECT_NONE;
    /**
     * Start of the repeat or slow span as a percent of the video, 0 to 100; -1 means not yet
     * chosen and becomes 40 when that effect is first selected.
     */
    private int repeatPoint = -1;
    private int slowPoint = -1;
    private String source;
    private ImageView blurBackground;
    private LinearLayout progressBarBackground;
    private VideoEffectSelectedView progressBar;
    private GifImageView noneIcon;
    private GifImageView backInTimeIcon;
    private GifImageView repeatIcon;
    private GifImageView slowIcon;
    private ImageView playButton;
    private ImageView textBackground;
    private TextView playText;
    private TextView hintText;
    private View noneView;
    private View backInTimeView;
    private View repeatView;
    private View slowView;
    private ImageView noneLayer;
    private ImageView noneSelected;
    private ImageView backInTimeLayer;
    private ImageView backInTimeSelected;
    private ImageView repeatLayer;
    private ImageView repeatSelected;
    private ImageView slowLayer;
    private ImageView slowSelected;
    private ImageView upIcon;
    private float audioVolume = 1f;
    private float musicVolume = 1f;

    private boolean recordMusic;

    /**
     * Read once in initFrameExtractor; the seek in onProgressDragged and the span math in the
     * select methods are scaled by it.
     */
    private long videoDuration;
    /**
     * Span bounds as fractions of the video, compared with player progress in onProgress to show
     * the effect label while the span plays.
     */
    private float repeatStart;
    private float repeatEnd;
    private float slowStart;
    private float slowEnd;

    private com.garbeto.media.facade.frame.FrameExtractor frameExtractor;
    private int frameWidth;
    private int frameHeight;
    /**
     * Each frame is posted to the UI thread before any view is touched and appended as a
     * frameWidth by frameHeight tile; with ten frames of a tenth of the screen width each, e.g.
     * 108 px on a 1080 px screen, the tiles fill the strip.
     */
    private com.garbeto.media.facade.frame.FrameListener frameCallback = new com.garbeto.media.facade.frame.FrameListener() {
        @Override
        public void onFrameExtracted(final Bitmap frame, long timestamp, int index) {
            VideoEffectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(frame);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameWidth, frameHeight);
                    progressBarBackground.addView(imageView, layoutParams);
                }
            });
        }

        @Override
        public void onFinished() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so the window setup precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit_effect);
        context = this;
        // Missing extras fall back to defaults: no effect, -1 for both points, volumes of 1 and
        // the clip's own audio kept.
        videoPath = getIntent().getStringExtra("key_param_video_path");
        musicPath = getIntent().getStringExtra("key_param_music_path");
        musicStartTime = getIntent().getLongExtra("key_param_music_start_time", 0);
        musicEndTime = getIntent().getLongExtra("key_param_music_end_time", 0);
        source = getIntent().getStringExtra("from");
        effectType = getIntent().getIntExtra("key_param_effect_type", EFFECT_NONE);
        repeatPoint = getIntent().getIntExtra("key_param_repeat_point", -1);
        slowPoint = getIntent().getIntExtra("key_param_slow_point", -1);
        recordMusic = getIntent().getBooleanExtra("key_param_record_music", false);
        audioVolume = getIntent().getFloatExtra("key_param_audio_volume", 1.0f);
        musicVolume= getIntent().getFloatExtra("key_param_music_volume", 1.0f);
        // Order matters: applyInitialEffect reads views set up by initViews and videoDuration set
        // by initFrameExtractor.
        initViews();
        initListeners();
        initFrameExtractor();
        applyInitialEffect();
    }

    @Override
    protected void onResume() {
        try {
            // The source is set again on every resume, after onPause stopped playback; failures
            // here and in onPause are only logged.
            playerView.setDataSource(videoPath);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            playerView.stop();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerView.release();
    }

    private void initViews() {
        backButton = findViewById(R.id.id_iv_back);
        nextButton = findViewById(R.id.ugc_edit_effect_next);
        playerContainer = findViewById(R.id.ugc_edit_effect_player_container);
        playerView = (MagicPlayerView) findViewById(R.id.playerView);
        playerView.setLooping(false);
        playerView.setMusicClip(musicPath, musicStartTime, musicEndTime);
        playerView.setDisplayType(1);
        // When recorded music is present, the clip's own sound is muted; otherwise it plays at the
        // passed volume.
        if (recordMusic && musicPath != null) {
            playerView.setVolume(0.0f);
        } else {
            playerView.setVolume(audioVolume);
        }
        playerView.setMusicVolume(musicVolume);

        blurBackground = (ImageView) findViewById(R.id.ugc_edit_effect_blur_bg);
        // The cover arrives through a callback, so the blurred result is set on the UI thread; a
        // null cover leaves the background as laid out.
        CoverLoader.getInstance().loadCoverAsync(videoPath, new CoverLoader.Callback2() {
            @Override
            public void onBitmap(final Bitmap bmp) {
                if (bmp != null){
                    try {
                        VideoEffectActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Drawable drawable = new BitmapDrawable(StackBlur.blur(bmp, 10, 480, 854));
                                blurBackground.setBackgroundDrawable(drawable);
                            }
                        });
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable(this, "error", e);
                    }
                }
            }
        });

        progressBarBackground = (LinearLayout) findViewById(R.id.ugc_edit_effect_progressbar_bg);
        progressBar = (VideoEffectSelectedView) findViewById(R.id.ugc_edit_effect_progressbar);
        noneIcon = (GifImageView) findViewById(R.id.ugc_edit_effect_none_icon);
        backInTimeIcon = (GifImageView) findViewById(R.id.ugc_edit_effect_backintime_icon);
        repeatIcon = (GifImageView) findViewById(R.id.ugc_edit_effect_repeat_icon);
        slowIcon = (GifImageView) findViewById(R.id.ugc_edit_effect_slow_icon);
        loadEffectGif(EFFECT_NONE, noneIcon);
        loadEffectGif(EFFECT_REPEAT, repeatIcon);
        loadEffectGif(EFFECT_BACKINTIME, backInTimeIcon);
        loadEffectGif(EFFECT_SLOW, slowIcon);

        playButton = (ImageView) findViewById(R.id.ugc_edit_effect_play_btn);
        textBackground = (ImageView) findViewById(R.id.ugc_edit_effect_text_bg);
        playText = (TextView) findViewById(R.id.ugc_edit_effect_play_text);
        upIcon = (ImageView) findViewById(R.id.ugc_edit_effect_up);
        hintText = (TextView) findViewById(R.id.ugc_edit_effect_text);
        noneView = findViewById(R.id.ugc_edit_effect_none);
        backInTimeView = findViewById(R.id.ugc_edit_effect_backintime);
        repeatView = findViewById(R.id.ugc_edit_effect_repeat);
        slowView = findViewById(R.id.ugc_edit_effect_slow);
        noneLayer = (ImageView) findViewById(R.id.ugc_edit_effect_none_layer);
        noneSelected = (ImageView) findViewById(R.id.ugc_edit_effect_none_selected);
        backInTimeLayer = (ImageView) findViewById(R.id.ugc_edit_effect_backintime_layer);
        backInTimeSelected = (ImageView) findViewById(R.id.ugc_edit_effect_backintime_selected);
        repeatLayer = (ImageView) findViewById(R.id.ugc_edit_effect_repeat_layer);
        repeatSelected = (ImageView) findViewById(R.id.ugc_edit_effect_repeat_selected);
        slowLayer = (ImageView) findViewById(R.id.ugc_edit_effect_slow_layer);
        slowSelected = (ImageView) findViewById(R.id.ugc_edit_effect_slow_selected);
    }

    /**
     * Loads the GIF for one effect id from assets, e.g. EFFECT_BACKINTIME reads effect/2.gif; a
     * loop count of 0 makes it loop without end. Any failure is printed and leaves the view
     * without that image, and the stream is closed in every case.
     */
    private void loadEffectGif(int effectType, GifImageView gifImageView) {
        InputStream stream = null;
        try {
            String assetName = "effect/" + effectType + ".gif";
            stream = context.getAssets().open(assetName);
            byte[] b = readStream(stream);
            GifDrawable gifFromBytes = new GifDrawable(b);
            gifFromBytes.setLoopCount(0);
            gifImageView.setImageDrawable(gifFromBytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] readStream(InputStream inStream) throws IOException {
        int length = inStream.available();
        byte[] buffer = new byte[length];
        inStream.read(buffer);
        return buffer;
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // returnResult calls finish(), but finish only schedules the close, so the
                // analytics event below is still logged. effect_progress is the start percent of
                // the active repeat or slow effect and 0 for the others.
                returnResult();
                Analytics.getInstance().logEvent("ugc_video_generate",
                        "action", "confirm_special_effect",
                        "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                        "from", source,
                        "effect_id", effectType,
                        "effect_progress", effectType == EFFECT_REPEAT ? repeatPoint
                                : effectType == EFFECT_SLOW ? slowPoint : 0);
            }
        });

        playerView.setOnPlayListener(new MagicPlayerView.PlayListener() {
            @Override
            public void onStart() {
                VideoEffectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setVisibility(View.GONE);
                        adjustPlayerLayout();
                    }
                });
            }

            @Override
            public void onComplete() {
                VideoEffectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setProgress(0.0);
                        }
                    }
                });
            }

            @Override
            public void onProgress(final double progress) {
                VideoEffectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }

                        if (effectType == EFFECT_REPEAT) {
                            if (progress >= repeatStart && progress <= repeatEnd) {
                                textBackground.setBackgroundResource(R.drawable.ugc_edit_effect_layer_play_repeat);
                                playText.setText(getResources().getString(R.string.lf_ugc_edit_effect_repeat));
                                textBackground.setVisibility(View.VISIBLE);
                                playText.setVisibility(View.VISIBLE);
                            } else {
                                textBackground.setVisibility(View.GONE);
                                playText.setVisibility(View.GONE);
                            }
                        } else if (effectType == EFFECT_SLOW) {
                            if (progress >= slowStart && progress <= slowEnd) {
                                textBackground.setBackgroundResource(R.drawable.ugc_edit_effect_layer_play_slow);
                                playText.setText(getResources().getString(R.string.lf_ugc_edit_effect_slow_motion));
                                textBackground.setVisibility(View.VISIBLE);
                                playText.setVisibility(View.VISIBLE);
                            } else {
                                textBackground.setVisibility(View.GONE);
                                playText.setVisibility(View.GONE);
                            }
                        } else {
                            textBackground.setVisibility(View.GONE);
                            playText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerView.isPlaying()) {
                    playerView.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A paused player resumes with play; in any other state refresh is called.
                if (playerView.isPaused()) {
                    playerView.play();
                } else {
                    playerView.refresh();
                }
                playButton.setVisibility(View.GONE);
            }
        });

        noneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the active effect does nothing. After the effects are cleared, a stopped
                // player gets refresh and a paused one gets play.
                if (effectType != EFFECT_NONE) {
                    selectNoneEffect();
                    if (playerView != null) {
                        if (playerView.isStopped()) {
                            playerView.refresh();
                        } else if (playerView.isPaused()) {
                            playerView.play();
                        }
                    }
                }
            }
        });

        backInTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverse is applied by playReverse inside selectBackInTimeEffect; the player
                // state is not otherwise touched here.
                if (effectType != EFFECT_BACKINTIME) {
                    selectBackInTimeEffect();
                }
            }
        });

        repeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stopped player gets the effect before refresh; a paused player is resumed
                // first and then gets the effect; a playing one just gets it.
                if (effectType != EFFECT_REPEAT && playerView != null) {
                    if (playerView.isStopped()) {
                        selectRepeatEffect();
                        playerView.refresh();
                    } else if (playerView.isPaused()) {
                        playerView.play();
                        playButton.setVisibility(View.GONE);
                        selectRepeatEffect();
                    } else {
                        selectRepeatEffect();
                    }
                }
            }
        });

        slowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same ordering as the repeat handler, with the slow effect.
                if (effectType != EFFECT_SLOW && playerView != null) {
                    if (playerView.isStopped()) {
                        selectSlowEffect();
                        playerView.refresh();
                    } else if (playerView.isPaused()) {
                        playerView.play();
                        playButton.setVisibility(View.GONE);
                        selectSlowEffect();
                    } else {
                        selectSlowEffect();
                    }
                }
            }
        });

        progressBar.setOnEffectSelectListener(new VideoEffectSelectedView.OnEffectSelectListener() {
            @Override
            public void onRangeSelected(double selectStart) {
                if (playerView != null) {
                    if (playerView.isStopped()) {
                        playerView.refresh();
                    } else if (playerView.isPaused()) {
                        playerView.play();
                    }
                }
                playButton.setVisibility(View.GONE);
                if (effectType == EFFECT_REPEAT) {
                    repeatPoint = (int) (selectStart * 100);
                    selectRepeatEffect();
                } else if (effectType == EFFECT_SLOW) {
                    slowPoint = (int) (selectStart * 100);
                    selectSlowEffect();
                }
            }

            @Override
            public void onProgressDragged(double progress) {
                if (playerView != null) {
                    long seekPos = (long) (videoDuration * progress);
                    playerView.seekTo(seekPos);
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Gives the player's first child a 1 dp left and top margin, then sizes playerView and its
     * container to that child plus 2 dp each way with -1 dp margins, so the background drawable
     * shows as a border. Values are set, not added, so running on each onStart gives the same
     * result. The casts need that child to carry LinearLayout params and both outer views
     * RelativeLayout params.
     */
    private void adjustPlayerLayout() {
        int padding = DensityUtil.dipToPx(VideoEffectActivity.this, 1.0f);
        LinearLayout.LayoutParams textureLayoutParams = (LinearLayout.LayoutParams) playerView.getChildAt(0).getLayoutParams();
        textureLayoutParams.leftMargin = padding;
        textureLayoutParams.topMargin = padding;
        playerView.getChildAt(0).setLayoutParams(textureLayoutParams);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = textureLayoutParams.width + padding * 2;
        layoutParams.height = textureLayoutParams.height + padding * 2;
        layoutParams.topMargin = -padding;
        layoutParams.leftMargin = -padding;
        layoutParams.rightMargin = -padding;
        layoutParams.bottomMargin = -padding;
        playerView.setLayoutParams(layoutParams);
        playerView.setBackgroundResource(R.drawable.video_effect_preview_bg);
        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        containerLayoutParams.width = textureLayoutParams.width + padding * 2;
        containerLayoutParams.height = textureLayoutParams.height + padding * 2;
        containerLayoutParams.topMargin = -padding;
        containerLayoutParams.leftMargin = -padding;
        containerLayoutParams.rightMargin = -padding;
        containerLayoutParams.bottomMargin = -padding;
        playerContainer.setLayoutParams(containerLayoutParams);
    }

    /**
     * Restores the effect passed in by the caller; any unknown id falls back to none.
     */
    private void applyInitialEffect() {
        if (effectType == EFFECT_BACKINTIME) {
            selectBackInTimeEffect();
        } else if (effectType == EFFECT_REPEAT) {
            selectRepeatEffect();
        } else if (effectType == EFFECT_SLOW) {
            selectSlowEffect();
        } else {
            selectNoneEffect();
        }
    }

    private void initFrameExtractor() {
        // The duration is read synchronously, before extraction starts.
        videoDuration = new VideoDurationReader(videoPath).getDuration();

        // Ten tiles of a tenth of the screen width each span the screen width; the height is a
        // fixed 36 dp.
        frameWidth = DisplayUtil.getScreenWidth(context) / 10;
        frameHeight = DisplayUtil.dipToPx(context, 36.0f);
        frameExtractor = com.garbeto.media.facade.frame.FrameSourceFactory.create(videoPath);
        frameExtractor.setFrameCount(10);
        frameExtractor.setFrameListener(frameCallback);
        frameExtractor.start();
    }

    /**
     * Each select method first hides every layer and tick, then shows its own, so exactly one
     * effect looks chosen.
     */
    private void selectNoneEffect() {
        hideAllEffectLayers();

        effectType = EFFECT_NONE;
        playerView.clearEffects();
        upIcon.setVisibility(View.INVISIBLE);
        hintText.setText(getResources().getString(R.string.ugc_edit_effect_text1));

        noneLayer.setVisibility(View.VISIBLE);
        noneSelected.setVisibility(View.VISIBLE);

        progressBar.clearMode();
    }

    /**
     * Reverse has no start point, so the up icon stays hidden and the strip gets showBackground
     * instead of a range.
     */
    private void selectBackInTimeEffect() {
        hideAllEffectLayers();

        effectType = EFFECT_BACKINTIME;
        upIcon.setVisibility(View.INVISIBLE);
        hintText.setText(getResources().getString(R.string.ugc_edit_effect_text2));

        backInTimeLayer.setVisibility(View.VISIBLE);
        backInTimeSelected.setVisibility(View.VISIBLE);

        playerView.playReverse();

        progressBar.showBackground();
    }

    /**
     * Worked example with videoDuration 15000 and repeatPoint 40: setStart gets 15000 * 10 * 40 =
     * 6,000,000, which is 40% of videoDuration * 1000, the scale every fraction below is divided
     * by.
     */
    private void selectRepeatEffect() {
        hideAllEffectLayers();

        effectType = EFFECT_REPEAT;
        upIcon.setVisibility(View.VISIBLE);
        hintText.setText(getResources().getString(R.string.ugc_edit_effect_text3));

        repeatLayer.setVisibility(View.VISIBLE);
        repeatSelected.setVisibility(View.VISIBLE);

        if (repeatPoint == -1) {
            repeatPoint = 40;
        }
        SpeedRamp speedRamp = new SpeedRamp();
        speedRamp.setStartPercent(repeatPoint);
        // As in selectSlowEffect, so the range is placed before a player exists; a player moves it
        // back to the key frame at or before it.
        speedRamp.setStart(videoDuration * 10 * repeatPoint);
        playerView.setRepeatEffect(speedRamp);
        // Both values are fractions of the video; offset is read back with getStart() after
        // setRepeatEffect rather than taken from repeatPoint, so the strip and
        // repeatStart/repeatEnd use the start as the player left it.
        float span = speedRamp.computeDuration() / (videoDuration * 1000f);
        float offset = speedRamp.getStart() / (videoDuration * 1000f);
        progressBar.setRepeatRange(offset, span);
        repeatStart = offset;
        repeatEnd = offset + span;
    }

    private void selectSlowEffect() {
        hideAllEffectLayers();

        effectType = EFFECT_SLOW;
        upIcon.setVisibility(View.VISIBLE);
        hintText.setText(getResources().getString(R.string.ugc_edit_effect_text3));

        slowLayer.setVisibility(View.VISIBLE);
        slowSelected.setVisibility(View.VISIBLE);

        // Same start rule and scale as the repeat effect: 40 by default, an offset of
        // videoDuration * 10 * slowPoint against a total of videoDuration * 1000.
        if (slowPoint == -1) {
            slowPoint = 40;
        }
        DurationCurve curve = new DurationCurve();
        curve.setStartPercent(slowPoint);
        curve.setOffset(videoDuration * 10 * slowPoint);
        curve.setTotal(videoDuration * 1000);
        playerView.setSlowEffect(curve);
        // The strip range and slowStart/slowEnd change only when getChunk() exceeds 200000;
        // otherwise they keep their earlier values.
        if (curve.getChunk() > 200000) {
            float span = curve.getSpan() / (videoDuration * 1000f);
            float offset = curve.getOffset() / (videoDuration * 1000f);
            progressBar.setSlowRange(offset, span);
            slowStart = offset;
            slowEnd = offset + span;
        }
    }

    private void hideAllEffectLayers() {
        noneLayer.setVisibility(View.GONE);
        noneSelected.setVisibility(View.GONE);
        backInTimeLayer.setVisibility(View.GONE);
        backInTimeSelected.setVisibility(View.GONE);
        repeatLayer.setVisibility(View.GONE);
        repeatSelected.setVisibility(View.GONE);
        slowLayer.setVisibility(View.GONE);
        slowSelected.setVisibility(View.GONE);
    }

    /**
     * Returns the type and both start points whatever effect is active; a point never chosen is
     * -1, and one that got its default stays 40 even after switching to another effect.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("key_param_effect_type", effectType);
        intent.putExtra("key_param_repeat_point", repeatPoint);
        intent.putExtra("key_param_slow_point", slowPoint);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
