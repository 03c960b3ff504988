/*
 * Manages short-video drafts and the upload pipeline for recorded videos: it prepares a cover
 * frame, checks it for a near-black image, registers an upload task with UploadClient and tracks
 * each video's state in UgcVideoInfoCache, persisted through saveToStorage. A video enters through
 * saveUgcVideo, which either uploads at once or first regenerates the cover via
 * generateCoverWithRetry; both paths lead to requestUpload. The UploadListener callbacks then move
 * entries through uploading, success or failure and announce each step on the EventBus. Entries
 * the upload service rejected are parked in the cache's temp list and resubmitted by
 * restartPendingTasks from restoreUploadTasks, service reconnection and connectivity changes.
 */
package com.uc.vadda.core.ugc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.facade.frame.FrameUtils;
import com.lanreza.rainbow.UploadClient;
import com.lanreza.rainbow.UploadListener;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.upload.UploadTaskManager;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.entity.event.UGCVideoUploadSuccessEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UgcCoreImpl implements UgcDraftService, ConnectivityCallback {

    /**
     * Callbacks that touch a video look up its cache entry by taskInfo.id, the id requestUpload
     * stores after addUploadTask, and skip their work when no entry matches.
     */
    private UploadListener uploadListener = new UploadListener() {

        // Only marks state 6 and persists it; no event is posted, as completion is reported
        // through onUploadActionResult.
        @Override
        public void onUploadSuccess(UploadMasterInfo taskInfo) {
            Logger.logError("UploadSDK", "onUploadSuccess taskInfo:" + taskInfo);

            UgcVideoInfo videoInfo = UgcVideoInfoCache.getInstance().findById(taskInfo.id);
            if (null != videoInfo) {
                videoInfo.state = UgcVideoInfo.STATE_UPLOAD_SUCCESS;
                UgcVideoInfoCache.getInstance().saveToStorage();
            }
        }

        @Override
        public void onUploadFailed(UploadMasterInfo taskInfo, String slaverInfos) {
            // Delegates to the outer onUploadFailed, which marks the entry FAILED, persists and
            // posts event code 4; the slaverInfos text is only logged there.
            UgcVideoInfo videoInfo = UgcVideoInfoCache.getInstance().findById(taskInfo.id);
            if (null != videoInfo) {
                UgcCoreImpl.this.onUploadFailed(videoInfo, slaverInfos);
            }
        }

        @Override
        public void onUploadStopped(UploadMasterInfo taskInfo) {
            Logger.logTagged(this, "onUploadStopped taskInfo:" + taskInfo);
        }

        @Override
        public void onUploadProgress(UploadMasterInfo taskInfo, long totalSize, long uploadedSize) {
            // Fraction of bytes sent, computed in double to avoid integer division: 5,242,880 of
            // 20,971,520 gives 0.25. A totalSize of 0 yields NaN or Infinity rather than an
            // exception.
            float progress = (float) (uploadedSize / (double) totalSize);
            UgcVideoInfo videoInfo = UgcVideoInfoCache.getInstance().findById(taskInfo.id);
            if (null != videoInfo) {
                // Progress and state are changed in memory only; nothing is persisted here, and
                // the entry is posted with event code 2.
                videoInfo.progress = progress;
                videoInfo.state = UgcVideoInfo.STATE_UPLOADING;

                EventBus.getDefault().post(new UgcVideoEvent(2, videoInfo));
            }
        }

        @Override
        public void onUploadStart(final UploadMasterInfo taskInfo) {
            Logger.logTagged(this, "onUploadStart taskInfo:" + taskInfo);
            UgcVideoInfo videoInfo = UgcVideoInfoCache.getInstance().findById(taskInfo.id);
            if (null != videoInfo) {
                // The upload URL and task token from the service are stored on the entry and
                // persisted before the cover check is queued.
                videoInfo.uploadUrl = taskInfo.uploadUrl;
                videoInfo.taskToken = taskInfo.taskToken;
                videoInfo.state = UgcVideoInfo.STATE_UPLOADING;
                UgcVideoInfoCache.getInstance().saveToStorage();
                // Queues a BlackCoverTask, which records blackCover and reports a black cover with
                // times 3.
                scheduleCoverCheck(videoInfo);
            }
        }

        @Override
        public void onUploadActionResult(final UploadMasterInfo taskInfo, String uploadActionResult) {
            Logger.logTagged(this, "onUploadActionResult taskInfo:" + taskInfo);
            UgcVideoInfo videoInfo = UgcVideoInfoCache.getInstance().findById(taskInfo.id);
            if (null != videoInfo) {
                try {
                    // A missing "success" key reads as false and sends the entry to
                    // onUploadFailed; text that is not a JSON object throws into the catch below.
                    JSONObject jsonObject = new JSONObject(uploadActionResult);
                    boolean success = jsonObject.optBoolean("success");
                    String result = jsonObject.optString("result");
                    if (success) {
                        // The "result" string goes to onUploadComplete, which decrypts and parses
                        // it as the published video's details.
                        UgcCoreImpl.this.onUploadComplete(videoInfo, result);
                    } else {
                        UgcCoreImpl.this.onUploadFailed(videoInfo, result);
                    }
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "error", e);
                    // Parse errors also mark the upload failed, with the stack trace as the logged
                    // supplement.
                    UgcCoreImpl.this.onUploadFailed(videoInfo, Log.getStackTraceString(e));
                }
            }
        }

        @Override
        public void onServiceConnectionChanged(boolean isConnected) {
            // The isConnected flag is not checked; each call re-registers UgcUploadCallback and
            // resets unfinished entries.
            Logger.logTagged(this, "onUploadServiceConnected");
            UploadClient.getInstance().registerUploadSuccessAction(UgcUploadCallback.class);
            List<UgcVideoInfo> ugcVideos = UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
            for (int i = 0; i < ugcVideos.size(); i++) {
                UgcVideoInfo ugcVideoInfo = ugcVideos.get(i);
                // Any cached entry not in STATE_SUCCESS, including one still uploading, is forced
                // to STATE_FAILED and pushed back through saveUgcVideo; since requestUpload only
                // skips STATE_UPLOADING, this resubmits it. Entries whose video is missing or
                // under 1024 bytes stay FAILED.
                if (ugcVideoInfo.state != UgcVideoInfo.STATE_SUCCESS) {
                    ugcVideoInfo.state = UgcVideoInfo.STATE_FAILED;
                    saveUgcVideo(ugcVideoInfo);
                }
            }
            // Entries parked in the temp list after a rejected addUploadTask are resubmitted last.
            restartPendingTasks();
        }
    };

    // data resources
    private File cacheDir;
    /**
     * Along with cacheDir, these directories are fixed for the object's life; cacheDir also
     * receives uploaded videos in onUploadComplete and is what getUserId returns.
     */
    private File dataDir;
    private File duetDir;
    private File lyricDir;

    public UgcCoreImpl() {
        // The gPathUgc value is concatenated directly with the folder name, so it must end with a
        // path separator: "base/" gives "base/cache", while "base" would give a sibling
        // "basecache".
        cacheDir = new File(AppConfig.readValue("gPathUgc") + "cache");
        dataDir = new File(AppConfig.readValue("gPathUgc") + "data");
        duetDir = new File(AppConfig.readValue("gPathUgc") + "duet");
        lyricDir = new File(AppConfig.readValue("gPathUgc") + "lyric");
        // mkdirs returns false when a directory already exists; the results are ignored.
        cacheDir.mkdirs();
        dataDir.mkdirs();
        duetDir.mkdirs();
        lyricDir.mkdirs();

        // register connectivity event
        ConnectivityReceiver.register(BaseApplication.getAppContext());
        // Network changes arrive in onConnectivityChanged.
        ConnectivityReceiver.getInstance().addListener(this);

        // Registering the listener before restoreUploadTasks means tasks restarted there already
        // report into uploadListener.
        UploadClient.getInstance().addListener(uploadListener);
        UploadClient.getInstance().registerUploadSuccessAction(UgcUploadCallback.class);

        restoreUploadTasks();

        preloadVideoList();
    }

    /**
     * Counts one more retry for every cached FAILED entry and persists the counters, then after
     * 300 ms resubmits the temp list through restartPendingTasks. FAILED entries themselves are
     * not resubmitted here; that happens on service reconnection or a connectivity change.
     */
    private void restoreUploadTasks() {
        List<UgcVideoInfo> ugcVideoInfos = UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
        Logger.logTagged(this, "initUgcVideoList ugcVideoInfos=" + ugcVideoInfos);
        for (int i = 0; i < ugcVideoInfos.size(); i++) {
            UgcVideoInfo videoInfo = ugcVideoInfos.get(i);
            if (videoInfo.state == UgcVideoInfo.STATE_FAILED) {
                videoInfo.taskRetryTimes++;
            }
        }
        UgcVideoInfoCache.getInstance().saveToStorage();
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                UgcCoreImpl.this.restartPendingTasks();
            }
        }, 300L);
    }

    /**
     * Reads the current user's cached list on the TaskScheduler and discards the result, so only
     * side effects of the read matter.
     */
    private void preloadVideoList() {
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
            }
        });
    }

    /**
     * Receives the outcome of loadCover and generateCover: a frame bitmap, or a failure without
     * detail.
     */
    public interface CoverCallback {
        void onCoverReady(Bitmap bitmap);

        void onCoverFailed();
    }

    @Override
    public String getDuetDir() {
        return duetDir.getAbsolutePath();
    }

    @Override
    public String getLyricDir() {
        return lyricDir.getAbsolutePath();
    }

    /**
     * Like loadCover, but passes stickers, a lookup bitmap and the global flag through to
     * FrameUtils. With recycle true the bitmap is recycled right after onCoverReady returns, so
     * the callback must finish with it before returning.
     */
    @Override
    public void generateCover(String videoFile, String imageFile, long milSeconds, boolean recycle, Bitmap stickers, Bitmap lookup, boolean global, final CoverCallback callback) {
        Logger.logTagged(this, "generateCoverImage time=" + milSeconds + ", videoPath=" + videoFile + ", imagePath=" + imageFile);
        // A null or empty imageFile skips directory creation.
        ensureParentDir(imageFile);
        FrameUtils.extractFrame(videoFile, imageFile, milSeconds, stickers, lookup, global, new FrameUtils.FrameCallback() {
            @Override
            public void onFrameFailed() {
                if (null != callback) {
                    callback.onCoverFailed();
                }
            }

            @Override
            public void onFrameReady(Bitmap bitmap) {
                if (null != callback) {
                    callback.onCoverReady(bitmap);
                }
                if (recycle && null != bitmap) {
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * 抽帧
     */
    @Override
    public void loadCover(String videoFile, String imageFile, long milSeconds, boolean recycle, final CoverCallback callback) {
        // Extracts the frame at milSeconds toward imageFile and hands the bitmap to callback; a
        // null callback is accepted, as in saveDraft. With recycle true the bitmap is unusable
        // once onCoverReady returns.
        Logger.logTagged(this, "generateCoverImage time=" + milSeconds + ", videoPath=" + videoFile + ", imagePath=" + imageFile);
        ensureParentDir(imageFile);
        FrameUtils.extractFrame(videoFile, imageFile, milSeconds, new FrameUtils.FrameCallback() {

            @Override
            public void onFrameReady(Bitmap bitmap) {
                if (callback != null) {
                    callback.onCoverReady(bitmap);
                }
                if (recycle && null != bitmap) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onFrameFailed() {
                if (callback != null) {
                    callback.onCoverFailed();
                }
            }
        });
    }

    /**
     * Creates the parent directories of filePath when missing; null or empty paths are ignored.
     */
    private void ensureParentDir(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }
    }

    /**
     * 检查是否黑屏
     */
    @Override
    public boolean isBlackImageFile(String imageFile) {
        // Decodes the file and applies isBlackImage. Any Throwable, including an OutOfMemoryError
        // during decode or a null bitmap reaching recycle, leaves the answer false, so an
        // unreadable file never counts as black.
        boolean isBlackImage = false;
        try {
            long start = System.currentTimeMillis();
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile);

            Logger.logTagged(this, "adjusting black image decode costs time:" + (System.currentTimeMillis() - start) + "ms");

            isBlackImage = isBlackImage(bitmap);
            bitmap.recycle();

            Logger.logTagged(this, "adjusting black image total costs time:" + (System.currentTimeMillis() - start) + "ms");
        } catch (final Throwable e) {
            Logger.logTaggedWithThrowable(this, "oom error", e);
            isBlackImage = false;
        }

        return isBlackImage;
    }

    /**
     * Checks the saved cover of a video that has started uploading. The result goes into
     * videoInfo.blackCover, which is not persisted here, and a black cover is reported with times
     * 3.
     */
    private class BlackCoverTask implements Runnable {
        UgcVideoInfo videoInfo;

        BlackCoverTask(UgcVideoInfo videoInfo) {
            this.videoInfo = videoInfo;
        }

        @Override
        public void run() {
            // Looks up the UgcDraftService through ServiceLocator instead of calling this instance
            // directly.
            boolean isBlack = ServiceLocator.getService(UgcDraftService.class).isBlackImageFile(videoInfo.coverImagePath);
            videoInfo.blackCover = isBlack;
            if (isBlack) {
                reportCoverBlack(videoInfo, 3);
            }
        }
    }

    /**
     * Shrinks large bitmaps before the per-pixel scan in isMostlyBlack. Only when both sides
     * exceed 80 pixels is it scaled to width 80 keeping the aspect ratio; 100x60 is scanned as is.
     * The caller's bitmap is never recycled here, only the scaled copy; a null bitmap or any
     * Throwable gives false.
     */
    public boolean isBlackImage(Bitmap bitmap) {
        boolean isBlackImage = false;
        try {
            if (null != bitmap) {
                long start = System.currentTimeMillis();
                final int MAX_BITMAP_PIXEL_WIDTH = 80;
                boolean isScaled = false;
                int dstWidth = 0, dstHeight = 0;
                if (bitmap.getWidth() > MAX_BITMAP_PIXEL_WIDTH && bitmap.getHeight() > MAX_BITMAP_PIXEL_WIDTH) {
                    isScaled = true;
                    dstWidth = MAX_BITMAP_PIXEL_WIDTH;
                    // Integer arithmetic truncates: 720x1280 gives 80*1280/720 = 142, and 1280x720
                    // gives 80*720/1280 = 45.
                    dstHeight = MAX_BITMAP_PIXEL_WIDTH * bitmap.getHeight() / bitmap.getWidth();
                    bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
                }

                Logger.logTagged(this, "adjusting black image scale costs time:" + (System.currentTimeMillis() - start) + "ms, dstWidth=" + dstWidth + ", dstHeight=" + dstHeight);

                // bitmap was reassigned above, so the scan reads the scaled copy when one was
                // made.
                isBlackImage = isMostlyBlack(bitmap);
                if (isScaled && null != bitmap) {
                    bitmap.recycle();
                }

                Logger.logTagged(this, "adjusting black image total costs time:" + (System.currentTimeMillis() - start) + "ms");
            }
        } catch (final Throwable e) {
            Logger.logTaggedWithThrowable(this, "oom error", e);
        }

        return isBlackImage;
    }

    /**
     * 检查是否黑屏
     */
    private boolean isMostlyBlack(final Bitmap imgBitmap) {
        // Builds a 256-bin histogram per color channel, then takes the share of all channel
        // samples with values below 50; 98 percent or more counts as mostly black. An 80x45 bitmap
        // has 3600 pixels and 10800 samples: 10600 dark samples give 10600*100/10800 = 98, so
        // true, while 10500 give 97, so false.
        if (null != imgBitmap) {
            try {
                long start = System.currentTimeMillis();
                final int MAX_COLORS = 256;
                final int RGB_WEIGHT = 3;
                final int MAX_PIXEL_SUM = 50;
                final int MOSTLY_BLACK_RATE = 98;

                final int hst[][] = new int[MAX_COLORS][RGB_WEIGHT];

                final int imgWidth = imgBitmap.getWidth();
                final int imgHeight = imgBitmap.getHeight();
                for (int y = 0; y < imgHeight; y++) {
                    for (int x = 0; x < imgWidth; x++) {
                        // getPixel runs once per pixel, so cost grows with width times height;
                        // isBlackImage caps the width at 80 when both sides exceed 80.
                        int pixel = imgBitmap.getPixel(x, y);
                        int r = Color.red(pixel);
                        int g = Color.green(pixel);
                        int b = Color.blue(pixel);
                        // Channels are counted independently, so a pixel with bright red and dark
                        // green and blue adds two dark samples out of three.
                        hst[r][0]++;
                        hst[g][1]++;
                        hst[b][2]++;
                    }
                }
                int size = imgWidth * imgHeight;
                int totalPixels = 0;
                // Bins 0 to 49 of all three channels are summed; alpha is not considered.
                for (int i = 0; i < MAX_PIXEL_SUM; ++i) {
                    totalPixels += (hst[i][0] + hst[i][1] + hst[i][2]);
                }
                int blackRate = 0;
                // A zero-sized bitmap keeps blackRate at 0, avoiding division by zero.
                if (imgWidth > 0 && imgHeight > 0) {
                    blackRate = totalPixels * 100 / (size * RGB_WEIGHT);
                }

                Logger.logTagged(this, "adjusting black image costs time:" + (System.currentTimeMillis() - start) + "ms, blackRate=" + blackRate);

                if (blackRate >= MOSTLY_BLACK_RATE) {
                    return true;
                }
            } catch (final Throwable e) {
                Logger.logTaggedWithThrowable(this, "oom error", e);
            }
        }

        return false;
    }

    @Override
    public String getCurrentUid() {
        // Returns "-1" when LoginManager has no current user.
        return LoginManager.getCurrentUser() != null ? LoginManager.getCurrentUser().getUid() : "-1";
    }

    /**
     * Returns the cache directory path, the folder onUploadComplete moves uploaded videos into.
     */
    @Override
    public String getUserId() {
        return cacheDir.getAbsolutePath();
    }

    @Override
    public String getVideoDir() {
        return dataDir.getAbsolutePath();
    }

    @Override
    public String getDraftDirectory() {
        return DraftManager.getInstance().getDraftDirectory();
    }

    /**
     * Ignores a null draft or one without a video path. If the image file has no content, a frame
     * at imageTime is extracted toward imagePath with no callback; then the draft is stored, event
     * code 10 is posted and the flag read by hasNewDraft is set.
     */
    @Override
    public void saveDraft(final DraftVideoInfo videoInfo) {
        if (null == videoInfo) {
            return;
        }

        if (null == videoInfo.path) {
            return;
        }

        if (!FileUtils.hasContent(videoInfo.imagePath)) {
            loadCover(videoInfo.path, videoInfo.imagePath, videoInfo.imageTime, true, null);
        }

        DraftManager.getInstance().saveDraft(videoInfo);
        EventBus.getDefault().post(new UgcVideoEvent(10));
        SharedPrefsHelper.putBoolean("ugc_new_draft", true);
    }

    /**
     * Posts event code 10 only when DraftManager reports a deletion; its result is returned
     * unchanged.
     */
    @Override
    public boolean removeDraft(DraftVideoInfo videoInfo) {
        boolean ret = DraftManager.getInstance().deleteDraft(videoInfo);
        if (ret) {
            EventBus.getDefault().post(new UgcVideoEvent(10));
        }
        return ret;
    }

    /**
     * Entry point for submitting a finished video. Videos that are missing or smaller than 1024
     * bytes are skipped with their state unchanged. A cover that exists and decodes goes straight
     * to requestUpload; otherwise the cover file is deleted and regenerated from attempt 1. Shares
     * the instance lock with requestUpload, onUploadComplete and onUploadFailed.
     */
    @Override
    public synchronized void saveUgcVideo(UgcVideoInfo videoInfo) {
        File videoFile = new File(videoInfo.videoPath);
        if (!videoFile.exists() || videoFile.length() < 1024) {
            return;
        }

        if (FileUtils.hasContent(videoInfo.coverImagePath) && isValidImageFile(videoInfo.coverImagePath)) {
            requestUpload(videoInfo);
        } else {
            FileUtils.deleteFile(videoInfo.coverImagePath);
            generateCoverWithRetry(videoInfo, 1);
        }
    }

    /**
     * Returns true when the file decodes to a bitmap, false when decoding yields null or throws
     * any other Throwable. The decoded bitmap is recycled in finally, after the return value is
     * fixed.
     */
    private boolean isValidImageFile(String path) {
        boolean isGoodImage = true;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return false;
            } else {
                return true;
            }
        } catch (OutOfMemoryError e) {
            // running out of memory does not mark the image as invalid
            Logger.logWarning("UgcCore", "oom:" + Log.getStackTraceString(e));
        } catch (Throwable e) {
            Logger.logWarning("UgcCore", "error:" + Log.getStackTraceString(e));
            isGoodImage = false;
        } finally {
            if (null != bitmap) bitmap.recycle();
        }
        return isGoodImage;
    }

    /**
     * Writes a 100x100 JPEG filled with 0xffe7e7e7 at quality 100 to file, for covers where no
     * usable frame exists. The returned bitmap is not recycled here, and callers in this file
     * ignore it.
     */
    @Override
    public Bitmap createPlaceholderCover(String file) {
        Bitmap placeholder = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
        placeholder.eraseColor(0xffe7e7e7);
        FileUtils.saveBitmap(Bitmap.CompressFormat.JPEG, 100, placeholder, file);
        return placeholder;
    }

    /**
     * Attempts 1 and 2 grab the frame at coverImageTime through loadCover; a black frame moves
     * coverImageTime to half the duration, is reported and leads to the next attempt. Attempt 3
     * uses CoverLoader and uploads even when that frame is black. So a black frame on attempt 1
     * retries at duration/2, and black again goes to CoverLoader. Every branch ends in
     * requestUpload or a further attempt; a failed extraction writes the placeholder cover and
     * sets isCoverError.
     */
    private void generateCoverWithRetry(final UgcVideoInfo videoInfo, final int numberOfTries) {
        // Cleared at the start of each attempt, so only the last attempt's outcome stays on the
        // entry.
        videoInfo.isCoverError = false;
        if (numberOfTries == 3) {
            // CoverLoader receives coverImageTime multiplied by 1000 together with the cover path,
            // whereas loadCover below gets the unscaled time and no path.
            CoverLoader.getInstance().loadCover(videoInfo.videoPath, videoInfo.coverImageTime * 1000L,
                videoInfo.coverImagePath, new CoverLoader.Callback2() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (null != bitmap) {
                            if (isBlackImage(bitmap)) {
                                reportCoverBlack(videoInfo, numberOfTries);
                            }
                            bitmap.recycle();
                            // The cover file is checked after the bitmap is recycled; an
                            // undecodable file still uploads, with isCoverError set.
                            if (!isValidImageFile(videoInfo.coverImagePath)) {
                                videoInfo.isCoverError = true;
                            }
                            requestUpload(videoInfo);
                        } else {
                            createPlaceholderCover(videoInfo.coverImagePath);
                            videoInfo.isCoverError = true;
                            requestUpload(videoInfo);
                        }
                    }
                });
        } else {
            // No image path is passed, so the cover file is written in onCoverReady with
            // saveBitmap; that must happen inside the callback because recycle is true.
            loadCover(videoInfo.videoPath, null, videoInfo.coverImageTime, true, new CoverCallback() {
                @Override
                public void onCoverReady(Bitmap bitmap) {
                    if (isBlackImage(bitmap)) {
                        // coverImageTime keeps this new value for later attempts and for the
                        // upload's client info.
                        videoInfo.coverImageTime = videoInfo.duration / 2;
                        reportCoverBlack(videoInfo, numberOfTries);
                        generateCoverWithRetry(videoInfo, numberOfTries + 1);
                    } else {
                        // Quality 75 here, against 100 for the placeholder.
                        FileUtils.saveBitmap(Bitmap.CompressFormat.JPEG, 75, bitmap, videoInfo.coverImagePath);
                        if (!isValidImageFile(videoInfo.coverImagePath)) {
                            videoInfo.isCoverError = true;
                        }
                        requestUpload(videoInfo);
                    }
                }

                @Override
                public void onCoverFailed() {
                    createPlaceholderCover(videoInfo.coverImagePath);
                    videoInfo.isCoverError = true;
                    requestUpload(videoInfo);
                }
            });
        }
    }

    /**
     * Logs a cover_black_image analytics event with the video's source, id, file size, duration,
     * attempt number, device build details, edit flags and time spent in the editor.
     */
    private void reportCoverBlack(UgcVideoInfo videoInfo, int numberOfTries) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cover_black_image", "source", videoInfo.mFrom, "video_id", videoInfo.videoId, "video_length", new File(videoInfo.videoPath).length(), "video_duration", videoInfo.duration, "times", numberOfTries, "sdk_int", Build.VERSION.SDK_INT,
            "brand", Build.BRAND, "model", Build.MODEL, "sys_release", Build.VERSION.RELEASE, "edited", videoInfo.editFlags(), "time_in_edit", videoInfo.timeStayInEditActivity, "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid());
    }

    /**
     * Fills md5 and coverImageMd5; each failure is logged and leaves that field as it was.
     */
    private void computeFileMd5s(UgcVideoInfo videoInfo) {
        try {
            videoInfo.md5 = MD5Utils.md5(new File(videoInfo.videoPath));
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "get video file md5 error", e);
        }
        try {
            videoInfo.coverImageMd5 = MD5Utils.md5(new File(videoInfo.coverImagePath));
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "get image file md5 error", e);
        }
    }

    /**
     * Registers videoInfo with UploadClient and records it in UgcVideoInfoCache. Entries already
     * in STATE_UPLOADING are skipped, which is why restartPendingTasks resets state to STATE_INIT
     * first. A positive task id becomes videoInfo.id, the key the listener callbacks use;
     * otherwise the entry moves to the temp list and the client is destroyed and reconnected. Both
     * branches then set STATE_UPLOADING, persist and post event code 1.
     */
    private synchronized void requestUpload(final UgcVideoInfo videoInfo) {
        if (videoInfo.state == UgcVideoInfo.STATE_UPLOADING) return;
        computeFileMd5s(videoInfo);

        // Adds uploadListener again before each task; the constructor already added it once.
        UploadClient.getInstance().addListener(uploadListener);
        UploadMasterInfo taskInfo = buildUploadInfo(videoInfo);

        int taskId = UploadClient.getInstance().addUploadTask(taskInfo);
        if (taskId > 0) {
            videoInfo.id = taskId;
            // addCached only runs here when the cache knows neither the id nor the path, and only
            // then is add_request logged; otherwise addCached is called again to update the
            // existing entry and any temp copy is removed.
            if (!UgcVideoInfoCache.getInstance().containsId(videoInfo) && !UgcVideoInfoCache.getInstance().containsPath(videoInfo)
                    && UgcVideoInfoCache.getInstance().addCached(videoInfo)) {
                UgcVideoInfoCache.getInstance().saveToStorage();
                Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_request", "source", videoInfo.mFrom, "uid", getCurrentUid());
            } else {
                UgcVideoInfoCache.getInstance().addCached(videoInfo); //更新已经存在的条目
                UgcVideoInfoCache.getInstance().removeTemp(videoInfo);
                UgcVideoInfoCache.getInstance().saveToStorage();
            }
        } else {
            UgcVideoInfoCache.getInstance().addTemp(videoInfo);
            UgcVideoInfoCache.getInstance().removeCached(videoInfo);
            UgcVideoInfoCache.getInstance().saveToStorage();
            UploadClient.destroy();
            UploadClient.connect();
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_request_fail", "source", videoInfo.mFrom, "uid", getCurrentUid());
        }

        // Reached after both branches, so a rejected task is also shown as uploading until a
        // callback or restart changes it.
        videoInfo.state = UgcVideoInfo.STATE_UPLOADING;
        UgcVideoInfoCache.getInstance().saveToStorage();
        EventBus.getDefault().post(new UgcVideoEvent(1, videoInfo));
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "request_upload", "source", videoInfo.mFrom, "uid", videoInfo.uid, "duet",
            TextUtils.isEmpty(videoInfo.mergeVideoId) ? "0" : "1");
    }

    /**
     * Describes the upload as two files keyed by file name: the cover as one image/jpg chunk and
     * the video as video/mp4 split into getSliceCount(size) chunks. One uid and ticket map is
     * shared by both files and the master task, and the whole videoInfo is serialized to JSON as
     * clientInfos. A cover and video with the same file name would leave only the video in the
     * map.
     */
    private UploadMasterInfo buildUploadInfo(final UgcVideoInfo videoInfo) {
        Map<String, String> globalParams = new HashMap<>();
        globalParams.put("uid", videoInfo.uid);
        globalParams.put("ticket", videoInfo.ticket);

        Map<String, UploadSlaverInfo> slaverInfo = new HashMap<>();

        // cover
        UploadSlaverInfo coverUpload = new UploadSlaverInfo();
        coverUpload.mimeType = "image/jpg";
        coverUpload.filePath = videoInfo.coverImagePath;
        // File.length returns 0 for a missing file, so a missing cover yields fileSize 0 rather
        // than an error.
        coverUpload.fileName = new File(videoInfo.coverImagePath).getName();
        coverUpload.fileMd5 = videoInfo.coverImageMd5;
        coverUpload.fileSize = new File(videoInfo.coverImagePath).length();
        coverUpload.chunkNumber = 1;
        coverUpload.extRequestParam = globalParams;
        slaverInfo.put(coverUpload.fileName, coverUpload);

        // file
        UploadSlaverInfo slaver = new UploadSlaverInfo();
        slaver.mimeType = "video/mp4";
        slaver.filePath = videoInfo.videoPath;
        slaver.fileName = new File(videoInfo.videoPath).getName();
        slaver.fileMd5 = videoInfo.md5;
        slaver.fileSize = new File(videoInfo.videoPath).length();
        slaver.chunkNumber = UploadTaskManager.getSliceCount(slaver.fileSize);
        slaver.extRequestParam = globalParams;
        slaverInfo.put(slaver.fileName, slaver);

        UploadMasterInfo masterInfo = new UploadMasterInfo();
        masterInfo.id = videoInfo.id;
        masterInfo.uploadFiles = slaverInfo;
        masterInfo.extRequestParam = globalParams;
        masterInfo.clientInfos = JsonUtils.toJson(videoInfo);

        return masterInfo;
    }

    /**
     * 上传成功返回视频结果
     */
    private synchronized void onUploadComplete(final UgcVideoInfo videoInfo, String supplement) {
        // The SUCCESS state is not persisted itself, because the entry leaves both cache lists and
        // the cache is saved further down in this call.
        videoInfo.state = UgcVideoInfo.STATE_SUCCESS;

        String videoId = "";
        List<UgcVideo> ugcVideos = new ArrayList<>();
        // With an empty supplement, or a parsed video without an id, event code 3 carries an empty
        // list and videoId stays "".
        if (!TextUtils.isEmpty(supplement)) {
            UgcVideo ugcVideo = parseVideoInfo(supplement);
            videoId = ugcVideo.getId();

            if (!TextUtils.isEmpty(videoId)) {
                ugcVideos.add(ugcVideo);
            }
        }

        UgcVideoEvent event = new UgcVideoEvent(3, ugcVideos);
        event.setVideoInfo(videoInfo);

        EventBus.getDefault().post(event);

        UgcVideoInfoCache.getInstance().removeCached(videoInfo);
        UgcVideoInfoCache.getInstance().removeTemp(videoInfo);
        UgcVideoInfoCache.getInstance().saveToStorage();
        new File(videoInfo.coverImagePath).delete();

        File srcVideo = new File(videoInfo.videoPath);
        // The video keeps its file name and moves directly into cacheDir, as a copy followed by
        // deleting the source.
        File destVideo = new File(cacheDir.getAbsoluteFile() + "/" + srcVideo.getName());
        String videoPath = srcVideo.getAbsolutePath();
        try {
            // The source is deleted only after a copy that did not throw, so a failed copy never
            // loses the video.
            FileUtils.copyFile(srcVideo, destVideo);
            srcVideo.delete();
            videoPath = destVideo.getAbsolutePath();
        } catch (IOException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
            // After an IOException the string-path copyFile overload is tried once more; if that
            // also fails, videoPath keeps pointing at the original file, which is left in place.
            if (FileUtils.copyFile(videoInfo.videoPath, cacheDir.getAbsoluteFile() + "/" + srcVideo.getName())) {
                srcVideo.delete();
                videoPath = destVideo.getAbsolutePath();
            }
        }
        UGCVideoUploadSuccessEvent uploadSuccessEvent = new UGCVideoUploadSuccessEvent();
        uploadSuccessEvent.videoPath = videoPath;
        uploadSuccessEvent.videoId = videoId;

        // Posted last, after the move, so videoPath names where the video now is.
        EventBus.getDefault().post(uploadSuccessEvent);
    }

    /**
     * Decrypts the result with AesCipher and reads the JSON fields into a new UgcVideo. An empty
     * decryption result or malformed JSON is returned with none of the setters called; missing
     * keys read as "" through optString and 0 through optInt.
     */
    private UgcVideo parseVideoInfo(String sign) {
        String content = AesCipher.decrypt(sign);
        UgcVideo videoInfo = new UgcVideo();
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject object = new JSONObject(content);

                videoInfo.setId(object.optString("id"));
                videoInfo.setTitle(object.optString("title"));
                videoInfo.setViewNum(object.optString("view_num"));
                videoInfo.setShareNum(object.optString("share_num"));
                videoInfo.setLikeNum(object.optString("like_num"));
                videoInfo.setUploaderName(object.optString("uploader_name"));
                videoInfo.setUploaderUid(object.optString("uploader_uid"));
                videoInfo.setUploaderUtdid(object.optString("uploader_utdid"));
                videoInfo.setUploaderPoster(object.optString("uploader_poster"));
                videoInfo.setShareUrl(object.optString("share_url"));
                videoInfo.setShareMsg(object.optString("share_msg"));
                videoInfo.setPoster(object.optString("poster"));
                videoInfo.setUrl(object.optString("url"));
                videoInfo.setPlayInfo(object.optString("s"));
                videoInfo.setPosterWidth(object.optInt("poster_width"));
                videoInfo.setPosterHeight(object.optInt("poster_height"));
                videoInfo.setUploadTime(object.optString("create_time"));
                // type is set only once all fields were read.
                videoInfo.type = "video";
            }
        } catch (JSONException e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }

        return videoInfo;
    }

    /**
     * Runs BlackCoverTask on the TaskScheduler, outside the listener callback.
     */
    private void scheduleCoverCheck(UgcVideoInfo videoInfo) {
        TaskScheduler.getInstance().post(new BlackCoverTask(videoInfo));
    }

    /**
     * Marks the entry FAILED, persists the cache and posts event code 4. The entry stays in the
     * cached list, where restoreUploadTasks, service reconnection and connectivity changes find it
     * again.
     */
    private synchronized void onUploadFailed(final UgcVideoInfo videoInfo, String supplements) {
        Logger.logTagged(this, "onUploadFailedInternal:" + supplements);

        videoInfo.state = UgcVideoInfo.STATE_FAILED;
        UgcVideoInfoCache.getInstance().saveToStorage();
        EventBus.getDefault().post(new UgcVideoEvent(4, videoInfo));
    }

    /**
     * Resubmits every temp entry of the current user through saveUgcVideo. Resetting to STATE_INIT
     * first keeps requestUpload from skipping entries that were marked uploading when their task
     * was rejected.
     */
    private void restartPendingTasks() {
        List<UgcVideoInfo> pendingVideos = UgcVideoInfoCache.getInstance().getTempForCurrentUser();
        for (int i = 0; i < pendingVideos.size(); i++) {
            UgcVideoInfo ugcVideoInfo = pendingVideos.get(i);
            ugcVideoInfo.state = UgcVideoInfo.STATE_INIT;
            saveUgcVideo(ugcVideoInfo);
        }
    }

    /**
     * Deletes the video and cover files, asks UploadClient to remove the task described by
     * buildUploadInfo, drops the entry from both cache lists, persists and posts event code 5.
     * buildUploadInfo runs after the deletes, so both file sizes in that description read 0.
     */
    @Override
    public void deleteUgcVideo(UgcVideoInfo videoInfo) {
        FileUtils.deleteFile(new File(videoInfo.videoPath));
        FileUtils.deleteFile(new File(videoInfo.coverImagePath));
        UploadClient.getInstance().removeUploadTask(buildUploadInfo(videoInfo), true);

        UgcVideoInfoCache.getInstance().removeCached(videoInfo);
        UgcVideoInfoCache.getInstance().removeTemp(videoInfo);
        UgcVideoInfoCache.getInstance().saveToStorage();
        EventBus.getDefault().post(new UgcVideoEvent(5, videoInfo));
    }

    @Override
    public List<UgcVideoInfo> getUgcVideos() {
        return UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
    }

    @Override
    public List<DraftVideoInfo> getDrafts() {
        return DraftManager.getInstance().getDrafts();
    }

    @Override
    public boolean hasNewDraft() {
        // True only while the new-draft flag (default true) is set and at least one draft exists;
        // saveDraft sets the flag, clearNewDraftFlag clears it.
        final boolean isHasNewDraft = SharedPrefsHelper.getBoolean("ugc_new_draft", true);
        int size = DraftManager.getInstance().getDrafts().size();
        return isHasNewDraft && size > 0;
    }

    @Override
    public void clearNewDraftFlag() {
        SharedPrefsHelper.putBoolean("ugc_new_draft", false);
    }

    /*
     * ConnectivityCallback
     */
    @Override
    public void onConnectivityChanged(final NetworkType previousState, final NetworkType currentState) {
        // Ignores a switch to NetworkUnavailable; any other change, including one between two
        // connected types, resubmits work on the TaskScheduler.
        Logger.logTagged(this, "UgcCoreImpl onConnectivityChange previousState=" + previousState + ", currentState=" + currentState);
        if (currentState == NetworkType.NetworkUnavailable) {
            return;
        }

        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                List<UgcVideoInfo> ugcVideoInfos = UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
                Logger.logTagged(this, "initUgcVideoList ugcVideoInfos=" + ugcVideoInfos);
                for (int i = 0; i < ugcVideoInfos.size(); i++) {
                    UgcVideoInfo videoInfo = ugcVideoInfos.get(i);
                    // FAILED entries get one more retry counted and go back through saveUgcVideo,
                    // unlike restoreUploadTasks, which only counts them.
                    if (videoInfo.state == UgcVideoInfo.STATE_FAILED) {
                        videoInfo.taskRetryTimes++;
                        saveUgcVideo(videoInfo);
                    }
                }
                restartPendingTasks();
                // The final save persists the retry counters even when saveUgcVideo returned
                // early.
                UgcVideoInfoCache.getInstance().saveToStorage();
            }
        });
    }
}
