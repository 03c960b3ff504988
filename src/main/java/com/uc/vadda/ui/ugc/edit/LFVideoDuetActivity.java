/*
 * Duet-video edit screen: it previews the recorded clip and lets the user tag, title, filter,
 * sticker and re-cover it, then either saves a draft or processes and posts the video. onCreate
 * reads a saved DraftVideoInfo or the intent extras, builds time-stamped cache, cover and draft
 * paths, then binds views and replays tags, filter, effect and music onto the MagicPlayerView.
 * onActivityResult takes the cover, music, effect and cut results (request codes 1 to 4) and
 * updates the fields that saveDraft and publish read later. Publishing configures a MediaProcessor
 * from the player's effect, music, volumes, filter and a sticker watermark; on completion
 * submitVideo hands a UgcVideoInfo to UgcDraftService and finishes. postState is shared by
 * publish, saveDraft, the login event handler and the processing callbacks.
 */
package com.uc.vadda.ui.ugc.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.MediaProcessor;
import com.garbeto.media.facade.config.SpeedRamp;
import com.garbeto.media.facade.play.MagicPlayerView;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.location.LocationResolver;
import com.uc.vadda.manager.location.LocationService;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.ugc.BitmapCache;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.hashtag.HashtagDeletePermissions;
import com.uc.vadda.ui.ugc.hashtag.HashtagSuggestionDialog;
import com.uc.vadda.ui.ugc.garbeto.FilterItem;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.paster.GsonParser;
import com.uc.vadda.ui.ugc.paster.JsonParser;
import com.uc.vadda.ui.ugc.paster.PasterBitmapUtil;
import com.uc.vadda.ui.ugc.paster.PasterData;
import com.uc.vadda.ui.ugc.paster.PasterDataSource;
import com.uc.vadda.ui.ugc.paster.PasterDescriptor;
import com.uc.vadda.ui.ugc.paster.StickerModel;
import com.uc.vadda.ui.ugc.paster.PasterManager;
import com.uc.vadda.ui.ugc.paster.PasterPanel;
import com.uc.vadda.ui.ugc.paster.StickerContainer;
import com.uc.vadda.ui.ugc.paster.StickerDelegate;
import com.uc.vadda.ui.ugc.paster.PasterGestureHelper;
import com.uc.vadda.ui.ugc.paster.StickerItem;
import com.uc.vadda.ui.ugc.paster.StickerGestureListener;
import com.uc.vadda.ui.ugc.paster.StickerRotateListener;
import com.uc.vadda.ui.ugc.paster.StickerScaleListener;
import com.uc.vadda.ui.ugc.widget.FilterView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.FlowLayout;
import com.uc.vadda.widgets.SuggestionEditView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 二螺实现
 */
public class LFVideoDuetActivity extends BaseEventBusFragmentActivity implements StickerItem.StickerListener, StickerItem.OnRemoveListener, StickerItem.TouchFilter {

    /**
     * Post states: NONE is idle, SAVE means a draft save is running, PUBLISH means publishing was
     * asked for (possibly waiting on login), and POST_VIDEO means processing has started.
     * publish() returns early once POST_VIDEO is set. hideSaving() and a processing run that
     * errors or is cancelled reset the state to NONE.
     */
    private static final int POST_STATE_NONE = 0;
    private static final int POST_STATE_SAVE = 1;
    private static final int POST_STATE_PUBLISH = 2;
    private static final int POST_STATE_POST_VIDEO = 3;

    /**
     * Effect codes come from the effect picker under key_param_effect_type and are stored in the
     * draft; applyEffect maps each one to a player call, and a value other than these four changes
     * nothing there.
     */
    private static final int EFFECT_TYPE_NONE = 0;
    private static final int EFFECT_TYPE_REPEAT = 1;
    private static final int EFFECT_TYPE_REVERSED = 2;
    private static final int EFFECT_TYPE_SLOW = 3;

    /**
     * Loaded from the "draft_video" parcelable when the screen opens from a draft, otherwise
     * created fresh with source set to the "from" extra. saveDraft fills it, saveDraftFiles reads
     * and writes its fileSaved flag, and submitVideo removes it from UgcDraftService.
     */
    private DraftVideoInfo draftInfo;

    private Context context;
    private MagicPlayerView playerView;
    private ImageView blurBackground;
    private View bottomBar;
    private FrameLayout stickerLayoutParent;

    private View addTrendsView;
    private ViewGroup topButtons;
    private FlowLayout tagsContainer;//话题容器
    private FlowLayout duetTagsContainer;//二螺icon
    private ImageView editTitleButton;

    private ImageView coverBlurImage;
    private RoundedImageView coverImage;
    private View coverBorder;

    private ImageView backButton;
    private TextView postButton;
    private ImageView pasterButton;

    private FilterView filterView;
    private ProgressBar saveProgress;

    private TextView titleView;
    private FrameLayout pasterDeleteRegion;
    private StickerContainer stickerContainer;

    private Dialog titleDialog;

    /**
     * Video that is played and processed. The cut screen's result replaces it, and onDestroy
     * deletes it when deleteSourceFlag is set.
     */
    private String localVideoPath;
    /**
     * Processing output, sent as the post's video: the video directory plus this session's suffix,
     * e.g. <videoDir>/<millis>.vcache.
     */
    private String videoCachePath;
    /**
     * Cover path given to the post; submitVideo copies coverCachePath here just before saving the
     * UgcVideoInfo.
     */
    private String coverImageCachePath;
    /**
     * PNG of the sticker layer that chooseCover writes for the cover picker. It is deleted when a
     * new cover comes back and in deleteTempFiles.
     */
    private String tempPasterPath;
    /**
     * Working cover image. It is filled from the draft image in onCreate, by the cover picker, or
     * by UgcDraftService.loadCover, and later copied to draftImagePath and coverImageCachePath.
     */
    private String coverCachePath;
    /**
     * For a draft this is the same path as localVideoPath, so saveDraftFiles skips the video copy
     * and the draft is edited in place.
     */
    private String draftPath;
    private String draftImagePath;
    private String mergeVideoPath;
    private String fromSource;
    private String referSource;
    private String topicTitle;
    private FilterType filterType = FilterType.NONE;
    private JsonParser jsonParser = new GsonParser();
    /**
     * Chooses the tag limit used by addTagView, restoreTags and addTag: 2 tags when true, 3 when
     * false. onCreate sets it to false.
     */
    private boolean duetAtFlag = false;
    /**
     * Tag text from the intent; restoreTags adds it, without its leading "#", only when it starts
     * with "#".
     */
    private String duetTagItem;
    private String duetAtItem;
    private long editStartTime = 0;
    /**
     * -1 means no background music id; sent with the post and stored in the draft.
     */
    private int musicId = -1;
    private String musicTitle;
    private String musicThumbnail;
    private long musicStartTime;
    private long musicEndTime;
    /**
     * Tab id from the music picker, defaulting to -2 when the extra is absent; the music_type
     * analytics value is derived from it.
     */
    private int musicTab;
    /**
     * Volume of the clip's own audio. It is set to 0 when a picked music arrives while
     * recordWithMusic is true.
     */
    private float audioVolume = 1.0f; // 视频音量
    private float musicVolume = 1.0f; // 音乐音量
    private String musicPath;
    private boolean recordWithMusic;
    /**
     * True only when the cover picker returned an image time; sent with the post and saved in the
     * draft.
     */
    private boolean selfCoverImage;
    private long coverImageTime;
    /**
     * Playback position returned by the cover picker and handed back to it on the next
     * chooseCover.
     */
    private float coverCurrentTime;
    /**
     * When true, onDestroy deletes the source video and the sticker capture. New sessions read it
     * from the intent, drafts start false, and a cut result overwrites it.
     */
    private boolean deleteSourceFlag;
    private String mergeVideoId;
    /**
     * Current effect code; applyEffect plays it and saveDraft stores it.
     */
    private int effectType = EFFECT_TYPE_NONE;
    private PasterManager pasterManager;
    private HashtagSuggestionDialog hashTagHelper;
    /**
     * Recording settings read from the intent for new videos only and forwarded unchanged to the
     * post in submitVideo.
     */
    private String recordFilterIndexes;
    private String recordBrightness;
    private String recordBeauty;
    private String recordCameraFace;
    private String recordFaceEffect;
    /**
     * Created by startProcessing on the first post and reused on later posts; released in
     * onDestroy.
     */
    private MediaProcessor videoProcessor;


    /**
     * Start points for the repeat and slow effects; -1 means unset, and applyEffect then clears
     * effects instead of adding one.
     */
    private int repeatEffectPoint = -1;
    private int slowEffectPoint = -1;

    /**
     * Shared with publish, saveDraft, onUserEventMainThread, hideSaving and processListener.
     */
    private int postState = POST_STATE_NONE;

    /**
     * Set from the cut screen's result and sent with the post.
     */
    private boolean isCutted = false;
    /**
     * Set when updateCoverImage had no bitmap and fell back to a placeholder; sent with the post.
     */
    private boolean coverError = false;

    /**
     * Stays true until submitVideo finishes; onDestroy logs the exit_record event only while it is
     * true.
     */
    private boolean shouldCleanTemp = true;
    /**
     * Time of the last post tap that got past the debounce; publish drops taps within 800 ms of
     * it.
     */
    private long lastPostTime;
    /**
     * Bubble state returned by the cover picker, or null; submitVideo fills the cover text, bubble
     * and bubble type fields from it.
     */
    private BubbleState bubbleState;
    // 已添加的tag列表
    private List<String> tagList = new ArrayList<>();
    /**
     * Despite the names, these decide whether the topic tag and the duet tag get a delete button;
     * bindViews reads them from HashtagDeletePermissions.
     */
    private boolean showTitleHintFlag = true;
    private boolean showTagHintFlag = true;


    /**
     * Window features have to be requested before super.onCreate and setContentView, because
     * requestWindowFeature fails once the content view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lf_activity_video_preview_duet);

        context = this;
        editStartTime = System.currentTimeMillis();

        // Key/value pairs are recorded on the shared MetaDataBuilder singleton, here and after
        // each picker result or post.
        MetaDataBuilder.getInstance().putValue("key_desc_parent_transcode", "edit-trans");
        fromSource = getIntent().getStringExtra("from");
        // A draft restores from the parcelable in the "bundle" extra. localVideoPath and draftPath
        // get the same file, so the draft's video is reused in place.
        if ("draft".equals(fromSource)) {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            draftInfo = bundle.getParcelable("draft_video");
            if (draftInfo != null) {
                topicTitle = draftInfo.topicTitle;
                localVideoPath = draftInfo.path;
                draftPath = draftInfo.path;
                draftImagePath = draftInfo.imagePath;
                selfCoverImage = draftInfo.selfCoverImage;
                coverImageTime = draftInfo.imageTime;
                deleteSourceFlag = false;
                recordWithMusic = draftInfo.recordWithMusic;
                musicThumbnail = draftInfo.musicThumbnail;
                musicTitle = draftInfo.musicTitle;
                audioVolume = draftInfo.audioVolume;
                musicVolume = draftInfo.musicVolume;
                longitude = draftInfo.longitude;
                latitude = draftInfo.latitude;
            }
        } else {
            draftInfo = new DraftVideoInfo();
            draftInfo.source = fromSource;
            // A new session takes music, topic, source video and duet data from the intent; -1 is
            // the default music id.
            musicId = getIntent().getIntExtra("music_id", -1);
            musicTitle = getIntent().getStringExtra("music_title");
            musicThumbnail = getIntent().getStringExtra("music_thumbnail");
            recordWithMusic = getIntent().getBooleanExtra("record_with_music", false); // 是否采用选择的音乐作为录制音乐
            topicTitle = getIntent().getStringExtra("topic_title");
            // A topic passed as "#dance" is stored as "dance"; restoreTags later shows it as a
            // tag.
            if (!TextUtils.isEmpty(topicTitle) && topicTitle.startsWith("#")) {
                topicTitle = topicTitle.substring(1);
            }
            localVideoPath = getIntent().getStringExtra("localPath");
            deleteSourceFlag = getIntent().getBooleanExtra("delete", false);
            draftInfo.recordWithMusic = recordWithMusic;
            mergeVideoId = getIntent().getStringExtra("merge_id");
            mergeVideoPath = getIntent().getStringExtra("merge_path");
            duetAtItem = getIntent().getStringExtra("duet_at_item");
            duetTagItem = getIntent().getStringExtra("duet_tag_item");

            duetAtFlag = false;

            recordFilterIndexes = getIntent().getStringExtra("record_filter_indexes");
            recordBrightness = getIntent().getStringExtra("record_brightness");
            recordBeauty = getIntent().getStringExtra("record_beauty");
            recordCameraFace = getIntent().getStringExtra("record_camera_face");
            recordFaceEffect = getIntent().getStringExtra("record_face_effect");
        }
        referSource = getIntent().getStringExtra("refer");

        // One suffix ties this session's generated files together, e.g. "/<millis>" yields
        // <videoDir>/<millis>.vcache, <videoDir>/<millis>.icache and <draftDir>/<millis>.vdraft.
        String timeSuffix = File.separator + String.valueOf(System.currentTimeMillis());
        videoCachePath = ServiceLocator.get(UgcDraftService.class).getVideoDir() + timeSuffix + ".vcache";
        coverImageCachePath = ServiceLocator.get(UgcDraftService.class).getVideoDir() + timeSuffix + ".icache";
        // coverCachePath and tempPasterPath are built from getUserId() plus the suffix rather than
        // from a directory.
        coverCachePath = ServiceLocator.get(UgcDraftService.class).getUserId() + timeSuffix + ".icache";

        // A draft keeps its own video and image paths; a new session gets fresh draft paths under
        // the draft directory.
        if (TextUtils.isEmpty(draftPath)) {
            draftPath = ServiceLocator.get(UgcDraftService.class).getDraftDirectory() + timeSuffix + ".vdraft";
        }
        if (TextUtils.isEmpty(draftImagePath)) {
            draftImagePath = ServiceLocator.get(UgcDraftService.class).getDraftDirectory() + timeSuffix + ".icache";
        } else {
            // An existing draft image is copied into coverCachePath, so loadCoverImage finds a
            // non-empty file and decodes it instead of extracting a new cover.
            FileUtils.copyFile(draftImagePath, coverCachePath);
        }

        tempPasterPath = ServiceLocator.get(UgcDraftService.class).getUserId() + timeSuffix + ".temppaster";

        // App and device identifiers are stored under the "base" metadata group.
        MetaDataBuilder.getInstance().putNested("base", "appver", AppConfig.readValue("appver"));
        MetaDataBuilder.getInstance().putNested("base", "appid", AppConfig.readValue("appid"));
        MetaDataBuilder.getInstance().putNested("base", "brand-model-api", Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT);
        MetaDataBuilder.getInstance().putNested("base", "sdk-cof", "20180529095206-tags/lf_v1.0.4-08f614b");

        // Order matters: bindViews creates playerView, pasterBoard, pasterManager and the tag
        // containers, which the listeners, restoreDraft and loadCoverImage then use.
        bindViews();
        bindClickListeners();

        restoreDraft();
        loadLocation();
        loadCoverImage();
        initHashTagInput();

        Analytics.getInstance().logEvent("ugc_video", "action", "post_page_show", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "type", "edit", "duet","1", "refer", referSource);
    }

    /**
     * Configures the hashtag dialog that addTag opens: at most 24 characters, one matcher for
     * empty input and one for non-empty input, and every character other than an ASCII letter,
     * digit or underscore stripped while typing.
     */
    private void initHashTagInput() {
        hashTagHelper = new HashtagSuggestionDialog(this, "video_duet");
        final SuggestionEditView suggestView = hashTagHelper.getSuggestionView();
        suggestView.setMaxEditChars(24);
        suggestView.setKeywordPicker(new SuggestionEditView.KeywordFormatter() {
            @Override
            public String format(String origin) {
                if (TextUtils.isEmpty(origin)) {
                    return null;
                }
                return origin;
            }
        });

        // Matches one character outside letters, digits and underscore; for example "my tag!"
        // becomes "mytag".
        final String HASHTAG_PATTERN = "[^0-9a-zA-Z\\_]";
        suggestView.addMatcher(new SuggestionEditView.KeywordMatcher() {
                                   @Override
                                   public boolean matches(String content) {
                                       return TextUtils.isEmpty(content);
                                   }
                               },
                1);

        suggestView.addMatcher(new SuggestionEditView.KeywordMatcher() {
                                   @Override
                                   public boolean matches(String content) {
                                       return !TextUtils.isEmpty(content);
                                   }
                               },
                2);

        suggestView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                if (!TextUtils.isEmpty(keyword)) {
                    Pattern pattern = Pattern.compile(HASHTAG_PATTERN);
                    Matcher matcher = pattern.matcher(keyword);
                    // Text is rewritten only when something was removed. setText fires this
                    // watcher again, but that second pass finds no match, so it stops there.
                    if (matcher.find()) {
                        String result = matcher.replaceAll("");
                        suggestView.getEditText().setText(result);
                        // Puts the cursor back at the end of the cleaned text and keeps focus on
                        // the field.
                        suggestView.getEditText().setSelection(result.length());
                        suggestView.getEditText().requestFocus();
                    }
                }
            }
        });

        suggestView.setSuggestItemClickListener(new SuggestionEditView.ItemClickListener() {
            // Logs which suggestion was picked, then closes the dialog; addTag's dismiss listener
            // receives the resulting text.
            @Override
            public void onItemClick(UGCSearchEntity item) {
                Analytics.getInstance().logEvent("ugc_sugg_hash_tag", "page", "video_duet", "from", fromSource, "recommend", item.hidden, "module", item.desc, "tag", item.getKeyword(), "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
                hashTagHelper.dismiss();
            }
        });
    }

    /**
     * Points the player at localVideoPath. It is called from onResume and after a cut, and
     * failures are only logged so the screen stays open.
     */
    public void loadVideo() {
        try {
            playerView.setDataSource(localVideoPath);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    @Override
    protected void onResume() {
        // The video is reloaded on every resume because onPause stops the player.
        loadVideo();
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

    /**
     * Closes the progress dialog, releases the processor and player, removes temp files when the
     * source is marked for deletion, and destroys the sticker panel.
     */
    @Override
    protected void onDestroy() {
        dismissProcessing();
        if (videoProcessor != null) {
            videoProcessor.release();
        }

        try {
            playerView.release();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }

        if (deleteSourceFlag) {
            deleteTempFiles();
        }
        pasterBoard.destroy();

        if (shouldCleanTemp) {
            Analytics.getInstance().logEvent("ugc_video", "action", "exit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", referSource, "duet", "1", "page", "edit");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The picker writes the chosen cover into coverCachePath, handed over in chooseCover, so
        // it is decoded from there in a TaskScheduler task. The old sticker capture is deleted,
        // and a result without a bubble state clears the stored one.
        if (requestCode == 1) { // cover picker
            switch (resultCode) {
                case RESULT_OK:
                    selfCoverImage = intent.hasExtra("key_param_image_time");
                    coverImageTime = intent.getLongExtra("key_param_image_time", 0);
                    coverCurrentTime = intent.getFloatExtra("key_param_cover_current", 0);
                    MetaDataBuilder.getInstance().putJson("edt-cover", String.valueOf(coverImageTime));
                    FileUtils.deleteFile(new File(tempPasterPath));
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(coverCachePath);
                            updateCoverImage(bitmap);
                        }
                    });

                    if (intent.hasExtra("key_param_bubble_state")) {
                        bubbleState = (BubbleState) intent.getSerializableExtra("key_param_bubble_state");
                    } else {
                        bubbleState = null;
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 2) { // music picker
            switch (resultCode) {
                // Only RESULT_OK changes anything. The analytics music type maps tabs -2 and -5 to
                // 2, tabs -3 and -6 to 3 and any other tab to 1; for example tab 7 gives 1.
                case RESULT_OK:
                    musicPath = intent.getStringExtra("music_path");
                    musicStartTime = intent.getIntExtra("music_start_time", 0);
                    musicEndTime = intent.getIntExtra("music_end_time", 0);
                    musicThumbnail = intent.getStringExtra("music_thumbnail");
                    musicTitle = intent.getStringExtra("music_title");
                    musicTab = intent.getIntExtra("key_tab_id", -2);
                    musicId = intent.getIntExtra("music_id", -1);

                    int musicType;
                    if (musicTab == -2 || musicTab == -5) {
                        musicType = 2;
                    } else if (musicTab == -3 || musicTab == -6) {
                        musicType = 3;
                    } else {
                        musicType = 1;
                    }
                    // If applyMusic throws, add_music_fail is logged, but the music fields above
                    // stay set, so draft saving and processing still use them.
                    try {
                        applyMusic();
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_succ", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "type", "edit", "duet", "1", "music_title", musicTitle, "music_type", musicType, "music_id", musicId);
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable(this, "error", e);
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "type", "edit", "duet", "1", "music_title", musicTitle, "music_type", musicType, "music_id", musicId);

                    }
                    // With recordWithMusic the clip's own audio is muted so only the music plays;
                    // musicVolume is reapplied unchanged.
                    if (recordWithMusic) {
                        audioVolume = 0.f;
                        if (playerView != null) {
                            playerView.setVolume(audioVolume);
                            playerView.setMusicVolume(musicVolume);
                        }
                    }
                    // Metadata failures are ignored so they cannot cancel the music change.
                    try {
                        MetaDataBuilder.getInstance().putNested("edt-music", "st", musicStartTime);
                        MetaDataBuilder.getInstance().putNested("edt-music", "et", musicEndTime);
                        MetaDataBuilder.getInstance().putNested("edt-music", "id", musicId);
                        MetaDataBuilder.getInstance().putNested("edt-music", "tabId", musicTab);
                        MetaDataBuilder.getInstance().putNested("edt-music", "title", musicTitle);
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 3) { // effects
            switch (resultCode) {
                case RESULT_OK:
                    // Points default to -1, which makes applyEffect clear a repeat or slow effect.
                    // The metadata records "type:repeat:slow", e.g. "3:-1:40" for a slow effect
                    // starting at 40.
                    effectType = intent.getIntExtra("key_param_effect_type", 0);
                    repeatEffectPoint = intent.getIntExtra("key_param_repeat_point", -1);
                    slowEffectPoint = intent.getIntExtra("key_param_slow_point", -1);
                    applyEffect(effectType);
                    MetaDataBuilder.getInstance().putJson("edt-eff", effectType + ":" + repeatEffectPoint + ":" + slowEffectPoint);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 4) { // video cut
            switch (resultCode) {
                case RESULT_OK:
                    // A cut produces a new source file, so fileSaved is reset and the next draft
                    // save copies the video again before it is reloaded.
                    isCutted = intent.getBooleanExtra("is_cutted", false);
                    deleteSourceFlag = intent.getBooleanExtra("delete", false);
                    localVideoPath = intent.getStringExtra("localPath");
                    draftInfo.fileSaved = false;
                    loadVideo();
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Every result, whatever its request code, is also forwarded to LoginManager's callback
        // manager.
        LoginManager.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * After a login event, re-enters publish or saveDraft according to which of them set postState
     * before showing the login screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        if (event.getUserMsg() == UserEvent.MSG_USER_LOGIN) {
            if (postState == POST_STATE_PUBLISH) {
                publish();
            } else if (postState == POST_STATE_SAVE) {
                saveDraft();
            }
        }
    }

    /**
     * Passes the clip path and its start and end times to the player so the preview plays with the
     * chosen music.
     */
    private void applyMusic() {
        playerView.setMusicClip(musicPath, musicStartTime, musicEndTime);
        String thumbnailUri;
        if (musicTab == -2) {
            thumbnailUri = Uri.fromFile(new File(musicThumbnail)).toString();
        } else {
            thumbnailUri = musicThumbnail;
        }
    }

    private void bindViews() {
        blurBackground = (ImageView) findViewById(R.id.ugc_duet_blur_bg);

        playerView = (MagicPlayerView) findViewById(R.id.playerView);
        playerView.setBackgroundColor(Color.TRANSPARENT);
        playerView.setDisplayType(1);
        backButton = (ImageView) findViewById(R.id.btnBack);

        editTitleButton = (ImageView)findViewById(R.id.btnEditTitle);
        coverBlurImage = (ImageView) findViewById(R.id.ugc_edit_video_cover_image_blur);
        coverImage = (RoundedImageView) findViewById(R.id.ugc_edit_video_cover_image_preview);
        // Darkens the cover preview with a 30% black color filter.
        coverImage.setColorFilter(getResources().getColor(R.color.qupai_black_opacity_30pct));

        coverBorder = findViewById(R.id.ugc_edit_video_cover_border);
        filterView = (FilterView) findViewById(R.id.ugc_record_filterview);

        saveProgress = (ProgressBar) findViewById(R.id.progressSave);
        postButton = (TextView) findViewById(R.id.ugc_edit_post);

        titleView = (TextView) findViewById(R.id.ugc_duet_video_title);

        addTrendsView = findViewById(R.id.ugc_edit_add_trends);
        topButtons = (ViewGroup) findViewById(R.id.top_buttons);

        tagsContainer = (FlowLayout) findViewById(R.id.ugc_edit_tags_container);
        tagsContainer.setHorizontalSpacing(DensityUtil.dpToPx(context, 4));
        tagsContainer.setVerticalSpacing(DensityUtil.dpToPx(context, 8));

        duetTagsContainer = (FlowLayout) findViewById(R.id.ugc_duet_tags_container);//二螺icon
        duetTagsContainer.setHorizontalSpacing(DensityUtil.dpToPx(context, 4));
        duetTagsContainer.setVerticalSpacing(DensityUtil.dpToPx(context, 8));

        pasterButton = (ImageView) findViewById(R.id.btnPaster);

        stickerContainer = (StickerContainer) findViewById(R.id.paster_view);
        pasterDeleteRegion = (FrameLayout) findViewById(R.id.paster_delete_region);
        pasterDeleteRegion.setVisibility(View.GONE);

        bottomBar = findViewById(R.id.ugc_duet_edit_bottom);

        // The sticker panel wraps the board view; confirmExit, showStickerBoard and onDestroy rely
        // on it being created here.
        pasterBoard = new PasterPanel(context, findViewById(R.id.ugc_edit_paster_board));

        pasterManager = new PasterManager(new PasterDataSource(jsonParser));
        // getWidth and getHeight return 0 before the first layout pass, so the container size is
        // read 200 ms after it is created.
        stickerContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                pasterManager.setViewSize(stickerContainer.getWidth(), stickerContainer.getHeight());
            }
        }, 200);

        // These flags decide whether the starting topic and duet tags can be deleted.
        showTitleHintFlag = HashtagDeletePermissions.canDeleteTopic();
        showTagHintFlag = HashtagDeletePermissions.canDeleteDuetWith();

        // A blurred frame of the other video (mergeVideoPath) fills the background; the drawable
        // is set through runOnUiThread because the loader returns it in a callback.
        CoverLoader.getInstance().loadCoverAsync(mergeVideoPath, new CoverLoader.Callback2() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                if (bitmap != null) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BitmapDrawable drawable = new BitmapDrawable(StackBlur.blurWithColor(bitmap, 10, 480, 854, 0x80000000));
                                blurBackground.setBackgroundDrawable(drawable);
                            }
                        });
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable(this, "error", e);
                    }
                }

            }
        });
    }

    /**
     * Scales the video height to the display width and only ever enlarges a positive layout
     * height. Example: display width 1080 and a 720x1280 video give refHeight 1080*1280/720 =
     * 1920, so a height of 1600 becomes 1920 while 2000 is kept. match_parent and wrap_content
     * (negative) are left alone.
     */
    private void adjustPlayerHeight(int width, int height) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        int refHeight = (int) ((float) getWindow().getWindowManager().getDefaultDisplay().getWidth() * height / width);
        if (layoutParams.height > 0 && refHeight > layoutParams.height) {
            layoutParams.height = refHeight;
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    playerView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        editTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTitle();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        addTrendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTag();
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCover();
            }
        });

        filterView.setFilterViewListener(filterListener);

        // Each reported video size can enlarge the player through adjustPlayerHeight; layout size
        // changes are ignored.
        playerView.setSizeChangedListener(new MagicPlayerView.SizeChangedListener() {
            @Override
            public void onLayoutSizeChanged(int w, int h) {

            }

            @Override
            public void onVideoSizeChanged(int w, int h) {
                adjustPlayerHeight(w, h);
            }
        });

        pasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerBoard();
            }
        });

        pasterBoard.setListener(pasterBoardListener);
        // currentSticker is still null here. The helpers get the real sticker later through
        // setSelectedSticker and setSticker in onSelected and onPasterSelected.
        stickerTouchHelper = new StickerGestureListener(this, stickerContainer, currentSticker, pasterDeleteRegion, this);
        // Long press is turned off so holding a sticker does not trigger that callback.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, stickerTouchHelper);
        gestureDetector.setIsLongpressEnabled(false);

        scaleListener = new StickerScaleListener(currentSticker, this);
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, scaleListener);

        rotateListener = new StickerRotateListener(currentSticker,this);
        final PasterGestureHelper gestureHelper = new PasterGestureHelper(this, rotateListener);

        // On release or cancel, a sticker dropped while both drag and delete were active brings
        // the bottom bar back, and then the drag helper finishes the gesture. Each event then goes
        // through the three detectors in turn; returning true keeps the container receiving the
        // rest of the gesture.
        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(stickerTouchHelper.getDragEnabled() && stickerTouchHelper.getDeleting()) {
                        showBottomBar();
                    }
                    stickerTouchHelper.handleActionUp();
                }
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                gestureHelper.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Applies the picked filter to the preview at once; publish, saveDraft and chooseCover read
     * filterType later. The event fires when the panel starts hiding, so it reports the final
     * choice.
     */
    private FilterView.FilterViewListener filterListener = new FilterView.FilterViewListener() {
        @Override
        public void onFilterSelected(FilterItem item) {
            filterType = item.type;
            playerView.setFilterType(filterType);
        }

        @Override
        public void onHideStart() {
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "choose_filter", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "type", "edit", "duet", "1","filter_status", filterType.getIndex());
        }
    };

    /**
     * Closes the filter panel first so the two panels are not open together. The bars hidden here
     * come back through pasterBoardListener.onHideStart.
     */
    private void showStickerBoard() {
        if (filterView.isShowing()) {
            filterView.dismiss(true);
        }

        topButtons.setVisibility(View.GONE);
        hideBottomBar();
        pasterBoard.show();
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_sticker", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "duet", "1", "type","edit");
    }

    /**
     * Shorthand for a tag chip without the @ icon.
     */
    private void addTagView(final String text, final FlowLayout layout, final boolean canDelete, boolean addToList) {
        addTagView(text, layout, canDelete, addToList, false);
    }

    /**
     * Inflates a tag chip into layout, with the @ icon when isAt. With addToList, text already in
     * tagList is not added twice, but the chip is still shown.
     */
    private void addTagView(final String text, final FlowLayout layout, final boolean canDelete, boolean addToList, boolean isAt) {
        View view = LayoutInflater.from(context).inflate(R.layout.ugc_video_tag_item, layout, false);
        TextView tagView = (TextView) view.findViewById(R.id.item_desp);
        tagView.setText(text);

        if (isAt) {
            ImageView tagIconView = (ImageView) view.findViewById(R.id.ivTagIcon);
            Drawable drawable = getResources().getDrawable(R.drawable.ugc_video_tag_item_at);
            tagIconView.setImageDrawable(drawable);
        }

        // The delete button takes the tag text from the chip's own text view, removes it from
        // tagList and the layout, re-enables the add button once the count is below the limit, and
        // hides tagsContainer when no tag is left.
        if (canDelete) {// 可以删除
            final ImageView delImageView = (ImageView) view.findViewById(R.id.ivDelIcon);
            delImageView.setVisibility(View.VISIBLE);
            delImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View parent = (View)v.getParent();
                    TextView tv = (TextView)parent.findViewById(R.id.item_desp);
                    String item = tv.getText().toString();
                    tagList.remove(item);
                    layout.removeView(parent);
                    // Example with limit 3: tags a, b and c, and deleting b leaves 2, which is
                    // below 3, so the add button is active again.
                    if (tagList.size() < (duetAtFlag ? 2 : 3)) {
                        addTrendsView.setEnabled(true);
                        addTrendsView.setAlpha(1.0f);
                    }

                    tagsContainer.setVisibility(tagList.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }

        layout.addView(view);

        if (addToList) {
            if (!tagList.contains(text)) {
                tagList.add(text);
            }
        }
    }

    /**
     * Rebuilds the starting tags: the duet tag first, then the topic, each deletable per its
     * permission flag. With both present and a limit of 3 the count is 2, so the add button stays
     * enabled.
     */
    private void restoreTags() {
        if (!TextUtils.isEmpty(duetTagItem) && duetTagItem.startsWith("#")) {
            addTagView(duetTagItem.substring(1), tagsContainer, showTagHintFlag, true);
        }

        if (!TextUtils.isEmpty(topicTitle)) {
            addTagView(topicTitle, tagsContainer, showTitleHintFlag, true);
        }

        if (tagList.size() >= (duetAtFlag ? 2 : 3)) {
            addTrendsView.setEnabled(false);
            addTrendsView.setAlpha(0.3f);
        }

        duetTagsContainer.setVisibility(View.GONE);
    }

    /**
     * Tags and saved volumes are applied for every source; title, filter, effect and music are
     * restored only when the screen opened from a draft. restoreTags runs first so tagList holds
     * the starting tags before the user edits any.
     */
    private void restoreDraft() {
        //话题恢复
        restoreTags();
        if (playerView != null) {
            playerView.setVolume(audioVolume);
            playerView.setMusicVolume(musicVolume);
        }
        if ("draft".equals(fromSource)) {
            titleView.setText(draftInfo.title);
            // A filter index of 0 or less keeps the default filterType.
            if (draftInfo.filterIndex > 0) {
                filterType = FilterType.getFilter(draftInfo.filterIndex);
                playerView.setFilterType(filterType);
                filterView.setSelectPosition(draftInfo.filterIndex);
            }

            // Effect points are copied before applyEffect, since it reads the fields rather than
            // the draft.
            if (draftInfo.effectType > 0) {
                repeatEffectPoint = draftInfo.repeatEffectPoint;
                slowEffectPoint = draftInfo.slowEffectPoint;
                effectType = draftInfo.effectType;
                applyEffect(draftInfo.effectType);
            }

            // Music is restored only when the draft has a music path; applyMusic then hands it to
            // the player.
            if (draftInfo.musicPath != null) {
                musicPath = draftInfo.musicPath;
                musicStartTime = draftInfo.musicStartTime;
                musicEndTime = draftInfo.musicEndTime;
                musicThumbnail = draftInfo.musicThumbnail;
                musicTitle = draftInfo.musicTitle;
                musicTab = draftInfo.musicTab;
                musicId = draftInfo.bgMusicId;
                applyMusic();
            }

            if (draftInfo.pasters != null && draftInfo.pasters.size() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
            }
        }
    }

    /**
     * Drafts set these in onCreate; loadLocation overwrites them when both stored coordinates are
     * present, and they stay 0.0 when neither source has a value.
     */
    private double longitude = 0.0d;
    private double latitude = 0.0d;

    /**
     * Asks LocationService for a location, then in a TaskScheduler task refreshes the resolver and
     * parses the "lon" and "lat" config strings; the coordinates change only when both strings are
     * non-empty.
     */
    private void loadLocation() {
        LocationService.getInstance().getLocationInfo();

        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LocationResolver.getInstance(context).refresh();
                String lon = AppConfig.readValue("lon");
                String lat = AppConfig.readValue("lat");
                if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
                    longitude = Double.valueOf(lon);
                    latitude = Double.valueOf(lat);
                }

            }
        });
    }

    /**
     * A non-empty file at coverCachePath (copied from a draft) is decoded directly. Otherwise
     * UgcDraftService extracts a cover at time 0 from localVideoPath into that path. Both branches
     * wait 500 ms, and a failed extraction calls updateCoverImage(null) so a placeholder is shown.
     */
    private void loadCoverImage() {
        File coverFile = new File(coverCachePath);
        if (coverFile.exists() && coverFile.length() > 0) {
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeFile(coverCachePath);
                    updateCoverImage(bitmap);
                }
            }, 500);
        } else {
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.get(UgcDraftService.class).loadCover(localVideoPath, coverCachePath, 0, false, new UgcCoreImpl.CoverCallback() {
                        @Override
                        public void onCoverReady(final Bitmap bitmap) {
                            TaskScheduler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCoverImage(bitmap);
                                }
                            });
                        }

                        @Override
                        public void onCoverFailed() {
                            TaskScheduler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCoverImage(null);
                                }
                            });
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Fits the cover into an 84 dp box, never narrower or shorter than 48 dp. At density 1, a
     * 1280x720 bitmap gives width 84 and height 84*720/1280 = 47, raised to 48; a 720x1280 bitmap
     * gives height 84 and width 47, raised to 48. Without a bitmap the size is 48x84 dp.
     */
    private void updateCoverImage(Bitmap bitmap) {
        try {
            final int bmWidth = bitmap == null ? DensityUtil.dpToPx(this, 48) : bitmap.getWidth();
            int bmHeight = bitmap == null ? DensityUtil.dpToPx(this, 84) : bitmap.getHeight();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            if (bitmap != null) {
                final int minWidth = DensityUtil.dpToPx(this, 48);
                if (bmWidth > bmHeight) {
                    layoutParams.width = DensityUtil.dpToPx(this, 84);
                    layoutParams.height = layoutParams.width * bmHeight / bmWidth;
                    if (layoutParams.height < minWidth) {
                        layoutParams.height = minWidth;
                    }
                } else {
                    layoutParams.height = DensityUtil.dpToPx(this, 84);
                    layoutParams.width = layoutParams.height * bmWidth / bmHeight;
                    if (layoutParams.width < minWidth) {
                        layoutParams.width = minWidth;
                    }
                }
            } else {
                layoutParams.height = bmHeight;
                layoutParams.width = bmWidth;
            }

            // A null bitmap sets coverError and asks UgcDraftService for a placeholder cover built
            // for coverCachePath; only a real bitmap gets the blurred backdrop.
            if (bitmap == null) {
                coverError = true;
                bitmap = ServiceLocator.get(UgcDraftService.class).createPlaceholderCover(coverCachePath);
            } else {
                BitmapDrawable drawable = new BitmapDrawable(StackBlur.blur(bitmap, 12, 240, 480));
                final BitmapDrawable finalDrawable = drawable;
                // View.post runs the view updates on the UI thread, since the callers reach this
                // method from TaskScheduler tasks.
                coverBlurImage.post(new Runnable() {
                    @Override
                    public void run() {
                        coverBlurImage.setImageDrawable(finalDrawable);
                    }
                });
            }

            final Bitmap finalBitmap = bitmap;
            coverImage.post(new Runnable() {
                @Override
                public void run() {
                    coverImage.setLayoutParams(layoutParams);
                    coverImage.setImageBitmap(finalBitmap);
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * When stickers exist, the sticker layer is captured as PNG into tempPasterPath for the cover
     * picker; capture failures are ignored and the picker opens anyway with coverCachePath, the
     * filter index, bubble state and previous cover times.
     */
    private void chooseCover() {
        try {
            if (!pasterManager.getPasterList().isEmpty()) {
                Bitmap waterBitmap = PasterBitmapUtil.capture(stickerContainer);
                FileUtils.saveBitmap(Bitmap.CompressFormat.PNG, 100, waterBitmap, tempPasterPath);
            }
        } catch (Exception ignored) {
        }
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cover_select_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "duet", "1", "from", fromSource);
        NavigationUtils.openCoverPicker((Activity) context, localVideoPath, coverCachePath, tempPasterPath, filterType.getIndex(), bubbleState, coverImageTime, coverCurrentTime, fromSource, true, true,1);
    }

    /**
     * Synchronized so two quick taps cannot both reach processing. postState is set to PUBLISH
     * before the login check, so onUserEventMainThread can run publish() again after an event with
     * MSG_USER_LOGIN. Once processing starts, the state moves to POST_VIDEO and later calls return at
     * once.
     */
    private synchronized void publish() {
        if (postState == POST_STATE_POST_VIDEO) {
            return;
        }
        postState = POST_STATE_PUBLISH;
        // Without login the state stays PUBLISH and the login screen opens; onUserEventMainThread
        // calls publish again after login.
        if (!LoginManager.isLoggedIn()) {
            LoginManager.showPostVideoLogin((Activity) context);
        } else {
            // Taps less than 800 ms after the last accepted tap are dropped; for example, taps at
            // 0 ms and 500 ms post only once.
            if (System.currentTimeMillis() - lastPostTime < 800) {
                return;
            }

            boolean emptyTitle = StringUtils.isBlank(titleView.getText().toString());

            Analytics.getInstance().logEvent("ugc_video_generate",
                    "action", "click_post_button",
                    "title_status", emptyTitle ? 1 : 0,
                    "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                    "from", fromSource,
                    "login_status", 0,
                    "duet", "1",
                    "refer", referSource);

            lastPostTime = System.currentTimeMillis();

            // The selected sticker is hidden before the sticker layer is captured below.
            if (currentSticker != null && !currentSticker.isDestroyed()) {
                currentSticker.hide();
            }

            // Sticker ids are joined with commas for the post, e.g. ids 12, 7 and 30 give
            // "12,7,30". With no descriptors stickerEffectNames keeps its previous value, which
            // starts as null.
            List<PasterDescriptor> descriptors = pasterManager.getDescriptors();
            if (descriptors != null && descriptors.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < descriptors.size(); i++) {
                    PasterDescriptor descriptor = descriptors.get(i);
                    sb.append(descriptor.sid);
                    if (i != descriptors.size() - 1) {
                        sb.append(",");
                    }
                }
                stickerEffectNames = sb.toString();
            }

            Bitmap waterBitmap = null;
            // The watermark is the captured sticker layer; pasterCount is 1 when a bitmap came
            // back, 0 when the capture returned null, and unchanged when there are no stickers.
            if (!pasterManager.getPasterList().isEmpty()) {
                waterBitmap = PasterBitmapUtil.capture(stickerContainer);
                pasterCount = waterBitmap == null ? 0 : 1;
            }

            // The processor is configured by startProcessing() before processVideo() sets the
            // output and callback and starts the run. processStartTime is the base for the
            // process_time values that processListener reports. The state is set first, so an
            // error reported during start() can reset it.
            postState = POST_STATE_POST_VIDEO;
            processStartTime = System.currentTimeMillis();
            startProcessing(waterBitmap);
            processVideo(videoCachePath);
            MetaDataBuilder.getInstance().putJson("edt-filter", String.valueOf(filterType.getIndex()));
        }
    }

    /**
     * Makes the write_title event log only on the first title edit of this screen.
     */
    private boolean titleEdited;
    private void editTitle() {
        if (!titleEdited) {
            titleEdited = true;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "write_title", "from", fromSource, "duet", "1", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
        }
        topButtons.setVisibility(View.GONE);

        String title = titleView.getText().toString();
        // The hint string is treated as no title, so the dialog opens empty rather than with the
        // hint as editable text.
        showTitleInput(TextUtils.isEmpty(title)
                || getResources().getString(R.string.ugc_release_input_title_hint).equals(title) ? "" : title,
                new TitleInputCallback() {
            @Override
            public void onTitleInput(String titleText) {

                // Blank input clears and hides the title view; otherwise it shows the text. The
                // top buttons return either way.
                if (StringUtils.isBlank(titleText)) {
                    titleView.setHint(getResources().getString(R.string.ugc_release_input_title_hint));
                    titleView.setText("");
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(titleText);
                }
                topButtons.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Holds the last measured visible height of the title dialog, not a keyboard height; 0 means
     * nothing has been measured for this show.
     */
    private int keyboardHeight = 0;
    /**
     * Shows one reused fullscreen dialog with the keyboard forced open. The remaining count is 40
     * minus the prefilled length. Tapping the outer container, tapping outside, back, or the
     * keyboard closing all dismiss it, and the dismiss listener hands the trimmed text to the
     * callback.
     */
    private void showTitleInput(String origin, final TitleInputCallback titleInputCallBack) {

        if (titleDialog == null) {
            titleDialog = new AlertDialog.Builder(context, R.style.InputDialogFullscreenNoDim).create();
        }
        titleDialog.setCancelable(true);
        titleDialog.setCanceledOnTouchOutside(true);
        titleDialog.show();
        titleDialog.setContentView(R.layout.ugc_title_input_dialog);
        Window mwindow = titleDialog.getWindow();
        // AlertDialog windows can carry FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard from
        // the dialog; clearing it lets the input box open the keyboard.
        mwindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout dontainer = (RelativeLayout) titleDialog.findViewById(R.id.ugc_title_input_dialog_container);
        final TextView countView = (TextView) titleDialog.findViewById(R.id.ugc_title_input_count);
        final EditText inputBox = (EditText) titleDialog.findViewById(R.id.ugc_title_input_msg);
        if (!StringUtils.isBlank(origin)) {
            inputBox.setText(origin);
            inputBox.setSelection(origin.length());
            // Example: a 12-character title shows 28 as the remaining count.
            countView.setText(String.valueOf(40 - origin.length()));
        }
        inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count uses trimmed text with carriage returns turned into spaces, so leading
                // and trailing spaces are not counted.
                String newText = s.toString().trim().replaceAll("[\\r]"," ");
                countView.setText(String.valueOf(40 - newText.length()));
            }
        });

        dontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleDialog.dismiss();
            }
        });

        // Replaced on each show, so it reads this show's input box and calls this show's callback.
        titleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (titleInputCallBack != null) {
                    String titleText = inputBox.getText().toString().trim();
                    titleInputCallBack.onTitleInput(titleText);
                }
            }
        });

        // Reset so the first layout pass of this show records the starting height.
        keyboardHeight = 0;
        final FrameLayout contentLayout = (FrameLayout) titleDialog.findViewById(android.R.id.content);
        // Detects the keyboard closing: the first layout records the visible height, and when a
        // later height differs, the part of the root below the visible area is compared with a
        // quarter of the root height. With a 1920 px root, a visible height of 1850 leaves 70 <
        // 480 and dismisses; 1100 leaves 820 and stays open.
        contentLayout.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                contentLayout.getChildAt(0).getWindowVisibleDisplayFrame(rect);
                int layoutBottom = rect.bottom - rect.top;
                if (keyboardHeight == 0) {
                    keyboardHeight = layoutBottom;
                } else if (layoutBottom != keyboardHeight) {
                    int heightDiff = contentLayout.getChildAt(0).getRootView().getHeight() - layoutBottom;
                    if (heightDiff < contentLayout.getChildAt(0).getRootView().getHeight() / 4) {
                        titleDialog.dismiss();
                    }
                    keyboardHeight = layoutBottom;
                }
            }
        });
    }

    /**
     * Receives the trimmed title text when the title dialog is dismissed.
     */
    private interface TitleInputCallback {
        void onTitleInput(String titleText);
    }

    /**
     * Returns at once while a save is running. Like publish, a logged-out user is sent to login
     * with postState left at SAVE. Otherwise every editable setting is copied into draftInfo, with
     * the duration taken from the player, before the files are copied.
     */
    private void saveDraft() {
        if (postState == POST_STATE_SAVE) {
            return;
        }
        postState = POST_STATE_SAVE;
        if (!LoginManager.isLoggedIn()) {
            LoginManager.showPostVideoLogin((Activity) context);
        } else {
            draftInfo.path = draftPath;
            draftInfo.title = titleView.getText().toString();
            draftInfo.topicTitle = topicTitle;
            draftInfo.selfCoverImage = selfCoverImage;
            draftInfo.imageTime = coverImageTime;
            draftInfo.imagePath = draftImagePath;
            draftInfo.filterIndex = filterType.getIndex();
            draftInfo.effectType = effectType;
            draftInfo.repeatEffectPoint = repeatEffectPoint;
            draftInfo.slowEffectPoint = slowEffectPoint;
            draftInfo.musicPath = musicPath;
            draftInfo.audioVolume = audioVolume;
            draftInfo.musicVolume = musicVolume;
            draftInfo.musicStartTime = musicStartTime;
            draftInfo.musicEndTime = musicEndTime;
            draftInfo.musicThumbnail = musicThumbnail;
            draftInfo.musicTitle = musicTitle;
            draftInfo.musicTab = musicTab;
            draftInfo.longitude = longitude;
            draftInfo.latitude = latitude;
            draftInfo.bgMusicId = musicId;
            draftInfo.bgMusicTitle = musicTitle;
            draftInfo.duration = playerView.getDuration();
            // The source video is copied to draftPath and the working cover to draftImagePath.
            saveDraftFiles(localVideoPath, draftPath, coverCachePath, draftImagePath);
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_video", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "draft_time", draftInfo.duration, "refer", referSource, "duet", "1", "type","edit");
        }
    }

    /**
     * Back first closes the sticker panel if it is open; otherwise a confirm dialog appears and
     * only its confirm button finishes the screen.
     */
    private void confirmExit() {
        if (pasterBoard.isShowing()) {
            pasterBoard.hide();
        } else {
            activityHelper.showConfirmWithListener(getString(R.string.ugc_double_record_start_over_tips),
                    getString(R.string.ugc_double_record_start_over),
                    getString(R.string.ugc_record_quit_cancel), new DialogManager.ShowKeyCancelListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Analytics.getInstance().logEvent("ugc_video_generate", "action", "exit_duet_show", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "duet", "1");
                        }

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Returning false leaves key handling to the dialog itself.
                            return false;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            Analytics.getInstance().logEvent("ugc_video_generate", "action", "exit_duet_confirm", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "duet", "1");
                            finish();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                        @Override
                        public void onCheckedChanged(boolean isChecked) {

                        }
                    });
        }
    }

    /**
     * Makes the write_tag event log only on the first tag edit.
     */
    private boolean tagEdited;
    /**
     * Opens the hashtag dialog with empty text. On dismiss, text of one character or less is
     * ignored, a duplicate shows a toast, and otherwise a deletable tag is added and the add
     * button is disabled at the limit; e.g. "ab" is added, "a" is not. The bars return either way.
     */
    private void addTag() {
        if (!tagEdited) {
            tagEdited = true;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "write_tag", "from", fromSource, "duet", "1", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
        }
        topButtons.setVisibility(View.GONE);
        hideBottomBar();

        hashTagHelper.show("", new HashtagSuggestionDialog.SuggestionDismissListener() {
            @Override
            public void onDismissed(String text) {
                String tagText = (!TextUtils.isEmpty(text) && text.length() > 1) ? text.trim() : "";
                if (!StringUtils.isBlank(tagText)) {
                    if (tagList.contains(tagText)) {
                        ToastUtil.showShortToast(context, R.string.lf_ugc_edit_tag_exists);
                    } else {
                        tagsContainer.setVisibility(View.VISIBLE);
                        addTagView(tagText, tagsContainer, true, true);
                        if (tagList.size() >= (duetAtFlag ? 2 : 3)) {
                            addTrendsView.setEnabled(false);
                            addTrendsView.setAlpha(0.3f);
                        }
                    }
                }
                topButtons.setVisibility(View.VISIBLE);
                showBottomBar();
            }
        });
    }

    /**
     * Callbacks from the MediaProcessor. onProgress forwards to the dialog on the UI thread. Error
     * and cancel close the dialog and reset postState so the user can post again; completion
     * closes it and submits the video.
     */
    private MediaProcessor.Callback2 processListener = new MediaProcessor.Callback2() {
        @Override
        public void onStart() {
            showProcessing(getString(R.string.ugc_edit_process));
        }

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (processingDialog != null) {
                        processingDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onError() {
            Toast.makeText(context, R.string.lf_ugc_edit_process_error, Toast.LENGTH_SHORT).show();
            dismissProcessing();
            // Resetting to NONE is what lets a later publish tap start processing again.
            postState = POST_STATE_NONE;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_error", "from", fromSource, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "error_msg", "video process error", "duet", "1", "process_time", System.currentTimeMillis() - processStartTime);
        }

        @Override
        public void onCancel() {
            dismissProcessing();
            postState = POST_STATE_NONE;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_error", "from", fromSource, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "error_msg", "video process interrupted", "duet", "1", "process_time", System.currentTimeMillis() - processStartTime);
        }

        @Override
        public void onComplete(String output) {
            dismissProcessing();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_succ", "from", fromSource, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid() , "duet", "1", "process_time", System.currentTimeMillis() - processStartTime);
            submitVideo();
        }
    };

    /**
     * Applies one effect at most: without an effect reverse is disabled; otherwise reverse, then
     * the slow curve, then the repeat ramp are checked in that order and the first present is
     * used. The output size follows the video only when both dimensions are positive, and music,
     * both volumes, the watermark (possibly null) and the filter are set on every call.
     */
    private void startProcessing(Bitmap bitmap) {

        if (videoProcessor == null) {
            videoProcessor = new MediaProcessor(this);
        }

        if (!playerView.hasEffect()) {
            videoProcessor.disableReverse();
        } else if (playerView.isReversed()) {
            videoProcessor.enableReverse();
        } else if (playerView.getSlowEffect() != null) {
            DurationCurve curveAnim = playerView.getSlowEffect();
            videoProcessor.setCurve(curveAnim);
        } else if (playerView.getRepeatEffect() != null) {
            SpeedRamp speedRamp = playerView.getRepeatEffect();
            videoProcessor.setRamp(speedRamp);
        }

        if (playerView.getVideoWidth() > 0 && playerView.getVideoHeight() > 0) {
            videoProcessor.setSize(playerView.getVideoWidth(), playerView.getVideoHeight());
        }

        videoProcessor.setBgMusic(musicPath, musicStartTime, musicEndTime);
        videoProcessor.setVolume(audioVolume);
        videoProcessor.setMusicVolume(musicVolume);
        videoProcessor.setWatermark(bitmap, true);
        videoProcessor.setFilter(filterType);
    }


    /**
     * Must run after startProcessing. It sets the output, callback and source path and then
     * starts; results arrive in processListener.
     */
    private void processVideo(String outputPath) {
        videoProcessor.setOutputPath(outputPath);
        videoProcessor.setCallback(processListener);
        videoProcessor.setSourcePath(localVideoPath);
        videoProcessor.start();
    }

    /**
     * Runs on TaskScheduler. The video is copied at most once per fileSaved cycle, and the cover
     * is copied each time. On failure a destVideo copied from another path is deleted, the next
     * save copies it again, and the draft is not saved. hideSaving always runs at the end, which re-enables the buttons and resets postState.
     */
    private void saveDraftFiles(final String srcVideo, final String destVideo, final String srcCover, final String destCover) {
        if (srcVideo == null || destVideo == null || srcCover == null || destCover == null) {
            return;
        }

        showSaving();
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                try {
                    // After a successful copy fileSaved stays true, so later saves only copy the
                    // cover until a cut resets it.
                    if (!draftInfo.isFileSaved()) {
                        if (!srcVideo.equals(destVideo)) {
                            FileUtils.copyFile(new File(srcVideo), new File(destVideo));
                        }
                        draftInfo.fileSaved = true;
                    }
                    if (!srcCover.equals(destCover)) {
                        FileUtils.copyFile(new File(srcCover), new File(destCover));
                    }
                    saved = true;
                } catch (Exception e) {
                    File file = new File(destVideo);
                    // destVideo is deleted only when it is a separate copy, so a draft edited in
                    // place keeps its own video.
                    if (!srcVideo.equals(destVideo) && file.exists()) {
                        file.delete();
                    }
                    draftInfo.fileSaved = false;
                    saved = false;
                    Toast.makeText(context, R.string.ugc_edit_save_draft_error, Toast.LENGTH_LONG).show();
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_error", "from", fromSource, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", referSource, "type", "edit", "reason", e.getMessage(), "duet", "1", "srcPath", srcVideo, "destPath", destVideo);
                }

                if (saved) {
                    // The draft image's cached entry and BitmapCache are cleared so the new cover
                    // is shown, then the draft record is stored.
                    ImageLoaderManager.removeImageCache(Uri.fromFile(new File(draftInfo.imagePath)).toString());
                    BitmapCache.clear();
                    ServiceLocator.get(UgcDraftService.class).saveDraft(draftInfo);
                    Toast.makeText(context, R.string.ugc_edit_save_draft_succ, Toast.LENGTH_LONG).show();

                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_succ", "from", fromSource, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "draft_time", draftInfo.duration, "type", "edit", "duet", "1", "refer", referSource);
                }
                hideSaving();
            }
        });
    }

    /**
     * REVERSED needs no point. REPEAT and SLOW need their start point and clear every effect when
     * it is -1; for example SLOW with slowEffectPoint 40 sets a DurationCurve starting at 40.
     */
    private void applyEffect(int effectType) {
        switch (effectType) {
            case EFFECT_TYPE_NONE:
                playerView.clearEffects();
                break;
            case EFFECT_TYPE_REPEAT:
                if (repeatEffectPoint != -1) {
                    SpeedRamp speedRamp = new SpeedRamp();
                    speedRamp.setStartPercent(repeatEffectPoint);
                    playerView.setRepeatEffect(speedRamp);
                } else {
                    playerView.clearEffects();
                }
                break;
            case EFFECT_TYPE_REVERSED:
                playerView.playReverse();
                break;
            case EFFECT_TYPE_SLOW:
                if (slowEffectPoint != -1) {
                    DurationCurve curveAnim = new DurationCurve();
                    curveAnim.setStartPercent(slowEffectPoint);
                    playerView.setSlowEffect(curveAnim);
                } else {
                    playerView.clearEffects();
                }
                break;
        }
    }

    /**
     * Created on the first showProcessing and reused; onDestroy closes it through
     * dismissProcessing.
     */
    private LoadingDialog processingDialog;

    /**
     * Runs on the UI thread, so processing callbacks can call it from any thread.
     */
    private void showProcessing(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processingDialog == null) {
                    processingDialog = new LoadingDialog(context, R.style.alert_dialog_full);
                }
                processingDialog.show();
                processingDialog.setMessage(text);
            }
        });
    }

    /**
     * Does nothing when the dialog was never created or is not showing, as when onDestroy runs
     * before any post.
     */
    private void dismissProcessing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processingDialog != null && processingDialog.isShowing()) {
                    processingDialog.cancel();
                }
            }
        });
    }

    /**
     * Post and back stay disabled while draft files are copied; hideSaving enables them again.
     */
    private void showSaving() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postButton.setEnabled(false);
                backButton.setEnabled(false);
                saveProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resetting postState here, on the UI thread, lets saveDraft and publish run again.
     */
    private void hideSaving() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postButton.setEnabled(true);
                backButton.setEnabled(true);
                saveProgress.setVisibility(View.GONE);
                postState = POST_STATE_NONE;
            }
        });
    }


    /**
     * Both deletions happen only when localVideoPath is non-empty; the sticker capture at
     * tempPasterPath is removed inside the same check.
     */
    private void deleteTempFiles() {
        if (!TextUtils.isEmpty(localVideoPath)) {
            File f = new File(localVideoPath);
            if (f.exists()) {
                f.delete();
            }
            f = new File(tempPasterPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Builds the post from the edited state, stores it through UgcDraftService, removes the draft
     * and finishes with RESULT_OK. It returns early without posting when videoCachePath is blank.
     */
    private void submitVideo() {

        if (StringUtils.isBlank(videoCachePath)) {
            Logger.logTagged(this, "video path is empty.");
            return;
        }

        // The hint string counts as no title; any other non-empty title is trimmed.
        final String title = getResources().getString(R.string.ugc_release_input_title_hint).equals(titleView.getText().toString()) ?
                "" : (!TextUtils.isEmpty(titleView.getText().toString())) ? titleView.getText().toString().trim() : titleView.getText().toString();
        String topic = "";
        // Tags a and b become "#a #b ", which is trimmed to "#a #b" for the post.
        for (String tagItem : tagList) {
            topic = topic + "#" + tagItem + " ";
        }

        final UgcVideoInfo postVideo = new UgcVideoInfo();
        postVideo.mFrom = fromSource;
        postVideo.selfCoverImage = selfCoverImage;
        postVideo.coverImageTime = coverImageTime;
        postVideo.coverImagePath = coverImageCachePath;
        postVideo.title = title;
        postVideo.topic = topic.trim();
        postVideo.videoPath = videoCachePath;
        postVideo.duration = playerView.getDuration();
        postVideo.longitude = longitude;
        postVideo.latitude = latitude;
        postVideo.bgMusicId = musicId;
        postVideo.bgMusicTitle = musicTitle;
        postVideo.isCutted = isCutted;
        // Without a bubble state the cover text and bubble are empty and bubbleType is 0.
        postVideo.coverText = bubbleState != null ? bubbleState.fontPath : "";
        postVideo.coverBubble = bubbleState != null ? bubbleState.text : "";
        postVideo.mergeVideoId = mergeVideoId;
        postVideo.timeStayInEditActivity = System.currentTimeMillis() - editStartTime;
        postVideo.filters = recordFilterIndexes;
        postVideo.brightness = recordBrightness;
        postVideo.uid = LoginManager.getCurrentUser().getUid();
        postVideo.ticket = LoginManager.getCurrentUser().getTicket();
        postVideo.bubbleType = bubbleState == null ? 0 : bubbleState.height;
        postVideo.isCoverError = coverError;
        postVideo.recordBeauty = recordBeauty;
        postVideo.cameraFace = recordCameraFace;
        postVideo.faceEffect = recordFaceEffect;
        postVideo.usePaster = pasterCount;
        postVideo.stickerEffect = stickerEffectNames;

        // The File-based copy is tried first; after an IOException the path-based copy is tried,
        // and if that also fails the post uses coverCachePath directly.
        try {
            FileUtils.copyFile(new File(coverCachePath), new File(coverImageCachePath));
        } catch (IOException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
            boolean copied = FileUtils.copyFile(coverCachePath, coverImageCachePath);
            if (!copied) {
                postVideo.coverImagePath = coverCachePath;
            }
        }
        MetaDataBuilder.getInstance().putJson("edt-time", String.valueOf(postVideo.timeStayInEditActivity));

        ServiceLocator.get(UgcDraftService.class).saveUgcVideo(postVideo);
        ServiceLocator.get(UgcDraftService.class).removeDraft(draftInfo);
        // Marks a completed post so onDestroy skips the exit_record event.
        shouldCleanTemp = false;

        setResult(RESULT_OK);
        finish();
    }

    //贴纸相关属性

    private PasterPanel pasterBoard;
    /**
     * Gesture handlers created in bindClickListeners; onSelected and onPasterSelected point them
     * at the current sticker.
     */
    private StickerScaleListener scaleListener;
    private StickerRotateListener rotateListener;
    private StickerGestureListener stickerTouchHelper;
    /**
     * Selected sticker, null until one is added or touched; publish hides it before capturing the
     * sticker layer.
     */
    private StickerItem currentSticker;
    /**
     * Comma-joined sticker ids and the watermark flag, set in publish and sent with the post.
     */
    private String stickerEffectNames;
    private int pasterCount;
    /**
     * Set in publish just before processing starts; processListener reports elapsed time from it.
     */
    private long processStartTime;

    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Each sticker's load listener feeds its loaded data into pasterManager, and the sticker is
     * attached to stickerContainer at once.
     */
    private StickerItem createSticker(StickerDelegate delegate) {
        delegate.setLoadListener(pasterSelectListener);
        StickerItem sticker = new StickerItem(this, stickerContainer, delegate, this);
        sticker.attach();
        return sticker;
    }

    /**
     * Touching a sticker makes it the target of the scale and rotate gestures.
     */
    @Override
    public void onSelected(StickerItem editor) {
        currentSticker = editor;
        scaleListener.setSticker(currentSticker);
        rotateListener.setSticker(currentSticker);
    }

    private PasterPanel.PasterPanelListener pasterBoardListener = new PasterPanel.PasterPanelListener() {
        @Override
        public void onPasterSelected(String dir, String name) {
            // The sticker layer is sized once, for the first sticker: half the display width, full
            // display height, left-aligned.
            if (stickerLayoutParent == null) {
                stickerLayoutParent = (FrameLayout)findViewById(R.id.sticker_layout_parent);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stickerLayoutParent.getLayoutParams();
                lp.width = playerView.getDisplayWidth() / 2;
                lp.height = playerView.getDisplayHeight();
                lp.gravity = Gravity.LEFT;
            }

            // When addPaster returns null, nothing is added, selected or logged.
            StickerDelegate delegate = pasterManager.addPaster(dir);
            if (delegate!=null) {
                delegate.setStartTime(0);
                delegate.setDuration(0);
                StickerItem sticker = createSticker(delegate);

                // The previous sticker is hidden, and then all three gesture handlers switch to
                // the new one.
                if (currentSticker != null && !currentSticker.isDestroyed()) {
                    currentSticker.hide();
                }

                currentSticker = sticker;

                stickerTouchHelper.setSelectedSticker(currentSticker);
                scaleListener.setSticker(currentSticker);
                rotateListener.setSticker(currentSticker);

                Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_sticker", "from", fromSource, "duet", "1", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "name", name);
            }
        }

        // Restores the bars that showStickerBoard hid.
        @Override
        public void onHideStart() {
            topButtons.setVisibility(View.VISIBLE);
            showBottomBar();
        }
    };

    /**
     * Stores each loaded sticker's data in pasterManager.
     */
    private StickerModel.OnPasterLoadedListener pasterSelectListener = new StickerModel.OnPasterLoadedListener() {
        @Override
        public void onLoaded(PasterData data) {
            pasterManager.addPasterData(data);
        }
    };


    @Override
    public boolean canHandle() {
        return false;
    }

    /**
     * Stickers accept touches only while the drag helper allows dragging; false before
     * bindClickListeners creates it.
     */
    @Override
    public boolean canTouch() {
        return stickerTouchHelper!=null?stickerTouchHelper.getDragEnabled():false;
    }
    /**
     * Removes the sticker's delegate from pasterManager, which publish and chooseCover consult,
     * and logs its file path.
     */
    @Override
    public void onRemoved(StickerDelegate descriptor) {
        pasterManager.removePaster(descriptor);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cancel_sticker", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", fromSource, "duet", "1", "path", descriptor.getFilePath());
    }

    /**
     * These listener callbacks are left empty on this screen.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void onChange() {
    }

    @Override
    public void onDragStart() {
    }

    /**
     * Nothing to do when a sticker is let go; the drag helper already handled the drop.
     */
    @Override
    public void onRelease() {
    }

    @Override
    public void onCancel() {
    }
}
