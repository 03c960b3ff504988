/*
 * Shows the list of uploading videos as a header that hides itself when there is nothing to show.
 * The presenter is created before inflation, so the list can take the presenter's adapter
 * immediately. The presenter is subscribed only while the view is attached to a window. Upload
 * events are passed on to an optional listener.
 */
package com.uc.vadda.ui.ugc.uploadhead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.widgets.item.UGCVideoUploadItem;

public class UploadHeaderView extends LinearLayout {
    private UploadHeaderPresenter presenter;
    private VideoEventListener videoEventListener;

    private ListView uploadList;

    public UploadHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The presenter must exist before setAdapter is called below.
        initPresenter();
        LayoutInflater.from(context).inflate(R.layout.ugc_video_uploading_header, this, true);
        uploadList = (ListView) findViewById(R.id.ugc_uploading_header_list);
        uploadList.setAdapter(presenter.getAdapter());
    }

    public void setVideoEventListener(VideoEventListener videoEventListener) {
        this.videoEventListener = videoEventListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.unregister();
    }

    private void initPresenter() {
        presenter = new UploadHeaderPresenter(new UploadHeaderPresenter.Callback2() {
            @Override
            public void onVideoChanged(UgcVideoInfo info) {
                // Any video change makes the header visible, even if it was hidden as empty.
                setVisibility(VISIBLE);
                // Only child rows that are currently laid out are checked, and the scan stops at
                // the first row that reports a refresh. A video with no visible row is not redrawn
                // here.
                for (int i = 0; i < uploadList.getChildCount(); i++) {
                    View child = uploadList.getChildAt(i);
                    if (child != null && child instanceof UGCVideoUploadItem) {
                        if (((UGCVideoUploadItem) child).refreshIfSameVideo(info)) {
                            break;
                        }
                    }
                }
            }

            @Override
            public void onEmptyChanged(boolean isEmpty) {
                setVisibility(isEmpty ? GONE : VISIBLE);
            }

            @Override
            public void onVideoEvent(UgcVideoEvent event) {
                if (videoEventListener != null) {
                    videoEventListener.onVideoEvent(event);
                }
            }
        });
    }

    /**
     * Lets the host receive every upload event after the header has handled it.
     */
    public interface VideoEventListener {
        void onVideoEvent(UgcVideoEvent event);
    }
}
