/*
 * Carries one recorded or cropped video and its recording settings between Android components as a
 * Parcelable. writeToParcel writes the fields in declaration order, with booleans as one byte
 * each. The Parcel constructor reads them back in the same order through the main constructor.
 * CREATOR is how the framework rebuilds single instances and arrays.
 */
package com.uc.vadda.core.ugc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A freshly recorded or cropped video handed to the editor ("record_video"): its file, whether
 * the editor may delete it, the hashtag, the music it was recorded with and the recording
 * settings that go on to the upload report.
 */
public class VideoInfo implements Parcelable {
    public String path;
    public boolean delete;
    public String topic;
    public boolean recordWithMusic;
    public int musicId;
    public int recordMusicType;
    public String musicTitle;
    public String musicAuthor;
    public String musicTag;
    public String musicPath;
    public long musicStartTime;
    public String filterIndexes;
    public String brightness;
    public String recordBeauty;
    public String cameraFace;
    public String faceEffect;

    /**
     * Parameter order matches the field order, which is also the order in which the Parcel
     * constructor's reads are fed in.
     */
    public VideoInfo(String path, boolean delete, String topic, boolean recordWithMusic, int musicId,
                     int recordMusicType, String musicTitle, String musicAuthor, String musicTag,
                     String musicPath, long musicStartTime, String filterIndexes, String brightness,
                     String recordBeauty, String cameraFace, String faceEffect) {
        this.path = path;
        this.delete = delete;
        this.topic = topic;
        this.recordWithMusic = recordWithMusic;
        this.musicId = musicId;
        this.recordMusicType = recordMusicType;
        this.musicTitle = musicTitle;
        this.musicAuthor = musicAuthor;
        this.musicTag = musicTag;
        this.musicPath = musicPath;
        this.musicStartTime = musicStartTime;
        this.filterIndexes = filterIndexes;
        this.brightness = brightness;
        this.recordBeauty = recordBeauty;
        this.cameraFace = cameraFace;
        this.faceEffect = faceEffect;
    }

    protected VideoInfo(Parcel in) {
        // Java evaluates these arguments left to right, so each read takes the next value in the
        // order writeToParcel wrote it. Moving a field in one place but not the other shifts every
        // later field; for example, musicId would then read the bytes of recordMusicType.
        this(in.readString(), in.readByte() != 0, in.readString(), in.readByte() != 0, in.readInt(),
                in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // A byte of 1 or 0 stands for the boolean, and any nonzero byte reads back as true.
        dest.writeByte((byte) (delete ? 1 : 0));
        dest.writeString(topic);
        dest.writeByte((byte) (recordWithMusic ? 1 : 0));
        dest.writeInt(musicId);
        dest.writeInt(recordMusicType);
        dest.writeString(musicTitle);
        dest.writeString(musicAuthor);
        dest.writeString(musicTag);
        dest.writeString(musicPath);
        dest.writeLong(musicStartTime);
        dest.writeString(filterIndexes);
        dest.writeString(brightness);
        dest.writeString(recordBeauty);
        dest.writeString(cameraFace);
        dest.writeString(faceEffect);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
