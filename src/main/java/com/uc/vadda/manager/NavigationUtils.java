/*
 * Static launch helpers for the app's screens and background services. Each builds an Intent with
 * string-keyed extras, or a router postcard for paths such as "/UserInfo" and "/VideoDetail", and
 * starts it, often for a result with the caller's request code. The record screens open only when
 * UgcUtils.isCodecSupported() holds, and they log an "enter_record" analytics event after
 * starting. A shared lastClickTime throttles openDraftList and the object-based video detail
 * openers through isRapidClick. Many helpers catch launch exceptions, so a failed launch leaves
 * the caller where it is.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanreza.rainbow.service.UploadFileService;
import com.uc.base.push.PushService;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.me.AboutUsActivity;
import com.uc.vadda.ui.me.CommentSettingActivity;
import com.uc.vadda.ui.me.FeedbackNewActivity;
import com.uc.vadda.ui.me.Picture2Activity;
import com.uc.vadda.ui.me.PrivacySettingActivity;
import com.uc.vadda.ui.me.SettingsActivity;
import com.uc.vadda.ui.me.language.LanguageActivity;
import com.uc.vadda.ui.me.notice.NoticeUserListActivity;
import com.uc.vadda.ui.me.notifications.NotificationSettingActivity;
import com.uc.vadda.ui.me.profile.ProfileEditActivity;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UGCVideoPersonalActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoCoverActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoCutActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoDuetActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoEditActivity;
import com.uc.vadda.ui.ugc.edit.VideoEffectActivity;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.follow.UGCMeFollowActivity;
import com.uc.vadda.ui.ugc.hashtag.HashtagCreateActivity;
import com.uc.vadda.ui.ugc.im.service.ImServiceWrapper;
import com.uc.vadda.ui.ugc.latest.UGCVideoLatestActivity;
import com.uc.vadda.ui.ugc.local.LFVideoCropActivity;
import com.uc.vadda.ui.ugc.local.VideoDraftActivity;
import com.uc.vadda.ui.ugc.rank.UGCRankActivity;
import com.uc.vadda.ui.ugc.record.VideoDoubleRecordActivity;
import com.uc.vadda.ui.ugc.record.VideoMusicActivity;
import com.uc.vadda.ui.ugc.record.VideoMusicBannerActivity;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;
import com.uc.vadda.ui.ugc.record.config.BannerConfig;
import com.uc.vadda.ui.ugc.search.SearchActivity;
import com.uc.vadda.ui.ugc.topic.TopicLauncher;
import com.uc.vadda.ui.ugc.topic.UGCWebViewActivity;
import com.uc.vadda.util.DeviceUtils;

import java.io.File;

public class NavigationUtils {
    /**
     * Time of the last accepted click in milliseconds. It starts at 0, so the first check passes.
     */
    private static long lastClickTime;

    /**
     * Returns true when called within 800 ms of the last accepted click. Only accepted calls move
     * lastClickTime, so the window runs from the last accepted click. Calls at 0, 500 and 900 ms
     * return false, true and false.
     */
    public static boolean isRapidClick() {
        boolean ret = false;
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 800) {
            ret = true;
        } else {
            lastClickTime = now;
        }
        return ret;
    }

    public static void openSettings(Context context, boolean isHasNewVersion) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("has_new_version", isHasNewVersion);
        context.startActivity(intent);
    }

    /**
     * Opens the page in the native app when its package is installed, otherwise in a browser, and
     * returns "app" or "browser" for the caller to report. The value is set before startActivity,
     * so it still names the chosen route when the launch throws and is caught. It stays empty only
     * if the install check itself throws.
     */
    public static String openFacebookPage(Context context) {
        String source = "";
        try {
            Intent nativeIntent = null;
            if (DeviceUtils.isAppInstalled(context, "com.facebook.katana")) {
                source = "app";
                // official page
                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
            } else {
                source = "browser";
                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
            }
            context.startActivity(nativeIntent);
        } catch (Exception e) {
            Logger.logTaggedThrowable("NavigationUtils", e, "");
        }
        return source;
    }

    /**
     * Same route choice and return rule as openFacebookPage, aimed at the group instead of the
     * page.
     */
    public static String openFacebookGroup(Context context) {

        String source = "";
        try {
            Intent nativeIntent = null;
            if (DeviceUtils.isAppInstalled(context, "com.facebook.katana")) {
                source = "app";
                // facebook group page
                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/100000000000002"));
            } else {
                source = "browser";
                nativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/100000000000002/"));
            }
            context.startActivity(nativeIntent);

        } catch (Exception e) {
            Logger.logTaggedThrowable("NavigationUtils", e, "");
        }
        return source;
    }

    public static void openFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackNewActivity.class);
        context.startActivity(intent);
    }

    public static void openLanguageSettings(Context context) {
        Intent intent= new Intent(context, LanguageActivity.class);
        context.startActivity(intent);
    }


    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent(context, NotificationSettingActivity.class);
        context.startActivity(intent);
    }

    public static void openAboutUs(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        context.startActivity(intent);
    }

    public static void openPrivacySettings(Context context) {
        Intent intent = new Intent(context, PrivacySettingActivity.class);
        context.startActivity(intent);
    }

    public static void openCommentSettings(Context context) {
        Intent intent = new Intent(context, CommentSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Pins the intent to the Play Store package with a market URI for this app's own package name.
     * If that store is missing, the launch exception is printed and swallowed.
     */
    public static void openAppStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the caller's source tag to the push service. Any exception from startService is
     * logged under the "PushService" tag instead of propagating.
     */
    public static void startPushService(Context context, String source) {
        try {
            Intent intent = new Intent(context, PushService.class);
            intent.putExtra("source", source);
            context.startService(intent);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable("PushService", "startPushService error", e);
        }
    }


    /**
     * Same pattern as startPushService, applied to the upload service.
     */
    public static void startUploadService(Context context, String source) {
        try {
            Intent intent = new Intent(context, UploadFileService.class);
            intent.putExtra("source", source);
            context.startService(intent);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable("UploadFileService", "startUploadService error", e);
        }
    }

    /**
     * Starts the IM service wrapper without extras; failures are logged, not thrown.
     */
    public static void startImService(Context context) {
        try {
            Intent intent = new Intent(context, ImServiceWrapper.class);
            context.startService(intent);
        } catch (Exception ex) {
            Logger.logTaggedWithThrowable("IMService", "startIMService error", ex);
        }
    }


    public static void openPersonalVideos(Context context, String refer) {
        UGCVideoPersonalActivity.start(context, refer);
    }

    public static void openMeFollow(Context context, int enterFollow, String refer) {
        UGCMeFollowActivity.start(context, enterFollow, refer);
    }


    /**
     * Opens the music picker for a result. musicTime travels as "music_max_record_time" and refer
     * as "key_music_from".
     */
    public static void openMusicPicker(Activity activity, long musicTime, int requestCode, String refer) {
        Intent intent = new Intent(activity, VideoMusicActivity.class);
        intent.putExtra("music_max_record_time", musicTime);
        intent.putExtra("key_music_from", refer);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Navigates by router path, so no Context is needed; enterMessage is passed as "tabIndex".
     */
    public static void openNoticeMessage(int enterMessage, String refer) {
        RouterManager.getPostcard("/NoticeMessage")
                .withInt("tabIndex", enterMessage)
                .withString("refer", refer)
                .navigate();
    }

    /**
     * The UserMsg goes in whole under the "UserMsg" key for the notice user list screen.
     */
    public static void openNoticeUserList(Context context, UserMsg mUserMsg) {
        Intent intent = new Intent(context, NoticeUserListActivity.class);
        intent.putExtra("UserMsg", mUserMsg);
        context.startActivity(intent);
    }

    public static void openUserInfo(Context context,String userId, String refer) {
        RouterManager.getPostcard("/UserInfo")
                .withString("user_id", userId)
                .withString("refer", refer)
                .withDefaults()
                .navigate();
    }

    /**
     * Same route as openUserInfo, plus the serialized user detail under "user" in a bundle added
     * before the id and refer strings.
     */
    public static void openUserInfoWithDetail(Context context,String userId, UGCUserDetail ugcUserDetail, String refer) {
        Bundle bundle =new Bundle();
        bundle.putSerializable("user", ugcUserDetail);
        RouterManager.getPostcard("/UserInfo")
                .withBundle(bundle)
                .withString("user_id", userId)
                .withString("refer", refer)
                .withDefaults()
                .navigate();
    }

    /**
     * Sends the image view's scale type and on-screen rectangle along with the URL, so the viewer
     * receives where the thumbnail sits. A null source throws inside the try, so nothing opens and
     * the exception is only printed.
     */
    public static void openPicture(Context context, String url, ImageView source) {
        try {
            Intent intent = new Intent(context, Picture2Activity.class);
            intent.putExtra("image_url", url);
            intent.putExtra("image_scale", source.getScaleType());
            Rect src = new Rect();
            source.getGlobalVisibleRect(src);
            intent.putExtra("image_rect", src);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the codec check fails, and the caller gets no signal, unlike the boolean
     * variants below. Analytics records the draft service's current uid and the refer after the
     * start call.
     */
    public static void openVideoRecord(Context context, String refer) {
        if (UgcUtils.isCodecSupported()) {
            Intent intent = new Intent(context, VideoRecordActivity.class);
            intent.putExtra("refer", refer);
            context.startActivity(intent);
            Analytics.getInstance().logEvent("ugc_video", "action"
                    , "enter_record"
                    , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    , "refer", refer);
        }
    }

    /**
     * Returns true only when the codec check passes and the record screen is started. With a music
     * item, the hashtag travels as "music_hashtag" alongside the track's path, start time, title
     * and artist. Without one, it goes as "topic_title", so the same argument lands under a
     * different key.
     */
    public static boolean openVideoRecordWithMusic(Context context, String hashtag, String refer, MusicItem musicItem) {
        boolean ret = false;
        if (UgcUtils.isCodecSupported()) {
            Intent intent = new Intent(context, VideoRecordActivity.class);
            intent.putExtra("refer", refer);
            if (musicItem != null) {
                //use this music
                intent.putExtra("music_path", musicItem.path);
                intent.putExtra("music_start_time", musicItem.startPosition);
                intent.putExtra("music_title", musicItem.title);
                intent.putExtra("music_hashtag", hashtag);
                intent.putExtra("music_author", musicItem.artist);
            } else {
                intent.putExtra("topic_title", hashtag);
            }
            context.startActivity(intent);
            Analytics.getInstance().logEvent("ugc_video"
                    , "action", "enter_record"
                    , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    , "refer", refer);
            ret = true;
        }
        return ret;
    }

    public static void openVideoRecordFromDraft(Context context, String refer, DraftVideoInfo draftVideoInfo) {
        if (UgcUtils.isCodecSupported()) {
            Intent intent = new Intent(context, VideoRecordActivity.class);
            // The draft sits in its own Bundle under the "bundle" extra, so the record screen must
            // read "bundle" first and then "draft_video".
            Bundle bundle = new Bundle();
            bundle.putParcelable("draft_video", draftVideoInfo);
            intent.putExtra("bundle", bundle);
            intent.putExtra("refer", refer);
            context.startActivity(intent);
            Analytics.getInstance().logEvent("ugc_video"
                    , "action", "enter_record"
                    , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    , "refer", refer);
        }
    }

    /**
     * Starts recording for the caller's result with topicTitle under "topic_title". Returns false
     * and launches nothing when the codec check fails.
     */
    public static boolean openVideoRecordForTopic(Activity context, String topicTitle, String refer, int requestCode) {
        boolean ret = false;
        if (UgcUtils.isCodecSupported()) {
            Intent intent = new Intent(context, VideoRecordActivity.class);
            intent.putExtra("topic_title", topicTitle);
            intent.putExtra("refer", refer);
            context.startActivityForResult(intent, requestCode);
            Analytics.getInstance().logEvent("ugc_video"
                    , "action", "enter_record"
                    , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    , "refer", refer);
            ret = true;
        }
        return ret;
    }

 // dou ge begin

    public static void openDuetRecord(Activity activity
            , String mergePath
            , String mergeId
            , String lrcUrl
            , String duetAt
            , String duetTag
            , String topicTitle
            , int requestCode
            , String refer) {

        // Duet recording uses its own "extra_"-prefixed keys. Its analytics event carries duet
        // "1", which separates it from plain recording.
        if (UgcUtils.isCodecSupported()) {

            Intent intent = new Intent(activity, VideoDoubleRecordActivity.class);
            intent.putExtra("extra_merge_path", mergePath);
            intent.putExtra("extra_merge_id", mergeId);

            intent.putExtra("extra_lrc_url", lrcUrl);

            intent.putExtra("extra_duet_at", duetAt);
            intent.putExtra("extra_duet_tag", duetTag);
            intent.putExtra("extra_topic_title", topicTitle);

            intent.putExtra("refer", refer);
            activity.startActivityForResult(intent, requestCode);
            Analytics.getInstance().logEvent("ugc_video"
                    , "action", "enter_record"
                    , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    , "refer", refer
                    , "duet", "1");
        }
    }


    /**
     * Unlike the record openers, this has no codec check. The filter, brightness, beauty, camera
     * face and face effect settings pass through as strings under "record_" keys.
     */
    public static void openDuetEditor(Activity activity
            , String localPath
            , boolean deleteOriginFile
            , String from
            , int requsetCode
            , String mergePath
            , String mergeId
            , String duetAt
            , String duetTag
            , String topicTitle
            , String refer
            , String filterIndexes
            , String brightness
            , String beauty
            , String cameraFace
            , String faceEffect) {
        Intent intent = new Intent(activity, LFVideoDuetActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("delete", deleteOriginFile);
        intent.putExtra("from", from);
        intent.putExtra("merge_id", mergeId);
        intent.putExtra("merge_path", mergePath);
        intent.putExtra("duet_at_item", duetAt);
        intent.putExtra("duet_tag_item", duetTag);
        intent.putExtra("topic_title", topicTitle);
        intent.putExtra("record_filter_indexes", filterIndexes);
        intent.putExtra("record_brightness", brightness);
        intent.putExtra("record_beauty", beauty);
        intent.putExtra("record_camera_face", cameraFace);
        intent.putExtra("record_face_effect", faceEffect);
        intent.putExtra("refer", refer);
        activity.startActivityForResult(intent, requsetCode);
    }

    
    /**
     * Shares LFVideoEditActivity with openDraftEdit. The two differ only in the parcelable key
     * inside the nested bundle: "record_video" here, "draft_video" there.
     */
    public static void openVideoEdit(Activity activity, VideoInfo videoInfo, String from, int requestCode, String refer) {
        Intent intent = new Intent(activity, LFVideoEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("record_video", videoInfo);
        intent.putExtra("bundle", bundle);
        intent.putExtra("from", from);
        intent.putExtra("refer", refer);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openDraftEdit(Activity activity, DraftVideoInfo videoInfo, String from, int requestCode, String refer) {
        Intent intent = new Intent(activity, LFVideoEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("draft_video", videoInfo);
        intent.putExtra("bundle", bundle);
        intent.putExtra("from", from);
        intent.putExtra("refer", refer);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openCoverPicker(Activity activity, String localPath, String coverImage, String pasterPath,
                                       int filterIndex, BubbleState bubbleState, long currentPosition,
                                       float coverCurrent, String from, boolean shoudGenerateCover, boolean isDuet, int requestCode) {
        // A missing or empty video path is only reported as a "cover_picker_exception" event; the
        // picker is still launched with that path.
        if (TextUtils.isEmpty(localPath) || !(new File(localPath)).exists()) {
            Analytics.getInstance().logEvent("cover_picker_exception"
                    , "isDuet", isDuet
                    , "path", localPath
                    , "from", from);
        }

        Intent intent = new Intent(activity, LFVideoCoverActivity.class);
        intent.putExtra("key_param_video_path", localPath);
        intent.putExtra("key_param_image_path", coverImage);
        intent.putExtra("key_param_paster_path", pasterPath);
        intent.putExtra("key_param_filter_index", filterIndex);
        intent.putExtra("key_param_cover_current", coverCurrent);
        intent.putExtra("key_param_image_time", currentPosition);
        // The bubble state is attached only when present, so the cover screen sees no such extra
        // rather than a null one.
        if (bubbleState != null) {
            intent.putExtra("key_param_bubble_state", bubbleState);
        }
        intent.putExtra("key_param_is_duet", isDuet);
        intent.putExtra("from", from);
        intent.putExtra("key_param_should_generate_image", shoudGenerateCover);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The crop screen gets the local file path plus the topic title and refer, and it returns to
     * the caller's request code.
     */
    public static void openVideoCrop(Activity activity, String localPath, int requestCode, String topicTitle, String refer) {
        Intent intent = new Intent(activity, LFVideoCropActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("topic_title", topicTitle);
        intent.putExtra("refer", refer);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openVideoCut(Activity activity, String videoPath, int requestCode) {
        Intent intent = new Intent(activity, LFVideoCutActivity.class);
        intent.putExtra("videoPath", videoPath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Passes every effect editor input through, each under a "key_param_" key, and starts the
     * editor for the caller's result.
     */
    public static void openVideoEffect(Activity activity, String videoPath, String musicPath, long musicStartTime, long musicEndTime,
                                       int effectType, int repeatPoint, int slowPoint, boolean recordMusic, float audioVolume,
                                       float musicVolume, String from, int requestCode) {
        Intent intent = new Intent(activity, VideoEffectActivity.class);
        intent.putExtra("key_param_video_path", videoPath);
        intent.putExtra("key_param_music_path", musicPath);
        intent.putExtra("key_param_music_start_time", musicStartTime);
        intent.putExtra("key_param_music_end_time", musicEndTime);
        intent.putExtra("key_param_effect_type", effectType);
        intent.putExtra("key_param_repeat_point", repeatPoint);
        intent.putExtra("key_param_slow_point", slowPoint);
        intent.putExtra("key_param_record_music", recordMusic);
        intent.putExtra("key_param_audio_volume", audioVolume);
        intent.putExtra("key_param_music_volume", musicVolume);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openDraftList(Context context, String refer) {
        // Throttled by isRapidClick. The refer reaches only analytics, not the draft screen's
        // intent.
        if (isRapidClick()) {
            return;
        }
        Intent intent = new Intent(context, VideoDraftActivity.class);
        context.startActivity(intent);
        Analytics.getInstance().logEvent("ugc_video"
                , "action", "enter_draft"
                , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                , "refer", refer);
    }

    public static void openProfileEdit(Context context) {
        ProfileEditActivity.launch(context);
    }

    /**
     * Any exception from TopicLauncher is printed and swallowed, leaving the caller on its current
     * screen; the next two openers follow the same rule.
     */
    public static void openTopic(Context context, UgcVideo video, String refer) {
        try {
            TopicLauncher.launchTopic(context, video, refer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openTopicById(Context context, String topicId, String refer) {
        try {
            TopicLauncher.launchTopicById(context, topicId, refer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openWebView(Context context, String url, String name, String refer, boolean useOriginParams, String pref) {
        try {
            UGCWebViewActivity.start(context, url, name, refer, useOriginParams, pref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openSearch(Context context) {
        // Opens the search screen on tab index 0.
        openSearchTab(context, 0);
    }

    public static void openSearchTab(Context context, int indexPage) {
        try {

            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("tab_index", indexPage);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launch failures for the latest-videos and rank screens are printed and swallowed, not
     * rethrown.
     */
    public static void openLatestVideos(Context context, String topicId, String scene, String type) {
        try {
            UGCVideoLatestActivity.start(context, topicId, scene, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openRank(Context context, int rankType, String refer) {
        try {
            UGCRankActivity.start(context, rankType, refer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openHashtagCreate(Context context, String hashtag, String refer) {

        Intent intent = new Intent(context, HashtagCreateActivity.class);
        intent.putExtra("hint_tag", hashtag);
        // An Activity context starts the screen for a result with fixed request code 1, which that
        // activity's result handling must match. Any other Context starts it without a result. The
        // analytics event is logged either way.
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 1);
        } else {
            context.startActivity(intent);
        }
        Analytics.getInstance().logEvent("ugc_hash_tag"
                , "action", "enter_hashtag_create"
                , "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                , "refer", refer);
    }

    public static void openVideoDetail(UgcVideo ugcVideo,
                                       String activityId,
                                       String source,
                                       boolean history,
                                       int imageWidth,
                                       int itemPosition) {

        // Delegates with an empty comment id and keeps every other argument.
        openVideoDetailWithComment(ugcVideo, activityId, "", source, history, imageWidth, itemPosition);
    }

    public static void openVideoDetailWithComment(UgcVideo ugcVideo,
                                                  String activityId,
                                                  String commentId,
                                                  String source,
                                                  boolean history,
                                                  int imageWidth,
                                                  int itemPosition) {
        // A null video or an empty source returns before isRapidClick runs, so ignored calls do
        // not use up the 800 ms window.
        if (!(ugcVideo == null || TextUtils.isEmpty(source))) {

            if (isRapidClick()) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("video_data", ugcVideo);
            bundle.putString("activity_id", activityId);
            bundle.putString("refer", source);
            bundle.putBoolean("enter_from_author", history);
            // This key is always set, and it is empty when the call comes from openVideoDetail.
            // openVideoDetailByIdAndComment, by contrast, adds it only for a non-empty id.
            bundle.putString("single_detail_mode_ugc_comment_id", commentId);
            bundle.putInt("video_img_width", imageWidth);
            bundle.putInt("video_data_positon", itemPosition);

            RouterManager.getPostcard("/VideoDetail")
                        .withBundle(bundle)
                        .withDefaults()
                        .navigate();

        }
    }


    public static void openVideoDetailForComment(UgcVideo ugcVideo, String commentId, String source) {

        // Uses fixed defaults: empty activity id, history false, image width 0 and position 0.
        openVideoDetailWithComment(ugcVideo, "", commentId, source, false, 0, 0);
    }

    public static void openVideoDetailByRefer(UgcVideo ugcVideo, String source) {

        // Same defaults as openVideoDetailForComment, but with no comment id.
        openVideoDetail(ugcVideo, "", source, false, 0, 0);
    }

    public static void openVideoDetailAt(UgcVideo ugcVideo, String source, boolean history, int imageWidth, int itemPosition) {

        openVideoDetail(ugcVideo, "", source, history, imageWidth, itemPosition);
    }

    public static void openVideoDetailById(String videoId, String source) {

        openVideoDetailByIdAndComment(videoId, "", source);
    }

    public static void openVideoDetailByIdAndComment(String videoId, String commentId, String source) {

        // Opens single detail mode from a bare id, so the screen loads the video itself. An empty
        // id or source opens nothing, and this path has no rapid-click guard.
        if (!(TextUtils.isEmpty(videoId) || TextUtils.isEmpty(source)))
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("single_detail_mode", true);
            bundle.putString("single_detail_mode_ugc_video_id", videoId);
            if (!TextUtils.isEmpty(commentId)) {
                bundle.putString("single_detail_mode_ugc_comment_id", commentId);
            }
            bundle.putString("refer", source);

            RouterManager.getPostcard("/VideoDetail")
                    .withBundle(bundle)
                    .withDefaults()
                    .navigate();

        }
    }

    /**
     * The banner's subItemId travels as "banner_id" and its url as "banner_name". A null banner
     * throws before anything is launched.
     */
    public static void openMusicBanner(Activity context, int requestCode, BannerConfig.Banner banner, String from) {
        Intent intent = new Intent(context, VideoMusicBannerActivity.class);
        intent.putExtra("banner_id", banner.subItemId);
        intent.putExtra("banner_name", banner.url);
        intent.putExtra("refer", from);
        context.startActivityForResult(intent, requestCode);
    }
}
