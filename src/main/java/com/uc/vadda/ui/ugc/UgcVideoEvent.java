/*
 * Event-bus message carrying a UGC change. It holds an integer code from EventMessage plus,
 * depending on the constructor used, a list of videos, a target id or a UgcVideoInfo. Tag, source,
 * and the added and removed music items with a mode are set afterwards.
 */
package com.uc.vadda.ui.ugc;

import android.text.TextUtils;

import com.uc.vadda.common.eventbus.EventMessage;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.UgcVideoInfo;

import java.util.ArrayList;
import java.util.List;

public class UgcVideoEvent extends EventMessage {

    private String tag;
    private String source;

    private String targetId;
    /**
     * Owned by the event: setVideos copies into this list, so it is never the caller's list.
     */
    private List<UgcVideo> videos;
    private List<MusicItem> addedItems;
    private List<MusicItem> removedItems;
    /**
     * Stays 1 until setItems supplies a mode.
     */
    private int mode = 1;
    private UgcVideoInfo videoInfo;

    public UgcVideoEvent(int what) {
        super(what);
        setVideos(null);
    }

    public UgcVideoEvent(int what, List<UgcVideo> ugcVideos) {
        super(what);
        setVideos(ugcVideos);
    }

    /**
     * Does not call setVideos, so getVideos returns null for events built this way. The other
     * constructors always leave at least an empty list.
     */
    public UgcVideoEvent(int what, UgcVideoInfo videoInfo) {
        super(what);
        this.videoInfo = videoInfo;
    }

    public UgcVideoEvent(int what, String targetId, List<UgcVideo> ugcVideos) {
        super(what);
        this.targetId = targetId;
        setVideos(ugcVideos);
    }

    public List<UgcVideo> getVideos() {
        return videos;
    }

    /**
     * Reuses one internal list: it is cleared, then the given items are copied in, and null leaves
     * it empty. Later changes to the argument do not reach the event.
     */
    public void setVideos(List<UgcVideo> videos) {
        if (this.videos == null) {
            this.videos = new ArrayList<>();
        }
        this.videos.clear();
        if (videos != null) {
            this.videos.addAll(videos);
        }
    }

    public UgcVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(UgcVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public boolean hasMergeVideo() {
        // True only when videoInfo exists and its mergeVideoId is non-empty.
        return this.videoInfo != null && !TextUtils.isEmpty(this.videoInfo.mergeVideoId);
    }

    public String getTargetId() {
        return targetId;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Replaces the added list, the removed list and the mode together; the lists are kept by
     * reference, not copied.
     */
    public void setItems(List<MusicItem> added, List<MusicItem> removed, int mode) {
        this.addedItems = added;
        this.removedItems = removed;
        this.mode = mode;
    }

    public List<MusicItem> getRemovedItems() {
        return removedItems;
    }

    public List<MusicItem> getAddedItems() {
        return addedItems;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSource() {
        return this.source;
    }

    public String getTag() {
        return this.tag;
    }
}
