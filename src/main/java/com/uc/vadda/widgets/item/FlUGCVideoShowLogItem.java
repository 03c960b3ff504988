/*
 * A base frame for video list items. It holds a UgcVideo and implements UgcVideoItemCallback, so
 * callers can read the video id and whether the item has been shown, and can mark it shown. The
 * shown flag is stored on the video's isPinned field, so it stays with the video object rather
 * than with the view. Subclasses assign ugcVideo when binding.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.uc.vadda.ui.ugc.UgcVideo;

public class FlUGCVideoShowLogItem extends FrameLayout implements
        UgcVideoItemCallback {

    protected UgcVideo ugcVideo;

    protected VisibilityListener visibilityListener;

    @Override
    public void setShowFlag(boolean shown) {
        if (ugcVideo != null) {
            // With no bound video, the flag is dropped.
            ugcVideo.isPinned = shown;
        }
    }

    @Override
    public boolean isItemShown() {
        // An unbound item reports true, so it counts as already shown.
        return ugcVideo != null ? ugcVideo.isPinned : true;
    }

    @Override
    public UgcVideo getUGCVideoByLog() {
        return ugcVideo;
    }

    @Override
    public String getVideoId() {
        // Returns an empty string rather than null when no video is bound.
        return ugcVideo != null ? ugcVideo.getId() : "";
    }
    
    /**
     * 设置Item关于可显示监听
     * @param listener
     */
    public void setItemVisibilityChangeListener (VisibilityListener listener){
        visibilityListener = listener;
    }
    
    public interface VisibilityListener{
        public void onVisibilityChanged(boolean isVisibility);
    }

    public FlUGCVideoShowLogItem(Context context) {
        super(context);
    }

    public FlUGCVideoShowLogItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlUGCVideoShowLogItem(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

}
