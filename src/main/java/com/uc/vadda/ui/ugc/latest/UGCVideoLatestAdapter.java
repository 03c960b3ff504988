/*
 * Binds a list of UgcVideo into two kinds of cells for a RecyclerView and passes image-loading
 * progress to Preloader. The view type comes from the video's type string: "hashtag" gives 1,
 * "webview" gives 2, and anything else or a null entry gives 0. Types 1 and 2 both build a
 * UGCActivityItem, and type 0 builds a UGCVideoNewItem. For ordinary videos the bound cover URI is
 * recorded against the video id. One shared listener reports the start, success, failure and
 * cancel of each of their image loads to Preloader.
 */
package com.uc.vadda.ui.ugc.latest;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.latest.preload.Preloader;
import com.uc.vadda.widgets.item.UGCActivityItem;
import com.uc.vadda.widgets.item.UGCVideoNewItem;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class UGCVideoLatestAdapter extends BaseRecyclerAdapter<UgcVideo> {

    private int itemWidth;
    private int itemSpacing;
    private DisplayImageOptions coverOptions;
    private DisplayImageOptions avatarOptions;

    /**
     * itemWidth and itemSpacing are passed unchanged to every bind, and coverRadius only shapes
     * the cover display options. Preloader state is reset each time an adapter is built.
     */
    public UGCVideoLatestAdapter(int itemWidth, int itemSpacing, int coverRadius) {
        super();
        this.itemWidth = itemWidth;
        this.itemSpacing = itemSpacing;
        this.coverOptions = ImageLoaderManager.buildFadeCornerOptions(0, coverRadius);
        this.avatarOptions = ImageLoaderManager.buildPlaceholderOptions(0);
        Preloader.reset();
    }

    @Override
    protected int getDataItemViewType(int position) {
        UgcVideo video = dataList.get(position);
        // Nested ternary: type "webview" fails the "hashtag" test and yields 2, and a null type
        // yields 0 because equals is called on the literal.
        return video != null ? "hashtag".equals(video.type)? 1 : "webview".equals(video.type)? 2 : 0 :0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ActivityViewHolder(new UGCActivityItem(parent.getContext()));
        } else if (viewType == 2) {
            return new ActivityViewHolder(new UGCActivityItem(parent.getContext()));
        }
        return new VideoViewHolder(new UGCVideoNewItem(parent.getContext()));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on the holder having been created from getDataItemViewType for
        // the same position, so a "hashtag" or "webview" entry arrives with an ActivityViewHolder.
        if (dataList != null &&(holder instanceof VideoViewHolder || holder instanceof ActivityViewHolder)) {
            UgcVideo video = dataList.get(position);
            if (video != null) {
                if ("hashtag".equals(video.type)) {
                    ((ActivityViewHolder) holder).item.bindVideo(video, itemWidth, itemSpacing, position, coverOptions);
                } else if ("webview".equals(video.type)) {
                    ((ActivityViewHolder) holder).item.bindVideo(video, itemWidth, itemSpacing, position, coverOptions);
                } else {
                    String imageUri = ((VideoViewHolder) holder).item.bindVideo(video, itemWidth, itemSpacing, position, coverOptions, avatarOptions, getLoadingListener());
                    // Records the id-to-URI pair, since the listener callbacks below report by URI
                    // alone.
                    Preloader.recordPath(video.getId(), imageUri);
                }
            }
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        public UGCVideoNewItem item;

        public VideoViewHolder(View itemView) {
            super(itemView);
            item = (UGCVideoNewItem) itemView;
        }
    }

    private static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public UGCActivityItem item;
        public ActivityViewHolder(View itemView) {
            super(itemView);
            item = (UGCActivityItem) itemView;

        }
    }

    private ImageLoadingListener loadingListener;

    /**
     * Created on first use and reused for every later bind, so all video cells share one listener
     * instance.
     */
    private ImageLoadingListener getLoadingListener() {
        if (loadingListener == null) {
            loadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Preloader.onImageStart(imageUri);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Preloader.onImageFail(s, failReason);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Preloader.onImageSuccess(s);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Preloader.onImageCancel(s);
                }
            };
        }
        return loadingListener;
    }
}
