/*
 * Event pairing an index with a flag for showing a red point; both are set together in the
 * constructor.
 */
package com.uc.vadda.entity.event;

public class FollowNewVideoEvent implements BaseEvent {
    public boolean showRedPoint;
    public int mIndex;

    public FollowNewVideoEvent(int index,boolean showRedPoint){
        this.mIndex = index;
        this.showRedPoint = showRedPoint;
    }
}
