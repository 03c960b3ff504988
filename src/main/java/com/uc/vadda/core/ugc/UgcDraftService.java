package com.uc.vadda.core.ugc;

import android.graphics.Bitmap;

import com.uc.vadda.core.NotifyTarget;

import java.util.List;

/**
 * UGC草稿管理器的接口
 */
public interface UgcDraftService extends NotifyTarget {

    /**
     * 返回当前是否正在发布视频
     */
    boolean isUploading();

    /**
     * 获取草稿列表
     * @return 草稿列表
     */
    List<DraftVideoInfo> getDrafts();

    /**
     * 删除一项草稿
     */
    boolean removeDraft(DraftVideoInfo draft);

    /**
     * 存草稿箱
     * @param info 草稿信息
     */
    public void saveDraft(DraftVideoInfo info);

    /**
     * The signed-in user's uid, or "-1" when nobody is signed in.
     */
    public String getCurrentUid();

    public String getVideoDir();

    String getDraftDirectory();

    /**
     * 删除所有的草稿视频
     */
    void clearDrafts();

    /**
     * 获取任务列表
     * @return 任务列表
     */
    public List<UgcVideoInfo> getUgcVideos();

    String getLyricDir();

    String getUserId();

    String getDuetDir();

    /**
     * 保存视频信息（添加视频任务）
     * @param ugcVideoInfo ugc视频信息
     */
    void saveUgcVideo(UgcVideoInfo ugcVideoInfo);
    void updateUgcVideo(UgcVideoInfo ugcVideoInfo);

    Bitmap loadThumbnail(String videoPath);

    /**
     * 视频的发布接口
     * @param srcVideoPath 视频文件路径
     * @param coverInfo 视频封面
     * @param duration 发布的视频时长
     * @param isSelfCover 是否是自定义封面
     */
    void publishVideo(String srcVideoPath, String reportRefer, long duration, boolean isSelfCover, Bitmap coverInfo, Bitmap blurCover, boolean hasMusic, UgcCoreImpl.CoverCallback callback);

    /**
     * Audio counterpart of publishVideo. It takes no cover bitmaps, has hasAudioRecord in place of
     * hasMusic, and reports through the same CoverCallback type.
     */
    void publishAudio(String srcAudioPath, String reportRefer, long duration ,boolean hasAudioRecord, UgcCoreImpl.CoverCallback callback);

    /**
     * Makes the cover image of a video at milSeconds into imageFile; the same work as publishAudio,
     * under the name that draft list items call it by.
     */
    default void loadCover(String videoFile, String imageFile, long milSeconds, boolean recycle,
                           UgcCoreImpl.CoverCallback callback) {
        publishAudio(videoFile, imageFile, milSeconds, recycle, callback);
    }

    boolean containsVideo(String videoPath);
}
