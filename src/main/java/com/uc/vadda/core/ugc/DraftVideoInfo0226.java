/*
 * Keeps a video draft in public fields and carries it either as an Android Parcel or by Java
 * serialization. writeToParcel and the Parcel constructor handle the same fields in the same
 * order, so these two methods define one layout and any change must touch both. CREATOR lets
 * Android build instances from a Parcel, and toDraftVideoInfo carries a draft of this shape over
 * into a new DraftVideoInfo.
 */
package com.uc.vadda.core.ugc;

import android.os.Parcel;
import android.os.Parcelable;

import com.uc.vadda.ui.ugc.UgcListItem;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.paster.PasterDescriptor;

import java.io.Serializable;
import java.util.List;

public class DraftVideoInfo0226 implements Parcelable, UgcListItem, Serializable {
  /**
   * A fixed version number, so Java deserialization does not depend on a hash computed from the
   * class; changing it makes earlier serialized data unreadable.
   */
  private static final long serialVersionUID = -4582886408319442512L;
  public int draftType;

  public String title;

  /**
   * 视频话题
   */
  public String topicTitle;

  /**
   * 本地文件中视频保存路径
   */
  public String path;

  /**
   * 封面图选取时间
   */
  public long imageTime;

  /**
   * 滤镜效果对应索引
   */
  public int filterIndex;

  public int effectType;

  /**
   * -1 here and on slowEffectPoint is only the starting value of a new object; reading from a
   * Parcel replaces it with the stored value.
   */
  public int repeatEffectPoint = -1;

  public int slowEffectPoint = -1;
  /**
   * 配乐路径
   */
  public String musicPath;

  /**
   * 视频音量
   */
  public float audioVolume = 1.0f;

  /**
   * 配音音量
   */
  public float musicVolume = 1.0f;

  /**
   * 配乐开始时间
   */
  public long musicStartTime;

  /**
   * 配乐结束时间
   */
  public long musicEndTime;

  public String musicThumbnail;

  public String musicTitle;

  /**
   * 音乐标签
   */
  public int musicTab;

  /**
   * 录制时音乐类型
   */
  public int recordMusicType;

  /**
   * 编辑时音乐类型
   */
  public int editMusicType;

  public List<PasterDescriptor> pasters;

  /**
   * 文件是否已存储
   */
  public boolean fileSaved = false;

  public String source;

  /**
   * 录制过程中是否使用了配乐
   */
  public boolean recordWithMusic;

  public long createTime;

  /**
   * 本地文件中封面图片的路径
   */
  public String imagePath;

  /**
   * 创建位置的经度
   */
  public double longitude;

  /**
   * 创建位置的纬度
   */
  public double latitude;

  /**
   * 背景音乐id
   */
  public int bgMusicId;

  /**
   * 背景音乐标题
   */
  public String bgMusicTitle;

  /**
   * 封面是否使用自选图片
   */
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

  public DraftVideoInfo0226() {
  }//end ctr

  /**
   * Must read fields in the exact order and with the exact types that writeToParcel uses. One read
   * out of step misaligns every later field, for example swapping the longitude and latitude reads
   * would silently exchange the two coordinates.
   */
  protected DraftVideoInfo0226(Parcel in) {
    draftType = in.readInt();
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
    // A null list written by writeTypedList comes back as null; otherwise each element is rebuilt
    // with PasterDescriptor.CREATOR.
    this.pasters = in.createTypedArrayList(PasterDescriptor.CREATOR);
    // One byte per boolean: writeToParcel stores 1 or 0, and any non-zero byte is read as true.
    fileSaved = in.readByte() != 0;
    source = in.readString();
    recordWithMusic = in.readByte() != 0;
    createTime = in.readLong();
    imagePath = in.readString();
    longitude = in.readDouble();
    latitude = in.readDouble();
    bgMusicId = in.readInt();
    bgMusicTitle = in.readString();
    selfCoverImage = (in.readByte() == 0 ? false : true);
    duration = in.readLong();
    speed = in.readFloat();
    aacFilePath = in.readString();
    uploadId = in.readInt();
    // Gives null for an array written as null, not an empty array.
    tags = in.createStringArray();
    musicAuthor = in.readString();
    filterIndexes = in.readString();
    brightness = in.readString();
    coverPosition = in.readFloat();
    // Null when null was written; a non-null object that is not a BubbleState makes the cast throw
    // ClassCastException.
    Object temp = in.readSerializable();
    if (temp == null) bubbleState = null;
    else bubbleState = (BubbleState) temp;
    metadata = in.readString();
  }//end

  /**
   * Fixes the Parcel layout: the order of these writes is the order the Parcel constructor reads,
   * from draftType through metadata.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(draftType);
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
    dest.writeByte((byte) (selfCoverImage ? 1 : 0));
    dest.writeLong(duration);
    dest.writeFloat(speed);
    dest.writeString(aacFilePath);
    dest.writeInt(uploadId);
    dest.writeStringArray(tags);
    dest.writeString(musicAuthor);
    dest.writeString(filterIndexes);
    dest.writeString(brightness);
    dest.writeFloat(coverPosition);
    // Java serialization inside the Parcel; a null bubbleState is allowed and comes back as null.
    dest.writeSerializable(bubbleState);
    dest.writeString(metadata);
  }//end fun

  /**
   * 0, because no file descriptors are written.
   */
  @Override public int describeContents() {
    return 0;
  }//end fun

  /**
   * Works only on the argument, not on this instance, and copies every field except draftType,
   * which keeps the new DraftVideoInfo's starting value. The pasters list, tags array and
   * bubbleState object are shared by reference rather than copied, so editing them through the
   * result also changes the source. Passing null throws NullPointerException.
   */
  public DraftVideoInfo toDraftVideoInfo(DraftVideoInfo0226 info) {
    DraftVideoInfo ret = new DraftVideoInfo();
    ret.title = info.title;
    ret.topicTitle = info.topicTitle;
    ret.path = info.path;
    ret.imageTime = info.imageTime;
    ret.filterIndex = info.filterIndex;
    ret.effectType = info.effectType;
    ret.repeatEffectPoint = info.repeatEffectPoint;
    ret.slowEffectPoint = info.slowEffectPoint;
    ret.musicPath = info.musicPath;
    ret.audioVolume = info.audioVolume;
    ret.musicVolume = info.musicVolume;
    ret.musicStartTime = info.musicStartTime;
    ret.musicEndTime = info.musicEndTime;
    ret.musicThumbnail = info.musicThumbnail;
    ret.musicTitle = info.musicTitle;
    ret.musicTab = info.musicTab;
    ret.recordMusicType = info.recordMusicType;
    ret.editMusicType = info.editMusicType;
    ret.pasters = info.pasters;
    ret.fileSaved = info.fileSaved;
    ret.source = info.source;
    ret.recordWithMusic = info.recordWithMusic;
    ret.createTime = info.createTime;
    ret.imagePath = info.imagePath;
    ret.longitude = info.longitude;
    ret.latitude = info.latitude;
    ret.bgMusicId = info.bgMusicId;
    ret.bgMusicTitle = info.bgMusicTitle;
    ret.selfCoverImage = info.selfCoverImage;
    ret.duration = info.duration;
    ret.speed = info.speed;
    ret.aacFilePath = info.aacFilePath;
    ret.uploadId = info.uploadId;
    ret.tags = info.tags;
    ret.musicAuthor = info.musicAuthor;
    ret.filterIndexes = info.filterIndexes;
    ret.brightness = info.brightness;
    ret.coverPosition = info.coverPosition;
    ret.bubbleState = info.bubbleState;
    ret.metadata = info.metadata;
    return ret;
  }

  /**
   * The static creator Android needs for Parcelable; createFromParcel hands off to the Parcel
   * constructor.
   */
  public static final Parcelable.Creator<DraftVideoInfo0226> CREATOR =
      new Parcelable.Creator<DraftVideoInfo0226>() {
        @Override public DraftVideoInfo0226 createFromParcel(Parcel in) {
          return new DraftVideoInfo0226(in);
        }

        // Allocates an array of the requested size whose slots all start null.
        @Override public DraftVideoInfo0226[] newArray(int size) {
          return new DraftVideoInfo0226[size];
        }
      };
}// end class
