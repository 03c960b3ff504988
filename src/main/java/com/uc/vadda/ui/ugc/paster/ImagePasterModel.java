/*
 * Image sticker model backed by PasterData. Size, center, rotation and timing are read straight
 * from the data. Only endTime is stored, and duration is derived as endTime minus startTime. When
 * the bound StickerItem is hidden, its current layout is written back into the data. The PNG found
 * under the data's name is loaded into an ImageView.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.util.ImageLoaderManager;

import java.io.File;
import java.util.Locale;

public class ImagePasterModel extends StickerModel<PasterData> {

    ImagePasterModel(PasterData data) {
        super(data);
    }

    @Override
    public int getCenterY() {
        return data.centerY;
    }

    @Override
    public int getCenterX() {
        return data.centerX;
    }

    @Override
    public int getWidth() {
        return data.width;
    }

    @Override
    public int getHeight() {
        return data.height;
    }

    @Override
    public float getRotation() {
        return data.rotation;
    }

    @Override
    public void onShown() {
    }

    /**
     * Layout is saved only when an item is bound. The load listener then fires on the first hide
     * only, so loadListener must be set before that hide.
     */
    @Override
    public void onHidden() {
        if (item != null) saveLayout();

        if (!loaded) {
            loadListener.onLoaded(data);
            loaded = true;
        }
    }

    /**
     * A zero reading leaves the stored value unchanged; getCenterX and getCenterY return zero
     * while the container has no size. Rotation is always copied.
     */
    protected void saveLayout() {
        int width = this.item.getScaledWidth();
        if (width != 0) this.data.width = width;

        int height = this.item.getScaledHeight();
        if (height != 0) this.data.height = height;

        int centerX = this.item.getCenterX();
        if (centerX != 0) {
            this.data.centerX = centerX;
        }

        int centerY = this.item.getCenterY();
        if (centerY != 0) {
            this.data.centerY = centerY;
        }

        this.data.rotation = item.getRotation();
    }

    @Override
    public void setStartTime(long startTime) {
        // Duration is computed from the old start before startTime is overwritten, so the length
        // is kept. For example, start 1000 and end 4000 with setStartTime(5000) give end 8000.
        this.data.endTime = getDuration() + startTime;
        this.data.startTime = startTime;
    }

    @Override
    public int getIndex() {
        return isDownloaded() ? 0 : 0;
    }

    @Override
    public boolean isDownloaded() {
        // The data name is used as the sticker's directory, and the sticker counts as downloaded
        // when that path exists.
        return new File(data.getName()).exists();
    }

    @Override
    public void setDuration(long duration) {
        this.data.endTime = getStartTime() + duration;
    }

    @Override
    public long getStartTime() {
        return this.data.startTime;
    }

    @Override
    public long getDuration() {
        return this.data.endTime - this.data.startTime;
    }

    @Override
    public String getFilePath() {
        // Builds name/fileBaseNameIndex.png; name /a, base f and index 3 give /a/f3.png. The
        // English locale keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%s/%s%d.png", data.getName(), data.fileBaseName, data.index);
    }

    @Override
    public ImageView createView(Context context) {
        final ImageView imageView = new ImageView(context);
        imageView.setId(R.id.ugc_paster_img_id);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Loading is posted to the view's queue, so it runs after createView has returned the view
        // to its caller.
        imageView.post(new Runnable() {
            public void run() {
                Uri uri = Uri.fromFile(new File(ImagePasterModel.this.getFilePath()));
                ImageLoaderManager.getInstance().displayImage(uri.toString(), imageView, ImageLoaderManager.buildOptions());
            }
        });
        return imageView;
    }

    @Override
    public void setLoadListener(OnPasterLoadedListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public PasterData getData() {return this.data; }
}
