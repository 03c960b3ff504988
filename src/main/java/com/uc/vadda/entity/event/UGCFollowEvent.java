/*
 * Event reporting a user id and a follow flag, where only the value 1 counts as following.
 */
package com.uc.vadda.entity.event;

/**
 * ugc关注事件
 * 
 */
public class UGCFollowEvent implements BaseEvent {
    public String mUesrId;
    public int mFollowFlag;
    public UGCFollowEvent(String uid,int follow){
        mUesrId = uid;
        mFollowFlag = follow;
    }

    public boolean isFollowing(){
        // Any flag other than 1, such as 0 or 2, reads as not following.
        return mFollowFlag == 1;
    }
}
