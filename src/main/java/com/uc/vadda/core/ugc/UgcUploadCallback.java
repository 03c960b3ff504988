/*
 * Finishes a video upload by saving its record on the server and then reporting the outcome to the
 * caller and to analytics. execute restores the video details from the upload's client JSON and
 * runs a small state loop. In that loop a save step posts the record, and on error it either
 * retries or gives up; the loop then sends a success or failure report through the callback. The
 * current state, the saved record data and the last error message are instance fields shared by
 * the loop, the save step and the error handler, so execute must set the state before the loop
 * starts. executeWithArg instead marks the video failed and reports the given message.
 */
package com.uc.vadda.core.ugc;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garbeto.media.shortvideo.probe.DurationProbe;
import com.lanreza.rainbow.UploadSuccessAction;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.retry.FallbackRetryPolicy;
import com.lanreza.rainbow.retry.RetryPolicy;
import com.lanreza.rainbow.upload.UploadException;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.TaskScheduler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UgcUploadCallback implements UploadSuccessAction {

    /**
     * Decides, under the key used in handleSaveError, whether another save attempt is allowed;
     * dispatchState keeps retrying until this says no.
     */
    private RetryPolicy retryChecker = new FallbackRetryPolicy();
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SAVE_RECORD_ERROR = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_SAVE_RECORD_OK = 3;
    /**
     * Drives dispatchState: execute sets it, then saveRecord and handleSaveError move it.
     * STATE_UNKNOWN ends the loop without calling the callback.
     */
    private int state = STATE_UNKNOWN;

    /**
     * Server data from the last successful save, passed on unchanged as the success result.
     */
    private String recordData;
    /**
     * Last failure text, built by saveRecord or execute and sent as the failure result.
     */
    private String errorMessage;

    // Repeats the save-record request until it succeeds or no retry is left
    private void dispatchState(UploadMasterInfo uploadMasterInfo, UgcVideoInfo ugcVideoInfo, Callback2 callback) {
        // Each pass either ends with one callback or runs one save attempt that sets the next
        // state, so only retryChecker limits the number of attempts.
        boolean finish = false;
        while (!finish) {
            switch (state) {
                case STATE_SAVE_RECORD_OK:
                    ugcVideoInfo.state = UgcVideoInfo.STATE_SUCCESS;
                    // Re-serialized so the client info held by the upload carries the success
                    // state.
                    uploadMasterInfo.clientInfos = JsonUtils.toJson(ugcVideoInfo);
                    reportSuccess(uploadMasterInfo, ugcVideoInfo, recordData, callback);
                    finish = true;
                    break;
                case STATE_SAVE_RECORD_ERROR:
                    ugcVideoInfo.state = UgcVideoInfo.STATE_UPLOAD_SUCCESS;
                    // Copies the upload target and token because saveRecord posts to
                    // ugcVideoInfo.uploadUrl with ugcVideoInfo.taskToken.
                    ugcVideoInfo.uploadUrl = uploadMasterInfo.uploadUrl;
                    ugcVideoInfo.taskToken = uploadMasterInfo.taskToken;
                    // Serialized before each attempt, so the stored info shows an uploaded but
                    // unsaved video and the retry count from the previous pass if the save never
                    // completes.
                    uploadMasterInfo.clientInfos = JsonUtils.toJson(ugcVideoInfo);
                    saveRecord(ugcVideoInfo);
                    break;
                case STATE_FAILED:
                    ugcVideoInfo.state = UgcVideoInfo.STATE_FAILED;
                    uploadMasterInfo.clientInfos = JsonUtils.toJson(ugcVideoInfo);
                    reportFailure(uploadMasterInfo, ugcVideoInfo, errorMessage, callback);
                    finish = true;
                    break;
                default:
                    finish = true;
                    break;
            }
        }
    }



    private void reportFailure(final UploadMasterInfo uploadMasterInfo,final UgcVideoInfo ugcVideoInfo, String errorMessage, Callback2 callback) {
        // The result takes the form {"success":false,"result":message}; a failed put is only
        // printed, so the object may be partly filled.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("result", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The caller gets its answer first; the network probes and the analytics event run later
        // in a posted task.
        callback.onComplete(uploadMasterInfo, result.toString());
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {

                int detectNetWork = ConnectivityChecker.getInstance().probeGoogle();
                int vidmateServerCode = ConnectivityChecker.getInstance().probeServer();
                // ugcVideoInfo is null here when execute or executeWithArg could not restore it,
                // so each field falls back to a default and the retry counts come from
                // uploadMasterInfo instead.
                Analytics.getInstance().logEvent("ugc_video_generate_back",
                        "action", "post_fail",
                        "uid", ugcVideoInfo!=null?ugcVideoInfo.uid:-1,
                        "source", ugcVideoInfo!=null?ugcVideoInfo.mFrom:"",
                        "video_id", ugcVideoInfo!=null?ugcVideoInfo.videoId:"",
                        "reason", "upload failed",
                        "network_state", NetworkUtil.isNetworkConnected(),
                        "network_name",NetworkUtil.getNetworkTypeName(),
                        "detect_network", detectNetWork,
                        "vidmateServerCode",vidmateServerCode,
                        "message", errorMessage,
                        "internal_retry_times", ugcVideoInfo!=null?ugcVideoInfo.internalRetryTimes:uploadMasterInfo.internalRetryTimes,
                        "task_retry_times", ugcVideoInfo!=null?ugcVideoInfo.taskRetryTimes:uploadMasterInfo.taskRetryTimes,
                        "duet", ugcVideoInfo == null || TextUtils.isEmpty(ugcVideoInfo.mergeVideoId) ? "0":"1");
            }
        });
    }

    private void reportSuccess(UploadMasterInfo uploadMasterInfo, UgcVideoInfo ugcVideoInfo, String recordData, Callback2 callback) {
        // logSuccess makes the success event fire at most once per video, even when an info
        // already in STATE_SUCCESS is reported again.
        if (!ugcVideoInfo.logSuccess) {
            String videoId = "";
            // The video id is read only from a decrypted copy of recordData; any decrypt or parse
            // error leaves the id empty.
            String dec = AesCipher.decrypt(recordData);
            try {
                JSONObject jsonObject = new JSONObject(dec);
                videoId = jsonObject.optString("id");
            } catch (Exception e)  {
                e.printStackTrace();
            }

            // These stay -1 when the probe cannot read the file.
            int bitRate = -1;
            int width = -1;
            int height = -1;
            int frameRate = -1;
            try {
                // Every exception from probing is swallowed, so an unreadable video file still
                // lets the success report go out.
                DurationProbe probe = new DurationProbe(ugcVideoInfo.videoPath,true);
                bitRate = probe.getBitrate();
                width = probe.getWidth();
                height = probe.getHeight();
                frameRate = probe.getFrameRate();
            } catch (Exception e) {}
            Analytics.getInstance().logEvent("ugc_video_generate_back",
                    "action", "post_success",
                    "source", ugcVideoInfo!=null?ugcVideoInfo.mFrom:"",
                    "uid", ugcVideoInfo!=null?ugcVideoInfo.uid:-1,
                    "video_id", videoId,
                    "bitrate", bitRate,
                    "width", width,
                    "height", height,
                    "framerate", frameRate,
                    "internal_retry_times", ugcVideoInfo!=null?ugcVideoInfo.internalRetryTimes:uploadMasterInfo.internalRetryTimes,
                    "task_retry_times", ugcVideoInfo!=null?ugcVideoInfo.taskRetryTimes:uploadMasterInfo.taskRetryTimes,
                    "black_cover", ugcVideoInfo.blackCover,
                    "editFlags",ugcVideoInfo.editFlags(),
                    "timeStayInEdit", ugcVideoInfo.timeStayInEditActivity,
                    "is_cutted", ugcVideoInfo.isCutted ? 1 : 0,
                    "cover_text", ugcVideoInfo.coverText,
                    "cover_bubble", ugcVideoInfo.coverBubble,
                    "video_length", new File(ugcVideoInfo.videoPath).length(),
                    "cover_image_length", new File(ugcVideoInfo.coverImagePath).length(),
                    "duet", TextUtils.isEmpty(ugcVideoInfo.mergeVideoId) ? "0":"1",
                    "record_music_type", ugcVideoInfo.recordMusicType,
                    "edit_music_type", ugcVideoInfo.editMusicType,
                    "filter", ugcVideoInfo.filters,
                    "paster", ugcVideoInfo.usePaster,
                    "edit_title", TextUtils.isEmpty(ugcVideoInfo.title) ? 0 : 1,
                    "edit_cover", ugcVideoInfo.selfCoverImage ? 1 : 0,
                    "effect_type", ugcVideoInfo.effect,
                    "brightness", ugcVideoInfo.brightness,
                    "bubble_type", ugcVideoInfo.bubbleType,
                    "effect_name", ugcVideoInfo.faceEffect,
                    "sticker_effect", ugcVideoInfo.stickerEffect==null?"":ugcVideoInfo.stickerEffect,
                    "refer", ugcVideoInfo.refer,
                    "entry_style", EntryStyles.getMainTipsStyle(),
                    "recording", "record".equals(ugcVideoInfo.mFrom) ? "1" : "0"
            );
            // Written back into clientInfos so the flag survives re-serialization and the event is
            // not sent a second time.
            ugcVideoInfo.logSuccess = true;
            uploadMasterInfo.clientInfos = JsonUtils.toJson(ugcVideoInfo);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            // The result carries recordData as received, not the decrypted copy.
            result.put("result", recordData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onComplete(uploadMasterInfo, result.toString());
    }

    private void handleSaveError(UgcVideoInfo ugcVideoInfo, UploadException error) {
        // When a retry is allowed, the loop goes back to the save step and internalRetryTimes
        // grows by one; the next pass stores that count. Otherwise the loop reports failure with
        // errorMessage.
        if (retryChecker.shouldRetry("key_save_record", error)) {
            ugcVideoInfo.internalRetryTimes += 1;
            state = STATE_SAVE_RECORD_ERROR;
        } else {
            state = STATE_FAILED;
        }
    }

    private void saveRecord(UgcVideoInfo ugcVideoInfo) {
        // save record
        RequestParams params = RequestParams.createDefault();
        params.addFormParam("method", "saverecord");
        params.addFormParam("task_token", ugcVideoInfo.taskToken);
        params.addFormParam("title", ugcVideoInfo.title);
        params.addFormParam("hashtag", ugcVideoInfo.topic);
        params.addIntParam("private_status", ugcVideoInfo.privateStatus);
        params.addFormParam("tag", ugcVideoInfo.tag);
        params.addParam("uid", ugcVideoInfo.uid);
        params.addParam("ticket", ugcVideoInfo.ticket);
        params.addParam("uploader_name", ugcVideoInfo.nickName);
        params.addDoubleParam("longitude", ugcVideoInfo.longitude);
        params.addDoubleParam("latitude", ugcVideoInfo.latitude);
        params.addFormParam("user_upload_snapshot", ugcVideoInfo.selfCoverImage ? "1" : "0");
        // The song id is sent only for online music; every other case sends 0.
        params.addIntParam("bgmusic_song_id", ugcVideoInfo.isOnlineMusic() ? ugcVideoInfo.bgMusicId : 0);
        params.addFormParam("bgmusic_song_hashtag", ugcVideoInfo.bgMusicHashtag);
        params.addFormParam("bgmusic_song_title", ugcVideoInfo.bgMusicTitle);
        // Only local music sends the singer, and only online music sends the start position.
        if (ugcVideoInfo.isLocalMusic()) {
            params.addFormParam("bgmusic_song_singer", ugcVideoInfo.bgMusicAuthor);
        }
        if (ugcVideoInfo.isOnlineMusic()) {
            params.addLongParam("bgmusic_song_start_pos", ugcVideoInfo.bgMusicStartPos);
        }
        params.addFormParam("is_cover_error", ugcVideoInfo.isCoverError ? "1" : "0");
        params.addFormParam("merge_video_id", ugcVideoInfo.mergeVideoId);
        params.addFormParam("recording", "record".equals(ugcVideoInfo.mFrom)?"1":"0");
        // Beauty filter {{
        JSONObject ugc_video_info = new JSONObject();
        // Null fields become empty strings, so every key is present in the encoded JSON.
        try {
            ugc_video_info.put("record_beauty",ugcVideoInfo.recordBeauty==null?"":ugcVideoInfo.recordBeauty);
            ugc_video_info.put("filters",ugcVideoInfo.filters==null?"":ugcVideoInfo.filters);
            ugc_video_info.put("camera_face",ugcVideoInfo.cameraFace==null?"":ugcVideoInfo.cameraFace);
            ugc_video_info.put("face_effect",ugcVideoInfo.faceEffect==null?"":ugcVideoInfo.faceEffect);
            ugc_video_info.put("sticker_effect",ugcVideoInfo.stickerEffect==null?"":ugcVideoInfo.stickerEffect);
        } catch (JSONException e) {
            Logger.logTaggedWithThrowable(this, "save record with error param", e);
        }
        // Base64.DEFAULT wraps its output with line breaks, so the server receives multi-line
        // text.
        String base64Info = Base64.encodeToString(ugc_video_info.toString().getBytes(), Base64.DEFAULT);
        params.addFormParam("ugc_video_info", base64Info);
        // }}
        // Video/image file information {{
        JSONObject jsonDetail = new JSONObject();
        try {
            // Only the file names are sent, not the local paths.
            jsonDetail.put("image", new File(ugcVideoInfo.coverImagePath).getName());
            jsonDetail.put("video", new File(ugcVideoInfo.videoPath).getName());
        } catch (JSONException e) {
            Logger.logTaggedWithThrowable(UgcUploadCallback.this, "save record with error param", e);
        }
        String detail = Base64.encodeToString(jsonDetail.toString().getBytes(), Base64.DEFAULT);
        params.addFormParam("detail", detail);
        // }}
        int errorCode = -1;
        int httpCode = 0;
        try {
            String response = HttpManager.getInstance().postSync(ugcVideoInfo.uploadUrl, params);
            Logger.logObject("UploadSDK", "save record response=" + response);
            JSONObject result = new JSONObject(response);
            errorCode = result.optInt("status");
            // A status of 1 means success; any other value is an error, including a missing
            // status, which optInt reads as 0.
            if(errorCode == 1) {
                recordData = result.optString("data");
                state = STATE_SAVE_RECORD_OK;
            } else {
                errorMessage = "save record error response:" + response;
                handleSaveError(ugcVideoInfo, UploadException.withCodes(errorCode, 0));
            }
        } catch (Exception e) {
            // Example: a non-JSON response throws in the JSONObject constructor, so
            // handleSaveError receives errorCode -1 and httpCode 0.
            errorMessage = "save record error:" + Log.getStackTraceString(e);
            Logger.logWarning("UploadSDK", errorMessage);
            if(e instanceof HttpException) {
                httpCode = ((HttpException)e).getCode();
            }
            handleSaveError(ugcVideoInfo, UploadException.withCodes(errorCode, httpCode));
        }
    }

    @Override
    public void execute(UploadMasterInfo uploadMasterInfo, Callback2 callback) {
        UgcVideoInfo ugcVideoInfo = null;
        String errorMsg = null;

        try {
            ugcVideoInfo = JsonUtils.fromJson(uploadMasterInfo.clientInfos, UgcVideoInfo.class);
            if (ugcVideoInfo != null) {
                Logger.logError("UploadSDK", "afterSuccess:" + uploadMasterInfo + ", ugcVideoInfo:" + ugcVideoInfo);
                Logger.logError("UploadSDK", "start save record:" + ugcVideoInfo);
                // An info already in STATE_SUCCESS had its record saved on an earlier run, so the
                // save step is skipped and only the success report is sent.
                if(ugcVideoInfo.state == UgcVideoInfo.STATE_SUCCESS) {
                    state = STATE_SAVE_RECORD_OK;
                } else {
                    state = STATE_SAVE_RECORD_ERROR;
                }
                dispatchState(uploadMasterInfo, ugcVideoInfo, callback);
                // Returning skips the failure path below, which runs only when fromJson returned
                // null or threw.
                return;
            }
        } catch (Exception e) {
            errorMsg = Log.getStackTraceString(e);
            Logger.logWarning("UploadSDK", "restore ugc videoinfo error:" + errorMsg);
        }

        // errorMsg is still null when fromJson simply returned null.
        errorMessage = "save record find ugcVideoInfo failed, errorMsg:" + errorMsg;
        reportFailure(uploadMasterInfo, ugcVideoInfo, errorMessage, callback);
    }

    @Override
    public void executeWithArg(UploadMasterInfo uploadMasterInfo, String arg, Callback2 callback) {
        UgcVideoInfo ugcVideoInfo = null;
        try {
            // Reports failure with arg as the message whether or not the info could be restored; a
            // null info makes reportFailure use its defaults.
            ugcVideoInfo = JsonUtils.fromJson(uploadMasterInfo.clientInfos, UgcVideoInfo.class);
            if (ugcVideoInfo != null) {
                ugcVideoInfo.state = UgcVideoInfo.STATE_FAILED;
                uploadMasterInfo.clientInfos = JsonUtils.toJson(ugcVideoInfo);
            }
            reportFailure(uploadMasterInfo, ugcVideoInfo, arg, callback);
        } catch (Exception e) {
            Logger.logWarning("UploadSDK", "restore ugc videoinfo error:" + Log.getStackTraceString(e));
            errorMessage =  "afterFailed find ugcVideoInfo failed:" + Log.getStackTraceString(e) + ", errorMsg:" + arg  ;
            reportFailure(uploadMasterInfo, ugcVideoInfo, errorMessage, callback);
        }
    }
}
