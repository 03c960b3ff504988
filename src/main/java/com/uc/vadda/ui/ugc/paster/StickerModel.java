/*
 * Shared base for sticker delegates. It holds the data object, the item received through
 * bindSticker, and the load listener with a loaded flag. getFilePath returns null unless
 * overridden.
 */
package com.uc.vadda.ui.ugc.paster;

public abstract class StickerModel<T> implements StickerDelegate {

    protected T data;
    protected StickerItem item;
    protected OnPasterLoadedListener loadListener;
    protected boolean loaded;

    StickerModel(T data) {
        this.data = data;
    }

    @Override
    public void bindSticker(StickerItem item) {
        this.item = item;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    public interface OnPasterLoadedListener {
        void onLoaded(PasterData data);
    }
}
