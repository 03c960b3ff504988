/*
 * Holds the refer of the most recently opened detail screen as static state.
 */
package com.uc.vadda.ui.ugc.videodetail;

public class VideoDetailState {
    public static String currentRefer = "";
}
