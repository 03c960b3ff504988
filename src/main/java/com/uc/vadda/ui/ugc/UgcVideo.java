/*
 * Serializable model of one UGC feed entry. It holds the video's text, counts, uploader, poster
 * and play data, plus merge details, hashtags, attached music, related and popular lists, and
 * per-view state such as selection, follow status and a DrawRecord. The full constructor fills the
 * core and merge fields, while the empty constructor leaves everything to setters and public
 * fields. A few methods derive values: isLiked and isMergeSucceeded read flags, hasMergeVideo
 * compares the merge id with the video's own id, and getUuid creates an identifier on first use.
 */
package com.uc.vadda.ui.ugc;

import android.text.TextUtils;

import com.uc.vadda.core.ugc.MusicItem;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class UgcVideo implements UgcListItem, Serializable {

    private static final long serialVersionUID = 743112872895946402L;
    private String id;
    private String title;
    /**
     * View, share and like counts are held as strings, not numbers.
     */
    private String viewNum;
    private String shareNum;
    private String likeNum;
    private String uploaderName;
    private String uploaderUid;
    private String uploaderUtdid;
    private String uploaderPoster;
    private String shareUrl;
    private String shareMsg;
    private String poster;
    private String url;
    private String playInfo;
    private String likeFlag;
    /**
     * Poster pixel dimensions. UgcFeedAdapter multiplies them to get the poster area for its draw
     * statistics.
     */
    private int posterWidth;
    private int posterHeight;
    private String uploadTime;
    private String commentNum;
    private int followFlag;
    /**
     * Compared elsewhere in this package with "video", "hashtag" and "webview" to choose
     * deduplication and view-type handling.
     */
    public String type;
    public String description;

    /**
     * Draw timing for one feed item. startTime is set on the first bind, loaded when the poster
     * finishes, and recorded once the stats are counted, so each video adds to the draw-speed
     * statistics at most once.
     */
    public static class DrawRecord implements Serializable {
        public long startTime;
        public long endTime;
        public boolean drawn;
        public boolean loaded;
        public boolean recorded;
    }
    /**
     * Null until UgcFeedAdapter first binds the video. DrawRecord is Serializable, so it is
     * written out along with the video.
     */
    public DrawRecord drawRecord;
    private String tag;
    private List<UGCSearchEntity> comments;

    public String mergeVideoId;
    public String mergeVideoUid;
    public String mergeVideoUrl;
    public String mergeStatusMsg;
    /**
     * isMergeSucceeded treats 1 as success. 0 makes the constructor leave empty merge fields
     * empty.
     */
    public int mergeStatus;

    private boolean selected;

    private String category;
    private List<Attribute> attributes;

    public String avatarUrl;
    public String coverUrl;
    public String nickname;
    public String ugcId;
    /**
     * Filled on the first getUuid call if no value has been set.
     */
    private String uuid;
    public int duration;
    public int state;
    public int version;

    /**
     * Default to empty strings, not null.
     */
    public String extraA = "";
    public String extraB = "";
    public MusicItem mediaItem;
    public VideoDetail mergeInfo;

    /**
     * Serializing a video also serializes these lists and objects, so their types must be
     * Serializable or writing fails with NotSerializableException.
     */
    public List<Hashtag> hashtags;
    public Hashtag mainHashtag;
    public List<UgcRecord> relatedVideos;
    public List<UgcRecord> popularVideos;

    public boolean isPinned;
    private boolean followed;

    /**
     * Name-value pair, serialized together with the video that owns it.
     */
    public static class Attribute implements Serializable {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
    /**
     * Parameter order differs from field order near the end: followFlag comes before commentNum.
     * The merge id, uid and url may be empty; the fallback below covers that case.
     */
    public UgcVideo(String id, String title, String viewNum, String shareNum, String likeNum, String uploaderName, String uploaderUid,
                    String uploaderUtdid, String uploaderPoster, String shareUrl, String shareMsg, String poster, String url, String playInfo,
                    String likeFlag, int posterWidth, int posterHeight, String uploadTime, int followFlag, String commentNum, String mergeVideoId,
                    String mergeVideoUid, String mergeVideoUrl, String mergeStatusMsg, int mergeStatus) {
        this.id = id;
        this.title = title;
        this.viewNum = viewNum;
        this.shareNum = shareNum;
        this.likeNum = likeNum;
        this.uploaderName = uploaderName;
        this.uploaderUid = uploaderUid;
        this.uploaderUtdid = uploaderUtdid;
        this.uploaderPoster = uploaderPoster;
        this.shareUrl = shareUrl;
        this.shareMsg = shareMsg;
        this.poster = poster;
        this.url = url;
        this.playInfo = playInfo;
        this.likeFlag = likeFlag;
        this.posterWidth = posterWidth;
        this.posterHeight = posterHeight;
        this.uploadTime = uploadTime;
        this.followFlag = followFlag;
        this.commentNum = commentNum;
        // Without merge data, a non-zero status falls back to the video's own id, uploader uid and url
        this.mergeVideoId = TextUtils.isEmpty(mergeVideoId) ? (mergeStatus == 0 ? "" : id) : mergeVideoId;
        this.mergeVideoUid = TextUtils.isEmpty(mergeVideoUid) ? (mergeStatus == 0 ? "" : uploaderUid) : mergeVideoUid;
        this.mergeVideoUrl = TextUtils.isEmpty(mergeVideoUrl) ? (mergeStatus == 0 ? "" : url) : mergeVideoUrl;
        this.mergeStatusMsg = mergeStatusMsg;
        this.mergeStatus = mergeStatus;
    }

    public UgcVideo() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setViewNum(String viewNum) {
        this.viewNum = viewNum;
    }

    public String getViewNum() {
        return viewNum;
    }

    public void setShareNum(String shareNum) {
        this.shareNum = shareNum;
    }

    public String getShareNum() {
        return shareNum;
    }

    public void setLikeNum(String likeNum) {
        this.likeNum = likeNum;
    }

    public String getLikeNum() {
        return likeNum;
    }

    public void setUploaderName(String uploaderName) {
        this.uploaderName = uploaderName;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public void setUploaderUid(String uploaderUid) {
        this.uploaderUid = uploaderUid;
    }

    public String getUploaderUid() {
        return uploaderUid;
    }

    public void setUploaderUtdid(String uploaderUtdid) {
        this.uploaderUtdid = uploaderUtdid;
    }

    public void setUploaderPoster(String uploaderPoster) {
        this.uploaderPoster = uploaderPoster;
    }

    public String getUploaderPoster() {
        return uploaderPoster;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareMsg(String shareMsg) {
        this.shareMsg = shareMsg;
    }

    public String getShareMsg() {
        return shareMsg;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPoster() {
        return poster;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPlayInfo(String playInfo) {
        this.playInfo = playInfo;
    }

    public void setLikeFlag(String likeFlag) {
        this.likeFlag = likeFlag;
    }

    public boolean isLiked() {
        // Only the exact string "1" counts as liked; null or any other value gives false.
        return "1".equals(likeFlag);
    }

    public String getLikeFlag() {
        return likeFlag;
    }

    public void setPosterWidth(int posterWidth) {
        this.posterWidth = posterWidth;
    }

    public int getPosterWidth() {
        return posterWidth;
    }

    public void setPosterHeight(int posterHeight) {
        this.posterHeight = posterHeight;
    }

    public int getPosterHeight() {
        return posterHeight;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public int getFollowFlag() {
        return followFlag;
    }

    public void setExtraA(String extraA) {
        this.extraA = extraA;
    }

    public void setExtraB(String extraB) {
        this.extraB = extraB;
    }


    public void setComments(List<UGCSearchEntity> comments) {
        this.comments = comments;
    }

    public List<UGCSearchEntity> getComments() {
        return comments;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        // Generated once and cached, so later calls return the same value. setUuid can replace it,
        // and setting null makes the next call generate a new one.
        if (this.uuid == null) {
            this.uuid = String.valueOf(UUID.randomUUID());
        }
        return uuid;
    }

    /**
     * 合成信息 mergeVideoId, mergeVideoUid, mergeVideoUrl, mergeStatus
     */

    public void setMergeVideoId(String mergeVideoId) {
        this.mergeVideoId = mergeVideoId;
    }

    public void setMergeVideoUid(String mergeVideoUid) {
        this.mergeVideoUid = mergeVideoUid;
    }

    public void setMergeVideoUrl(String mergeVideoUrl) {
        this.mergeVideoUrl = mergeVideoUrl;
    }

    public boolean hasMergeVideo() {
        // False when the merge id is empty or equal to the video's own id. The constructor's
        // fallback produces that equal id for a non-zero status without merge data.
        return !TextUtils.isEmpty(mergeVideoId) && !mergeVideoId.equals(id);
    }

    public String getMergeVideoId() {
        return mergeVideoId;
    }

    public String getMergeVideoUid() {
        return mergeVideoUid;
    }

    public String getMergeVideoUrl() {
        return mergeVideoUrl;
    }

    public String getMergeStatusMsg() {
        return mergeStatusMsg;
    }

    public void setMergeStatusMsg(String mergeStatusMsg) {
        this.mergeStatusMsg = mergeStatusMsg;
    }

    public MusicItem getMediaItem() {
        return mediaItem;
    }

    public void setMediaItem(MusicItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public boolean isMergeSucceeded() {
        // Only status 1 counts as success; any other value, including the default 0, returns
        // false.
        return 1 == mergeStatus;
    }

    public void setMergeStatus(int mergeStatus) {
        this.mergeStatus = mergeStatus;
    }

    public int getMergeStatus() {
        return mergeStatus;
    }

    public List<UgcRecord> getRelatedVideos() {
        return relatedVideos;
    }

    public void setRelatedVideos(List<UgcRecord> relatedVideos) {
        this.relatedVideos = relatedVideos;
    }

    public List<UgcRecord> getPopularVideos() {
        return popularVideos;
    }

    public void setPopularVideos(List<UgcRecord> popularVideos) {
        this.popularVideos = popularVideos;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setFollowFlag(int followFlag) {
        this.followFlag = followFlag;
    }

    @Override
    public String toString() {
        // playInfo is printed under the label mS. The merge status message, type and the other
        // public fields are left out.
        return "UGCVideo{" +
                "mId='" + id + '\'' +
                ", mTitle='" + title + '\'' +
                ", mViewNum='" + viewNum + '\'' +
                ", mShareNum='" + shareNum + '\'' +
                ", mLikeNum='" + likeNum + '\'' +
                ", mUploaderName='" + uploaderName + '\'' +
                ", mUploaderUid='" + uploaderUid + '\'' +
                ", mUploaderUtdid='" + uploaderUtdid + '\'' +
                ", mUploaderPoster='" + uploaderPoster + '\'' +
                ", mShareUrl='" + shareUrl + '\'' +
                ", mShareMsg='" + shareMsg + '\'' +
                ", mPoster='" + poster + '\'' +
                ", mUrl='" + url + '\'' +
                ", mS='" + playInfo + '\'' +
                ", mLikeFlag='" + likeFlag + '\'' +
                ", mPosterWidth='" + posterWidth + '\'' +
                ", mPosterHeight='" + posterHeight + '\'' +
                ", mUploadTime='" + uploadTime + '\'' +
                ", mFollowFlag=" + followFlag +
                ", mCommentNum='" + commentNum + '\'' +
                ", mMergeVideoId='" + mergeVideoId + '\'' +
                ", mMergeVideoUid='" + mergeVideoUid + '\'' +
                ", mMergeVideoUrl='" + mergeVideoUrl + '\'' +
                ", mMergeStatus='" + mergeStatus + '\'' +
                '}';
    }

    /**
     * Describes one playable rendition: size, quality, format, codec, url and an hd flag. Held in
     * mergeInfo.
     */
    public static  class VideoDetail implements Serializable {
        public int width;
        public int height;
        public String quality;
        public String format;
        public String codec;
        public String url;
        public boolean hd;
    }

    public int sourceType;
    public int position;
}
