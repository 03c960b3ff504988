/*
 * Callbacks from the follow guide: follow the given user, or dismiss the guide.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

public interface FollowGuideListener {

    public void onFollow(String targetId);

    public void onDismiss();
}
