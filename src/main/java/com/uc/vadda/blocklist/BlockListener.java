/*
 * Receives block changes: the stored user on block, the id on unblock.
 */
package com.uc.vadda.blocklist;

import com.uc.vadda.entity.UGCUserDetail;

public interface BlockListener {
    void onUserBlocked(UGCUserDetail user);

    void onUserUnblocked(String userId);
}
