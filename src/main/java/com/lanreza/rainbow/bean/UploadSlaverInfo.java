/*
 * Describes one file within an upload task — its URL, chunk tokens, path, name, digest, chunk
 * count and size — and supports both Parcel transfer and Java serialization. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.lanreza.rainbow.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传文件结构
 */

public class UploadSlaverInfo implements Parcelable, Serializable {
    public String uploadUrl;
    /**
     * Sent with writeStringList and rebuilt with createStringArrayList, so a null list arrives as
     * null.
     */
    public List<String> uploadChunkToken;
    public String mimeType; // Mime类型
    public String filePath; // 文件地址
    public String fileName; // 文件名称
    public String fileMd5; // 文件MD5
    public int chunkNumber; // 需要分段数量
    public long fileSize; // 文件大小
    public Map<String, String> extRequestParam = new HashMap<>();

    public static final Creator<UploadSlaverInfo> CREATOR = new Creator<UploadSlaverInfo>() {
        @Override
        public UploadSlaverInfo createFromParcel(Parcel in) {
            return new UploadSlaverInfo(in);
        }

        @Override
        public UploadSlaverInfo[] newArray(int size) {
            return new UploadSlaverInfo[size];
        }
    };

    public UploadSlaverInfo() {
    }

    /**
     * Reads fields in writeToParcel's order. extRequestParam is not read here, so an object built
     * from a Parcel keeps the empty map from its initializer.
     */
    protected UploadSlaverInfo(Parcel in) {
        uploadUrl = in.readString();
        uploadChunkToken = in.createStringArrayList();
        mimeType = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        fileMd5 = in.readString();
        chunkNumber = in.readInt();
        fileSize = in.readLong();
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadUrl);
        dest.writeStringList(uploadChunkToken);
        dest.writeString(mimeType);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeString(fileMd5);
        dest.writeInt(chunkNumber);
        dest.writeLong(fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UploadSlaverInfo{" +
                "uploadUrl='" + uploadUrl + '\'' +
                ", uploadChunkToken=" + uploadChunkToken +
                ", mimeType='" + mimeType + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                ", chunkNumber=" + chunkNumber +
                ", fileSize=" + fileSize +
                ", extRequestParam=" + extRequestParam +
                '}';
    }
}
