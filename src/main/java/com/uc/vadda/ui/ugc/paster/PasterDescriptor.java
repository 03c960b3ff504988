/*
 * A Parcelable holder of one paster's placement and animation, carried as a flat record of public
 * fields. writeToParcel and the Parcel constructor must keep the same field order, because the
 * parcel carries no field names. CREATOR is the entry Android uses to rebuild an instance from a
 * parcel.
 */
package com.uc.vadda.ui.ugc.paster;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A paster as drafts keep it: its sticker id, size and centre on a 640-unit square, timing,
 * rotation and key frames. PasterManager converts it to and from the view's PasterData.
 */
public class PasterDescriptor implements Parcelable {
    public String sid;
    public String fileBaseName;
    public float width;
    public float height;
    public float centerX;
    public float centerY;
    public long startTime;
    public long endTime;
    public long timestamp;
    public float rotation;
    public int index;
    public List<PasterFrame> keyFrames;
    public List<PasterAngle> keyAngles;

    public PasterDescriptor() {
    }

    /**
     * The unchecked casts rely on writeToParcel having stored both lists as ArrayList; a list
     * written as null comes back null.
     */
    @SuppressWarnings("unchecked")
    protected PasterDescriptor(Parcel in) {
        sid = in.readString();
        fileBaseName = in.readString();
        width = in.readFloat();
        height = in.readFloat();
        centerX = in.readFloat();
        centerY = in.readFloat();
        startTime = in.readLong();
        endTime = in.readLong();
        timestamp = in.readLong();
        rotation = in.readFloat();
        index = in.readInt();
        keyFrames = (ArrayList<PasterFrame>) in.readSerializable();
        keyAngles = (ArrayList<PasterAngle>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
        dest.writeString(fileBaseName);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(timestamp);
        dest.writeFloat(rotation);
        dest.writeInt(index);
        // Copying into an ArrayList gives writeSerializable a Serializable list whatever List type
        // the field holds. The write also needs every PasterFrame and PasterAngle to be
        // Serializable, or it throws.
        dest.writeSerializable(keyFrames == null ? null : new ArrayList<>(keyFrames));
        dest.writeSerializable(keyAngles == null ? null : new ArrayList<>(keyAngles));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<PasterDescriptor> CREATOR = new Creator<PasterDescriptor>() {
        @Override
        public PasterDescriptor createFromParcel(Parcel in) {
            return new PasterDescriptor(in);
        }

        @Override
        public PasterDescriptor[] newArray(int size) {
            return new PasterDescriptor[size];
        }
    };
}
