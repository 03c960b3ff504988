/*
 * Lets other parts read a view's current height as one integer.
 */
package com.uc.vadda.ui.ugc.videodetail.videoplay;

/**
 * View高度属性
 */
public interface ViewHeightProvider {
    int getViewHeight();
}
