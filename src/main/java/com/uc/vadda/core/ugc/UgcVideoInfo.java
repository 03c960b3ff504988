/*
 * Describes one video upload task as a single Serializable object: its file, cover, music,
 * location, effect and user fields, plus upload state and progress. editFlags condenses the effect
 * and music fields into a bit mask. isLocalMusic and isOnlineMusic decide where the music came
 * from, letting the edit-stage choice override the recording-stage one.
 */
package com.uc.vadda.core.ugc;

import java.io.Serializable;

/**
 * UGC任务描述符
 */
public class UgcVideoInfo implements Serializable {
    public int id;


    public String videoId;

    /**
     * Values for state; a new task starts at STATE_INIT.
     */
    public static final int STATE_INIT = 1;
    public static final int STATE_UPLOADING = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_RETRYING = 5;
    public static final int STATE_UPLOAD_SUCCESS = 6;

    /**
     * Bits combined by editFlags: 0x01 for an effect and 0x01<<1 = 0x02 for background music.
     */
    public static final int EDIT_FLAG_EFFECT = 0x01;
    public static final int EDIT_FLAG_MUSIC = 0x01<<1;

    /**
     * Values for editMusicType and recordMusicType; NONE at the edit stage lets the recording
     * stage decide.
     */
    public static final int MUSIC_TYPE_NONE = 0;
    public static final int MUSIC_TYPE_ONLINE = 1;
    public static final int MUSIC_TYPE_LOCAL = 2;

    /**
     * 标记该视频从何而来，是从草稿箱还是录制完成页面进来的
     */
    public String mFrom;

    /**
     * 标记视频状态，是新创建任务、上传中、上传成功、上传失败
     */
    public int state = STATE_INIT;

    /**
     * 视频文件名，形如：/path/to/record/1455596045173.mp4
     */
    public String videoPath;

    //视频md5
    public String md5;
    /**
     * 标题
     */
    public String title;

    /**
     * 隐私状态
     */
    public int privateStatus = 0;

    /**
     * 类型标签
     */
    public String tag = "";

    /**
     * 字符串形式的用户id
     */
    public String uid = "-1";

    /**
     * 旧接口参数
     */
    public String ticket = "";

    /**
     * 昵称
     */
    public String nickName = "";

    /**
     * 合成视频id
     */
    public String mergeVideoId;

    /**
     * 要用作封面的图片路径，形如：/path/to/record/123456.jpg
     */
    public String coverImagePath;

    /**
     * 封面是否为定帧
     */
    public boolean selfCoverImage = false;

    /**
     * 封面图片生成时间点，单位毫秒
     */
    public long coverImageTime;

    public double longitude;

    public double latitude;

    /**
     * 该次任务使用的背景音乐在服务器上的id
     */
    public int bgMusicId = 0;

    public String bgMusicTitle = "";

    public String bgMusicAuthor = "";

    public String bgMusicHashtag = "";

    public long bgMusicStartPos = 0;

    /**
     * 文件上传完成后，服务器返回的上传结果字符串
     */
    public String taskToken;

    /**
     * 要上传的文件的上传地址
     */
    public String uploadUrl;

    /**
     * 使用该视频发布动态的活动id
     */
    public String topic;

    /**
     * 该次拍摄是否被剪过
     */
    public boolean isCutted = false;

    /**
     * 封面图片上的文字内容，无则为空字符串
     */
    public String coverText = "";

    /**
     * 任务已经重试过多少次
     */
    public int internalRetryTimes;

    public int taskRetryTimes;

    /**
     * 任务上传进度
     */
    public float progress;

    /**
     * 视频时长，单位为毫秒
     */
    public long duration;

    /**
     * 编辑页停留的时长
     */
    public long timeStayInEditActivity = 0;

    /**
     * 特效标识 未使用特效则为0
     */
    public int effect = 0;

    /**
     * 是否黑场视频
     */
    public boolean blackCover = false;

    /**
     * 是否日志已经上报成功
     */
    public boolean logSuccess = false;

    /**
     * 封面是否获取成功
     */
    public boolean isCoverError = false;

    /**
     * 来源参数
     */
    public String refer;

    /**
     * 录制美颜参数保存
     */
    public String recordBeauty = "";

    /**
     * 摄像头方向
     */
    public String cameraFace = "";

    /**
     * 录制滤镜效果参数保存
     */
    public String faceEffect = "";

    /**
     * 录制贴纸参数保存
     */
    public String stickerEffect = "";

    /**
     * 记录编辑时的背景音乐来源
     */
    public int editMusicType;

    /**
     * 记录录制时背景音乐的来源
     */
    public int recordMusicType;

    public int cacheFlag;

    public String coverImageMd5;

    public String coverBubble;

    public int usePaster;

    public String filters;
    public String brightness;

    public int bubbleType;

    /**
     * Sets 0x01 when effect is nonzero and 0x02 when bgMusicId is nonzero. For example, effect 3
     * with bgMusicId 57 gives 0x03, and no effect with no music gives 0.
     */
    public int editFlags() {
        int postEditFlags = effect != 0 ? EDIT_FLAG_EFFECT : 0;
        postEditFlags |= bgMusicId != 0 ? EDIT_FLAG_MUSIC : 0;
        return postEditFlags;
    }

    /**
     * The edit-stage choice wins, and the recording choice counts only when the edit stage is
     * MUSIC_TYPE_NONE. So edit NONE with record LOCAL gives true, while edit ONLINE gives false
     * whatever was recorded.
     */
    public boolean isLocalMusic() {
        return editMusicType == MUSIC_TYPE_LOCAL ||
                (editMusicType == MUSIC_TYPE_NONE && recordMusicType == MUSIC_TYPE_LOCAL);
    }

    /**
     * Mirrors isLocalMusic for MUSIC_TYPE_ONLINE. Both return false when neither stage picked
     * music, and at most one of them is true for the same object.
     */
    public boolean isOnlineMusic() {
        return editMusicType == MUSIC_TYPE_ONLINE ||
                (editMusicType == MUSIC_TYPE_NONE && recordMusicType == MUSIC_TYPE_ONLINE);
    }
}
