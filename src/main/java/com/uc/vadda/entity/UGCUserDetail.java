/*
 * User profile as one serializable object: identity, gender, age, follow state, counts of
 * followers, followings, likes and videos, biography, hometown, unread count and block flags. The
 * helper methods turn the coded int and string fields into booleans.
 */
package com.uc.vadda.entity;

import java.io.Serializable;

public class UGCUserDetail implements Serializable {
    /**
     * An explicit id keeps Java serialization from computing one from the class shape, so changing
     * members alone does not alter it.
     */
    private static final long serialVersionUID = 743112872895946406L;
    public String mUserId;
    public String mUserName;
    public String mUserAvatar;
    public String mUserGender;
    public int mFollowFlag;
    public int mFollowerNum;
    public int mFollowingNum;
    public int mLikedNum;
    public int mVideoNum;
    public int mLikeVideoNum;
    public int mAge;
    public String mBiography;
    public String mHomeTown;
    public String mFollowSource;
    public int mUnread;
    public int mHasFollowNewVideo;
    public boolean mBlocked;
    public boolean mBeenBlocked;
    public UGCUserDetail() {

    }

    /**
     * Fills every field except mBlocked and mBeenBlocked, which stay false.
     */
    public UGCUserDetail(String userId, String userName, String userAvatar, String userGender, int age, int followFlag, int followerNum, int followingNum, int likedNum, int videoNum, int likeVideoNum, String biography, String homeTown, String followSource, int unread, int hasFollowNewVideo) {
        this.mUserId = userId;
        this.mUserName = userName;
        this.mUserAvatar = userAvatar;
        this.mUserGender = userGender;
        this.mAge = age;
        this.mFollowFlag = followFlag;
        this.mFollowerNum = followerNum;
        this.mFollowingNum = followingNum;
        this.mLikedNum = likedNum;
        this.mVideoNum = videoNum;
        this.mLikeVideoNum = likeVideoNum;
        this.mBiography = biography;
        this.mHomeTown = homeTown;
        this.mFollowSource = followSource;
        this.mUnread = unread;
        this.mHasFollowNewVideo = hasFollowNewVideo;
    }

    public boolean hasFollowNewVideo(){
        // Only the value 1 means new videos; 0 or any other value reads false.
        return mHasFollowNewVideo == 1;
    }

    public boolean isMale() {
        // Gender is a code: '1' is male and '2' is female. Null or any other code makes both
        // checks false.
        return "1".equals(mUserGender);
    }

    public boolean isFemale() {
        return "2".equals(mUserGender);
    }

    public boolean isFollowing(){
        // Only a follow flag of 1 counts as following.
        return 1 == mFollowFlag;
    }

    @Override
    public String toString() {
        // Omits age, liked counts, hometown, follow source and the block flags.
        return "UGCUserDatail{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUserAvatar='" + mUserAvatar + '\'' +
                ", mUserGender='" + mUserGender + '\'' +
                ", mFollowFlag=" + mFollowFlag +
                ", mFollowerNum=" + mFollowerNum +
                ", mFollowingNum=" + mFollowingNum +
                ", mVideoNum=" + mVideoNum +
                ", mBiography='" + mBiography + '\'' +
                ", mUnread=" + mUnread +
                ", mHasFollowNewVideo=" + mHasFollowNewVideo +
                '}';
    }
}
