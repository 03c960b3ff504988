/*
 * Describes one sticker parsed from a server JSON record, which can travel in a Parcel or through
 * Java serialization.
 */
package com.uc.vadda.core.ugc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 贴纸信息
 */
public class PasterInfo implements Parcelable, Serializable {
    public int id;
    public String url;
    public String name;
    public String preview;
    public int type;
    public String extra;
    //是否可以预下载
    public boolean predownload;


    public PasterInfo() {

    }

    public PasterInfo(int id) {
        this.id = id;
    }

    public static PasterInfo fromJson(JSONObject jsonObject) {
        PasterInfo paster = new PasterInfo();
        paster.id = jsonObject.optInt("id");
        paster.url = jsonObject.optString("url");
        paster.name = jsonObject.optString("name");
        paster.preview = jsonObject.optString("preview");
        paster.type = jsonObject.optInt("type");
        // Only an explicit 1 turns pre-download on; a missing key defaults to -1 and reads as
        // false, as do 0 and any other value.
        paster.predownload = jsonObject.optInt("predownload", -1) == 1;
        return paster;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read these six fields in this same order.
        dest.writeInt(this.id);
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.preview);
        dest.writeInt(this.type);
        dest.writeString(this.extra);
    }

    protected PasterInfo(Parcel in) {
        this.id = in.readInt();
        this.url = in.readString();
        this.name = in.readString();
        this.preview = in.readString();
        this.type = in.readInt();
        this.extra = in.readString();
    }

    /**
     * Required by Parcelable; rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<PasterInfo> CREATOR = new Creator<PasterInfo>() {
        public PasterInfo createFromParcel(Parcel source) {
            return new PasterInfo(source);
        }

        public PasterInfo[] newArray(int size) {
            return new PasterInfo[size];
        }
    };
}
