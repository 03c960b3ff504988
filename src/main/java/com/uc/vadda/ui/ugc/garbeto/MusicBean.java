/*
 * Parcelable record of one music track. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. type is not parceled, so a copy rebuilt from a Parcel always
 * has 103. equals matches on id alone, while hashCode also mixes in path.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicBean implements Parcelable {

    public long id;
    public String title = "";                         // 音乐标题
    public String artist = "";                        // 艺术家
    public String album = "";                         // 专辑

    public long duration;

    public String path = "";
    public String coverUrl = "";                      // 音乐封面

    public long fileSize;
    public int bitrate;
    public long addTime;

    public boolean isFavorite = false;                // 收藏
    public boolean isLocal = false;
    /**
     * Default value; it is neither written to nor read from the Parcel.
     */
    public int type = 103;


    /**
     * Mirrors writeToParcel field by field; adding or reordering a field on one side without the
     * other shifts every later read.
     */
    protected MusicBean(Parcel in) {
        id = in.readLong();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readLong();
        path = in.readString();
        coverUrl = in.readString();
        fileSize = in.readLong();
        bitrate = in.readInt();
        addTime = in.readLong();
        // Booleans travel as single bytes, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isFavorite = in.readByte() != 0;
        isLocal = in.readByte() != 0;
    }

    public MusicBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(duration);
        dest.writeString(path);
        dest.writeString(coverUrl);
        dest.writeLong(fileSize);
        dest.writeInt(bitrate);
        dest.writeLong(addTime);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isLocal ? 1 : 0));
    }

    /**
     * Required by Parcelable so Parcel and Intent code can rebuild single instances and arrays.
     */
    public static final Creator<MusicBean> CREATOR = new Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel in) {
            return new MusicBean(in);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            MusicBean musicBean = (MusicBean) obj;
            if (musicBean.id == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 mix: id 5 gives 31*17+5 = 532, then 532*31 = 16492 plus the path's hash;
        // the (int) cast keeps only the id's low 32 bits.
        int code = 17;
        code = 31 * code + (int) id;
        code = 31 * code + this.path.hashCode();
        return code;
    }
}
