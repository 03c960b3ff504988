/*
 * Holds the state of one edited video draft: source and cover paths, filter and effect settings,
 * music choice and timing, stickers, location, volumes and upload tags. It passes between
 * components as a Parcelable, can be written by Java serialization, and appears in lists as a
 * UgcListItem. The Parcel constructor and writeToParcel must handle fields in the same order and
 * types, and copyFrom pulls another draft's state into this one.
 */
package com.uc.vadda.core.ugc;

import android.os.Parcel;
import android.os.Parcelable;

import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.paster.PasterDescriptor;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class DraftVideoInfo implements Parcelable, UgcListItem, Serializable {

    /**
     * Keeping this value fixed lets streams written earlier be read back, as long as field changes
     * stay serialization-compatible.
     */
    private static final long serialVersionUID = -4582886408319442512L;

    /**
     * Rebuilds drafts from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<DraftVideoInfo> CREATOR = new Creator<DraftVideoInfo>() {
        @Override
        public DraftVideoInfo createFromParcel(Parcel source) {
            return new DraftVideoInfo(source);
        }

        @Override
        public DraftVideoInfo[] newArray(int size) {
            return new DraftVideoInfo[size];
        }
    };

    public int id;
    /**
     * title
     */
    public String title;
    public String topicTitle;
    /**
     * source file path
     */
    public String path;
    public long imageTime;
    /**
     * filter id
     */
    public int filterIndex;

    //gray, flashback 灰度画面　、穿越时光 切换速度变慢或加快的 强度
    public int effectType;

    //repeat 重复的那个点
    public int repeatEffectPoint = -1;

    //slice 缓冲的位置
    public int slowEffectPoint = -1;
    
    /**
     * selected music file path
     */
    public String musicPath;
    /**
     * song's audio start time
     */
    public long musicStartTime;
    /**
     * song's audio end time
     */
    public long musicEndTime;
    /**
     * song's thumbnail source
     */
    public String musicThumbnail;
    /**
     * song's title
     */
    public String musicTitle;
    public int musicTab;
    public int recordMusicType;
    public int editMusicType;
    public List<PasterDescriptor> pasters;
    /**
     * mark image is saved on native album
     */
    public boolean fileSaved = false;
    public String source;
    public boolean recordWithMusic;
    public long createTime;

    public double latitude;
    public double longitude;
    public String imagePath;

    public int bgMusicId;

    public String bgMusicTitle;

    /**
     * Audio and music volumes start at 1f rather than the float default of zero.
     */
    public float audioVolume = 1f;

    public float musicVolume = 1f;

    public boolean selfCoverImage = false;

    public long duration;

    public float speed;

    public String aacFilePath;

    public int uploadId;

    public String[] tags;

    public String musicAuthor;

    public String filterIndexes;

    public String brightness;

    public float coverPosition;

    public BubbleState bubbleState;

    public String metadata;

    /**
     * These four effect fields start as the two-character text [] rather than null; the Parcel
     * path and copyFrom carry whatever value is set, null included.
     */
    public String recordBeauty = "[]";

    public String cameraFace = "[]";

    public String faceEffect = "[]";

    public String stickerEffect = "[]";

    public DraftVideoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; audioVolume and musicVolume
     * follow musicPath and longitude precedes latitude, unlike declaration order, so a new field
     * must go in the same position in both methods.
     */
    protected DraftVideoInfo(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.topicTitle = in.readString();
        this.path = in.readString();
        this.imageTime = in.readLong();
        this.filterIndex = in.readInt();
        this.effectType = in.readInt();
        this.repeatEffectPoint = in.readInt();
        this.slowEffectPoint = in.readInt();
        this.musicPath = in.readString();
        this.audioVolume = in.readFloat();
        this.musicVolume = in.readFloat();
        this.musicStartTime = in.readLong();
        this.musicEndTime = in.readLong();
        this.musicThumbnail = in.readString();
        this.musicTitle = in.readString();
        this.musicTab = in.readInt();
        this.recordMusicType = in.readInt();
        this.editMusicType = in.readInt();
        // Builds a new list with PasterDescriptor.CREATOR; a null list written by writeTypedList
        // reads back as null.
        this.pasters = in.createTypedArrayList(PasterDescriptor.CREATOR);
        // Booleans travel as one byte each, 1 for true and 0 for false, and any nonzero byte reads
        // as true.
        this.fileSaved = in.readByte() != 0;
        this.source = in.readString();
        this.recordWithMusic = in.readByte() != 0;
        this.createTime = in.readLong();
        this.imagePath = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.bgMusicId = in.readInt();
        this.bgMusicTitle = in.readString();
        this.selfCoverImage = in.readByte() != 0;
        this.duration = in.readLong();
        this.speed = in.readFloat();
        this.aacFilePath = in.readString();
        this.uploadId = in.readInt();
        // A null tags array written by writeStringArray reads back as null.
        this.tags = in.createStringArray();
        this.musicAuthor = in.readString();
        this.filterIndexes = in.readString();
        this.brightness = in.readString();
        this.coverPosition = in.readFloat();
        // bubbleState travels by Java serialization inside the parcel; a null reads back as null,
        // otherwise the object is cast back to BubbleState.
        Serializable bubbleStateSerial = in.readSerializable();
        if (bubbleStateSerial == null) {
            this.bubbleState = null;
        } else {
            this.bubbleState = (BubbleState) bubbleStateSerial;
        }
        this.metadata = in.readString();
        this.recordBeauty = in.readString();
        this.cameraFace = in.readString();
        this.faceEffect = in.readString();
        this.stickerEffect = in.readString();
    }

    /**
     * Writes each field in the order the Parcel constructor reads them; flags are not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.topicTitle);
        dest.writeString(this.path);
        dest.writeLong(this.imageTime);
        dest.writeInt(this.filterIndex);
        dest.writeInt(this.effectType);
        dest.writeInt(this.repeatEffectPoint);
        dest.writeInt(this.slowEffectPoint);
        dest.writeString(this.musicPath);
        dest.writeFloat(this.audioVolume);
        dest.writeFloat(this.musicVolume);
        dest.writeLong(this.musicStartTime);
        dest.writeLong(this.musicEndTime);
        dest.writeString(this.musicThumbnail);
        dest.writeString(this.musicTitle);
        dest.writeInt(this.musicTab);
        dest.writeInt(this.recordMusicType);
        dest.writeInt(this.editMusicType);
        dest.writeTypedList(this.pasters);
        dest.writeByte((byte) (this.fileSaved ? 1 : 0));
        dest.writeString(this.source);
        dest.writeByte((byte) (this.recordWithMusic ? 1 : 0));
        dest.writeLong(this.createTime);
        dest.writeString(this.imagePath);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.bgMusicId);
        dest.writeString(this.bgMusicTitle);
        dest.writeByte((byte) (this.selfCoverImage ? 1 : 0));
        dest.writeLong(this.duration);
        dest.writeFloat(this.speed);
        dest.writeString(this.aacFilePath);
        dest.writeInt(this.uploadId);
        dest.writeStringArray(this.tags);
        dest.writeString(this.musicAuthor);
        dest.writeString(this.filterIndexes);
        dest.writeString(this.brightness);
        dest.writeFloat(this.coverPosition);
        // The BubbleState object graph must be serializable, or writing the parcel throws at
        // runtime.
        dest.writeSerializable(this.bubbleState);
        dest.writeString(this.metadata);
        dest.writeString(this.recordBeauty);
        dest.writeString(this.cameraFace);
        dest.writeString(this.faceEffect);
        dest.writeString(this.stickerEffect);
    }

    /**
     * No file descriptors or other special objects are written, so this is zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only when the file at path exists, is non-empty and fileSaved is set; a set flag with a
     * zero-length file gives false, and path must be non-null because new File(null) throws
     * NullPointerException.
     */
    public boolean isFileSaved() {
        //file is exist and fileSaved is true
        File file = new File(path);
        return file.exists() && file.length() > 0 && fileSaved;
    }

    /**
     * Copies every field except id, so this draft keeps its identity; pasters, tags and
     * bubbleState are shared by reference, so later changes to that list, array or bubble object
     * show in both drafts, and a null argument throws NullPointerException.
     */
    public void copyFrom(DraftVideoInfo videoInfo) {
        this.title = videoInfo.title;
        this.topicTitle = videoInfo.topicTitle;
        this.path = videoInfo.path;
        this.imageTime = videoInfo.imageTime;
        this.filterIndex = videoInfo.filterIndex;
        this.effectType = videoInfo.effectType;
        this.repeatEffectPoint = videoInfo.repeatEffectPoint;
        this.slowEffectPoint = videoInfo.slowEffectPoint;
        this.musicPath = videoInfo.musicPath;
        this.audioVolume = videoInfo.audioVolume;
        this.musicVolume = videoInfo.musicVolume;
        this.musicStartTime = videoInfo.musicStartTime;
        this.musicEndTime = videoInfo.musicEndTime;
        this.musicThumbnail = videoInfo.musicThumbnail;
        this.musicTitle = videoInfo.musicTitle;
        this.musicTab = videoInfo.musicTab;
        this.recordMusicType = videoInfo.recordMusicType;
        this.editMusicType = videoInfo.editMusicType;
        this.pasters = videoInfo.pasters;
        this.fileSaved = videoInfo.fileSaved;
        this.source = videoInfo.source;
        this.recordWithMusic = videoInfo.recordWithMusic;
        this.createTime = videoInfo.createTime;
        this.imagePath = videoInfo.imagePath;
        this.longitude = videoInfo.longitude;
        this.latitude = videoInfo.latitude;
        this.bgMusicId = videoInfo.bgMusicId;
        this.bgMusicTitle = videoInfo.bgMusicTitle;
        this.selfCoverImage = videoInfo.selfCoverImage;
        this.duration = videoInfo.duration;
        this.speed = videoInfo.speed;
        this.aacFilePath = videoInfo.aacFilePath;
        this.uploadId = videoInfo.uploadId;
        this.tags = videoInfo.tags;
        this.musicAuthor = videoInfo.musicAuthor;
        this.filterIndexes = videoInfo.filterIndexes;
        this.brightness = videoInfo.brightness;
        this.coverPosition = videoInfo.coverPosition;
        this.bubbleState = videoInfo.bubbleState;
        this.metadata = videoInfo.metadata;
        this.recordBeauty = videoInfo.recordBeauty;
        this.cameraFace = videoInfo.cameraFace;
        this.faceEffect = videoInfo.faceEffect;
        this.stickerEffect = videoInfo.stickerEffect;
    }
}
