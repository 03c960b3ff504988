/*
 * Logs analytics events for the video recording page. Each method makes one Analytics.logEvent
 * call with a fixed action name, followed by alternating key and value arguments. The class keeps
 * no fields, so any instance can serve any caller and calls may come in any order. Only
 * reportMissPermission is public, and only it wraps its work in a try/catch; it may log zero, one
 * or two events per call. Several methods send a parameter under a key with a different name, so
 * the key a value lands under is set here, not by the caller's parameter name.
 */
package com.uc.vadda.ui.ugc.record;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.mediaplayer.network.StackTraces;

/**
 * Statistics events of the video record page.
 */
public class RecordReport {

    /**
     * Checks the camera and microphone permissions one after the other, each on its own, so a user
     * missing both gets two record_miss_permission events and a user missing neither gets none.
     * The from argument goes under the page key.
     */
    public void reportMissPermission(Activity activity, String from) {
        try {
            // Any non-zero result from checkSelfPermission counts as missing and is reported under the
            // miss_permission key with the permission name as its value.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != 0)
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_miss_permission", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "page", from, "miss_permission", "android.permission.CAMERA");
            // Runs whatever the camera result was; for example, camera granted and audio denied
            // logs one event whose miss_permission value is android.permission.RECORD_AUDIO.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_miss_permission", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "page", from, "miss_permission", "android.permission.RECORD_AUDIO");
            }
        } catch (Exception e) {
            // If anything in the try block throws, the event keeps the same action but carries the
            // stack trace under exception_msg instead of a miss_permission value. The audio check
            // is skipped if the camera step threw. This call sits outside the try, so an exception
            // raised here reaches the caller.
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_miss_permission", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "page", from, "exception_msg", StackTraces.stackTraceToString(e));
        }
    }

    /**
     * Every report in this class goes under the ugc_video_generate category, with the signed-in
     * user's uid from UgcDraftService.getCurrentUid as the uid value. It is fetched again on each
     * call, so it reflects the current user.
     */
    void reportExitRecord(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "exit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer, "page", "record");
    }

    /**
     * Success and failure events carry identical fields, and only the action differs
     * (add_music_succ versus add_music_fail). type is the literal record, and the three int
     * arguments are passed through unconverted.
     */
    void reportAddMusicSuccess(String musicName, int musicType, int tabId, int musicId) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_succ", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "type", "record", "music_title", musicName, "music_type", musicType, "music_tabid", tabId, "music_id", musicId);
    }

    void reportAddMusicFail(String musicName, int musicType, int tabId, int musicId) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "type", "record", "music_title", musicName, "music_type", musicType, "music_tabid", tabId, "music_id", musicId);
    }

    /**
     * Carries only type and uid, with no page, source or refer key; reportDeleteMusic and
     * reportChangeMusic follow the same shape.
     */
    void reportClickMusic() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_music", "type", "record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    /**
     * The five draft-deletion events below all send the caller's refer argument under the source
     * key, not under refer; reportDeleteDraftFail also adds a reason key.
     */
    void reportClickDeleteDraft(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportShowDeleteDraft(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportDeleteDraft(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportDeleteDraftSuccess(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft_succ", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportDeleteDraftFail(String reason, String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_draft_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "reason", reason, "source", refer);
    }

    /**
     * videoTime is logged under record_time as the raw long, in whatever unit the caller passes.
     */
    void reportShowQuitRecord(long videoTime, String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_quit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "record_time", videoTime, "source", refer);
    }

    /**
     * The quit-record events (press back, blank, cancel) likewise send refer under source, while
     * reportQuitRecord below carries only the uid.
     */
    void reportPressBackQuitRecord(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "press_back_quit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportBlankQuitRecord(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "blank_quit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportCancelQuitRecord(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cancel_quit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer);
    }

    void reportQuitRecord() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "quit_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    /**
     * Parameters are remapped: refer goes to source, previous goes to refer and duration goes to
     * draft_time, with type fixed to record. For example, reportSaveVideo with edit, 15000 and
     * home logs source edit, draft_time 15000, refer home and type record.
     */
    void reportSaveVideo(String refer, long duration, String previous) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_video", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer, "draft_time", duration, "refer", previous, "type", "record");
    }

    /**
     * Unlike the save video and save success events, type here comes from the caller rather than
     * being fixed to record, and source and refer are passed straight through.
     */
    void reportSaveError(String source, String refer, String type, String reason) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_error", "source", source, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer, "type", type, "reason", reason);
    }

    /**
     * Uses the same remapping as reportSaveVideo: refer goes to source, previous to refer and
     * videoTime to draft_time.
     */
    void reportSaveSuccess(String refer, long videoTime, String previous) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "save_succ", "source", refer, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "draft_time", videoTime, "type", "record", "refer", previous);
    }

    /**
     * The flash status int is logged under the key statue.
     */
    void reportClickFlashLight(int flashLightStatus) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_flash_light", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "statue", flashLightStatus);
    }

    /**
     * beautyLevel goes under beauty_status, and in reportSwitchCamera below backCamera goes under
     * camera_status, each as the raw int.
     */
    void reportSwitchBeauty(int beautyLevel) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "switch_beauty", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "beauty_status", beautyLevel);
    }

    void reportSwitchCamera(int backCamera) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "switch_camera", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "camera_status", backCamera);
    }

    void reportTimeDelayClick(String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "time_delay_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer);
    }

    void reportFilterChooseClick(String source, String refer, String type) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "filter_choose_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", source, "refer", refer, "type", type);
    }

    /**
     * The filter int is logged under filter here but under filter_status in reportChooseFilter.
     */
    void reportStartRecord(String refer, int filter) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "start_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer, "filter", filter);
    }

    void reportDeleteMusic() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_music", "type", "record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    void reportChangeMusic() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "change_music", "type", "record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    void reportDeleteClick() {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_click", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
    }

    void reportChooseFilter(String source, String type, int filter) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "choose_filter", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", source, "type", type, "filter_status", filter);
    }

    /**
     * All six diagnostic values are passed through unchanged, under keys named after the
     * parameters.
     */
    void reportRecordBlack(String source, int count, int facing, int brightness, int light, String type) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_black", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", source, "count", count, "facing", facing, "brightness", brightness, "light", light, "type", type);
    }

    /**
     * The code is converted to a String before logging, unlike the other int fields in this class,
     * so a code of 2 is sent as the text 2.
     */
    void reportCameraError(int code) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "camera_error", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "code", Integer.toString(code));
    }

    /**
     * As in the save events, refer is logged as source and previous as refer.
     */
    void reportRecordReachMin(String refer, String previous) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_reach_min", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "source", refer, "refer", previous);
    }

    /**
     * videoNum becomes video_number and videoTime becomes video_time, while source and refer
     * follow the same remapping as reportRecordReachMin.
     */
    void reportCompleteRecord(int videoNum, long videoTime, String refer, String previous) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "complete_record", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "video_number", videoNum, "video_time", videoTime, "source", refer, "refer", previous);
    }

    /**
     * Logs the same record_error action as reportRecordErrorCode; the two can be told apart only
     * by the key holding the code, combine_error here and record_error there.
     */
    void reportCombineError(int videoNum, long videoTime, int errorCode, String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_error", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "video_number", videoNum, "video_time", videoTime, "combine_error", errorCode, "source", refer);
    }

    /**
     * The code is sent under a record_error key that repeats the action name.
     */
    void reportRecordErrorCode(int videoNum, long videoTime, int code, String refer) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "record_error", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "video_number", videoNum, "video_time", videoTime, "record_error", code, "source", refer);
    }
}
