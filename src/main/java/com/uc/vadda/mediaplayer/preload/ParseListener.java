/*
 * Reports a video ID's parse outcome: a URL on success, or a PlayResult on failure.
 */
package com.uc.vadda.mediaplayer.preload;

import com.uc.vadda.mediaplayer.core.PlayResults.PlayResult;

public interface ParseListener {
	void onParseSuccess(String videoId, String url);
	void onParseFailed(String videoId, PlayResult result);
}
