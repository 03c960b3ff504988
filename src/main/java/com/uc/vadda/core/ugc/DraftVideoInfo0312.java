/*
 * Holds the full editing state of one saved video draft (clip, filter and effect settings,
 * background music, stickers, location, cover, upload id and tags) as public fields, and carries
 * it through either Parcel or Java serialization. writeToParcel and the Parcel constructor must
 * list the same fields in the same order and with the same types, because a Parcel stores no field
 * names; CREATOR builds instances from a Parcel. toDraftVideoInfo turns a record in this layout
 * into a DraftVideoInfo.
 */
package com.uc.vadda.core.ugc;

import android.os.Parcel;
import android.os.Parcelable;

import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.paster.PasterDescriptor;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization matches fields by name and type, while the Parcelable path relies on the
 * hand-written order below; a new field has to be added to both parcel methods.
 */
public class DraftVideoInfo0312 implements Parcelable, UgcListItem, Serializable {


    /**
     * Fixed so that data serialized earlier still deserializes after compatible changes such as
     * added fields; changing it makes old serialized drafts fail with InvalidClassException.
     */
    private static final long serialVersionUID = -4582886408319442512L;

    /**
     * 草稿的id
     */
    public int draftId;

    /**
     * 视频标题
     */
    public String title;

    /**
     * 活动标题
     */
    public String topicTitle;

    /**
     * 视频路径
     */
    public String path;

    /**
     * 第一帧的图片时间
     */
    public long imageTime;

    /**
     * 滤镜的id
     */
    public int filterIndex;

    /**
     * 特效的标识
     */
    public int effectType;

    /**
     * 重复播放标识
     */
    public int repeatEffectPoint = -1;

    /**
     * 慢速播放标识
     */
    public int slowEffectPoint = -1;

    /**
     * 背景音乐路径
     */
    public String musicPath;

    /**
     * 视频原声的音量
     */
    public float audioVolume = 1;

    /**
     * 背景音乐音量
     */
    public float musicVolume = 1;

    /**
     * 背景音乐在时间线上的起始的位置时间
     */
    public long musicStartTime;

    /**
     * 背景音乐在时间线上的结束的位置时间
     */
    public long musicEndTime;

    /**
     * 背景音乐的图标
     */
    public String musicThumbnail;

    /**
     * 背景音乐的标题
     */
    public String musicTitle;

    /**
     * 音乐的tab
     */
    public int musicTab;

    /**
     * 录制的时候的音乐选中了哪一个的tab
     */
    public int recordMusicType;

    /**
     * 录制完成编辑时候的音乐选中了哪一个的tab
     */
    public int editMusicType;

    /**
     * 贴纸信息
     */
    public List<PasterDescriptor> pasters;

    /**
     * 文件是否已经输出到文件了，如果是true标识着原始文件已经经过了特效、音乐、贴纸的处理输出一个新的文件，否则标识着是一个未处理的文件或者中间文件
     */
    public boolean fileSaved = false;

    /**
     * 来源
     */
    public String source;

    /**
     * 是否录制中有的音乐
     */
    public boolean recordWithMusic;

    /**
     * 草稿创建时间
     */
    public long createTime;

    /**
     * 首帧图片路径
     */
    public String imagePath;

    /**
     * 经度
     */
    public double longitude;

    /**
     * 纬度
     */
    public double latitude;

    /**
     * 后台的音乐id
     */
    public int bgMusicId;

    /**
     * 后台音乐标题
     */
    public String bgMusicTitle;

    /**
     * 封面是否为自定义截取
     */
    public boolean selfCoverImage = false;

    /**
     * 视频的时长
     */
    public long duration;

    /**
     * 播放的速率
     */
    public float speed;

    public String aacFilePath;

    /**
     * 上传id
     */
    public int uploadId;

    /**
     * 草稿视频的标签
     */
    public String[] tags;

    public String musicAuthor;

    public String filterIndexes;

    public String brightness;

    public float coverPosition;

    /**
     * Parceled whole through Java serialization rather than field by field, so BubbleState must be
     * Serializable.
     */
    public BubbleState bubbleState;

    /**
     * Last value in the parcel; a new field appended after it must be appended at the same point
     * in writeToParcel and in the Parcel constructor.
     */
    public String metadata;

    /**
     * Reads from the argument info, not from this, and copies every field except draftId into a
     * new DraftVideoInfo. pasters, tags and bubbleState are shared references rather than copies,
     * so a change made through one object shows in the other.
     */
    public DraftVideoInfo toDraftVideoInfo(DraftVideoInfo0312 info) {
        DraftVideoInfo videoInfo = new DraftVideoInfo();
        videoInfo.title = info.title;
        videoInfo.topicTitle = info.topicTitle;
        videoInfo.path = info.path;
        videoInfo.imageTime = info.imageTime;
        videoInfo.filterIndex = info.filterIndex;
        videoInfo.effectType = info.effectType;
        videoInfo.repeatEffectPoint = info.repeatEffectPoint;
        videoInfo.slowEffectPoint = info.slowEffectPoint;
        videoInfo.musicPath = info.musicPath;
        videoInfo.audioVolume = info.audioVolume;
        videoInfo.musicVolume = info.musicVolume;
        videoInfo.musicStartTime = info.musicStartTime;
        videoInfo.musicEndTime = info.musicEndTime;
        videoInfo.musicThumbnail = info.musicThumbnail;
        videoInfo.musicTitle = info.musicTitle;
        videoInfo.musicTab = info.musicTab;
        videoInfo.recordMusicType = info.recordMusicType;
        videoInfo.editMusicType = info.editMusicType;
        videoInfo.pasters = info.pasters;
        videoInfo.fileSaved = info.fileSaved;
        videoInfo.source = info.source;
        videoInfo.recordWithMusic = info.recordWithMusic;
        videoInfo.createTime = info.createTime;
        videoInfo.imagePath = info.imagePath;
        videoInfo.longitude = info.longitude;
        videoInfo.latitude = info.latitude;
        videoInfo.bgMusicId = info.bgMusicId;
        videoInfo.bgMusicTitle = info.bgMusicTitle;
        videoInfo.selfCoverImage = info.selfCoverImage;
        videoInfo.duration = info.duration;
        videoInfo.speed = info.speed;
        videoInfo.aacFilePath = info.aacFilePath;
        videoInfo.uploadId = info.uploadId;
        videoInfo.tags = info.tags;
        videoInfo.musicAuthor = info.musicAuthor;
        videoInfo.filterIndexes = info.filterIndexes;
        videoInfo.brightness = info.brightness;
        videoInfo.coverPosition = info.coverPosition;
        videoInfo.bubbleState = info.bubbleState;
        videoInfo.metadata = info.metadata;
        return videoInfo;
    }

    /**
     * Leaves fields at their declared defaults: repeatEffectPoint and slowEffectPoint -1, both
     * volumes 1, and fileSaved and selfCoverImage false.
     */
    public DraftVideoInfo0312() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch in order or type
     * shifts every later read and yields wrong values or an exception.
     */
    protected DraftVideoInfo0312(Parcel in) {
        draftId = in.readInt();
        title = in.readString();
        topicTitle = in.readString();
        path = in.readString();
        imageTime = in.readLong();
        filterIndex = in.readInt();
        effectType = in.readInt();
        repeatEffectPoint = in.readInt();
        slowEffectPoint = in.readInt();
        musicPath = in.readString();
        audioVolume = in.readFloat();
        musicVolume = in.readFloat();
        musicStartTime = in.readLong();
        musicEndTime = in.readLong();
        musicThumbnail = in.readString();
        musicTitle = in.readString();
        musicTab = in.readInt();
        recordMusicType = in.readInt();
        editMusicType = in.readInt();
        // writeTypedList stores a null list as length -1, and createTypedArrayList turns that back
        // into null, so pasters can be null after unparceling.
        pasters = in.createTypedArrayList(PasterDescriptor.CREATOR);
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        fileSaved = in.readByte() != 0;
        source = in.readString();
        recordWithMusic = in.readByte() != 0;// 1/0
        createTime = in.readLong();
        imagePath = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        bgMusicId = in.readInt();
        bgMusicTitle = in.readString();
        selfCoverImage = in.readByte() != 0;// 1/0
        duration = in.readLong();
        speed = in.readFloat();
        aacFilePath = in.readString();
        uploadId = in.readInt();
        // As with pasters, a null tags array is written as length -1 and read back as null.
        tags = in.createStringArray();
        musicAuthor = in.readString();
        filterIndexes = in.readString();
        brightness = in.readString();
        coverPosition = in.readFloat();
        // A written null comes back as null and is kept; any other object is cast to BubbleState,
        // which throws ClassCastException if a different type was written.
        Serializable serializable = in.readSerializable();
        if (serializable == null) {
            bubbleState = null;
        } else {
            bubbleState = (BubbleState) serializable;
        }
        metadata = in.readString();
    }


    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here defines the parcel layout that the Parcel constructor reads.
        dest.writeInt(draftId);
        dest.writeString(title);
        dest.writeString(topicTitle);
        dest.writeString(path);
        dest.writeLong(imageTime);
        dest.writeInt(filterIndex);
        dest.writeInt(effectType);
        dest.writeInt(repeatEffectPoint);
        dest.writeInt(slowEffectPoint);
        dest.writeString(musicPath);
        dest.writeFloat(audioVolume);
        dest.writeFloat(musicVolume);
        dest.writeLong(musicStartTime);
        dest.writeLong(musicEndTime);
        dest.writeString(musicThumbnail);
        dest.writeString(musicTitle);
        dest.writeInt(musicTab);
        dest.writeInt(recordMusicType);
        dest.writeInt(editMusicType);
        dest.writeTypedList(pasters);
        dest.writeByte((byte) (fileSaved ? 1 : 0));
        dest.writeString(source);
        dest.writeByte((byte) (recordWithMusic ? 1 : 0));
        dest.writeLong(createTime);
        dest.writeString(imagePath);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeInt(bgMusicId);
        dest.writeString(bgMusicTitle);
        dest.writeByte((byte) (selfCoverImage ? 1 : 0));// 1 return true; 0 return false
        dest.writeLong(duration);
        dest.writeFloat(speed);
        dest.writeString(aacFilePath);
        dest.writeInt(uploadId);
        dest.writeStringArray(tags);
        dest.writeString(musicAuthor);
        dest.writeString(filterIndexes);
        dest.writeString(brightness);
        dest.writeFloat(coverPosition);
        dest.writeSerializable(bubbleState);
        dest.writeString(metadata);
    }

    /**
     * Parcelable requires this public static CREATOR; Parcel uses it to rebuild objects through
     * the Parcel constructor.
     */
    public static final Creator<DraftVideoInfo0312> CREATOR = new Creator<DraftVideoInfo0312>() {
        @Override
        public DraftVideoInfo0312 createFromParcel(Parcel in) {
            return new DraftVideoInfo0312(in);
        }

        @Override
        public DraftVideoInfo0312[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel fills when it reads
            // typed arrays.
            return new DraftVideoInfo0312[size];
        }
    };
}
