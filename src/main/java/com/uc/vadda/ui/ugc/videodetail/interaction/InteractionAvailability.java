/*
 * Returns true only when EncodeConfigManager reports isSupported as false, the video is non-null,
 * its mergeStatus is nonzero and its merge video URL is non-empty.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.text.TextUtils;

import com.uc.vadda.manager.EncodeConfigManager;
import com.uc.vadda.ui.ugc.UgcVideo;

public class InteractionAvailability {

    public static boolean isInteractionAllowed(UgcVideo video) {
        return !EncodeConfigManager.getInstance().isSupported()
                && video != null && video.mergeStatus != 0 && !TextUtils.isEmpty(video.getMergeVideoUrl());
    }
}
