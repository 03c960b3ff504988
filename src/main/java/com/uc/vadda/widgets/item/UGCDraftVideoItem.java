/*
 * Shows one tile in a video gallery: either a single draft or a summary tile counting all saved
 * drafts, in both cases over a blurred cover of the given video. bind sets the label, then looks
 * the cover up in BitmapCache by a key built from the video path and frame time. On a miss,
 * loadThumbnail tries a saved image file, then asks UgcDraftService for the cover asynchronously.
 * boundKey records which video the tile currently shows, so a late cover for an earlier binding is
 * cached but not displayed.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.ui.ugc.BitmapCache;

import java.util.List;

public class UGCDraftVideoItem extends FrameLayout {

    private ImageView thumbnailView;
    private ImageView editIcon;
    private View editView;
    private TextView countText;
    /**
     * Cache key of the video this view is bound to, or null when bound to none; the async cover
     * callback compares against it.
     */
    private String boundKey;

    public UGCDraftVideoItem(Context context) {
        this(context, null);
    }

    public UGCDraftVideoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDraftVideoItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.ugc_draft_video_item, this);

        thumbnailView = (ImageView) findViewById(R.id.ugc_gallery_video_thumbnail);
        editIcon = (ImageView) findViewById(R.id.ugc_gallery_video_icon);
        editView = findViewById(R.id.ugc_gallery_video_edit);
        countText = (TextView) findViewById(R.id.ugc_gallery_video_text);
    }

    public void setHeight(int height) {
        // The params type matches a RecyclerView parent; width always fills the parent and only
        // the height varies.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void bind(DraftVideoInfo info, DisplayImageOptions options, boolean isDraft) {
        if(isDraft) {
            editIcon.setImageResource(R.drawable.ugc_draft_edit);
            countText.setText(R.string.ugc_gallery_draft);
        } else {
            // Summary mode uses a 24dp icon and a label with the total draft count.
            editIcon.setImageResource(R.drawable.ugc_draft_edit_total);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editIcon.getLayoutParams();
            params.height = DisplayUtil.dipToPx(getContext(), 24.0F);
            params.width = DisplayUtil.dipToPx(getContext(), 24.0F);
            editIcon.setLayoutParams(params);

            UgcDraftService ugcDraftService = ServiceLocator.getService(UgcDraftService.class);
            List drafts = ugcDraftService.getDrafts();
            // The label is the count, a space, then the drafts string when drafts exist (e.g. "3 "
            // plus the string), and the bare string when the list is empty.
            if(drafts.size() > 0) {
                countText.setText(drafts.size() + " " + getContext().getString(R.string.ugc_gallery_drafts));
            } else {
                countText.setText(R.string.ugc_gallery_drafts);
            }
            countText.setTextSize(12.0F);
        }

        // The default image and cleared key are set before any early return, so a recycled view
        // never keeps the previous video's cover, even when info is null.
        thumbnailView.setImageResource(R.drawable.image_default_video);
        boundKey = null;
        if (info == null || info.path == null) return;

        // Hashes path and frame time joined as one string: path /v.mp4 with imageTime 1500 hashes
        // "/v.mp41500". A different frame time of the same video therefore gets its own cache
        // entry.
        String key = ((info.path + info.imageTime).hashCode()) + "";
        boundKey = key;
        Bitmap bitmap = BitmapCache.get(key);
        // A recycled bitmap cannot be drawn, so it counts as a miss and is reloaded.
        if (bitmap == null || bitmap.isRecycled()) {
            loadThumbnail(info.path, info.imagePath, info.imageTime, key);
        } else {
            try {
                // If blurring throws, the unblurred bitmap is shown instead and the error is
                // logged.
                thumbnailView.setImageDrawable(new BitmapDrawable(StackBlur.blur(bitmap, 4, 240, 240)));
            } catch (Exception e) {
                thumbnailView.setImageBitmap(bitmap);
                Logger.logTaggedWithThrowable(this, "error", e, new Object[0]);
            }
        }
    }

    private void loadThumbnail(String path, String imagePathCached, long imageTime, final String key) {
        // A previously saved cover file is decoded, blurred and shown directly. This path does not
        // add to BitmapCache, and any exception in it falls through to the service load below.
        if (imagePathCached != null && FileUtils.fileExists(imagePathCached)) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePathCached);
                thumbnailView.setImageDrawable(new BitmapDrawable(StackBlur.blur(bitmap, 4, 240, 240)));
                return;
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "error", e, new Object[0]);
            }
        }

        UgcDraftService ugcDraftService = ServiceLocator.getService(UgcDraftService.class);
        // The callback can arrive after this view has been rebound to another video.
        ugcDraftService.loadCover(path, imagePathCached, imageTime, false, new UgcCoreImpl.CoverCallback() {
            @Override
            public void onCoverReady(Bitmap bitmap) {
                // A result for an earlier binding is only cached, so it is ready when that video
                // is bound again.
                if (!key.equals(boundKey)) {
                    BitmapCache.put(key, bitmap);
                    return;
                }
                try {
                    thumbnailView.setImageDrawable(new BitmapDrawable(StackBlur.blur(bitmap, 4, 240, 240)));
                } catch (Exception e) {
                    thumbnailView.setImageBitmap(bitmap);
                    Logger.logTaggedWithThrowable(this, "error", e, new Object[0]);
                }
                BitmapCache.put(key, bitmap);
            }

            @Override
            public void onCoverFailed() {

            }
        });
    }
}
