/*
 * Recycler adapter for the following feed that binds each UgcVideo into a UGCVideoFollowItem and
 * reports poster-image events to FollowFeedStats. onBindItemView passes the adapter's stored
 * width, padding and image options to bindItem, which reports the poster URL the item resolved.
 * Each image callback passes its URI to the matching FollowFeedStats method, and the adapter keeps
 * no timing of its own. Construction registers a feed display with FollowFeedStats.
 */
package com.uc.vadda.ui.ugc;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.ui.ugc.follow.stats.FollowFeedStats;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCVideoFollowItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class UgcFollowAdapter extends BaseRecyclerAdapter<UgcVideo> {

    private DisplayImageOptions displayOptions;
    private DisplayImageOptions fallbackOptions;

    /**
     * Created lazily by getImageListener on the first bind and reused for every item after that.
     */
    private ImageLoadingListener imageListener;
    private int imageWidth;
    private int horizontalPadding;

    public UgcFollowAdapter(int width, int horizontalPadding, int radius) {
        this.imageWidth = width;
        this.horizontalPadding = horizontalPadding;
        this.displayOptions = ImageLoaderManager.buildFadeCornerOptions(0, radius);
        this.fallbackOptions = ImageLoaderManager.buildPlaceholderOptions(0);
        FollowFeedStats.onFeedDisplayed();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        // viewType is not used; every row is a UGCVideoFollowItem.
        return new FollowHolder(new UGCVideoFollowItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // Any other holder type is left unbound.
        if (dataList != null && holder instanceof FollowHolder) {
            UgcVideo video = dataList.get(position);
            if (video != null) {
                bindItem(holder, video, imageWidth, horizontalPadding, position, displayOptions, fallbackOptions);
            }
        }
    }

    /**
     * Public so callers can bind with their own size and options. The holder must be a
     * FollowHolder, or the cast throws ClassCastException.
     */
    public void bindItem(RecyclerView.ViewHolder holder, UgcVideo item, int width, int horizontalPadding, int position, DisplayImageOptions displayOptions, DisplayImageOptions fallbackOptions) {
        String posterUrl = ((FollowHolder)holder).item.bindItem(item, width, horizontalPadding, position, displayOptions, fallbackOptions, getImageListener());
        FollowFeedStats.onItemUrlResolved(item.getId(), posterUrl);
    }

    /**
     * Creates one listener on the first call and returns that same instance on every later call.
     */
    private ImageLoadingListener getImageListener() {
        if (imageListener == null) {
            imageListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    FollowFeedStats.onImageStart(imageUri);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    FollowFeedStats.onImageFail(imageUri, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    FollowFeedStats.onImageSuccess(imageUri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    FollowFeedStats.onImageCancel(imageUri);
                }
            };
        }
        return imageListener;
    }

    private static class FollowHolder extends RecyclerView.ViewHolder {
        public UGCVideoFollowItem item;
        public FollowHolder(View itemView) {
            super(itemView);
            this.item = (UGCVideoFollowItem) itemView;
        }
    }

}
