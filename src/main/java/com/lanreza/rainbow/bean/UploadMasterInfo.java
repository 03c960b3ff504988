/*
 * Holds one upload task — its target URL, token, state and counters, the files it uploads keyed by
 * string, and extra request parameters — and moves it between processes as a Parcelable.
 * writeToParcel and the Parcel constructor are a pair that must list the same fields in the same
 * order. Each map is sent as a count followed by that many key and value entries.
 */
package com.lanreza.rainbow.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 上传任务主结构
 */

public class UploadMasterInfo implements Parcelable, Serializable {
    public int id;
    public String uploadUrl;
    public String taskToken;
    public int state = 1; // 任务状态
    public long totalUploadTime = 0L; // 任务总上传时间
    public int internalRetryTimes = 0; // 传输断开重试次数
    public int taskRetryTimes = 0; // 任务重试次数
    public float uploadSpeed = 0f; // 上传速率
    /**
     * Each value is written with writeParcelable and read back with readParcelable, so what
     * survives a Parcel trip is whatever UploadSlaverInfo itself writes.
     */
    public Map<String, UploadSlaverInfo> uploadFiles = new HashMap<>();
    public Map<String, String> extRequestParam = new HashMap<>();
    public String clientInfos = ""; // 客户端信息

    /**
     * Used by the binder stub and by createTypedArrayList in the proxy to rebuild tasks from a
     * Parcel.
     */
    public static final Creator<UploadMasterInfo> CREATOR = new Creator<UploadMasterInfo>() {
        @Override
        public UploadMasterInfo createFromParcel(Parcel in) {
            return new UploadMasterInfo(in);
        }

        @Override
        public UploadMasterInfo[] newArray(int size) {
            return new UploadMasterInfo[size];
        }
    };

    public UploadMasterInfo() {
    }

    /**
     * Reads fields in exactly writeToParcel's order. Before each map it reads a count that tells
     * how many entries follow; for example, a count of 2 reads key, value, key, value. Both maps
     * are replaced, so the maps from the field initializers are discarded.
     */
    protected UploadMasterInfo(Parcel in) {
        id = in.readInt();
        uploadUrl = in.readString();
        taskToken = in.readString();
        state = in.readInt();
        totalUploadTime = in.readLong();
        internalRetryTimes = in.readInt();
        taskRetryTimes = in.readInt();
        uploadSpeed = in.readFloat();
        int uploadFileNum = in.readInt();
        // The sent count is used as the initial capacity; a count of 0 gives an empty map.
        uploadFiles = new HashMap<>(uploadFileNum);
        for (int i = 0; i < uploadFileNum; i++) {
            String key = in.readString();
            // UploadSlaverInfo's class loader lets readParcelable locate that class when
            // rebuilding each value.
            UploadSlaverInfo value = in.readParcelable(UploadSlaverInfo.class.getClassLoader());
            uploadFiles.put(key, value);
        }
        int extParamNum = in.readInt();
        extRequestParam = new HashMap<>(extParamNum);
        for (int i = 0; i < extParamNum; i++) {
            String key = in.readString();
            String value = in.readString();
            extRequestParam.put(key, value);
        }
        clientInfos = in.readString();
    }

    @Override
    public String toString() {
        return "UploadMasterInfo{" +
                "id=" + id +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", taskToken='" + taskToken + '\'' +
                ", state=" + state +
                ", totalUploadTime=" + totalUploadTime +
                ", internalRetryTimes=" + internalRetryTimes +
                ", taskRetryTimes=" + taskRetryTimes +
                ", uploadSpeed=" + uploadSpeed +
                ", uploadFiles=" + uploadFiles +
                ", extRequestParam=" + extRequestParam +
                ", clientInfos='" + clientInfos + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uploadUrl);
        dest.writeString(taskToken);
        dest.writeInt(state);
        dest.writeLong(totalUploadTime);
        dest.writeInt(internalRetryTimes);
        dest.writeInt(taskRetryTimes);
        dest.writeFloat(uploadSpeed);
        // The size goes first so the reader knows how many entries to read. HashMap iteration
        // order does not matter, because entries are rebuilt by key.
        dest.writeInt(uploadFiles.size());
        Iterator<Map.Entry<String, UploadSlaverInfo>> iterator = uploadFiles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, UploadSlaverInfo> item = iterator.next();
            dest.writeString(item.getKey());
            dest.writeParcelable(item.getValue(), flags);
        }
        dest.writeInt(extRequestParam.size());
        Iterator<Map.Entry<String, String>> paramIteratot = extRequestParam.entrySet().iterator();
        while (paramIteratot.hasNext()) {
            final Map.Entry<String, String> item = paramIteratot.next();
            dest.writeString(item.getKey());
            dest.writeString(item.getValue());
        }
        // Written last, matching the constructor's final read.
        dest.writeString(clientInfos);
    }
}
