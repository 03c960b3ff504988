/*
 * Callbacks a feed item reports to: a tap on one of its videos, on a user, or on the item itself.
 */
package com.uc.vadda.ui.ugc;

import com.uc.vadda.entity.User;

public interface UgcItemListener {
    void onVideoClick(FeedState feedState, int viewType, UgcVideo video, int itemPosition, int videoIndex, int position);

    void onUserClick(FeedState feedState, int viewType, User user, int isFollowed, int itemPosition);

    void onItemClick(FeedState feedState, int itemPosition, int position);
}
