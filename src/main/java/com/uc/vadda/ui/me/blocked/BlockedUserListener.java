package com.uc.vadda.ui.me.blocked;

import com.uc.vadda.entity.UGCUserDetail;

/**
 * Callbacks from BlockedItemView. By the time onBlock or onUnblock is called, mBlocked already
 * holds the new value. The position is the one from the last bind.
 */
public interface BlockedUserListener {

    /**
     * 拉黑用户
     *
     * @param user
     * @param position
     */
    void onBlock(UGCUserDetail user, int position);

    /**
     * 解除屏蔽用户
     *
     * @param user
     * @param position
     */
    void onUnblock(UGCUserDetail user, int position);

    /**
     * 点击用户详情
     *
     * @param user
     */
    void onItemClick(UGCUserDetail user);

}
