/*
 * Callback through which discover feed rows report a tapped video or hashtag row to whatever hosts
 * the list.
 */
package com.uc.vadda.ui.ugc.discover;

import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcVideo;

public interface DiscoverActionListener {
    void onVideoClick(FeedState feedState, int feedPosition, UgcVideo video, int videoPosition, int totalVideos, int from);
    void onHashTagClick(FeedState feedState, int feedPosition, int from);
}
