/*
 * User entry in a follow list, carrying the follow flag, profile text and follower count.
 */
package com.uc.vadda.entity;

public class UGCFollow implements ISearchEntity {
    public static final int FOLLOW_STATUS_YES = 1;
    public static final int FOLLOW_STATUS_NO = 0;

    public String mUserId;
    public String mUserName;
    public String mUserAvatar;
    public int mFollowFlag;   //1已关注，0未关注
    public String mGender;
    public String mFollowSource;
    public String mBiography;
    public int mFollowerNum;
    public boolean hadShow;

    /**
     * Sets every field except hadShow, which starts false.
     */
    public UGCFollow(String userId, String userName, String userAvatar, int followFlag, String gender, String followSource, String mBiography, int follower) {
        this.mUserId = userId;
        this.mUserName = userName;
        this.mUserAvatar = userAvatar;
        this.mFollowFlag = followFlag;
        this.mGender = gender;
        this.mFollowSource = followSource;
        this.mBiography = mBiography;
        this.mFollowerNum = follower;
    }

    /**
     * Only a flag of 1 counts as following; any other value reads as not following.
     */
    public boolean isFollowing() {
        return mFollowFlag == FOLLOW_STATUS_YES;
    }

    /**
     * Applies the same test to a raw flag, for callers that hold no UGCFollow.
     */
    public static boolean isFollowing(int followFlag) {
        return followFlag == FOLLOW_STATUS_YES;
    }

    @Override
    public String toString() {
        // Leaves out mFollowerNum and hadShow.
        return "UGCFollow{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUserAvatar='" + mUserAvatar + '\'' +
                ", mFollowFlag=" + mFollowFlag +
                ", mGender=" + mGender +
                ", mFollowSource=" + mFollowSource +
                ", mBiography=" + mBiography +
                '}';
    }
}
