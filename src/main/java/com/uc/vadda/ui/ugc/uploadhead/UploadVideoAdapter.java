/*
 * Adapts the presenter's upload list to ListView rows of UGCVideoUploadItem. It holds the caller's
 * list by reference, so changes to that list show up once notifyDataSetChanged is called.
 */
package com.uc.vadda.ui.ugc.uploadhead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCVideoUploadItem;

import java.util.ArrayList;
import java.util.List;

class UploadVideoAdapter extends BaseAdapter {
    private UGCVideoUploadItem.UploadItemListener itemListener;
    private List<UgcVideoInfo> videos = new ArrayList<>();
    private DisplayImageOptions displayOptions;

    public UploadVideoAdapter(List<UgcVideoInfo> videos, UGCVideoUploadItem.UploadItemListener itemListener) {
        // The display options are built once and shared by every row.
        displayOptions = ImageLoaderManager.buildOptions();
        this.videos = videos;
        this.itemListener = itemListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView assume the list is non-null.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UGCVideoUploadItem item;
        // UGCVideoUploadItem is the only row type created here, so recycled rows are cast back to
        // it. Each row is rebound with the current position's video, the shared display options
        // and the click listener.
        if (convertView == null) {
            item = new UGCVideoUploadItem(parent.getContext());
        } else {
            item = (UGCVideoUploadItem) convertView;
        }
        item.bindUploadInfo(videos.get(position), position, displayOptions, itemListener);
        return item;
    }
}
