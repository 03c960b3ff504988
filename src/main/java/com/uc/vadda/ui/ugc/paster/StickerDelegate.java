/*
 * Model side of a sticker, used by StickerItem. It supplies the view, size, center, rotation and
 * timing, receives the item through bindSticker, and is told when the item is shown or hidden.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.widget.ImageView;

public interface StickerDelegate {

    int getWidth();

    int getHeight();

    ImageView createView(Context context);

    void onShown();

    void onHidden();

    void bindSticker(StickerItem item);

    void setStartTime(long startTime);

    int getIndex();

    boolean isDownloaded();

    long getStartTime();

    void setDuration(long duration);

    long getDuration();

    void setLoadListener(StickerModel.OnPasterLoadedListener loadListener);

    int getCenterY();

    int getCenterX();

    String getFilePath();

    float getRotation();

    PasterData getData();
}
