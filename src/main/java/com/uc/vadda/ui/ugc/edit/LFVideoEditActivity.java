/*
 * Edits a recorded, imported or drafted video before it is posted or kept as a draft. onCreate
 * fills the editing state from either a draft parcel or a record parcel, derives output, cover and
 * draft paths from one timestamp suffix, then binds views, restores draft settings and starts
 * loading the location and the cover. Music, filter, effect, sticker, cover, title and tag choices
 * live in fields, are mirrored on the preview player and in the shared MetaDataBuilder instance,
 * and come back from child screens through onActivityResult request codes 1 to 4. Posting renders
 * the edit into a new file through MediaProcessor, whose callback reaches finishWithResult to hand
 * a UgcVideoInfo to the draft service; saving copies the source video and cover into draft paths
 * on a background task. postState ties a login event back to the post or save that asked for
 * login.
 */
package com.uc.vadda.ui.ugc.edit;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.entity.event.UGCVideoDeleteSuccessEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.manager.location.LocationResolver;
import com.uc.vadda.manager.location.LocationService;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.animation.AnimatorEndListener;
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
import com.uc.vadda.ui.ugc.paster.PasterGestureHelper;
import com.uc.vadda.ui.ugc.paster.PasterManager;
import com.uc.vadda.ui.ugc.paster.PasterPanel;
import com.uc.vadda.ui.ugc.paster.StickerContainer;
import com.uc.vadda.ui.ugc.paster.StickerDelegate;
import com.uc.vadda.ui.ugc.paster.StickerGestureListener;
import com.uc.vadda.ui.ugc.paster.StickerItem;
import com.uc.vadda.ui.ugc.paster.StickerModel;
import com.uc.vadda.ui.ugc.paster.StickerRotateListener;
import com.uc.vadda.ui.ugc.paster.StickerScaleListener;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.ui.ugc.widget.FilterView;
import com.uc.vadda.ui.ugc.widget.MusicTextView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.FlowLayout;
import com.uc.vadda.widgets.SuggestionEditView;
import com.uc.vadda.widgets.dialog.MusicPopupDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as sticker listener, removal listener and touch filter for the stickers made in
 * createSticker, and passes itself to the gesture listener, so sticker events land in onSelected,
 * onRemoved, canTouch and the empty callbacks further down.
 */
public class LFVideoEditActivity extends BaseEventBusFragmentActivity implements StickerItem.StickerListener, StickerItem.OnRemoveListener, StickerItem.TouchFilter {
    /**
     * Each flag makes its analytics event fire at most once per activity instance: write_tag on
     * the first tag edit, write_title on the first title edit.
     */
    private boolean tagWriteTracked;
    private boolean titleWriteTracked;
    private ImageView backButton;
    private ImageView musicButton;
    private ImageView filterButton;
    private ImageView pasterButton;
    private ImageView moreUpButton;
    private ImageView moreDownButton;
    private MusicTextView musicTextView;
    /**
     * Cleared while the title or tag input is open; showControls and the input callbacks read it
     * before showing the music title again, so the title does not reappear under an open input.
     */
    private boolean musicTextVisible = true;
    private View savePanel;
    private View effectPanel;
    private View cutPanel;
    private View editPanel;
    private View addTrendsButton;
    private TextView titleText;
    private TextView postButton;
    private FlowLayout tagsContainer;
    /**
     * Created lazily by prepareProcessor on the first post and reused for later posts; onDestroy
     * releases it when it exists.
     */
    private MediaProcessor videoProcessor;
    private ImageView coverPreview;
    private ImageView coverBlur;
    private FilterView filterView;
    private View coverContainer;
    private ViewGroup container;
    /**
     * Where the draft video is stored: a draft's own path when editing a draft, otherwise a new
     * .vdraft path built in onCreate.
     */
    private String draftPath;
    /**
     * Source clip that the player shows and the processor reads; a successful cut (request code 4)
     * replaces it.
     */
    private String videoPath;
    /**
     * Destination file for the processed video; finishWithResult reports this path, not videoPath.
     */
    private String outputVideoPath;
    private DraftVideoInfo draftInfo;
    /**
     * Cover text bubble returned by the cover picker; null means none, and saveDraft stores an
     * empty BubbleState in that case.
     */
    private BubbleState bubbleState;
    private String coverImagePath;
    private float coverPosition;
    /**
     * PNG snapshot of the sticker layer, written before the cover picker opens so the picker
     * receives it, and deleted when the picker returns OK.
     */
    private String tempPasterPath;
    /**
     * Filter index string carried from recording; onFilterSelected overwrites it with the single
     * index of the filter chosen here.
     */
    private String filterIndexes;
    private String brightness;
    private FilterType filterType = FilterType.NONE;
    private String outputCoverPath;
    /**
     * Working copy of the cover: the cover picker and loadCover write into it, saveDraftFiles
     * copies it to the draft cover, and finishWithResult copies it to outputCoverPath.
     */
    private String tempCoverPath;
    /**
     * Topic hashtag without its leading '#'; when present refreshTagViews keeps it at index 0 of
     * tags.
     */
    private String topicTitle;
    private String musicPath;
    private String musicThumbnail;
    private String musicTitle;
    /**
     * -1 means no music id; removeMusic and the music picker's default both use it.
     */
    private int musicId = -1;
    private int musicType = 0;
    private int musicTabId;
    /**
     * Bounds of the chosen music clip; stored as long but read from int extras and passed
     * unchanged to the player, draft and processor.
     */
    private long musicStartTime;
    private long musicEndTime;
    private long coverImageTime;
    /**
     * When true, onDestroy deletes the source clip and the sticker snapshot; drafts set it false
     * so their video survives the screen.
     */
    private boolean shouldDeleteVideo;
    private boolean selfCoverImage = false;
    private MagicPlayerView player;
    private ProgressBar saveProgress;
    private String from;
    private String refer;
    /**
     * When true, the music slider drives the clip's own volume until an edit-time music clip is
     * chosen, after which the original track is muted and the slider drives the clip instead.
     */
    private boolean recordWithMusic;
    private boolean isCoverError = false;
    private long processStartTime = 0;
    private Context context;
    /**
     * Time of the last accepted post tap; postVideo ignores a second tap that comes within 800 ms
     * of it.
     */
    private long lastPostClickTime;
    /**
     * finishWithResult clears it so a successful post does not also log exit_record in onDestroy.
     */
    private boolean shouldLogExit = true;
    /**
     * Original-track and music gains, both starting at full; they are pushed to the player, stored
     * in the draft and given to the processor on post.
     */
    private float audioVolume = 1.0f;
    private float musicVolume = 1.0f;
    /**
     * Music hashtag without '#'; refreshTagViews places it right after the topic in tags.
     */
    private String musicTag;

    /**
     * effectType selects the branch in applyEffect: 0 clears, 1 repeat, 2 reverse, 3 slow. The two
     * points are start percents, and -1 means unset, which makes applyEffect clear effects for
     * types 1 and 3.
     */
    private int effectType = 0;
    private int repeatEffectPoint = -1;
    private int slowEffectPoint = -1;

    /**
     * Start of the editing session, later subtracted from the finish time for
     * timeStayInEditActivity.
     */
    private long editStartTime;
    /**
     * Filled on a background task by loadLocation when stored coordinates exist; otherwise they
     * keep their draft values or 0.
     */
    private double longitude;
    private double latitude;
    /**
     * Set from the cut screen's result and reported in UgcVideoInfo.
     */
    private boolean isCutted = false;

    private EffectWeightController volumeBoard;
    private View musicDownButton;
    private PasterPanel pasterBoard;

    private LoadingDialog loadingDialog;

    /**
     * onUserEventMainThread reads this after a login to resume a post (2) or a save (1);
     * enableButtons puts it back to 0.
     */
    private int postState = 0; //0: idle, 1: save, 2: post, 3: processing
    private StickerContainer stickerContainer;
    private FrameLayout pasterDeleteRegion;

    /**
     * 1 when stickers are used: set when a draft brings stickers and recomputed at post time from
     * whether the sticker snapshot succeeded.
     */
    private int usePaster = 0;
    private JsonParser pasterRenderer = new GsonParser();

    /**
     * Tracks placed stickers; getPasterList decides whether a snapshot is taken and getDescriptors
     * feeds the draft and the sticker id list.
     */
    private PasterManager pasterManager;
    /**
     * Video and layout sizes used by adjustPlayerSize; 0 means not known yet, and the adjustment
     * waits until all four are non-zero.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int layoutWidth = 0;
    private int layoutHeight = 0;

    /**
     * Hashtags in display order: topic first, music tag second, then user tags. refreshTagViews
     * and saveDraft depend on this order, and finishWithResult joins all of them into the topic
     * string.
     */
    private List<String> tags = new ArrayList<>();
    private ViewGroup topButtons;
    /**
     * Set in bindViews from HashtagDeletePermissions; they decide whether the topic and music tag
     * views get a delete icon.
     */
    private boolean titleHintEnabled = true;
    private boolean tagHintEnabled = true;

    /**
     * Found and sized to the player's display size on the first sticker added or restored, then
     * reused.
     */
    private FrameLayout stickerLayoutParent;
    /**
     * Makes adjustPlayerSize act only once, on the first call that has all four sizes.
     */
    private boolean playerSizeApplied = false;

    /**
     * Receives slider changes from the volume board and keeps audioVolume and musicVolume in step
     * with what the player plays.
     */
    private EffectWeightController.WeightListener volumeListener = new EffectWeightController.WeightListener() {
        @Override
        public void onHidden() {

        }

        @Override
        public void onMusicWeightChanged(float weight) {
            // The gains are stored before the player check, so the draft and the processor still
            // see the new value when no player exists.
            musicVolume = weight;
            if (null == player) {
                return;
            }

            // Example: recorded with music, no edit clip, weight 0.4 gives player.setVolume(0.4)
            // and audioVolume 0.4; with an edit clip the original stays at 0 and only the clip
            // goes to 0.4.
            if (recordWithMusic) {
                if (null == musicPath) {//直接设置录音后的声音为合成背景比例
                    player.setVolume(weight);
                    audioVolume = weight;
                } else {
                    audioVolume = 0;
                    player.setMusicVolume(musicVolume);
                    player.setVolume(audioVolume);
                }
            } else {
                // Without recorded music the slider affects only the music clip; the original
                // track has its own slider below.
                player.setMusicVolume(musicVolume);
            }
        }

        @Override
        public void onOriginalWeightChanged(float weight) {
            // Stored first so the value is kept even when the player is null.
            audioVolume = weight;
            if (null != player) {
                player.setVolume(audioVolume);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before any setup so the reported stay time covers the whole screen.
        editStartTime = System.currentTimeMillis();

        // Window features have to be requested before setContentView, so these three calls precede
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lf_activity_video_preview);
        context = this;

        // Tags the metadata of this session as an edit-stage transcode.
        MetaDataBuilder.getInstance().putValue("key_desc_parent_transcode", "edit-trans");

        // from decides which parcel is read: "draft" restores a saved draft, anything else reads
        // the just-recorded or imported clip.
        from = getIntent().getStringExtra("from");
        refer = getIntent().getStringExtra("refer");
        if ("draft".equals(from)) {
            // The 'bundle' extra is expected to hold a 'draft_video' parcel; when that parcel is
            // null every field keeps its default.
            Bundle bundle = getIntent().getBundleExtra("bundle");
            draftInfo = (DraftVideoInfo) bundle.getParcelable("draft_video");

            if (draftInfo != null) {
                topicTitle = draftInfo.topicTitle;
                videoPath = draftInfo.path;
                // draftPath equals the video path here, so saveDraftFiles finds source and
                // destination equal and does not copy the video again.
                draftPath = draftInfo.path;
                coverImagePath = draftInfo.imagePath;
                selfCoverImage = draftInfo.selfCoverImage;
                coverImageTime = draftInfo.imageTime;
                // A draft's video must outlive this screen, so onDestroy is told not to delete it.
                shouldDeleteVideo = false;
                recordWithMusic = draftInfo.recordWithMusic;
                musicThumbnail = draftInfo.musicThumbnail;
                musicTitle = draftInfo.musicTitle;
                if (recordWithMusic) {
                    // A recorded-with-music draft gets its music tag from the music title; an
                    // edit-time clip gets its tag later in restoreDraftState.
                    musicTag = ServiceLocator.get(MusicRepository.class).toMusicTag(musicTitle);
                }
                // Cleared here; restoreDraftState sets it again only when the draft's music file
                // still has content.
                musicPath = null;
                audioVolume = draftInfo.audioVolume;
                musicVolume = draftInfo.musicVolume;
                longitude = draftInfo.longitude;
                latitude = draftInfo.latitude;
                recordMusicType = draftInfo.recordMusicType;

                filterIndexes = draftInfo.filterIndexes;
                brightness = draftInfo.brightness;

                coverPosition = draftInfo.coverPosition;
                bubbleState = draftInfo.bubbleState;

                recordBeauty = draftInfo.recordBeauty;
                cameraFace = draftInfo.cameraFace;
                faceEffect = draftInfo.faceEffect;

                // Only user tags are stored in drafts; refreshTagViews puts the topic and music
                // tag back in front.
                if (null != draftInfo.tags) {
                    Collections.addAll(tags, draftInfo.tags);
                }
                // Restoring the saved snapshot lets metadata from earlier edits carry on into this
                // session.
                if (!TextUtils.isEmpty(draftInfo.metadata)) {
                    MetaDataBuilder.MetaDataSnapshot snapshot = JsonUtils.fromJson(draftInfo.metadata, MetaDataBuilder.MetaDataSnapshot.class);
                    MetaDataBuilder.getInstance().restore(snapshot);
                }
            }
        } else {
            // A fresh draft record whose source remembers where the clip came from;
            // showVolumeBoard and finishWithResult read that source.
            draftInfo = new DraftVideoInfo();
            draftInfo.source = from;

            Bundle bundle = getIntent().getBundleExtra("bundle");
            VideoInfo videoInfo = (VideoInfo) bundle.getParcelable("record_video");
            if (videoInfo != null) {
                videoPath = videoInfo.path;
                shouldDeleteVideo = videoInfo.delete;
                topicTitle = videoInfo.topic;
                // The leading '#' is dropped so the tag list stores bare names, e.g. "#dance"
                // becomes "dance"; finishWithResult adds '#' back.
                if (!TextUtils.isEmpty(topicTitle) && topicTitle.startsWith("#")) {
                    topicTitle = topicTitle.substring(1);
                }
                musicId = videoInfo.musicId;
                recordMusicType = videoInfo.recordMusicType;
                musicAuthor = videoInfo.musicAuthor;
                musicTitle = videoInfo.musicTitle;
                recordWithMusic = videoInfo.recordWithMusic;
                draftInfo.recordWithMusic = recordWithMusic;
                musicTag = videoInfo.musicTag;
                if (!TextUtils.isEmpty(musicTag) && musicTag.startsWith("#")) {
                    musicTag = musicTag.substring(1);
                }
                musicStartTime = videoInfo.musicStartTime;
                filterIndexes = videoInfo.filterIndexes;
                brightness = videoInfo.brightness;
                recordBeauty = videoInfo.recordBeauty;
                cameraFace = videoInfo.cameraFace;
                faceEffect = videoInfo.faceEffect;
            }
        }

        // One millisecond-timestamp suffix names every working file of this session, so with
        // suffix /T the output is videoDir/T.vcache and its cover videoDir/T.icache.
        String suffix = File.separator + String.valueOf(System.currentTimeMillis());
        outputVideoPath = ServiceLocator.get(UgcDraftService.class).getVideoDir() + suffix + ".vcache";
        outputCoverPath = ServiceLocator.get(UgcDraftService.class).getVideoDir() + suffix + ".icache";
        // The working cover path is built from getUserId() plus the same suffix.
        tempCoverPath = ServiceLocator.get(UgcDraftService.class).getUserId() + suffix + ".icache";
        // Only sessions that do not come from a draft get a new draft path.
        if (TextUtils.isEmpty(draftPath)) {
            draftPath = ServiceLocator.get(UgcDraftService.class).getDraftDirectory() + suffix + ".vdraft";
        }

        // With no existing cover a new draft cover path is made; otherwise the draft cover is
        // copied into the working file, so edits touch the draft's cover only when the draft is
        // saved.
        if (TextUtils.isEmpty(coverImagePath)) {
            coverImagePath = ServiceLocator.get(UgcDraftService.class).getDraftDirectory() + suffix + ".icache";
        } else {
            FileUtils.copyFile(coverImagePath, tempCoverPath);
        }
        tempPasterPath = ServiceLocator.get(UgcDraftService.class).getUserId() + suffix + ".temppaster";

        // Device and app identifiers are recorded in the metadata under "base".
        MetaDataBuilder.getInstance().putNested("base", "appver", AppConfig.readValue("appver"));
        MetaDataBuilder.getInstance().putNested("base", "appid", AppConfig.readValue("appid"));
        MetaDataBuilder.getInstance().putNested("base", "brand-model-api", Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT);
        MetaDataBuilder.getInstance().putNested("base", "sdk-cof", "20180529095206-tags/lf_v1.0.4-08f614b");

        // Order matters: views must be bound before listeners are attached, and restoreDraftState
        // uses both the views and the player.
        bindViews();
        bindListeners();

        restoreDraftState();

        // Location and cover loading both continue on scheduled tasks, so onCreate returns before
        // they finish.
        loadLocation();
        loadCover();

        initHashtagInput();

        Analytics.getInstance().logEvent("ugc_video", "action", "post_page_show", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "type", "edit", "refer", refer);
    }

    private HashtagSuggestionDialog hashtagPicker;

    /**
     * Sets up the hashtag dialog used by editTags: input is limited to 24 characters, cut down to
     * letters, digits and underscores while typing, and a picked suggestion is logged before the
     * dialog closes.
     */
    private void initHashtagInput() {
        hashtagPicker = new HashtagSuggestionDialog(this, "video_edit");
        final SuggestionEditView suggestView = hashtagPicker.getSuggestionView();
        suggestView.setMaxEditChars(24);
        // Empty keywords become null; others pass through unchanged.
        suggestView.setKeywordPicker(new SuggestionEditView.KeywordFormatter() {
            @Override
            public String format(String keyword) {
                if (TextUtils.isEmpty(keyword)) {
                    return null;
                }
                return keyword;
            }
        });
        // Two matchers split the input into empty and non-empty, registered under 1 and 2.
        suggestView.addMatcher(new SuggestionEditView.KeywordMatcher() {
            @Override
            public boolean matches(String keyword) {
                return TextUtils.isEmpty(keyword);
            }
        }, 1);
        suggestView.addMatcher(new SuggestionEditView.KeywordMatcher() {
            @Override
            public boolean matches(String keyword) {
                return !TextUtils.isEmpty(keyword);
            }
        }, 2);
        suggestView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                if (!TextUtils.isEmpty(input)) {
                    // Any character outside letters, digits and underscore is removed, e.g. "hi
                    // there!" becomes "hithere". Setting the text runs this watcher again, but the
                    // second pass finds nothing, so it stops.
                    Pattern pattern = Pattern.compile("[^0-9a-zA-Z\\_]");
                    Matcher matcher = pattern.matcher(input);
                    if (matcher.find()) {
                        String text = matcher.replaceAll("");
                        suggestView.getEditText().setText(text);
                        // The cursor moves to the end because setText would otherwise reset the
                        // selection.
                        suggestView.getEditText().setSelection(text.length());
                        suggestView.getEditText().requestFocus();
                    }
                }
            }
        });
        suggestView.setSuggestItemClickListener(new SuggestionEditView.ItemClickListener() {
            @Override
            public void onItemClick(UGCSearchEntity item) {
                Analytics.getInstance().logEvent("ugc_sugg_hash_tag",
                        "page", "video_edit",
                        "from", from,
                        "recommend", item.hidden,
                        "module", item.desc,
                        "tag", item.getKeyword(),
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                );
                hashtagPicker.dismiss();
            }
        });
    }

    /**
     * Setting the source may throw; the exception is logged and the screen stays open without
     * playback.
     */
    public void loadVideo() {
        try {
            player.setDataSource(videoPath);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
    }

    @Override
    protected void onResume() {
        // onPause stops the player, so the source is set again on every resume, including the
        // first.
        loadVideo();
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // Stop failures are logged so the activity still pauses.
            player.stop();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed first so it does not outlive the window.
        hideLoading();
        if (null != videoProcessor) videoProcessor.release();
        try {
            player.release();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        // Deletes the source clip and the sticker snapshot only when the clip was marked
        // temporary.
        if (shouldDeleteVideo) deleteTempFiles();
        pasterBoard.destroy();
        if (shouldLogExit)
            Analytics.getInstance().logEvent("ugc_video", "action", "exit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer, "page", "edit");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While savePanel is disabled, during a draft save, back presses are dropped. Otherwise
        // each press closes one open overlay in this order: volume board, filter view, sticker
        // panel, guide; only with none open does the activity close.
        if (savePanel.isEnabled()) {
            if (volumeBoard.isAnchorVisible()) {
                volumeBoard.hide();
                showControls(true);
            } else if (filterView.isShowing()) {
                filterView.dismiss(true);
                restoreControls();
            } else if (pasterBoard.isShowing()) {
                pasterBoard.hide();
                restoreControls();
            } else if (null != guide) {
                guide.hide(true);
                guide = null;
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the launchers: 1 cover picker, 2 music picker, 3 effect screen, 4
        // video cut.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The cover counts as chosen by the user only when the picker returned an
                    // image time.
                    selfCoverImage = data.hasExtra("key_param_image_time");
                    coverImageTime = data.getLongExtra("key_param_image_time", 0);
                    coverPosition = data.getFloatExtra("key_param_cover_current", 0);
                    MetaDataBuilder.getInstance().putJson("edt-cover", String.valueOf(coverImageTime));

                    // The sticker snapshot was only needed by the picker.
                    FileUtils.deleteFile(new File(tempPasterPath));

                    // The picker has written the new cover into tempCoverPath, so it is decoded
                    // and shown on a scheduled task.
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            showCover(BitmapFactory.decodeFile(tempCoverPath));
                        }
                    });

                    // A result without a bubble clears any earlier one.
                    if (data.hasExtra("key_param_bubble_state")) {
                        bubbleState = (BubbleState) data.getSerializableExtra("key_param_bubble_state");
                    } else {
                        bubbleState = null;
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 2) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    musicPath = data.getStringExtra("music_path");
                    // Read as int extras; default 0 when absent.
                    musicStartTime = data.getIntExtra("music_start_time", 0);
                    musicEndTime = data.getIntExtra("music_end_time", 0);

                    musicThumbnail = data.getStringExtra("music_thumbnail");
                    musicTitle = data.getStringExtra("music_title");
                    musicAuthor = data.getStringExtra("music_author");
                    musicTabId = data.getIntExtra("key_tab_id", -2);
                    musicType = data.getIntExtra("music_type", 0);
                    musicId = data.getIntExtra("music_id", -1);
                    try {
                        // The topic and old music tag are removed so that refreshTagViews can put
                        // the topic back at 0 and the new music tag at 1, keeping the order
                        // saveDraft expects.
                        if (!TextUtils.isEmpty(topicTitle)) {
                            tags.remove(topicTitle);
                        }
                        // The music tag is replaced when a clip is now set or the video was
                        // recorded with music; with neither, the old tag stays.
                        if (recordWithMusic || !TextUtils.isEmpty(musicPath)) {
                            if (!TextUtils.isEmpty(musicTag)) {
                                tags.remove(musicTag);
                            }
                            musicTag = ServiceLocator.get(MusicRepository.class).toMusicTag(musicTitle);
                        }
                        refreshTagViews();
                        applyMusic();
                        // Reached only when the tag refresh and applyMusic did not throw; any
                        // exception logs add_music_fail instead.
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_succ", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit", "music_title", musicTitle, "music_type", musicType, "music_tabid", musicTabId, "music_id", musicId);
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable(this, "error", e);
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit", "music_title", musicTitle, "music_type", musicType, "music_tabid", musicTabId, "music_id", musicId);
                    }
                    // Recorded music plus a new clip mutes the original track, matching
                    // onMusicWeightChanged.
                    if (recordWithMusic) {
                        audioVolume = 0;
                        if (null != player) {
                            player.setVolume(0.0f);
                            player.setMusicVolume(musicVolume);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 3) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    effectType = data.getIntExtra("key_param_effect_type", 0);
                    repeatEffectPoint = data.getIntExtra("key_param_repeat_point", -1);
                    slowEffectPoint = data.getIntExtra("key_param_slow_point", -1);

                    // The effect is applied to the player first; the metadata then stores
                    // "type:repeat:slow", e.g. "3:-1:40".
                    applyEffect(effectType);

                    MetaDataBuilder.getInstance().putJson("edt-eff", effectType + ":" + repeatEffectPoint + ":" + slowEffectPoint);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                isCutted = data.getBooleanExtra("is_cutted", false);
                shouldDeleteVideo = data.getBooleanExtra("delete", false);
                // The cut screen returns the new clip path and whether it is temporary.
                videoPath = data.getStringExtra("localPath");

                // The draft's video copy is now stale, so the next save copies the new clip again.
                draftInfo.fileSaved = false;

                loadVideo();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Every result, whatever its code, is also passed to the login manager's callback manager.
        LoginManager.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resumes the action that opened the login screen: a post when postState is 2, a save when it
     * is 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent userEvent) {
        if (userEvent.getUserMsg() == UserEvent.MSG_USER_LOGIN) {
            if (postState == 2) {
                postVideo();
            } else if (postState == 1) {
                saveDraft();
            }
        }
    }

    /**
     * Hands the current clip to the player (a null path when only recorded music exists), shows
     * the music title and records the clip in metadata; metadata exceptions are swallowed.
     */
    private void applyMusic() {
        player.setMusicClip(musicPath, musicStartTime, musicEndTime);
        musicTextView.setVisibility(View.VISIBLE);
        musicTextView.setMusicTitle(musicTitle);
        try {
            MetaDataBuilder.getInstance().putNested("edt-music", "st", musicStartTime);
            MetaDataBuilder.getInstance().putNested("edt-music", "et", musicEndTime);
            MetaDataBuilder.getInstance().putNested("edt-music", "id", musicId);
            MetaDataBuilder.getInstance().putNested("edt-music", "tabId", musicTabId);
            MetaDataBuilder.getInstance().putNested("edt-music", "title", musicTitle);
            MetaDataBuilder.getInstance().putNested("edt-music", "type", musicType);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up every view and builds the helpers around them; bindListeners and restoreDraftState
     * expect these fields to be set.
     */
    private void bindViews() {
        container = (ViewGroup) findViewById(R.id.container);
        player = (MagicPlayerView) findViewById(R.id.playerView);
        // Color 0 is fully transparent, so views behind the player stay visible.
        player.setBackgroundColor(0);
        musicTextView = (MusicTextView) findViewById(R.id.ugc_edit_music);

        topButtons = (ViewGroup) findViewById(R.id.top_buttons);
        backButton = (ImageView) findViewById(R.id.btnBack);
        musicButton = (ImageView) findViewById(R.id.btnMusic);
        filterButton = (ImageView) findViewById(R.id.btnFilter);
        pasterButton = (ImageView) findViewById(R.id.btnPaster);

        moreUpButton = (ImageView) findViewById(R.id.btnMoreUp);
        moreDownButton = (ImageView) findViewById(R.id.btnMoreDown);

        coverContainer = findViewById(R.id.ugc_edit_cover_container);
        coverBlur = (ImageView) findViewById(R.id.ugc_edit_video_cover_image_blur);
        coverPreview = (ImageView) findViewById(R.id.ugc_edit_video_cover_image_preview);

        deleteDraftButton = (ImageView) findViewById(R.id.btnDelDraft);
        filterView = (FilterView) findViewById(R.id.ugc_record_filterview);

        saveProgress = (ProgressBar) findViewById(R.id.progressSave);
        savePanel = findViewById(R.id.btnSavePanel);
        effectPanel = findViewById(R.id.btnEffectPanel);
        cutPanel = findViewById(R.id.btnCutPanel);
        editPanel = findViewById(R.id.btnEditPanel);

        postButton = (TextView) findViewById(R.id.ugc_edit_post);
        addTrendsButton = findViewById(R.id.ugc_edit_add_trends);
        titleText = (TextView) findViewById(R.id.ugc_edit_video_title);

        stickerContainer = (StickerContainer) findViewById(R.id.paster_view);

        pasterDeleteRegion = (FrameLayout) findViewById(R.id.paster_delete_region);
        pasterDeleteRegion.setVisibility(View.GONE);

        // The volume board and sticker panel are wrapped in controllers; their listeners are
        // attached in bindListeners.
        volumeBoard = new EffectWeightController(context, findViewById(R.id.ugc_edit_music_volume_board));

        musicDownButton = findViewById(R.id.ugc_edit_music_down);
        pasterBoard = new PasterPanel(context, findViewById(R.id.ugc_edit_paster_board));

        pasterManager = new PasterManager(new PasterDataSource(pasterRenderer));
        // The 200 ms delay lets the container be laid out so its width and height are non-zero
        // when given to the sticker manager.
        stickerContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                pasterManager.setViewSize(stickerContainer.getWidth(), stickerContainer.getHeight());
            }
        }, 200);

        tagsContainer = (FlowLayout) findViewById(R.id.ugc_edit_tags_container);
        tagsContainer.setHorizontalSpacing(DensityUtil.dpToPx(context, 4));
        tagsContainer.setVerticalSpacing(DensityUtil.dpToPx(context, 8));

        // Read once here; later permission changes do not affect the tag views of this screen.
        titleHintEnabled = HashtagDeletePermissions.canDeleteTopic();
        tagHintEnabled = HashtagDeletePermissions.canDeleteMusic();
    }

    /**
     * Wires every control; most taps first close the volume board so only one panel is open at a
     * time.
     */
    private void bindListeners() {
        // Tapping empty space in the top bar closes the volume board.
        topButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVolumeBoard();
            }
        });

        musicDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVolumeBoard();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVolumeBoard();
                finish();
            }
        });
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMusicButtonClick();
            }
        });
        cutPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoCut();
            }
        });
        editPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTitle();
            }
        });

        addTrendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTags();
            }
        });

        effectPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEffectPicker();
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterPicker();
            }
        });
        pasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStickerPicker();
            }
        });

        moreUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumeBoard();
            }
        });

        moreDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVolumeBoard();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postVideo();
            }
        });
        savePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
            }
        });

        deleteDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDraft();
            }
        });

        coverPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCoverSelect();
            }
        });

        // These listener fields are initialized at declaration, so they already exist when
        // attached here.
        volumeBoard.setListener(volumeListener);
        filterView.setFilterViewListener(filterListener);
        pasterBoard.setListener(pasterBoardListener);

        // currentSticker is still null here. The listeners get the real sticker later through
        // setSelectedSticker and setSticker, in onPasterSelected and onSelected.
        stickerTouchHelper = new StickerGestureListener(this, stickerContainer, currentSticker, pasterDeleteRegion, this);
        // Long press is disabled, so a long hold does not fire a separate long-press event.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, stickerTouchHelper);
        gestureDetector.setIsLongpressEnabled(false);

        pasterScaleListener = new StickerScaleListener(currentSticker, this);
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, pasterScaleListener);

        pasterRotateListener = new StickerRotateListener(currentSticker, this);
        final PasterGestureHelper gestureHelper = new PasterGestureHelper(this, pasterRotateListener);

        // On finger up or cancel after a drag into the delete region, the hidden controls come
        // back before the drag helper finishes. Every event then goes to all three detectors, and
        // returning true consumes the whole gesture.
        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (stickerTouchHelper.getDragEnabled() && stickerTouchHelper.getDeleting()) {
                        restoreControls();
                    }
                    stickerTouchHelper.handleActionUp();
                }
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                gestureHelper.onTouchEvent(event);
                return true;
            }
        });

        // Only the video size is used; it triggers the one-time player resize.
        player.setSizeChangedListener(new MagicPlayerView.SizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                Logger.logTagged(this, "onVideoSize size:" + width + "x" + height);
                videoWidth = width;
                videoHeight = height;

                adjustPlayerSize();
            }

            @Override
            public void onLayoutSizeChanged(int width, int height) {

            }
        });
    }

    /**
     * Narrows the player when the video is narrower than the layout. Example: a 720x1280 video
     * (0.5625) in a 1080x1600 layout (0.675) gets width 1600*720/1280 = 900. A wider or equal
     * video keeps its params, and the flag is set either way, so this never runs twice.
     */
    private void adjustPlayerSize() {
        if (videoWidth == 0 || videoHeight == 0 || layoutWidth == 0 || layoutHeight == 0) {
            return;
        }
        if (!playerSizeApplied) {
            float vRatio = videoWidth * 1.0f / videoHeight;
            float lRatio = layoutWidth * 1.0f / layoutHeight;
            Logger.logTagged(this, "recalcPlayerSize video ratio:" + vRatio + ", layout ratio:" + lRatio);

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
            if (vRatio < lRatio) {
                params.width = layoutHeight * videoWidth / videoHeight;

                // The new params are applied on the player's message queue, after the current
                // layout pass.
                player.post(new Runnable() {
                    @Override
                    public void run() {
                        player.setLayoutParams(params);
                    }
                });

            }
            playerSizeApplied = true;
        }
    }

    /**
     * Inflates one tag chip. canDelete adds a delete icon; addToList adds the text to tags unless
     * already there, at pos or at the end when pos is negative.
     */
    private void addTagView(String content, boolean canDelete, boolean addToList, int pos) {
        View item = LayoutInflater.from(context).inflate(R.layout.ugc_video_tag_item, tagsContainer, false);
        ((TextView) item.findViewById(R.id.item_desp)).setText(content);
        if (canDelete) {
            ImageView del = (ImageView) item.findViewById(R.id.ivDelIcon);
            del.setVisibility(View.VISIBLE);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag text is read from the chip itself, so the handler removes the right
                    // entry even after other chips are removed.
                    TextView tag = (TextView) ((View) v.getParent()).findViewById(R.id.item_desp);
                    tags.remove(tag.getText().toString());
                    tagsContainer.removeView((View) v.getParent());
                    // Below three chips the add button is usable again; the container hides once
                    // tags is empty.
                    if (tagsContainer.getChildCount() < 3) {
                        addTrendsButton.setEnabled(true);
                        addTrendsButton.setAlpha(1f);
                    }
                    tagsContainer.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
        tagsContainer.addView(item);
        if (addToList && !tags.contains(content)) {
            if (pos < 0) {
                tags.add(content);
            } else {
                tags.add(pos, content);
            }
        }
    }

    /**
     * Rebuilds the chips from the topic, music tag and tags. Example: topic "t", music "m", tags
     * ["t","m","x"]: t and m are found in the list, then the loop starts at 2 and adds chip "x".
     * The add button is disabled at three or more chips.
     */
    private void refreshTagViews() {
        //先把之前的都remove
        int childCount = 0;
        // Old chips are cleared first, so calling this repeatedly does not duplicate chips.
        tagsContainer.removeAllViews();
        if (!TextUtils.isEmpty(topicTitle)) {
            addTagView(topicTitle, titleHintEnabled, true, 0);
            childCount++;
        }
        if (!TextUtils.isEmpty(musicTag)) {
            addTagView(musicTag, tagHintEnabled, true, childCount);
            childCount++;
        }

        // User tags start after the fixed entries, so the loop begins at the count of topic and
        // music chips already placed.
        if (tags.size() > 0) {
            for (; childCount < tags.size(); childCount++) {
                addTagView(tags.get(childCount), true, false, -1);
            }
        }
        if (tagsContainer.getChildCount() >= 3) {
            addTrendsButton.setEnabled(false);
            addTrendsButton.setAlpha(0.3f);
        }

        tagsContainer.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private ImageView deleteDraftButton;

    private void restoreDraftState() {
        // Recorded music is applied even without a clip path, so the music title shows.
        if (recordWithMusic || null != musicPath) {
            applyMusic();
        } else {
            musicTextView.setVisibility(View.GONE);
        }
        // The volume board shows the stored gains, and the player gets the same values.
        volumeBoard.setWeights(audioVolume, musicVolume);

        if (null != player) {
            player.setVolume(audioVolume);
            player.setMusicVolume(musicVolume);
        }

        if ("draft".equals(from)) {
            titleText.setText(draftInfo.title);
            titleText.setVisibility(TextUtils.isEmpty(draftInfo.title) ? View.GONE : View.VISIBLE);
            deleteDraftButton.setVisibility(View.VISIBLE);

            // Index 0 is skipped, so a draft saved with that filter leaves the player unchanged.
            if (draftInfo.filterIndex > 0) {
                filterType = FilterType.getFilter(draftInfo.filterIndex);
                player.setFilterType(filterType);
                filterView.setSelectPosition(draftInfo.filterIndex);
            }

            // The effect points are copied before applyEffect, which reads the fields rather than
            // the draft.
            if (draftInfo.effectType > 0) {
                repeatEffectPoint = draftInfo.repeatEffectPoint;
                slowEffectPoint = draftInfo.slowEffectPoint;
                effectType = draftInfo.effectType;

                applyEffect(draftInfo.effectType);
            }

            // A draft clip is used only when the file still has content; otherwise musicPath stays
            // null.
            if (draftInfo.musicPath != null && FileUtils.hasContent(draftInfo.musicPath)) {
                musicPath = draftInfo.musicPath;
                musicStartTime = draftInfo.musicStartTime;
                musicEndTime = draftInfo.musicEndTime;
                musicThumbnail = draftInfo.musicThumbnail;
                musicTitle = draftInfo.musicTitle;
                musicAuthor = draftInfo.musicAuthor;
                musicTabId = draftInfo.musicTab;
                musicId = draftInfo.bgMusicId;
                musicType = draftInfo.editMusicType;
                musicTag = ServiceLocator.get(MusicRepository.class).toMusicTag(musicTitle);
                applyMusic();
            }

            // Runs 500 ms later; restorePasters reads the player's display size to size the
            // sticker layer.
            if (draftInfo.pasters != null && draftInfo.pasters.size() > 0) {
                usePaster = 1;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restorePasters(draftInfo.pasters);
                    }
                }, 500);
            }
            // Only album clips get a filter button, judged by the draft's source for drafts and by
            // from for new sessions.
            if ("album".equals(draftInfo.source)) {
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setVisibility(View.GONE);
            }
        } else {
            deleteDraftButton.setVisibility(View.GONE);
            if ("album".equals(from)) {
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setVisibility(View.GONE);
            }
        }

        // Runs last so the topic and any music tag restored above are both in place.
        refreshTagViews();
    }

    /**
     * Asks the location service for a fix, then on a scheduled task refreshes the resolver and
     * reads stored coordinates; they are used only when both are non-empty.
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
     * Shows the working cover after 500 ms: decoded from tempCoverPath when that file has bytes,
     * otherwise extracted from the video at time 0 by the draft service. Either way showCover runs
     * on a scheduled task, with null when extraction fails.
     */
    private void loadCover() {
        File cover = new File(tempCoverPath);
        if (!cover.exists() || cover.length() <= 0) {
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.get(UgcDraftService.class).loadCover(videoPath, tempCoverPath, 0, false, new UgcCoreImpl.CoverCallback() {
                        @Override
                        public void onCoverReady(final Bitmap bitmap) {
                            TaskScheduler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    showCover(bitmap);
                                }
                            });
                        }

                        @Override
                        public void onCoverFailed() {
                            // 封面获取失败
                            TaskScheduler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    showCover(null);
                                }
                            });
                        }
                    });
                }
            }, 500);
        } else {
            TaskScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCover(BitmapFactory.decodeFile(tempCoverPath));
                }
            }, 500);
        }
    }

    /**
     * Sizes the preview so its longer side is 84 dp and the shorter one is scaled but not under 48
     * dp. Example at 3 px per dp: a 1280x720 cover gets width 252 and height 252*720/1280 = 141,
     * raised to 144. A null cover gets a 48x84 dp placeholder and marks isCoverError. Exceptions
     * are swallowed.
     */
    private void showCover(Bitmap cover) {
        try {
            int coverWidth, coverHeight;
            if(cover == null){
                coverWidth = DensityUtil.dpToPx(LFVideoEditActivity.this, 48);
            } else {
                coverWidth = cover.getWidth();
            }
            if(cover == null){
                coverHeight = DensityUtil.dpToPx(LFVideoEditActivity.this, 84);
            } else {
                coverHeight = cover.getHeight();
            }
            final RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) coverPreview.getLayoutParams();
            if(cover != null) {
                int minWidth = DensityUtil.dpToPx(LFVideoEditActivity.this, 48);

                if (coverWidth > coverHeight) {
                    coverParams.width = DensityUtil.dpToPx(LFVideoEditActivity.this, 84);
                    coverParams.height = coverParams.width * coverHeight / coverWidth;
                    if (coverParams.height < minWidth) {
                        coverParams.height = minWidth;
                    }
                } else {
                    coverParams.height = DensityUtil.dpToPx(LFVideoEditActivity.this, 84);
                    coverParams.width = coverParams.height * coverWidth / coverHeight;
                    if (coverParams.width < minWidth) {
                        coverParams.width = minWidth;
                    }
                }
            } else {
                coverParams.height = coverHeight;
                coverParams.width = coverWidth;
            }
            // A failed cover is replaced by a placeholder built for tempCoverPath and gets no
            // blur.
            if (cover == null) {
                isCoverError = true;
                cover = ServiceLocator.get(UgcDraftService.class).createPlaceholderCover(tempCoverPath);
            } else {
                // A blurred copy of the cover fills the background behind the preview.
                final BitmapDrawable bg = new BitmapDrawable(StackBlur.blur(cover, 12, 240, 480));
                coverBlur.post(new Runnable() {
                    @Override
                    public void run() {
                        coverBlur.setImageDrawable(bg);
                    }
                });
            }

            final Bitmap finalBitmap = cover;
            // Layout params and bitmap are set in a posted runnable on the preview view.
            coverPreview.post(new Runnable() {
                @Override
                public void run() {
                    coverPreview.setLayoutParams(coverParams);
                    coverPreview.setImageBitmap(finalBitmap);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Opens the change-music dialog, whose choices either remove the clip or open the picker
     * again.
     */
    private void changeMusic() {
        activityHelper.showChangeMusic(new MusicPopupDialog.MusicActionListener() {
            @Override
            public void onDeleteMusic() {
                removeMusic();
            }

            @Override
            public void onChangeMusic() {
                openMusicPicker();
            }
        });

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "change_music", "from", from, "type", "edit", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());

    }

    private void openMusicPicker() {
        // Passes the video duration and request code 2, so the result returns to the music branch
        // of onActivityResult.
        NavigationUtils.openMusicPicker((Activity) context, player.getDuration(), 2, "edit");

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_music", "from", from, "type", "edit", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    /**
     * A clip chosen here, without recorded music, gets the change-or-delete dialog; otherwise the
     * picker opens directly.
     */
    private void onMusicButtonClick() {
        hideVolumeBoard();
        if (!this.recordWithMusic && null != musicPath) {
            changeMusic();
        } else {
            openMusicPicker();
        }
    }

    /**
     * Clears every music field and the music tag, then the chips. With recorded music the original
     * track gets musicVolume back, since it was muted while the clip played; e.g. music slider at
     * 0.6 gives the original 0.6.
     */
    private void removeMusic() {
        if (!TextUtils.isEmpty(musicTag)) {
            tags.remove(musicTag);
        }

        musicId = -1;
        musicPath = null;
        musicStartTime = 0;
        musicEndTime = 0;
        musicTitle = null;
        musicAuthor = null;
        musicType = 0;
        musicTag = null;

        refreshTagViews();
        musicTextView.setVisibility(View.GONE);

        if (null != player) {
            player.setMusicClip(null, 0, 0);
            if (recordWithMusic) {
                player.setVolume(musicVolume);
            }
        }
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_music", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit");
    }

    /**
     * Also brings the controls and arrows back, and does nothing when the board is closed.
     */
    private void hideVolumeBoard() {
        if (volumeBoard.isAnchorVisible()) {
            volumeBoard.hide();
            showControls(true);
        }
    }

    /**
     * Swaps the up arrow for the down arrow, then sets which sliders can move from the clip's
     * source. Recorded clips with recorded music lose the original-track slider; other recorded
     * and album clips get the music slider only when a clip is set.
     */
    private void showVolumeBoard() {
        moreUpButton.animate().rotation(180).alpha(0.1f).setDuration(300).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                moreUpButton.setRotation(0);
                moreUpButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // The music title hides only when a clip exists, since otherwise it is already
                // hidden.
                if (null != musicPath) {
                    musicTextView.setVisibility(View.GONE);
                }
            }
        }).start();
        moreDownButton.animate().alpha(1f).setDuration(300).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                moreDownButton.setVisibility(View.VISIBLE);
            }
        }).start();
        // A draft's source counts as well as from, so drafts behave like their origin; other
        // sources leave the sliders as they were.
        if ("record".equals(from) || (draftInfo != null && "record".equals(draftInfo.source))){
            if(recordWithMusic){
                volumeBoard.setOriginalEnabled(false);
            } else {
                if(null == musicPath){
                    volumeBoard.setMusicEnabled(false);
                } else {
                    volumeBoard.setMusicEnabled(true);
                }
            }
        } else if ("album".equals(from) || (draftInfo != null && "album".equals(draftInfo.source))) {
            if(null == musicPath){
                volumeBoard.setMusicEnabled(false);
            } else {
                volumeBoard.setMusicEnabled(true);
            }
        }
        volumeBoard.show();
        dismissGuide();

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_volume", "from", from, "type", "edit", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());

    }

    private void openVideoCut() {
        hideVolumeBoard();
        // Request code 4 brings the cut result back to onActivityResult.
        NavigationUtils.openVideoCut(this, videoPath, 4);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_video_cut", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    private void openEffectPicker() {
        hideVolumeBoard();
        // The effect screen receives the clip, music, current effect and gains so it can preview
        // them; request code 3 returns the result.
        NavigationUtils.openVideoEffect(this, videoPath, musicPath, musicStartTime, musicEndTime, effectType, repeatEffectPoint, slowEffectPoint, recordWithMusic, audioVolume, musicVolume, from, 3);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "special_effect_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);
    }

    /**
     * The filter view animates in over the hidden main controls; its onHideStart brings them back.
     */
    private void openFilterPicker() {
        hideContainer();
        dismissGuide();
        filterView.animateLayout();

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "filter_choose_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit");
    }

    /**
     * Before the cover picker opens, stickers are saved as a PNG so the picker can draw them;
     * snapshot failures are ignored and the picker still opens.
     */
    private void openCoverSelect() {
        hideVolumeBoard();
        try {
            if (!pasterManager.getPasterList().isEmpty()) {
                Bitmap paster = PasterBitmapUtil.capture(stickerContainer);
                FileUtils.saveBitmap(Bitmap.CompressFormat.PNG, 100, paster, tempPasterPath);
            }
        } catch (Exception e){

        }
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cover_select_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);

        // The picker gets the working cover path to write into and request code 1 for the result.
        NavigationUtils.openCoverPicker((Activity) context, videoPath, tempCoverPath, tempPasterPath, filterType.getIndex(), bubbleState, coverImageTime, coverPosition, from, true, false, 1);
    }

    /**
     * Applies a chosen filter to the player right away and stores its index in filterType and
     * filterIndexes.
     */
    private FilterView.FilterViewListener filterListener = new FilterView.FilterViewListener() {
        @Override
        public void onFilterSelected(FilterItem item) {
            filterType = item.type;
            filterIndexes = String.valueOf(filterType.getIndex());
            player.setFilterType(filterType);
        }

        @Override
        public void onHideStart() {
            restoreControls();

            Analytics.getInstance().logEvent("ugc_video_generate", "action", "choose_filter", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit", "filter_status", filterType.getIndex());
        }
    };

    /**
     * The sticker panel's onHideStart restores the controls hidden here.
     */
    private void openStickerPicker() {
        hideContainer();
        hideVolumeBoard();
        pasterBoard.show();
        dismissGuide();

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_sticker", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "type", "edit");
    }

    /**
     * Renders and posts the edited video. Without login it only sets postState 2 and opens login.
     * Taps within 800 ms of the last accepted one are dropped. Otherwise it logs the tap, hides
     * the sticker frame, joins sticker ids, snapshots the stickers and starts the processor, whose
     * callback finishes the post.
     */
    private synchronized void postVideo() {
        hideVolumeBoard();

        // Once processing has started, further taps do nothing until onError or onCancel calls
        // enableButtons.
        if (postState == 3) {
            return;
        }
        // Set before the login check, so the login event handler calls postVideo again.
        postState = 2;
        if (!LoginManager.isLoggedIn()) {
            LoginManager.showPostVideoLogin((Activity) context);
        } else if (System.currentTimeMillis() - lastPostClickTime < 800) {
            return;
        } else {
            String title = titleText.getText().toString();
            // The logged value is 1 when the title is empty or still the hint text, and 0
            // otherwise.
            int hasTitle = StringUtils.isEmpty(title) || getResources().getString(R.string.ugc_release_input_title_hint).equals(title) ? 1 : 0;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_post_button", "title_status", hasTitle, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", from, "login_status", 0, "entry_style", EntryStyles.getMainBgStyle(), "refer", refer);

            lastPostClickTime = System.currentTimeMillis();

            // The selection frame is hidden so it does not appear in the sticker snapshot.
            if (currentSticker != null && !currentSticker.isHidden()) {
                currentSticker.hide();
            }

            List<PasterDescriptor> pasterList = pasterManager.getDescriptors();
            if (pasterList != null && pasterList.size() > 0) {
                StringBuilder builder = new StringBuilder();
                // Ids are joined with commas, e.g. ids a and b give "a,b"; with no stickers the
                // previous value stays.
                for (int i = 0; i < pasterList.size(); i++) {
                    builder.append(pasterList.get(i).sid);
                    if (i != pasterList.size() - 1) {
                        builder.append(",");
                    }
                }
                stickerEffect = builder.toString();
            }

            Bitmap pasterBitmap = null;
            if (!pasterManager.getPasterList().isEmpty()) {
                pasterBitmap = PasterBitmapUtil.capture(stickerContainer);
                // usePaster follows whether the snapshot succeeded; without stickers it keeps its
                // earlier value.
                usePaster = pasterBitmap == null ? 0 : 1;
            }

            // Set before processing starts, so an error reported during start() can reset it.
            postState = 3;
            processStartTime = System.currentTimeMillis();
            prepareProcessor(pasterBitmap);
            startProcessing(outputVideoPath);

            // Recorded after processing has started; the sticker flag reflects whether a snapshot
            // exists.
            MetaDataBuilder.getInstance().putJson("edt-filter", String.valueOf(filterType.getIndex()));
            MetaDataBuilder.getInstance().putJson("edt-paster", pasterBitmap != null ? "1" : "0");
        }
    }

    /**
     * Hides the top buttons, music title and draft delete button while the title dialog is open;
     * the dismiss callback shows them again and writes the new title, or the hint when empty.
     */
    private void editTitle() {
        hideVolumeBoard();

        if (!titleWriteTracked) {
            titleWriteTracked = true;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "write_title", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
        }
        topButtons.setVisibility(View.GONE);
        musicTextView.setVisibility(View.GONE);
        musicTextVisible = false;
        String oldTitle = titleText.getText().toString();
        // The hint text is never treated as a real title.
        if (getResources().getString(R.string.ugc_release_input_title_hint).equals(oldTitle)) {
            oldTitle = "";
        }
        if ("draft".equals(from)) {
            deleteDraftButton.setVisibility(View.GONE);
        }
        showTitleInputDialog(oldTitle, new TitleInputCallback() {
            @Override
            public void onTitleConfirmed(String title) {
                if (StringUtils.isEmpty(title)) {
                    titleText.setHint(getResources().getString(R.string.ugc_release_input_title_hint));
                    titleText.setText("");
                    titleText.setVisibility(View.GONE);
                } else {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(title);
                }
                topButtons.setVisibility(View.VISIBLE);
                if (musicPath != null) {
                    musicTextVisible = true;
                    musicTextView.setVisibility(View.VISIBLE);
                }
                if ("draft".equals(from)) {
                    deleteDraftButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private Dialog titleInputDialog;
    private int keyboardHeight = 0;

    /**
     * Shows a full-screen title editor with a 40-character counter. Dismissing it by tapping
     * outside, tapping the container or closing the keyboard hands the trimmed text to the
     * callback.
     */
    private void showTitleInputDialog(String oldTitle, final TitleInputCallback callback) {
        // Built once and reused for later edits.
        if (titleInputDialog == null) {
            titleInputDialog = new AlertDialog.Builder(context, R.style.InputDialogFullscreenNoDim).create();
        }

        titleInputDialog.setCancelable(true);
        titleInputDialog.setCanceledOnTouchOutside(true);
        // The content view is set after show, because an AlertDialog builds its window content
        // when shown.
        titleInputDialog.show();
        titleInputDialog.setContentView(R.layout.ugc_title_input_dialog);
        Window window = titleInputDialog.getWindow();
        // Clearing this flag and forcing the keyboard visible lets the field take text input as
        // soon as the dialog opens.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout dialogContainer = (RelativeLayout) titleInputDialog.findViewById(R.id.ugc_title_input_dialog_container);
        final TextView titleCount = (TextView) titleInputDialog.findViewById(R.id.ugc_title_input_count);
        final EditText titleText = (EditText) titleInputDialog.findViewById(R.id.ugc_title_input_msg);

        if (!StringUtils.isEmpty(oldTitle)) {
            titleText.setText(oldTitle);
            titleText.setSelection(oldTitle.length());
            // The counter shows characters left, e.g. a 12-character title shows 28.
            titleCount.setText(String.valueOf(40 - oldTitle.length()));
        }

        titleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String tmpText = editable.toString().trim();
                // Text is trimmed and carriage returns are replaced by spaces before the
                // characters left are counted.
                tmpText = tmpText.replaceAll("[\\r]", " ");
                titleCount.setText(String.valueOf(40 - tmpText.length()));
            }
        });
        dialogContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleInputDialog.dismiss();
            }
        });

        titleInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(null != callback){
                    String newTitle = titleText.getText().toString().trim();
                    callback.onTitleConfirmed(newTitle);
                }
            }
        });
        // Reset so the first layout pass records the visible height with the keyboard up.
        keyboardHeight = 0;
        // The first layout records the visible height. A later change whose difference from the
        // root height is under a quarter of the root counts as the keyboard closing and dismisses
        // the dialog, e.g. root 1920 and visible 1900 differ by 20, under 480.
        final FrameLayout layout = (FrameLayout) titleInputDialog.findViewById(android.R.id.content);
        // Dismiss the dialog once the soft keyboard is hidden
        layout.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                layout.getChildAt(0).getWindowVisibleDisplayFrame(frame);
                int visibleHeight = frame.bottom - frame.top;
                if (keyboardHeight == 0) {
                    keyboardHeight = visibleHeight;
                    return;
                }
                if (visibleHeight == keyboardHeight) {
                    return;
                }
                int rootHeight = layout.getChildAt(0).getRootView().getHeight();
                if (rootHeight - visibleHeight < rootHeight / 4) {
                    titleInputDialog.dismiss();
                }
                keyboardHeight = visibleHeight;
            }
        });
    }

    /**
     * Opens the hashtag dialog over hidden controls. On dismiss a keyword longer than one
     * character is trimmed and added as a chip unless already present; the add button is disabled
     * at three chips.
     */
    private void editTags() {
        hideVolumeBoard();

        if (!tagWriteTracked) {
            tagWriteTracked = true;
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "write_tag", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
        }

        hideContainer();
        musicTextView.setVisibility(View.GONE);
        musicTextVisible = false;
        if ("draft".equals(from)) {
            deleteDraftButton.setVisibility(View.GONE);
        }

        hashtagPicker.show("", new HashtagSuggestionDialog.SuggestionDismissListener() {
            @Override
            public void onDismissed(String keyword) {
                String title = "";
                if(!TextUtils.isEmpty(keyword) && keyword.length() > 1){
                    title = keyword.trim();
                }
                if (!StringUtils.isEmpty(title)) {
                    // A duplicate shows a toast instead of a second chip.
                    if (tags.contains(title)) {
                        ToastUtil.showShortToast(context, R.string.lf_ugc_edit_tag_exists);
                    } else {
                        tagsContainer.setVisibility(View.VISIBLE);
                        addTagView(title, true, true, -1);
                        if (tagsContainer.getChildCount() >= 3) {
                            addTrendsButton.setEnabled(false);
                            addTrendsButton.setAlpha(0.3f);
                        }
                    }
                }

                restoreControls();

                if (musicPath != null) {
                    musicTextVisible = true;
                    musicTextView.setVisibility(View.VISIBLE);
                }
                if ("draft".equals(from)) {
                    deleteDraftButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Receives the trimmed title when the title dialog closes, whatever closed it.
     */
    private interface TitleInputCallback{
        void onTitleConfirmed(String newTitle);
    }

    /**
     * Without login it only sets postState 1 and opens login. Otherwise it copies every edit
     * choice into draftInfo, hides the sticker frame, stores the sticker descriptors and metadata
     * snapshot, keeps only user tags, and starts the file copy that saves the draft.
     */
    private void saveDraft() {
        postState = 1;

        if (!LoginManager.isLoggedIn()) {
            LoginManager.showPostVideoLogin((Activity) context);
        } else {
            draftInfo.path = draftPath;
            draftInfo.title = titleText.getText().toString();
            draftInfo.topicTitle = topicTitle;

            draftInfo.selfCoverImage = selfCoverImage;
            draftInfo.imageTime = coverImageTime;
            draftInfo.imagePath = coverImagePath;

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
            draftInfo.musicAuthor = musicAuthor;
            draftInfo.musicTab = musicTabId;
            draftInfo.recordMusicType = recordMusicType;
            draftInfo.editMusicType = musicType;

            draftInfo.longitude = longitude;
            draftInfo.latitude = latitude;

            draftInfo.bgMusicId = musicId;
            draftInfo.bgMusicTitle = musicTitle;
            // Duration comes from the player, so it reflects the current clip after a cut.
            draftInfo.duration = player.getDuration();

            draftInfo.filterIndexes = filterIndexes;
            draftInfo.brightness = brightness;

            // Hidden before the descriptors are read.
            if (currentSticker != null && !currentSticker.isHidden()) {
                currentSticker.hide();
            }
            draftInfo.pasters = pasterManager.getDescriptors();

            draftInfo.coverPosition = coverPosition;
            // Drafts never store a null bubble.
            draftInfo.bubbleState = bubbleState == null ? new BubbleState() : bubbleState;

            draftInfo.metadata = JsonUtils.toJson(MetaDataBuilder.getInstance().snapshot());
            draftInfo.recordBeauty = recordBeauty;
            draftInfo.cameraFace = cameraFace;
            draftInfo.faceEffect = faceEffect;
            draftInfo.stickerEffect = stickerEffect;

            // topic and music hashtags sit at the front of the list and are restored separately
            List<String> localTags = new ArrayList<>(tags);
            // Example: tags ["t","m","x"] with both topic and music tag gives ["x"]; onCreate adds
            // these back, and refreshTagViews puts the topic and music tag in front.
            if (!TextUtils.isEmpty(topicTitle)) {
                localTags.remove(0);
            }
            if(!TextUtils.isEmpty(musicTag)){
                localTags.remove(0);
            }
            draftInfo.tags = localTags.toArray(new String[localTags.size()]);

            // The copy runs on a background task; the draft record is stored only after it
            // succeeds.
            saveDraftFiles(videoPath, draftPath, tempCoverPath, coverImagePath);
            hideVolumeBoard();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_video", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "draft_time", draftInfo.duration, "refer", refer, "type", "edit");
        }
    }

    /**
     * Asks for confirmation, then removes the draft, logging success or failure. The delete event
     * is posted and the screen closes even when removal failed or threw.
     */
    private void deleteDraft() {
        hideVolumeBoard();

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);

        activityHelper.showQuitConfirm(getString(R.string.ugc_edit_dialog_title_delete_draft), new DialogManager.ShowKeyCancelListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);

            }

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);
                try {
                    boolean result = ServiceLocator.get(UgcDraftService.class).removeDraft(draftInfo);
                    if (result) {
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft_succ", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from);
                    } else {
                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "reason", "result is false:" + (draftInfo == null), "from", from);
                    }
                } catch (Exception e) {
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "reason", e.getMessage(), "from", from);
                }
                EventBus.getDefault().post(new UGCVideoDeleteSuccessEvent(""));
                finish();
            }

            @Override
            public void onClose(boolean z) {

            }
        });
    }

    /**
     * INVISIBLE keeps the layout size, so the player does not shift while panels are open.
     */
    private void hideContainer() {
        container.setVisibility(View.INVISIBLE);
    }

    private UgcGuide guide;

    /**
     * Hides the guide with its animation and drops the reference, so onBackPressed no longer sees
     * it.
     */
    private void dismissGuide() {
        if (null != guide) {
            guide.hide(true);
            guide = null;
        }
    }

    /**
     * Brings controls back without animating the arrows; used after panels and inputs close.
     */
    private void restoreControls() {
        showControls(false);
    }

    /**
     * With resetArrows, the arrows animate back. The music title returns only when a clip exists and
     * no title or tag input hid it.
     */
    private void showControls(boolean resetArrows) {
        if (resetArrows) {
            moreDownButton.animate().rotation(-180).alpha(0.1f).setDuration(300).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    moreDownButton.setRotation(0);
                    moreDownButton.setVisibility(View.GONE);
                    if (null != musicPath && musicTextVisible) {
                        musicTextView.setVisibility(View.VISIBLE);
                    }
                }
            }).start();
            moreUpButton.animate().alpha(1f).setDuration(300).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {
                    moreUpButton.setVisibility(View.VISIBLE);
                }
            }).start();
        }

        if (!TextUtils.isEmpty(topicTitle)) {
        }

        // Only draft sessions have a delete button to restore.
        if ("draft".equals(from)) {
            deleteDraftButton.setVisibility(View.VISIBLE);
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the processor from the player state. Only one effect is passed: no effect
     * disables reverse, otherwise reverse, then the slow curve, then the repeat ramp, in that
     * order. The player's video size is set only when known, and the sticker snapshot (null when
     * there are no stickers) becomes the watermark.
     */
    private void prepareProcessor(Bitmap filterBitmap) {
        if (videoProcessor == null) {
            videoProcessor = new MediaProcessor(this);
        }

        if (!player.hasEffect()) {
            videoProcessor.disableReverse();
        } else if (player.isReversed()) {
            videoProcessor.enableReverse();
        } else if (player.getSlowEffect() != null) {
            DurationCurve curve = player.getSlowEffect();
            videoProcessor.setCurve(curve);
        } else if (player.getRepeatEffect() != null) {
            SpeedRamp ramp = player.getRepeatEffect();
            videoProcessor.setRamp(ramp);
        }
        if (player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
            videoProcessor.setSize(player.getVideoWidth(), player.getVideoHeight());
        }

        // Music and gains come from the fields, so the output matches what the sliders set.
        videoProcessor.setBgMusic(musicPath, musicStartTime, musicEndTime);
        videoProcessor.setVolume(audioVolume);
        videoProcessor.setMusicVolume(musicVolume);

        videoProcessor.setWatermark(filterBitmap);
        videoProcessor.setFilter(filterType);
    }

    /**
     * Output path, callback and source are all set before start, so callbacks fired during start
     * reach processListener.
     */
    private void startProcessing(String destPath) {
        videoProcessor.setOutputPath(destPath);
        videoProcessor.setCallback(processListener);
        videoProcessor.setSourcePath(videoPath);
        videoProcessor.start();
    }

    /**
     * Copies the video and cover into draft paths on a background task, then stores the draft. Any
     * null path makes it return before disabling the buttons. The video is copied only while
     * draftInfo is not marked saved and the paths differ; the cover is copied whenever its paths
     * differ.
     */
    private void saveDraftFiles(final String videoSrc, final String videoDes, final String coverSrc, final String coverDes) {
        if (null == videoSrc || null == videoDes || null == coverSrc || null == coverDes) {
            return;
        }
        // Buttons stay disabled until the task ends, which also blocks back presses through
        // onBackPressed.
        disableButtons();
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    if (!draftInfo.isFileSaved()) {
                        if (!videoSrc.equals(videoDes)) {
                            FileUtils.copyFile(new File(videoSrc), new File(videoDes));
                        }
                        draftInfo.fileSaved = true;
                    }
                    if (!coverSrc.equals(coverDes)) {
                        FileUtils.copyFile(new File(coverSrc), new File(coverDes));
                    }
                } catch (Exception e) {
                    // On any failure a draft video copied from another path is deleted, so no
                    // truncated file stays at the draft path, and the next save copies it again.
                    File desFile = new File(videoDes);
                    if (!videoSrc.equals(videoDes) && desFile.exists()) {
                        desFile.delete();
                    }
                    draftInfo.fileSaved = false;
                    Toast.makeText(context, R.string.ugc_edit_save_draft_error, Toast.LENGTH_LONG).show();
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_error","from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer, "type", "edit", "reason", e.getMessage(), "srcPath", videoSrc, "destPath", videoDes);
                    success = false;
                }
                if (success) {
                    // The cached image for the draft cover URI is dropped so lists show the new
                    // cover rather than a stale one.
                    ImageLoaderManager.removeImageCache(Uri.fromFile(new File(draftInfo.imagePath)).toString());
                    BitmapCache.clear();
                    ServiceLocator.get(UgcDraftService.class).saveDraft(draftInfo);
                    Toast.makeText(context, R.string.ugc_edit_save_draft_succ, Toast.LENGTH_LONG).show();
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_succ", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "draft_time", draftInfo.duration, "type", "edit", "refer", refer);
                }
                // Runs on success and on failure, and resets postState to 0.
                enableButtons();
            }
        });
    }

    /**
     * Builds the dialog on first use and updates its message; UI work runs through runOnUiThread.
     */
    private void showLoading(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == loadingDialog) {
                    loadingDialog = new LoadingDialog(context, R.style.alert_dialog_full);
                }
                loadingDialog.show();
                loadingDialog.setMessage(message);
            }
        });
    }

    /**
     * Cancels the dialog only when showing, so calling it again is harmless.
     */
    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });
    }

    /**
     * Locks post, save and back, and shows the save spinner.
     */
    private void disableButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postButton.setEnabled(false);
                savePanel.setEnabled(false);
                backButton.setEnabled(false);
                saveProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Also resets postState to 0, which re-opens postVideo after a failed or cancelled process.
     */
    private void enableButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postButton.setEnabled(true);
                savePanel.setEnabled(true);
                backButton.setEnabled(true);
                saveProgress.setVisibility(View.GONE);

                postState = 0;
            }
        });
    }

    /**
     * Both files are deleted only when videoPath is non-empty; an empty path leaves the sticker
     * snapshot too.
     */
    private void deleteTempFiles() {
        if (!TextUtils.isEmpty(videoPath)) {
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }
            File ppFile = new File(tempPasterPath);
            if (ppFile.exists()) {
                ppFile.delete();
            }
        }
    }

    /**
     * Builds the upload record from the processed file and edit state, stores it through the draft
     * service, removes the draft record, and closes with RESULT_OK. An empty output path only logs
     * and returns.
     */
    private void finishWithResult() {
        String videoPath = outputVideoPath;
        if (StringUtils.isEmpty(videoPath)) {
            Logger.logTagged(this, "video path is empty.");
            return;
        }
        String title = titleText.getText().toString();
        // The hint text counts as no title; real titles are trimmed.
        if (getResources().getString(R.string.ugc_release_input_title_hint).equals(title)) {
            title = "";
        } else if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }

        String topic = "";
        // Every tag becomes "#tag ", e.g. ["t","m","x"] gives "#t #m #x " before the trim below.
        for (String tag : tags) {
            topic += ("#" + tag + " ");
        }

        UgcVideoInfo info = new UgcVideoInfo();

        // A draft's stored source wins over from, so a reopened draft reports where the clip first
        // came from.
        if (!TextUtils.isEmpty(draftInfo.source)){
            info.mFrom = draftInfo.source;
        } else {
            info.mFrom = from;
        }
        info.selfCoverImage = selfCoverImage;
        info.coverImageTime = coverImageTime;
        info.coverImagePath = outputCoverPath;
        info.title = title;
        info.topic = topic.trim();
        info.videoPath = videoPath;
        info.duration = player.getDuration();
        info.longitude = longitude;
        info.latitude = latitude;
        info.bgMusicId = musicId;
        info.bgMusicTitle = musicTitle;
        info.bgMusicAuthor = musicAuthor;
        info.bgMusicHashtag = TextUtils.isEmpty(musicTag) ? "" : ("#" + musicTag);
        info.bgMusicStartPos = musicStartTime;
        info.isCutted = isCutted;
        info.coverText = bubbleState != null? bubbleState.fontPath : "";
        info.coverBubble = bubbleState != null? bubbleState.text : "";
        info.uid = LoginManager.getCurrentUser().getUid();
        info.ticket = LoginManager.getCurrentUser().getTicket();
        // Milliseconds since onCreate.
        info.timeStayInEditActivity = System.currentTimeMillis() - editStartTime;
        info.effect = effectType;
        info.nickName = LoginManager.getCurrentUser().getNickname();
        info.filters = filterIndexes;
        info.brightness = brightness;
        info.recordMusicType = recordMusicType;
        info.editMusicType = musicType;
        info.usePaster = usePaster;
        info.bubbleType = bubbleState == null ? 0 : bubbleState.height;
        info.isCoverError = isCoverError;
        info.recordBeauty = recordBeauty;
        info.cameraFace = cameraFace;
        info.faceEffect = faceEffect;
        info.stickerEffect = stickerEffect;
        info.refer = refer;
        // On an IOException the copy is tried once more through the path-based helper; if that
        // also fails, the record points at the working cover instead.
        try {
            FileUtils.copyFile(new File(tempCoverPath), new File(outputCoverPath));
        } catch (IOException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
            boolean success = FileUtils.copyFile(tempCoverPath, outputCoverPath);
            if (!success) {
                info.coverImagePath = tempCoverPath;
            }
        }
        MetaDataBuilder.getInstance().putJson("edt-time", String.valueOf(info.timeStayInEditActivity));
        ServiceLocator.get(UgcDraftService.class).saveUgcVideo(info);
        // The draft is removed after the upload record is stored.
        ServiceLocator.get(UgcDraftService.class).removeDraft(draftInfo);

        // Suppresses exit_record in onDestroy for this finish.
        shouldLogExit = false;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Drives the processing UI: onStart shows the loading dialog, onProgress updates it on the UI
     * thread, onComplete finishes the post, and onError and onCancel re-enable the buttons.
     */
    private MediaProcessor.Callback2 processListener = new MediaProcessor.Callback2() {
        @Override
        public void onStart() {
            showLoading(getString(R.string.ugc_edit_process));
        }

        @Override
        public void onError() {
            // The toast is followed by enableButtons, which lets the user post again.
            Toast.makeText(context, R.string.lf_ugc_edit_process_error, Toast.LENGTH_SHORT).show();
            hideLoading();
            enableButtons();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_error", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "error_msg", "video process error", "process_time", (System.currentTimeMillis() - processStartTime));
        }

        @Override
        public void onComplete(String path) {
            hideLoading();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_succ", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "process_time", (System.currentTimeMillis() - processStartTime));
            finishWithResult();
        }

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onCancel() {
            hideLoading();
            enableButtons();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "process_error", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "error_msg", "video process interrupted", "process_time", (System.currentTimeMillis() - processStartTime));

        }
    };

    /**
     * Maps effectType onto the player; repeat and slow need a start point and clear all effects
     * when it is -1. Other values change nothing.
     */
    private void applyEffect(int type) {
        switch (type) {
            case 0:
                player.clearEffects();
                break;
            case 1:
                if (repeatEffectPoint != -1) {
                    SpeedRamp speedRamp = new SpeedRamp();
                    speedRamp.setStartPercent(repeatEffectPoint);
                    player.setRepeatEffect(speedRamp);
                } else {
                    player.clearEffects();
                }
                break;
            case 2:
                player.playReverse();
                break;
            case 3:
                if (slowEffectPoint != -1) {
                    DurationCurve curve = new DurationCurve();
                    curve.setStartPercent(slowEffectPoint);
                    player.setSlowEffect(curve);
                } else {
                    player.clearEffects();
                }
                break;
        }
    }

    /**
     * Sticker that gestures act on; set when one is added, selected or restored.
     */
    private StickerItem currentSticker;
    private StickerScaleListener pasterScaleListener;
    private StickerRotateListener pasterRotateListener;
    /**
     * Adds a picked sticker: sizes the sticker layer once to the player's display size, asks the
     * manager for a delegate, hides the previous sticker's frame, and routes the drag, scale and
     * rotate listeners to the new item. A null delegate adds nothing.
     */
    private PasterPanel.PasterPanelListener pasterBoardListener = new PasterPanel.PasterPanelListener() {
        @Override
        public void onPasterSelected(String dir, String name) {
            if (stickerLayoutParent == null) {
                stickerLayoutParent = (FrameLayout) findViewById(R.id.sticker_layout_parent);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerLayoutParent.getLayoutParams();
                params.width = player.getDisplayWidth();
                params.height = player.getDisplayHeight();
                params.gravity = Gravity.CENTER;
            }
            StickerDelegate delegate = pasterManager.addPaster(dir);
            if (delegate != null) {
                // Start time and duration are both set to 0 for each sticker added here.
                delegate.setStartTime(0);
                delegate.setDuration(0);
                StickerItem item = createSticker(delegate);
                if (currentSticker != null && !currentSticker.isDestroyed()) {
                    currentSticker.hide();
                }
                currentSticker = item;
                stickerTouchHelper.setSelectedSticker(currentSticker);
                pasterScaleListener.setSticker(currentSticker);
                pasterRotateListener.setSticker(currentSticker);

                Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_sticker", "from", from, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "name", name);
            }
        }

        @Override
        public void onHideStart() {
            restoreControls();
        }
    };

    /**
     * Drops the delegate from the manager so it is no longer included in the snapshot, the
     * descriptors or the id list.
     */
    @Override
    public void onRemoved(StickerDelegate delegate) {
        pasterManager.removePaster(delegate);

        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cancel_sticker", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "from", from, "path", delegate.getFilePath());
    }

    /**
     * Points scale and rotate gestures at the tapped sticker.
     */
    @Override
    public void onSelected(StickerItem item) {
        currentSticker = item;
        pasterScaleListener.setSticker(currentSticker);
        pasterRotateListener.setSticker(currentSticker);
    }

    @Override
    public void onDragStart() {
        dismissGuide();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onChange() {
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

    /**
     * Always false for this activity.
     */
    @Override
    public boolean canHandle() {
        return false;
    }

    /**
     * Touch is allowed only while the drag helper has dragging enabled, and never before the
     * helper exists.
     */
    @Override
    public boolean canTouch() {
        return null != stickerTouchHelper ? stickerTouchHelper.getDragEnabled() : false;
    }

    private StickerGestureListener stickerTouchHelper;

    /**
     * Adds each sticker's data to the manager once loaded; createSticker installs it on every
     * delegate.
     */
    private StickerModel.OnPasterLoadedListener pasterSelectListener = new StickerModel.OnPasterLoadedListener() {
        @Override
        public void onLoaded(PasterData pasterData) {
            pasterManager.addPasterData(pasterData);
        }
    };

    /**
     * Recreates draft stickers from their descriptors, each hidden and centered; the last one
     * becomes current. A descriptor the manager cannot turn into a delegate ends the loop, so
     * later ones are skipped.
     */
    private void restorePasters(List<PasterDescriptor> descriptors) {
        if (descriptors != null) {
            for (int i = 0; i < descriptors.size(); ++i) {
                PasterDescriptor descriptor = descriptors.get(i);

                if (stickerLayoutParent == null) {
                    stickerLayoutParent = (FrameLayout) findViewById(R.id.sticker_layout_parent);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerLayoutParent.getLayoutParams();
                    params.width = player.getDisplayWidth();
                    params.height = player.getDisplayHeight();
                    params.gravity = Gravity.CENTER;
                }

                StickerDelegate delegate = pasterManager.addPasterFromDescriptor(descriptor);
                if (delegate == null) {
                    return;
                }
                delegate.setStartTime(0);
                delegate.setDuration(0);
                currentSticker = createSticker(delegate);
                currentSticker.hide();
                currentSticker.centerInParent();
            }
        }
    }

    /**
     * The load listener adds the sticker's data once it loads, so getDescriptors
     * includes it for saving and posting.
     */
    private StickerItem createSticker(final StickerDelegate delegate) {
        // The load listener is set on the delegate before the item is built and attached.
        delegate.setLoadListener(pasterSelectListener);
        StickerItem item = new StickerItem(this, stickerContainer, delegate, this);
        item.attach();
        return item;
    }

    /**
     * Recording details carried from the record or draft parcel into the saved draft and the
     * upload record.
     */
    private String musicAuthor;
    private int recordMusicType = 0;
    private String recordBeauty;
    private String cameraFace;
    private String faceEffect;
    /**
     * Comma-joined sticker ids from the last post, stored with drafts and in the upload record.
     */
    private String stickerEffect;
}
