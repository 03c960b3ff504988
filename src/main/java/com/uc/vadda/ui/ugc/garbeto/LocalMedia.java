/*
 * Serializable description of one media file picked from the device: its path, date, duration and
 * media type, plus selection fields such as the public selectedIndex and a count. Two instances
 * are equal when they are the same object or have equal source path strings, and hashCode hashes
 * that path to match, so lists and sets treat copies of one file as a single entry.
 */
package com.uc.vadda.ui.ugc.garbeto;

import java.io.Serializable;

public class LocalMedia implements Serializable {
    private String sourcePath;
    private String compressPath;
    private String cutPath;
    private long duration;
    private boolean cut;
    private long lastUpdateAt;
    private boolean checked;
    public int selectedIndex;
    private int num;
    private int type;
    private String selectedMusicId;

    /**
     * dateAdded is stored as lastUpdateAt, in whatever unit the caller passes.
     */
    public LocalMedia(String path, long dateAdded, long duration, int mediaType) {
        sourcePath = path;
        this.duration = duration;
        lastUpdateAt = dateAdded;
        type = mediaType;
    }

    public LocalMedia() {

    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getType() {
        return type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastUpdateAt() {
        return lastUpdateAt;
    }

    @Override
    public String toString() {
        // The labels differ from the field names: checked prints as isChecked, cut as isCut and
        // selectedIndex as position.
        return "LocalMedia{" +
                "sourcePath='" + sourcePath + '\'' +
                ", compressPath='" + compressPath + '\'' +
                ", cutPath='" + cutPath + '\'' +
                ", duration=" + duration +
                ", lastUpdateAt=" + lastUpdateAt +
                ", isChecked=" + checked +
                ", isCut=" + cut +
                ", position=" + selectedIndex +
                ", num=" + num +
                ", type=" + type +
                ", selectedMusicId=" + selectedMusicId +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // When neither the reference nor sourcePath matches, this falls through to Object.equals,
        // which compares references, so that branch returns false.
        LocalMedia media = (LocalMedia) obj;
        return (this == media
                || this.sourcePath.equals(media.sourcePath)) ? true : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // must agree with equals, which compares paths by content
        return sourcePath == null ? 0 : sourcePath.hashCode();
    }
}
