package com.uc.vadda.core.ugc;

import android.graphics.Bitmap;

import com.uc.vadda.core.NotifyTarget;

import java.util.List;

/**
 * UGC草稿管理器的接口
 */
public interface UgcDraftService extends NotifyTarget {

    /**
     * Whether a draft was saved since clearNewDraftFlag and at least one draft exists.
     */
    boolean hasNewDraft();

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
     * Clears the new-draft flag; the drafts themselves stay.
     */
    void clearNewDraftFlag();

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
    void deleteUgcVideo(UgcVideoInfo ugcVideoInfo);

    Bitmap createPlaceholderCover(String imageFile);

    /**
     * Makes the cover image of a video at milSeconds into imageFile, with the cover screen's
     * sticker layer drawn over it and its filter lookup applied; global is set for duets, whose
     * layer spans the whole view. With recycle, the bitmap is freed once onCoverReady returns.
     */
    void generateCover(String videoFile, String imageFile, long milSeconds, boolean recycle, Bitmap stickers, Bitmap lookup, boolean global, UgcCoreImpl.CoverCallback callback);

    /**
     * Makes the plain cover image of a video at milSeconds into imageFile. With recycle, the
     * bitmap is freed once onCoverReady returns.
     */
    void loadCover(String videoFile, String imageFile, long milSeconds, boolean recycle, UgcCoreImpl.CoverCallback callback);

    boolean isBlackImageFile(String imageFile);
}
