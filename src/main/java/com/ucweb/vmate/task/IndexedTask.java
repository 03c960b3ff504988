/*
 * A Task that also carries an index, which UgcFeedLoader passes to its indexed request.
 */
package com.ucweb.vmate.task;

public class IndexedTask extends Task {

    private int index = 0;

    public IndexedTask(String scene, String way) {
        super(scene, way);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
