package com.uc.vadda.ui.ugc;

/**
 * UgcVideo 、 DraftVideoInfo
 */
public interface UgcListItem {
}
