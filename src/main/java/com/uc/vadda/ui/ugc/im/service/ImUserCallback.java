/*
 * Receives loaded conversation lists and the removal of a conversation by target id.
 */
package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.Conversation;

import java.util.List;

public interface ImUserCallback {
    void onUsersLoaded(List<Conversation> user);

    void onUserRemoved(String targetId);
}
