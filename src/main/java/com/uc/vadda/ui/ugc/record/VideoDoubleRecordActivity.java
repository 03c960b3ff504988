/*
 * Records a duet, with the camera preview shown beside a merge video whose path, id and lyric
 * address arrive in the launching intent, and each tap on the record bar starts or pauses one
 * segment in a RecordController. onCreate finds the views, binds listeners and builds the
 * recorder, and finishes at once when the preview cannot open the merge video. Every segment start
 * pushes a JSON snapshot of filter, beauty, sticker, brightness and facing onto paramStack and
 * appends the same values to comma-joined strings. When the maximum duration is reached, the stop
 * callback combines the segments behind a loading dialog, and onFinish drains the snapshots into
 * metadata and opens the duet editor. Falcon face effects are set up in onResume and torn down in
 * onPause, and the chosen sticker is re-applied each time.
 */
package com.uc.vadda.ui.ugc.record;

import android.animation.Animator;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbeto.media.camera.CameraController;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.garbeto.media.facade.record.FrameCallback;
import com.garbeto.media.facade.record.RecordCallback;
import com.garbeto.media.facade.record.RecordCallback2;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.facade.record.RecordController;
import com.garbeto.media.facade.record.RecordSegment;
import com.garbeto.media.facade.record.RenderCameraView;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.LogUtil;
import com.uc.falcon.FalconManager;
import com.uc.falcon.base.EventSink;
import com.uc.falcon.base.model.DetectResult;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.download.DownloadManager;
import com.uc.vadda.download.SimpleDownloadTask;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.ugc.garbeto.FilterItem;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.garbeto.StorageUtils2;
import com.uc.vadda.ui.ugc.paster.PasterPanel;
import com.uc.vadda.ui.ugc.record.countdown.CountdownHelper;
import com.uc.vadda.ui.ugc.record.countdown.CountdownParams;
import com.uc.vadda.ui.ugc.record.countdown.CountdownView;
import com.uc.vadda.ui.ugc.record.guide.RecordGuide;
import com.uc.vadda.ui.ugc.subtitle.LrcView;
import com.uc.vadda.ui.ugc.widget.FilterView;
import com.uc.vadda.ui.ugc.widget.RecordMoreBoard;
import com.uc.vadda.ui.ugc.widget.RecordTimeBar;
import com.uc.vadda.ui.ugc.widget.RoundRecordTimeBar;
import com.uc.vadda.util.MediaInfoStore;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.CustomToast;

import java.io.File;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合拍录制Activity
 */
public class VideoDoubleRecordActivity extends BaseFragmentActivity implements
        View.OnClickListener {


    /**
     * Camera render target; initRecorder asks it to open the merge video before any recorder
     * exists, and releaseFalcon queues teardown work on it.
     */
    private RenderCameraView previewView;
    private ViewGroup rootView;
    private Context activityContext;
    /**
     * Stays null when initRecorder returns early; showTapTipDelayed, loadBackground, handleQuit,
     * onPause and onDestroy test for that before using it.
     */
    private RecordController recorder;
    private FilterView filterView;
    private View contentView;
    private View titleBar, bottomContainer;
    /**
     * Receives the blurred cover of the merge video from loadBackground.
     */
    private ImageView closeButton, lightButton, switchCameraButton, filterButton, beautyButton, backgroundView;
    private RoundRecordTimeBar recordBar;
    private ImageView deleteButton;
    private TextView deleteText;

    /**
     * Both are loaded on first use with fillAfter set, so the content view keeps the final alpha
     * after the animation ends.
     */
    private Animation hideAnimation, showAnimation;
    /**
     * Current filter, changed by filterListener and copied into the snapshot and filterValues at
     * each segment start.
     */
    private FilterType filterType = FilterType.NONE;
    /**
     * Holds one snapshot per segment; onBrightness may fill in "bright" on the top entry,
     * deleteAllClips pops entries, and onFinish drains it, so segments A, B, C come out as the
     * array [C, B, A].
     */
    private Stack<JSONObject> paramStack = new Stack<>();

    /**
     * These five builders each gain one comma-separated entry per segment start and are handed as
     * strings to openDuetEditor in onFinish.
     */
    private StringBuilder filterValues = new StringBuilder();
    /**
     * Besides startRecording, onBrightness also appends here, as the value followed by a comma,
     * when it fills in a snapshot that started with no reading.
     */
    private StringBuilder brightValues = new StringBuilder();
    private StringBuilder facingValues = new StringBuilder();
    private StringBuilder beautyValues = new StringBuilder();
    private StringBuilder effectValues = new StringBuilder();
    /**
     * Set only by applyEffect; onResume passes both back to applyEffect after releaseFalcon has
     * run in onPause.
     */
    private String effectName = "";
    private String effectPath = "";
    private String refer;
    /**
     * These come from the launching intent in onCreate and are passed on unchanged to analytics
     * and to the duet editor.
     */
    private String topicTitle;
    private String mergeId;
    private String duetAt;
    private String duetTag;
    private String mergePath;

    /**
     * True only after the lyric file downloaded and lrcView reports lyrics; enterRecordingMode
     * needs it and a non-null lrcPath before showing lrcBar.
     */
    private boolean lrcReady = false;
    /**
     * lrcPath is built from the lyric directory and mergeId when lrcUrl starts with "http", and is
     * null otherwise.
     */
    private String lrcUrl;
    private String lrcPath;
    private LoadingDialog loadingDialog;
    /**
     * Uses 1 for front and 0 for back, the values stored under "pre_key_last_camera"; initRecorder
     * maps 1 to FRONT and switchCamera flips between the two.
     */
    private int cameraFacing;

    /**
     * Stays -1 until the first frame callback; startRecording then skips brightValues, and the
     * snapshot keeps -1 until onBrightness replaces it.
     */
    private int brightness = -1;
    /**
     * -1 until the first pause, so the first start_record event reports pause_time -1 and later
     * ones report the milliseconds since the last pause.
     */
    private long lastPauseTime = -1;
    /**
     * recordStartTime is stamped in finishRecording and used in onFinish to measure combining;
     * videoDuration is read from the merge video in adjustPreviewSize and stays 0 if reading
     * fails.
     */
    private long recordStartTime, videoDuration;
    /**
     * Restored from "pre_key_last_beauty", defaulting to on, and written back by toggleBeauty.
     */
    private boolean beautyOn = true;
    /**
     * Set only by onMaxDurationReached, so only the stop that follows a maximum-duration pause
     * goes straight on to combining.
     */
    private boolean startPending = false;
    /**
     * Cleared in onStop, so the record_black event fires once per recorded segment.
     */
    private boolean darkWarned = false;
    /**
     * Counts brightness callbacks that showed the light tip; the number goes out with the
     * record_black event.
     */
    private int darkCount;
    /**
     * Cleared at each recording start and set to "auto" when a maximum-duration stop triggers
     * combining; many analytics events carry it.
     */
    private String source;

    private LrcView lrcView;
    private View lrcBar;
    private View emojiContainer;
    private View pasterButton;
    private ImageView moreUpButton, moreDownButton;

    /**
     * Supplies the countdown length read by onRecordClick and hosts the mix-sound switch whose
     * clicks reach onClick.
     */
    private RecordMoreBoard moreBoard;
    /**
     * Built in initViews and possibly rebuilt in adjustPreviewSize, so listeners must be set on
     * whichever instance is current.
     */
    private PasterPanel pasterBoard;
    /**
     * Created lazily by getCountdownController on the first countdown.
     */
    private CountdownHelper countdownController;
    /**
     * Created in initRecorder before the merge-video check, so handleQuit and onPause can hide
     * tips even when the activity is finishing early.
     */
    private RecordGuide tipBubble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature has to run before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_activity_video_record_double);
        activityContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            refer = intent.getStringExtra("refer");
            mergeId = intent.getStringExtra("extra_merge_id");
            mergePath = intent.getStringExtra("extra_merge_path");
            duetAt = intent.getStringExtra("extra_duet_at");
            duetTag = intent.getStringExtra("extra_duet_tag");
            lrcUrl = intent.getStringExtra("extra_lrc_url");
            topicTitle = intent.getStringExtra("extra_topic_title");
            // Stores the merge video id for later readers of MediaInfoStore; nothing is stored
            // when the intent is missing.
            MediaInfoStore.getInstance().put("merge-video-id", mergeId);
        }
        // initViews must run first because the calls after it use the views; initRecorder must
        // precede showTapTipDelayed and loadBackground, which skip their work when recorder is
        // still null.
        initViews();
        bindListeners();
        initRecorder();
        showTapTipDelayed();
        loadBackground();
        cleanTempFiles();
        (new RecordReport()).reportMissPermission(this, "duet");
    }

    /**
     * 查找界面控件，并在有字幕地址时开始下载字幕
     */
    private void initViews() {
        // Views used by later methods are looked up once here and kept in fields.
        rootView = (ViewGroup) findViewById(R.id.activity_main);
        backgroundView = findViewById(R.id.ugc_double_record_bg);
        contentView = findViewById(R.id.container);
        previewView = (RenderCameraView) findViewById(R.id.ugc_record_preview);
        closeButton = (ImageView) findViewById(R.id.ugc_record_close);
        lightButton = (ImageView) findViewById(R.id.ugc_record_open_light);
        switchCameraButton = (ImageView) findViewById(R.id.ugc_record_switch_camera);
        beautyButton = (ImageView) findViewById(R.id.ugc_record_btn_beauty);
        filterButton = (ImageView) findViewById(R.id.ugc_record_btn_filter);
        titleBar = findViewById(R.id.ugc_record_title_bar);

        // 左下角button
        deleteButton = findViewById(R.id.ugc_record_delete_btn);
        deleteText = findViewById(R.id.ugc_record_delete_btn_text);

        recordBar = findViewById(R.id.ugc_record_start);
        // The duet record button uses its own round background and draws no gap marks.
        recordBar.setBtnBackground(R.drawable.ugc_duet_round_record_bg);
        recordBar.setDrawGap(false);

        filterView = (FilterView) findViewById(R.id.ugc_record_filterview);

        // 字幕
        lrcView = (LrcView) findViewById(R.id.ugc_record_lrc_view);
        lrcBar = findViewById(R.id.ugc_record_lrc_bar);

        // 贴图
        pasterButton = rootView.findViewById(R.id.ugc_record_btn_paster);
        emojiContainer = rootView.findViewById(R.id.ugc_emoji_container);

        // 更多设置
        moreUpButton = rootView.findViewById(R.id.ugc_record_more_up);
        moreDownButton = rootView.findViewById(R.id.ugc_record_more_down);
        moreBoard = rootView.findViewById(R.id.video_record_double_more_dialog);
        // Clicks on the board's mix-sound switch come back through onClick and reach toggleAudio.
        moreBoard.setMixSoundClickListener(this);

        // 底部按钮
        bottomContainer = rootView.findViewById(R.id.ugc_record_btn_bottom_container);
        // Shown while segments are combined; bindListeners makes a back press on it cancel the
        // combining.
        loadingDialog = new LoadingDialog(activityContext, R.style.alert_dialog_full);
        // The last argument here is 10; adjustPreviewSize replaces this panel with one built with
        // 1 when the merge video fails isDuetRatio.
        pasterBoard = new PasterPanel(this,
                findViewById(R.id.ugc_edit_paster_board), 10);
        // Any address beginning with "http" passes, so "https" addresses do too; an empty or null
        // address, or one with another prefix, leaves lyrics off.
        boolean isValidUrl = !TextUtils.isEmpty(lrcUrl) && lrcUrl.startsWith("http");
        if (isValidUrl) {
            // The file is named after the merge id, so it becomes <lyric dir>/<mergeId>.lrc.
            lrcPath = ServiceLocator.getService(UgcDraftService.class).getLyricDir() + File.separator + mergeId + ".lrc";
            downloadLyrics();
        } else {
            // Both are reset so enterRecordingMode never shows the lyric bar for this session.
            lrcPath = null;
            lrcReady = false;
        }
    }

    /**
     * Queues the lyric download; on success the file is loaded into lrcView, and the bar is shown
     * at once only if recording is already under way, otherwise the next enterRecordingMode shows
     * it.
     */
    private void downloadLyrics() {
        DownloadManager.getInstance().enqueue(new SimpleDownloadTask(lrcUrl, lrcPath, new SimpleDownloadTask.Listener() {
            @Override
            public void onSuccess(final String url) {
                lrcView.load(new File(lrcPath), new LrcView.LoadListener() {
                    @Override
                    public void onLoaded() {
                        // lrcReady follows hasLyrics, so a downloaded file with no lyrics still
                        // keeps the bar hidden.
                        lrcReady = lrcView.hasLyrics();
                        if (recorder != null && recorder.isRecording() && lrcReady) {
                            lrcBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "lrc_download_succ", "uid",
                        ServiceLocator.getService(UgcDraftService.class).getCurrentUid(),
                        "duet", "1", "refer", refer, "source", source);
            }

            @Override
            public void onFailed(String url) {
                // A failed download leaves lrcReady false, so recording goes on with no lyric bar.
                lrcReady = false;
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "lrc_download_fail", "uid",
                        ServiceLocator.getService(UgcDraftService.class).getCurrentUid(),
                        "duet", "1", "refer", refer, "source", source);
            }

            // Download progress is not shown.
            @Override
            public void onProgress(long downloaded, long total) {

            }
        }));
    }

    private void bindListeners() {
        // The bar polls recordTimeSource, which reads recorder.getCurrentDuration.
        recordBar.setTimeSource(recordTimeSource);
        closeButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        beautyButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        filterView.setFilterViewListener(filterListener);
        deleteButton.setOnClickListener(this);
        recordBar.setOnClickListener(this);
        // A long press only shows the tap hint; returning true consumes it, so the press does not
        // also count as a click that would start recording.
        recordBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CustomToast.makeRoundRect(activityContext, getString(R.string.ugc_record_tips_record), 0)
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                return true;
            }
        });
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first key-down of a back press cancels combining; returning false lets
                // the dialog still handle back in its default way.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    recorder.cancelCombining();
                }
                return false;
            }
        });


        moreDownButton.setOnClickListener(this);
        moreUpButton.setOnClickListener(this);

        // Every dismissal of the board, whether from back, the arrow or another button, runs
        // onDismissing, which resets the two arrows.
        moreBoard.setListener(new RecordMoreBoard.DismissListener() {
            @Override
            public void onDismissing() {
                collapseMoreBoard();
            }

            @Override
            public void onDismissed() {

            }
        });

        pasterButton.setOnClickListener(this);
        pasterBoard.setListener(pasterListener);
    }

    /**
     * Builds and configures the recorder from stored preferences and AppConfig flags, after sizing
     * the preview to the merge video; the early return leaves recorder null.
     */
    private void initRecorder() {
        LogUtil.setDebugMode(AppConfig.DEBUG);
        // Clears metadata from any earlier session; onFinish later writes the "rec-vid" entry into
        // it.
        MetaDataBuilder.getInstance().reset();
        RecordConfig.Builder recordConfigBuilder = new RecordConfig.Builder();
        // With no stored value the front camera is used, and the flash button is hidden for it.
        cameraFacing = SharedPrefsHelper.getInt("pre_key_last_camera", 1);
        if (cameraFacing == 1) {
            recordConfigBuilder.setCameraFacing(RecordConfig.CameraFacing.FRONT);
            lightButton.setVisibility(View.GONE);
        } else {
            recordConfigBuilder.setCameraFacing(RecordConfig.CameraFacing.BACK);
            lightButton.setVisibility(View.VISIBLE);
        }
        // The helper's pair is handed to setResolution in reversed order, index 1 first.
        int[] previewSize = VideoConfigHelper.getPreviewSize(VideoDoubleRecordActivity.this);
        recordConfigBuilder.setResolution(previewSize[1], previewSize[0]);
        VideoConfiguration.Builder builder = VideoConfigHelper.createVideoConfig(
                this, AppConfig.getInt("config_default_encode_resolution_ratio") != 0);
        beautyOn = SharedPrefsHelper.getBoolean("pre_key_last_beauty", true);
        // The beauty button is selected when beauty is off; toggleBeauty keeps the same
        // convention.
        beautyButton.setSelected(!beautyOn);

        // Must run before the duration limits below, because it sets videoDuration from the merge
        // video.
        adjustPreviewSize();

        tipBubble = new RecordGuide();
        // If the preview cannot apply the merge video, the activity logs, toasts and finishes
        // before any recorder is created. recorder then stays null, and showTapTipDelayed and
        // loadBackground check for that and skip their work.
        if (!previewView.openDuetVideo(mergePath)) {
            // This event is logged when the merge video cannot be opened, just before the toast
            // and finish.
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "support_duet", "uid",
                    ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source);
            ToastUtil.showLongToast(this, R.string.ugc_double_record_not_support);
            finish();
            return;
        }

        recorder = new RecordController(activityContext);
        // The merge video's path is also the audio mix source; toggleAudio switches the mix on or
        // off before recording begins.
        recorder.setMixAudioPath(mergePath);
        recorder.setCameraListener(cameraErrorListener);
        // recordBrightListener receives brightness readings; the interval argument is 500.
        recorder.setFrameCallback(500, recordBrightListener);
        recorder.setRecordConfig(recordConfigBuilder.build());
        recorder.setRenderView(previewView);
        // Both AppConfig flags count as on for any nonzero value.
        boolean lowBeauty = AppConfig.getInt("config_default_low_beauty") != 0;
        recorder.setLowBeauty(lowBeauty);
        boolean kekeFilter = AppConfig.getInt("config_default_keke_filter") != 0;
        recorder.setBeauty(kekeFilter);
        // The stored beauty toggle goes through setBeautyEnabled here. toggleBeauty uses the same
        // call.
        recorder.setBeautyEnabled(beautyOn);
        recorder.setMirrored(false);
        recorder.setConfiguration(builder.build());
        recorder.setListener(recordStateListener);
        // When the merge video length was read, minimum and limit are both set to it, so a merge
        // video read as 15000 gives 15000 for each; a failed read falls back to the duet
        // constants.
        if (videoDuration > 0) {
            recorder.setMinDuration(videoDuration);
            recorder.setDurationLimit(videoDuration);
        } else {
            recorder.setMinDuration(MediaConstants.DUET_MIN_DURATION);
            recorder.setDurationLimit(MediaConstants.DUET_MAX_DURATION);
        }
    }

    /**
     * Receives sticker choices from the current pasterBoard; adjustPreviewSize sets it again on a
     * replacement panel.
     */
    private PasterPanel.PasterPanelListener pasterListener = new PasterPanel.PasterPanelListener() {

        @Override
        public void onPasterSelected(String path, String name) {
            // An empty path clears the effect by passing nulls, which makes applyEffect send null
            // to FalconManager.
            if (!TextUtils.isEmpty(path)) {
                applyEffect(path, name);
            } else {
                applyEffect(null, null);
            }
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_sticker", "from", source,
                    "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "type", "3d", "duet", "1", "name", name);
        }

        // The panel hiding brings back the controls that onPasterClick faded out.
        @Override
        public void onHideStart() {
            showControls();
        }
    };

    /**
     * Records the latest brightness, completes the top snapshot if it was taken before any
     * reading, logs a darkness event once per segment and shows the light tip in dim conditions
     * while idle.
     */
    private FrameCallback recordBrightListener = new FrameCallback() {
        @Override
        public void onBrightness(int brightness) {
            VideoDoubleRecordActivity.this.brightness = brightness;
            if (!paramStack.empty()) {
                JSONObject params = paramStack.peek();
                // Only a snapshot still holding -1 is filled, so e.g. a segment started before any
                // reading, followed by a reading of 80, gets bright 80 and adds "80," to
                // brightValues; later readings leave it alone.
                if (params.optInt("bright") == -1) {
                    try {
                        params.put("bright", brightness);
                    } catch (JSONException ignored) {
                    }
                    brightValues.append(brightness + ",");
                }
            }
            if (recorder != null) {
                CameraController controller = recorder.getCamera();
                // The first callback after a segment starts logs record_black whatever the
                // brightness is, then darkWarned blocks repeats until onStop.
                if (recorder.isRecording() && !darkWarned) {
                    darkWarned = true;
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_black", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "source", source, "count", darkCount,
                            "duet", "1",
                            "facing", controller.facing, "brightness", brightness, "light", recorder.isCameraRunning() ? 1 : 0, "type", "record");
                }
                // When controller.facing is 2, nothing is recording and brightness is below 35,
                // the tip is shown again on each such callback and darkCount grows each time.
                if (controller.facing == 2 && !recorder.isRecording() && brightness < 35) {
                    int[] location = new int[2];
                    lightButton.getLocationInWindow(location);
                    // The tip points at the flash button's bottom centre; a button at (600, 40)
                    // measuring 80 by 80 gives x 640 and y 120.
                    int x = location[0] + lightButton.getMeasuredWidth() / 2;
                    int y = location[1] + lightButton.getMeasuredHeight();
                    tipBubble.showLightTip(rootView, x, y);
                    darkCount++;
                }
            }
        }
    };

    /**
     * Only onError does anything: it logs the code, then shows a long toast for codes 1 to 4 and 6
     * to 8, each group with its own message; other codes are only logged.
     */
    private RecordCallback cameraErrorListener = new RecordCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onError(int code) {
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "camera_error", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "code", Integer.toString(code), "duet", "1");
            switch (code) {
                case 1:
                    Toast.makeText(activityContext, R.string.lf_ugc_record_camera_not_support,
                            Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(activityContext, R.string.lf_ugc_record_no_camera, Toast
                            .LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(activityContext, R.string.lf_ugc_record_camera_disable, Toast
                            .LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(activityContext, R.string.lf_ugc_record_camera_open_fail, Toast
                            .LENGTH_LONG).show();
                    break;
                case 6:
                case 7:
                case 8:
                    Toast.makeText(activityContext, R.string.lf_ugc_record_camera_error, Toast
                            .LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Drives the record bar, delete controls, lyrics, combining and analytics from the recorder's
     * state changes.
     */
    private RecordCallback2 recordStateListener = new RecordCallback2() {

        @Override
        public void onStart() {
            // source is cleared at every segment start so a later maximum-duration stop can mark
            // it "auto".
            recordBar.expandButton();
            source = "";
        }

        @Override
        public void onStop(boolean canContinue) {
            // After any stop, the delete controls reappear so the segments can be discarded.
            darkWarned = false;
            recordBar.collapseButton();
            deleteButton.setVisibility(View.VISIBLE);
            deleteText.setVisibility(View.VISIBLE);

            if (!canContinue) {
                recordBar.deleteLastGap();
            }
            // Only onMaxDurationReached sets startPending, so a pause by the user leaves the
            // segments waiting while a maximum-duration stop goes straight to finishRecording.
            if (startPending) {
                startPending = false;
                if (TextUtils.isEmpty(source)) {
                    source = "auto";
                }
                finishRecording();
            }
        }

        @Override
        public void onProgress(final long duration) {
            // Keeps the lyric line in step with the recorded duration.
            lrcView.updateTime(duration);
        }

        @Override
        public void onMinDurationReached() {
        }

        @Override
        public void onMaxDurationReached() {
            // startPending is set before pauseRecording so it is already true whenever the
            // resulting onStop runs; no pause tip is shown.
            recordBar.finishRecording();
            startPending = true;
            pauseRecording(false);
        }

        @Override
        public void onSegmentsCleared() {
            // With no segments left there is nothing to delete, so the delete controls go away.
            deleteButton.setVisibility(View.GONE);
            deleteText.setVisibility(View.GONE);
        }

        @Override
        public void onFinish(String path) {
            // The snapshots are drained here, so paramStack is empty after a successful combine;
            // popping puts the newest segment first in the array.
            hideLoading();
            JSONArray jsonArray = new JSONArray();
            while (paramStack.size() > 0) {
                jsonArray.put(paramStack.pop());
            }
            MetaDataBuilder.getInstance().putJson("rec-vid", jsonArray);
            NavigationUtils.openDuetEditor(VideoDoubleRecordActivity.this, path, true, "record", 1,
                    mergePath, mergeId, duetAt, duetTag, topicTitle, refer,
                    filterValues.toString(), brightValues.toString(), beautyValues.toString(),
                    facingValues.toString(), effectValues.toString());

            // finishRecording stamped recordStartTime just before combineSegments, so this is the
            // time combining took, reported as process_time.
            long combinedTime = System.currentTimeMillis() - recordStartTime;
            // video_number is the bar's gap count plus one.
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "complete_record", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(),
                    "video_number", (recordBar.getGapSize() + 1), "video_time", recorder.getCurrentDuration(), "process_time",
                    combinedTime, "source", source, "duet", "1", "refer", refer);
        }

        @Override
        public void onFailed(int error) {
            // On a failed combine paramStack is not drained, so the snapshots still match the
            // recorded segments.
            hideLoading();
            Toast.makeText(activityContext, R.string.lf_ugc_record_combine_failed, Toast
                    .LENGTH_SHORT).show();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_error", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(),
                    "video_number", (recordBar.getGapSize() + 1), "video_time", recorder.getCurrentDuration(), "combine_error",
                    error, "source", source, "duet", "1", "refer", refer);

        }

        @Override
        public void onError(int error) {
            // Recording errors are only logged; the UI is left as it is.
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_error", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(),
                    "video_number", (recordBar.getGapSize() + 1), "video_time", recorder.getCurrentDuration(), "record_error",
                    error, "source", source, "duet", "1", "refer", refer);
        }

    };

    /**
     * Reads the merge video's size and duration, shrinks the preview height to the duet ratio,
     * centres the sticker hint inside it, and swaps the sticker panel for a merge video outside
     * the ratio window; any exception is logged and the defaults stay.
     */
    private void adjustPreviewSize() {
        try {
            VideoDurationReader reader = new VideoDurationReader(mergePath);
            int vw = reader.getWidth(), vh = reader.getHeight();
            videoDuration = reader.getDuration();

            int sw = DisplayUtil.getScreenWidth(activityContext);
            int sh = DisplayUtil.getScreenHeight(activityContext);
            int[] previewSize = calcPreviewSize(sw, sh, vw, vh);

            // Only the height is applied; a height of 0 leaves the layout as it was.
            if (previewSize[1] > 0) {
                RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                previewParams.height = previewSize[1];
                previewView.setLayoutParams(previewParams);

                // 调整贴纸按钮
                int minWidth = DisplayUtil.dipToPx(this, 120);

                // （原屏幕宽一半 - 按钮最小宽）* 0.5
                RelativeLayout.LayoutParams emojiParams = (RelativeLayout.LayoutParams) emojiContainer.getLayoutParams();
                // For a 1080-pixel-wide screen and a 360-pixel minimum this gives (540 - 360) / 2
                // = 90.
                emojiParams.leftMargin = ((sw / 2 - minWidth) / 2);
                // Centres the hint vertically in the preview: top 0, preview 960 and hint 200 give
                // a top margin of 380.
                emojiParams.topMargin = previewParams.topMargin
                        + (previewParams.height - emojiParams.height) / 2;
                // An anchor of 0 removes the horizontal-centring rule, so the left margin above
                // takes effect.
                emojiParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                emojiContainer.setLayoutParams(emojiParams);
            }

            // A merge video outside the ratio window, or with zero size, replaces the sticker
            // panel built in initViews. The new panel is built with 1 instead of 10,
            // and the listener must be set again on it.
            if (!isDuetRatio(vw, vh)) {
                pasterBoard.destroy();
                pasterBoard = new PasterPanel(this,
                        findViewById(R.id.ugc_edit_paster_board), 1);
                pasterBoard.setListener(pasterListener);
            }
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    /**
     * Fits the screen to a ratio of twice the video width over its height, shrinking only one
     * side; a 1080x1920 screen with a 540x960 video gives ratio 1.125 and returns [1080, 960].
     */
    private int[] calcPreviewSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        int[] previewSize = new int[2];
        previewSize[0] = 0;
        previewSize[1] = 0;
        float screenRatio = screenWidth / (float) screenHeight;
        float videoRatio = (videoWidth * 2) / (float) videoHeight;
        // Ratios within 0.001 count as equal and the full screen size is returned unchanged.
        if (Math.abs(screenRatio - videoRatio) > 0.001f) {
            if (screenRatio > videoRatio) {
                // A wider screen keeps its height and narrows: 1080x1920 with a 200x960 video
                // gives ratio about 0.417 and a width of 800.
                screenWidth = (int) (screenHeight * videoRatio);
            } else {
                // A zero video height with a nonzero width makes the ratio infinite, so this
                // yields a height of 0 and adjustPreviewSize skips the layout change.
                screenHeight = (int) (screenWidth / videoRatio);
            }
        }
        previewSize[0] = screenWidth;
        previewSize[1] = screenHeight;
        return previewSize;
    }

    private boolean isDuetRatio(int w, int h) {
        // A zero width or height returns false; otherwise height over width must be within 0.2 of
        // the constant, so 600x1000 (about 1.667) passes and 600x1200 (2.0) does not.
        return (w != 0 && h != 0) && (Math.abs(h / (double) w - 1.7777777910232544) >= 0 &&
                Math.abs(h / (double) w - 1.7777777910232544) < 0.2);
    }

    /**
     * Time of the last detected face, or of the last time the hint was shown; 0 means neither has
     * happened yet.
     */
    private long lastFaceTime = 0;

    /**
     * Empties the cache directories and the media library's temp files at the start of each
     * recording session.
     */
    private void cleanTempFiles() {
        StorageUtils2.clearAllCacheDirs(activityContext);
        FileUtil.deleteAllTempFiles(activityContext);
    }

    /**
     * Runs only when a recorder exists; the merge video's cover is loaded asynchronously, blurred
     * at 480x854 with a colour overlay on the UI thread, and set as the backdrop.
     */
    private void loadBackground() {
        if (recorder != null) {
            CoverLoader.getInstance().loadCoverAsync(mergePath, new CoverLoader.Callback2() {
                @Override
                public void onBitmap(final Bitmap bitmap) {
                    // A null cover leaves the backdrop unchanged.
                    if (bitmap != null) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BitmapDrawable drawable = new BitmapDrawable(
                                            StackBlur.blurWithColor(bitmap, 10, 480, 854, 0x80000000)
                                    );
                                    backgroundView.setBackgroundDrawable(drawable);
                                }
                            });
                        } catch (Exception e) {
                            Logger.logTaggedWithThrowable(this, "error", e);
                            // If posting the blurred cover throws, a flat grey 480x854 bitmap is
                            // blurred and used instead.
                            final Bitmap fallback = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_4444);
                            fallback.eraseColor(0xffe7e7e7);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backgroundView.setBackgroundDrawable(new BitmapDrawable(
                                            StackBlur.blur(fallback, 30, 480, 854)));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Back and close go through here: nothing happens while recording, and otherwise the first
     * open panel is closed, or the quit dialog appears if something is recorded, or the activity
     * finishes when nothing is.
     */
    private void handleQuit() {
        if (recorder != null && recorder.isRecording()) {
            return;
        }
        // The filter panel takes priority; its own hide callback brings the controls back.
        if (filterView.isShowing()) {
            filterView.dismiss(true);
        } else {
            tipBubble.hideTapTip();
            tipBubble.hidePauseTip();
            tipBubble.hideLightTip();
            if (pasterBoard.isShowing()) {
                pasterBoard.hide();
            } else if (recordBar.getCurrentTime() > 0) {
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_quit_record", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "record_time", recordBar.getCurrentTime(), "duet", "1", "refer", refer, "source", source);
                // Confirming deletes every segment and finishes; the other callbacks only log, and
                // onKey returns false so back still closes the dialog.
                activityHelper.showKeyConfirmDialog(getString(R.string.ugc_record_quit_tips),
                        getString(R.string.ugc_record_quit_confirm),
                        getString(R.string.ugc_record_quit_cancel),
                        new DialogManager.ShowKeyCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Analytics.getInstance().logEvent("ugc_video_generate", "action", "blank_quit_record", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source);
                            }

                            @Override
                            public void onShow(DialogInterface dialog) {

                            }

                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK &&
                                        event.getAction() == KeyEvent.ACTION_DOWN) {
                                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "press_back_quit_record", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source);
                                }
                                return false;
                            }

                            @Override
                            public void onPositive() {
                                deleteAllClips();
                                finish();
                                Analytics.getInstance().logEvent("ugc_video_generate", "action", "quit_record", "duet", "1", "refer", refer, "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "source", source);
                            }

                            @Override
                            public void onNegative() {
                                Analytics.getInstance().logEvent("ugc_video_generate", "action", "cancel_quit_record", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source);
                            }

                            @Override
                            public void onCheckChanged(boolean isAlog) {

                            }
                        }
                );
            } else {
                // With nothing recorded, Falcon is released before finishing without asking.
                releaseFalcon();
                finish();
            }
        }
    }


    /**
     * Flips the merge-audio mix and the switch's selected state to match, but only before anything
     * is recorded; once getCurrentDuration is above 0 the click changes nothing.
     */
    private void toggleAudio(ImageView imageView) {
        if (recorder != null) {
            if (recorder.getCurrentDuration() > 0) {
                return;
            } else if (recorder.getNeedAudioMix()) {
                // The switch shows the mix state: turning the mix off clears the selection,
                // turning it on sets it.
                imageView.setSelected(false);
                recorder.setNeedAudioMix(false);
            } else {
                imageView.setSelected(true);
                recorder.setNeedAudioMix(true);
            }
        }
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_record_audio", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source, "statue", recorder.getNeedAudioMix() ? 1 : 0);
    }

    private void toggleFlash() {
        // Acts only when the camera is not the front one. After switchCamera, the button's
        // selected state mirrors recorder.isCameraRunning(), the same value the event reports.
        if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (recorder != null) {
                recorder.switchCamera();
                if (recorder.isCameraRunning()) {
                    lightButton.setSelected(true);
                } else {
                    lightButton.setSelected(false);
                }
            }
            // The light tip is hidden after any flash tap while a back camera is active.
            tipBubble.hideLightTip();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_flash_light", "uid",
                    ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source, "statue", recorder.isCameraRunning() ? 1 : 0);
        }
    }

    private void toggleBeauty() {
        // The new state is the inverse of recorder.isBeautyEnabled(). It is saved under the same
        // key initRecorder reads.
        boolean last = recorder.isBeautyEnabled();
        beautyOn = !last;
        if (last) {
            recorder.setBeautyEnabled(beautyOn);
            beautyButton.setSelected(!beautyOn);
        } else {
            recorder.setBeautyEnabled(beautyOn);
            beautyButton.setSelected(!beautyOn);
        }
        // Saved so the next session's initRecorder restores the same beauty state.
        SharedPrefsHelper.putBoolean("pre_key_last_beauty", beautyOn);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "switch_beauty", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source, "beauty_status", last ? 0 : 1);
    }

    /**
     * Flips cameraFacing between 1 and 0, saves it, shows the flash button only for 0, resets its
     * selection and restarts the preview.
     */
    private void switchCamera() {
        if (VideoRecordActivity.isFastClick()) {
            return;
        }
        if (cameraFacing == 1) {
            cameraFacing = 0;
            SharedPrefsHelper.putInt("pre_key_last_camera", cameraFacing);
            switchCameraButton.setSelected(true);
            lightButton.setVisibility(View.VISIBLE);
        } else {
            cameraFacing = 1;
            SharedPrefsHelper.putInt("pre_key_last_camera", cameraFacing);
            switchCameraButton.setSelected(false);
            lightButton.setVisibility(View.GONE);
        }
        // The flash selection resets on every switch, so the button starts unselected on the new
        // camera.
        lightButton.setSelected(false);
        recorder.startPreview();
        // camera_status reports the new facing value.
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "switch_camera", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source, "camera_status", cameraFacing);
    }

    /**
     * The controls fade out while the filter panel animates in; filterListener.onHideStart fades
     * them back.
     */
    private void openFilter() {
        hideControls();
        filterView.animateLayout();
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "filter_choose_click", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "source", source, "duet", "1", "refer", refer, "type", "record");
    }

    /**
     * Asks before discarding everything; on confirm the bar animates back and the segments are
     * deleted only when that animation finishes.
     */
    private void confirmDelete() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_delete_record", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "record_time", recordBar.getCurrentTime(), "duet", "1", "refer", refer, "source", source);
        activityHelper.showConfirmDialog(activityContext.getString(R.string.ugc_double_record_start_over_tips),
                activityContext.getString(R.string.ugc_double_record_start_over),
                activityContext.getString(R.string.ugc_record_quit_cancel),
                new DialogManager.ActionListener() {

                    @Override
                    public void onNegative() {
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cancel_delete_record", "uid",
                                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "refer", refer, "source", source);
                    }

                    @Override
                    public void onPositive() {
                        recordBar.animateToLastGap(true, new RecordTimeBar.RecordListener() {
                            @Override
                            public void onFinished() {
                                deleteAllClips();
                            }
                        });
                        // The pause tip is hidden right away instead of waiting for the animation.
                        tipBubble.hidePauseTip();
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_click", "duet", "1", "refer", refer, "source", source, "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid());
                    }

                    @Override
                    public void onCheckChanged(boolean isAlog) {

                    }
                });
    }

    /**
     * Each pass removes the last recorder segment, the last bar gap and the top snapshot together,
     * keeping the three in step.
     */
    private void deleteAllClips() {
        List<RecordSegment> segments = recorder.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            recorder.deleteLastSegment();
            recordBar.deleteLastGap();
            // The size check keeps pop from throwing when there are fewer snapshots than segments.
            if (paramStack.size() > 0) {
                paramStack.pop();
            }
        }
    }

    /**
     * The record bar's progress comes straight from the recorder's current duration.
     */
    private RoundRecordTimeBar.TimeSource recordTimeSource = new RoundRecordTimeBar.TimeSource() {

        @Override
        public long getTime() {
            return recorder.getCurrentDuration();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Only initFalcon is timed, and the cost is logged only on the first resume because
        // falconInited is then set.
        long start = System.currentTimeMillis();
        initFalcon();
        if (!falconInited) {
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "init_falcon_cost",
                    "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "cost", Long.toString(System.currentTimeMillis() - start));
            falconInited = true;
        }
        // onPause released Falcon and cleared hasEffect, so the stored sticker is sent again and
        // hasEffect recomputed from effectPath.
        applyEffect(effectPath, effectName);
    }

    @Override
    public void onPause() {
        // A running segment is paused without the pause tip before the activity leaves the
        // foreground.
        if (recorder != null && recorder.isRecording()) {
            pauseRecording(false);
        }
        tipBubble.hideLightTip();
        // Falcon is released on every pause and set up again by onResume.
        releaseFalcon();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            try {
                // Any exception from releasing the recorder is swallowed so the rest of teardown
                // still runs.
                recorder.release();
            } catch (Exception e) {
            }
        }
        if (previewView != null) {
            previewView.onResume();
        }
        // loadingDialog is set to null right after hideLoading posts its cancel, and showLoading
        // checks for null.
        hideLoading();
        loadingDialog = null;
        pasterBoard.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open more board is closed first; only a second back press reaches handleQuit.
        if (moreBoard.isShowing()) {
            moreBoard.dismiss();
            return;
        }
        handleQuit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK is passed back to the caller and this screen closes; any
        // other result discards all segments so recording starts over.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                deleteAllClips();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Filter choices take effect in the recorder at once and reach the snapshot at the next
     * segment start.
     */
    private FilterView.FilterViewListener filterListener = new FilterView.FilterViewListener() {

        @Override
        public void onHideStart() {
            showControls();
            // filter_status reports the index of the filter in force when the panel starts hiding.
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "choose_filter", "uid",
                    ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "source", source, "type", "record", "duet", "1", "refer",
                    refer, "filter_status", filterType.getIndex());
        }

        @Override
        public void onFilterSelected(FilterItem filter) {
            filterType = filter.type;
            recorder.setFilter(filterType);
        }

    };

    /**
     * Posted to recordBar so its location and size are measured; the tip sits at the bar's
     * horizontal centre, a sixth of its height above its top, e.g. top 1600 and height 180 give y
     * 1570.
     */
    private void showTapTipDelayed() {
        if (recorder != null) {
            recordBar.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    recordBar.getLocationInWindow(location);
                    int x = location[0] + recordBar.getMeasuredWidth() / 2;
                    int y = location[1] - recordBar.getMeasuredHeight() / 6;
                    tipBubble.showTapTip(rootView, x, y);
                }
            });
        }
    }

    /**
     * Uses the same anchor as the tap tip, computed at once because the bar is already laid out
     * when a pause happens.
     */
    private void showPauseTip() {
        int[] location = new int[2];
        recordBar.getLocationInWindow(location);
        int x = location[0] + recordBar.getMeasuredWidth() / 2;
        int y = location[1] - recordBar.getMeasuredHeight() / 6;
        tipBubble.showPauseTip(rootView, x, y);
    }

    /**
     * 录制-隐藏界面元素（收缩动画）
     */
    private void hideControls() {
        if (hideAnimation == null) {
            hideAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.ugc_alpha_hide);
            hideAnimation.setFillAfter(true);
        }
        // The sticker hint is hidden along with the controls, and the pause tip fades with them.
        emojiContainer.setVisibility(View.GONE);
        contentView.startAnimation(hideAnimation);
        tipBubble.hideTapTip();
        tipBubble.hideLightTip();
        tipBubble.startPauseTipAnimation(hideAnimation);
    }

    /**
     * 暂停-显示界面元素（展开动画）
     */
    private void showControls() {
        if (showAnimation == null) {
            showAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.ugc_alpha_show);
            showAnimation.setFillAfter(true);
        }
        // The pause tip fades back only when something is recorded; otherwise the tap tip is
        // hidden.
        if (recordBar.getCurrentTime() > 0) {
            tipBubble.startPauseTipAnimation(showAnimation);
        } else {
            tipBubble.hideTapTip();
        }
        contentView.startAnimation(showAnimation);
    }

    /**
     * 开始录制前的准备动作
     * 1.检查是否超过最长时间
     */
    private void startRecording() {
        // At maximum duration the tap does nothing, so no snapshot is pushed and no segment
        // starts.
        if (recorder.isMaxDurationReached()) {
            return;
        }
        tipBubble.hideTapTip();
        tipBubble.hidePauseTip();

        // The layout switches to recording before the recorder starts.
        enterRecordingMode();

        // 确保裁剪点和时长设置完好
        recorder.setSourcePath(null);
        recorder.setStartPosition(0);
        recorder.setMusicMode(false);
        recorder.setSpeed(1);
        recorder.startRecording();

        // 开始录制，设置时间条状态，并且将参数压栈记录
        recordBar.setMinTime(0);
        recordBar.setMaxTime(recorder.getMaxRecordDuration());
        // One snapshot per segment is pushed, so paramStack stays in step with the recorder's
        // segments and deleteAllClips can pop them together.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("filter", filterType.getIndex());
            jsonObject.put("beauty", beautyOn ? "1" : "0");
            jsonObject.put("speed", 1.0);
            jsonObject.put("face_effect", TextUtils.isEmpty(effectName) ? "" : effectName);
            // This may still be -1; onBrightness fills it in at the next reading.
            jsonObject.put("bright", brightness);
            jsonObject.put("facing", cameraFacing);
        } catch (JSONException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        paramStack.push(jsonObject);

        // Nothing is added while no reading exists; onBrightness adds the value later when it
        // completes the snapshot.
        if (brightness != -1) {
            if (brightValues.length() > 0) {
                brightValues.append(",");
            }
            brightValues.append(brightness);
        }
        // Each builder gets a comma before every entry but the first, so filter indices 0 then 3
        // give "0,3".
        if (filterValues.length() > 0) {
            filterValues.append(",");
        }
        filterValues.append(filterType.getIndex());
        if (effectValues.length() > 0) {
            effectValues.append(",");
        }
        // A segment with no sticker still adds an empty entry, so stickers x, none, y give "x,,y".
        effectValues.append(TextUtils.isEmpty(effectName) ? "" : effectName);
        if (beautyValues.length() > 0) {
            beautyValues.append(",");
        }
        beautyValues.append(beautyOn ? "1" : "0");
        if (facingValues.length() > 0) {
            facingValues.append(",");
        }
        facingValues.append(cameraFacing);

        long currentTime = System.currentTimeMillis();
        // pause_time is -1 before any pause, otherwise the milliseconds since the last
        // pauseRecording.
        long pauseTime = lastPauseTime == -1 ? -1 : (currentTime - lastPauseTime);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "start_record", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "pause_time", pauseTime, "source", source,
                "refer", refer);
    }

    /**
     * 暂停录制
     *
     * @param withPauseTip 是否展示暂停气泡
     */
    private void pauseRecording(boolean withPauseTip) {
        // Controls come back first, the optional tip is placed, then the recorder pauses and the
        // time is stamped for the next start_record event.
        exitRecordingMode();
        if (withPauseTip) {
            showPauseTip();
        }
        recorder.pauseRecording();
        lastPauseTime = System.currentTimeMillis();
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "pause_record", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "duet", "1", "source", source, "refer", refer);
    }

    /**
     * 切换进入录制状态的画面布局
     */
    private void enterRecordingMode() {
        // While recording, title bar, filter, sticker and delete controls are hidden; the lyric
        // bar shows only when lyrics are loaded.
        recordBar.setSelected(true);
        titleBar.setVisibility(View.GONE);
        filterButton.setVisibility(View.GONE);
        if (lrcPath != null && lrcReady) {
            lrcBar.setVisibility(View.VISIBLE);
        }
        pasterButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        deleteText.setVisibility(View.GONE);
        tipBubble.hideLightTip();
    }

    /**
     * 切换到退出录制状态的画面布局
     */
    private void exitRecordingMode() {
        recordBar.setSelected(false);
        titleBar.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        lrcBar.setVisibility(View.GONE);
        pasterButton.setVisibility(View.VISIBLE);
        // The delete controls stay hidden here too; recordStateListener.onStop shows them once the
        // recorder has stopped.
        deleteButton.setVisibility(View.GONE);
        deleteText.setVisibility(View.GONE);
    }

    /**
     * 结束录制
     * 1.弹出loading窗口
     * 2.拼接视频
     */
    private void finishRecording() {
        // Stamped before combineSegments so onFinish can report how long combining took; onFinish
        // and onFailed both hide the loading dialog.
        recordStartTime = System.currentTimeMillis();
        recorder.combineSegments();
        showLoading();
    }

    private void showLoading() {
        // The null check covers calls after onDestroy has cleared the dialog.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // The cancel is posted through getHandler instead of run inline, and checks that the
        // dialog is still present and showing.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any click is ignored when VideoRecordActivity.isFastClick() reports true.
        if (VideoRecordActivity.isFastClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.ugc_record_close) {
            // Most actions close the more board first; the sticker button and the mix switch do
            // not.
            dismissMoreBoard();
            handleQuit();
        } else if (id == R.id.mix_sound_switcher) {
            toggleAudio((ImageView) v);
        } else if (id == R.id.ugc_record_open_light) {
            dismissMoreBoard();
            toggleFlash();
        } else if (id == R.id.ugc_record_btn_beauty) {
            dismissMoreBoard();
            toggleBeauty();
        } else if (id == R.id.ugc_record_switch_camera) {
            dismissMoreBoard();
            switchCamera();
        } else if (id == R.id.ugc_record_btn_filter) {
            dismissMoreBoard();
            openFilter();
        } else if (id == R.id.ugc_record_delete_btn) {
            dismissMoreBoard();
            confirmDelete();
        } else if (id == R.id.ugc_record_start) {
            dismissMoreBoard();
            onRecordClick();
        } else if (id == R.id.ugc_record_more_down) {
            expandMoreBoard();
        } else if (id == R.id.ugc_record_more_up) {
            dismissMoreBoard();
        } else if (id == R.id.ugc_record_btn_paster) {
            onPasterClick();
        }
    }

    /**
     * Controls fade out while the sticker panel shows; pasterListener.onHideStart fades them back.
     */
    private void onPasterClick() {
        hideControls();
        pasterBoard.show();
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "paster_choose_click", "uid",
                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "source", source, "refer", refer, "duet", "1", "type", "3d");
    }

    /**
     * A tap while recording pauses with the pause tip; otherwise recording starts either after the
     * board's countdown, when it is above 0, or at once.
     */
    private void onRecordClick() {
        if (recorder.isRecording()) {
            pauseRecording(true);
        } else {
            if (moreBoard.getCountdown() > 0) {
                startCountdown();
            } else {
                startRecording();
            }
        }
    }

    /**
     * Set after the first resume so the Falcon init cost is logged only once.
     */
    private boolean falconInited = false;

    /**
     * Sets up Falcon, routes every camera texture through FalconManager.processTexture at
     * RecordManager's size, and runs face detection on frames to show or hide the sticker hint.
     */
    private void initFalcon() {
        FalconManager.init(BaseApplication.getAppContext());
        FalconManager.setEventListener(falconListener);
        RecordManager.getInstance().setTransformer(new RecordManager.Transformer() {
            @Override
            public int transform(int texture) {
                return FalconManager.processTexture(RecordManager.getInstance()
                        .getWidth(), RecordManager.getInstance().getHeight(), texture);
            }
        });
        RecordManager.getInstance().setFrameCallback(new RecordManager.FrameCallback() {
            @Override
            public void onFrame(byte[] data, int width, int height, int rotation) {
                // Detection runs only when a sticker is applied and Falcon reports the effect
                // active; otherwise the hint is hidden.
                if (hasEffect && FalconManager.getEffectState().isActive()) {
                    DetectResult result = FalconManager.detectFaces(data, width, height, rotation);
                    if (result != null && result.faceCount > 0) {
                        // 检测到脸，时间跟过去500ms算一次
                        emojiContainer.setVisibility(View.GONE);
                        // Seeing a face restarts the 500 ms window, so the hint stays hidden while
                        // faces keep appearing.
                        lastFaceTime = System.currentTimeMillis();
                        if (!faceReported) {
                            Analytics.getInstance().logEvent("ugc_video_generate", "action", "detect_face_succ",
                                    "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "name", effectName,
                                    "camera_status", cameraFacing);
                            faceReported = true; // 仅报一次就够了
                        }
                    } else {
                        // 没有检测到脸，超过500ms后显示提示
                        boolean isTimeout = false;
                        // With a last face at 1000 ms, a faceless frame at 1300 shows nothing and
                        // one at 1500 shows the hint and resets the window to 1500.
                        if (lastFaceTime == 0 || (System.currentTimeMillis() - lastFaceTime) >= 500) {
                            isTimeout = true;
                        }
                        if (isTimeout) {
                            emojiContainer.setVisibility(View.VISIBLE);
                            lastFaceTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    emojiContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reacts to Falcon events by level: level 4097 logs set_effect when a sticker name is set, and
     * level 8193 logs effect_error with the message; other levels are ignored.
     */
    EventSink falconListener = new EventSink() {
        @Override
        public void dispatch(int level, int code, String message, Object data) {
            switch (level) {
                case 4097:
                    if (!TextUtils.isEmpty(effectName)) {
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "set_effect", "uid",
                                ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "refer", refer, "name", effectName, "duet",
                                "1", "code", code);
                    }
                    break;
                case 8193:
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "effect_error", "uid",
                            ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "refer", refer, "name", effectName, "duet", "1",  "info", message, "code", code);
                    if (level == -234881022) {
                        throw new RuntimeException("GL error duet " + code + " " +
                                message);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void releaseFalcon() {
        // 先停止获取新的回调
        RecordManager.getInstance().setTransformer(null);
        RecordManager.getInstance().setFrameCallback(null);
        // hasEffect stays false until applyEffect runs again in onResume.
        hasEffect = false;
        // 销毁放到GL线程去做
        previewView.queueRender(new Runnable() {
            @Override
            public void run() {
                // The pipeline is released first, then the listener is removed, then Falcon itself
                // is released, all on the render thread.
                FalconManager.releasePipeline();

                FalconManager.setEventListener(null);
                FalconManager.release();
            }
        });
    }

    /**
     * The down arrow turns 180 degrees and fades to 0.1 over 300 ms, then resets and hides; the up
     * arrow fades in; each stays disabled until its animation ends so taps cannot start a second
     * run.
     */
    private void expandMoreBoard() {
        moreDownButton.animate().rotation(180)
                .alpha(0.1f)
                .setDuration(300)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        moreDownButton.setRotation(0);
                        moreDownButton.setVisibility(View.GONE);
                        moreDownButton.setEnabled(true);
                    }
                })
                .start();
        moreDownButton.setEnabled(false);

        moreUpButton.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        moreUpButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        moreUpButton.setEnabled(true);
                    }
                })
                .start();
        moreUpButton.setEnabled(false);

        // 排版
        moreBoard.showMixSound();
        moreBoard.show();
    }

    /**
     * Mirror of expandMoreBoard, run from the board's onDismissing callback: the up arrow turns
     * and hides while the down arrow fades back in.
     */
    private void collapseMoreBoard() {
        moreUpButton.animate().rotation(-180)
                .alpha(0.1f)
                .setDuration(300)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        moreUpButton.setRotation(0);
                        moreUpButton.setVisibility(View.GONE);
                        moreUpButton.setEnabled(true);
                    }
                })
                .start();

        moreDownButton.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        moreDownButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        moreDownButton.setEnabled(true);
                    }
                })
                .start();
        // Both arrows are disabled here and each is re-enabled by its own animation-end listener.
        moreDownButton.setEnabled(false);
        moreUpButton.setEnabled(false);
    }

    /**
     * Title and bottom controls are hidden and tips cleared while the countdown runs; the
     * callbacks in showCountdown bring the controls back.
     */
    private void startCountdown() {
        titleBar.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        tipBubble.hidePauseTip();
        tipBubble.hideTapTip();
        showCountdown(moreBoard.getCountdown());
    }

    private void restoreControls() {
        titleBar.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The countdown overlay spans the full width (-1 is MATCH_PARENT) and the preview's height,
     * placed just below the title bar.
     */
    private void showCountdown(int count) {
        CountdownParams params = new CountdownParams();
        params.activity = this;
        params.maxCount = count;
        params.container = rootView;
        params.scaleEndSize = 4;

        params.layoutParams = new FrameLayout.LayoutParams(-1, previewView.getHeight());
        params.layoutParams.topMargin = titleBar.getHeight();
        params.callback = new CountdownView.CountdownCallback() {
            @Override
            public void onCountdownFinish() {
                // Recording does not start if the activity is already finishing when the countdown
                // ends, nor while it is not resumed; then the controls come back for another tap.
                if (!isFinishing()) {
                    restoreControls();
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        startRecording();
                    }
                }
            }
            @Override
            public void onCountdownCancel() {
                // A cancelled countdown only brings the controls back; no segment starts.
                restoreControls();
            }
        };
        getCountdownController().show(params);
    }

    private void dismissMoreBoard() {
        if (moreBoard.isShowing()) {
            moreBoard.dismiss();
        }
    }

    /**
     * Created once on first use and reused for later countdowns.
     */
    private CountdownHelper getCountdownController() {
        if (countdownController == null) {
            countdownController = new CountdownHelper();
        }
        return countdownController;
    }

    /**
     * True only while a non-empty sticker path is applied; releaseFalcon clears it.
     */
    private boolean hasEffect = false;
    /**
     * Set after the first face-detected event for a sticker, and preset to true when no sticker is
     * applied.
     */
    private boolean faceReported;

    private void applyEffect(final String path, final String name) {
        effectPath = path;
        effectName = TextUtils.isEmpty(path) ? "" : name;
        if (!TextUtils.isEmpty(path) && !path.startsWith("assets://")) {
            FalconManager.setEffect("file://" + path);
        } else {
            FalconManager.setEffect(TextUtils.isEmpty(path) ? null : path);
        }
        // Applying a new sticker resets faceReported, so detect_face_succ is logged once per
        // sticker.
        hasEffect = !TextUtils.isEmpty(effectPath);
        // 没有特效时不上报检测到脸
        faceReported = hasEffect ? false : true;
    }
}
