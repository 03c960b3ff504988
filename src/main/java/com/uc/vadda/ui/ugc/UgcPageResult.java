/*
 * One page of feed data: its text tags and its feed items.
 */
package com.uc.vadda.ui.ugc;

import java.util.List;

public class UgcPageResult {
	public List<UgcTextInfo> tags;
	public List<FeedState> items;
}
