/*
 * Carries a feed request's inputs and result fields, with extras kept in a map created on demand.
 */
package com.ucweb.vmate.task;

import java.util.HashMap;

/**
 * Holds one request's inputs and its outcome: the scene, which UgcFeedLoader uses as the key of
 * its page numbers, and the load way.
 */
public class Task {
    private String scene;
    private String way;
    private String message;
    private boolean finished;
    private int status;
    private double progress;
    private HashMap extras;

    public Task(String scene, String way) {
        this.scene = scene;
        this.way = way;
    }

    /**
     * The map is created on the first put, so getExtra returns null for every key until then.
     */
    public void putExtra(Object key, Object object) {
        if (this.extras == null) {
            this.extras = new HashMap();
        }
        this.extras.put(key, object);
    }

    public Object getExtra(Object key) {
        if (this.extras != null) {
            return this.extras.get(key);
        }
        return null;
    }

    public String getWay() {
        return this.way;
    }

    public String getScene() {
        return this.scene;
    }

    public double getProgress() {
        return this.progress;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only status 2 counts as success; UgcFeedLoader sets 2 on a parsed response and 3 on failure,
     * and a new task starts with status 0.
     */
    public boolean isSuccess() {
        return this.status == 2;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
