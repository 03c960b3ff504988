/*
 * Reports whether a video layout is ready and supplies that layout model.
 */
package com.uc.vadda.ui.layout;

import com.uc.vadda.entity.VideoLayoutModel;

public interface VideoLayoutProvider {

	public abstract boolean isReady();

	public abstract VideoLayoutModel getVideoLayout();
}
