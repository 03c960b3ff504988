/*
 * Serializable snapshot of a feed's paging state. It holds the loaded videos, page and offset
 * counters, cursor, next URL, session id and progress, plus the result fields hasMore, total,
 * error code and error message; it only stores these values.
 */
package com.uc.vadda.ui.ugc;

import java.io.Serializable;
import java.util.List;

public class FeedState implements Serializable {

    private static final long serialVersionUID = -4729976502172186365L;

    public int total;
    /**
     * Starts as an empty string rather than null until setSessionId replaces it.
     */
    private String sessionId = "";
    private List<UgcVideo> videos;
    private int page;
    private int offset;
    private int totalPages;
    private String nextUrl;
    private double progress = 0;
    private UgcVideo lastVideo;
    public boolean hasMore;
    private String cursor;
    private int pageSize;
    public int errorCode;
    public String errorMsg;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<UgcVideo> getVideos() {
        return videos;
    }

    /**
     * True both when no list has been set and when the list has no items, so callers need not
     * null-check getVideos first.
     */
    public boolean isEmpty() {
        return videos == null || videos.isEmpty();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Keeps the caller's list reference; the list is not copied.
     */
    public void setVideos(List<UgcVideo> videos) {
        this.videos = videos;
    }

    public UgcVideo getLastVideo() {
        return lastVideo;
    }

    public void setLastVideo(UgcVideo lastVideo) {
        this.lastVideo = lastVideo;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }
}
