/*
 * Renders one discover feed row from a FeedState as a title and a horizontal list of fixed-size
 * video thumbnails. bind stores the row context and listener, fills the title and adapter and
 * scrolls to the page saved on the FeedState. Whenever the list comes to rest, the scroll listener
 * reports the visible videos with the referrer, scene and handler from the last bind.
 * reportVisibleItems does the same on demand with the values passed in. Thumbnail clicks and
 * enter_view taps go to the DiscoverActionListener with the row's position.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.recyclerview.HorizonSlideRecycleView;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoverNewItem extends LinearLayout {
    private TextView titleView;
    private HorizonSlideRecycleView recyclerView;
    private NewAdapter adapter;
    private LinearLayoutManager layoutManager;

    private FeedState item;
    private int position;
    private String referrer;
    private String scene;
    private Handler handler;
    private DiscoverActionListener listener;

    private int thumbWidth;
    private int thumbHeight;

    /**
     * Fires on each return to SCROLL_STATE_IDLE, so every drag or fling that stops sends one
     * visibility report, using whatever bind last stored.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                UgcUtils.reportVisibleVideos(DiscoverNewItem.this.recyclerView, "", referrer, scene, true, handler);
            }
        }
    };

    private DiscoverVideoItem.OnVideoClickListener itemListener = new DiscoverVideoItem.OnVideoClickListener() {
        @Override
        public void onVideoClick(UgcVideo ugcVideo, int position) {
            if (listener != null) {
                // Passes the row position, the clicked cell's position and thumbWidth to the
                // listener.
                listener.onVideoClick(item, DiscoverNewItem.this.position, ugcVideo, position, thumbWidth, 0);
            }
        }
    };

    private HorizonSlideRecycleView.OnViewSnapListener snapListener = new HorizonSlideRecycleView.OnViewSnapListener() {
        @Override
        public void onViewSnapped(View view) {
            if (item != null) {
                if (view != null && view instanceof DiscoverVideoItem) {
                    item.setPage(((DiscoverVideoItem) view).getPosition());
                } else {
                    item.setPage(layoutManager.findFirstVisibleItemPosition());
                }
            }
        }
    };

    public DiscoverNewItem(Context context) {
        this(context, null);
    }

    public DiscoverNewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverNewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.dicover_new_list_item, this);
        titleView = (TextView) findViewById(R.id.title_tv);
        recyclerView = (HorizonSlideRecycleView) findViewById(R.id.recyler_view);
        layoutManager = new SafeLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Every cell uses the general_size_104dp by general_size_144dp dimens, whatever the screen
        // width.
        thumbWidth = (int) context.getResources().getDimension(R.dimen.general_size_104dp);
        thumbHeight = (int) context.getResources().getDimension(R.dimen.general_size_144dp);
        adapter = new NewAdapter(itemListener, (int) context.getResources().getDimension(R.dimen.general_radius_3dp), thumbWidth, thumbHeight);

        int width1dp = (int) getResources().getDimension(R.dimen.general_size_1dp);
        recyclerView.addItemDecoration(new NewSpacingDecoration(width1dp));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.enter_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHashTagClick(item, position, 0);
                }
            }
        });

        // Registered once here. It keeps working across rebinds because it reads the current
        // fields each time it fires.
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void bind(FeedState item, int position, String referrer, String scene, Handler handler, DiscoverActionListener listener) {
        this.item = item;
        this.position = position;
        this.referrer = referrer;
        this.scene = scene;
        this.handler = handler;
        this.listener = listener;

        if (this.item != null) {
            // The title is the FeedState's session id with surrounding whitespace trimmed.
            this.titleView.setText(this.item.getSessionId().trim());
            List<UgcVideo> videos = this.item.getVideos();
            this.adapter.setItems(videos);

            // Restores the page written by the snap listener, only for pages 1 to size minus one;
            // page 0 or out of range scrolls back to the start.
            int page = this.item.getPage();
            if (videos != null && page > 0 && page < videos.size()) {
                layoutManager.scrollToPositionWithOffset(page, 0);
            } else {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        } else {
            // A null FeedState clears the list and title so a recycled row shows nothing stale.
            this.adapter.setItems(null);
            this.titleView.setText("");
        }
    }

    /**
     * Uses the arguments, not the values stored by bind.
     */
    public void reportVisibleItems(String referrer, String scene, Handler handler) {
        UgcUtils.reportVisibleVideos(this.recyclerView, "", referrer, scene, true, handler);
    }

    public static class NewVideoHolder extends RecyclerView.ViewHolder {
        DiscoverVideoItem videoItem;

        public NewVideoHolder(View v) {
            super(v);
            videoItem = (DiscoverVideoItem) v;
        }
    }

    /**
     * Unlike ActivityAdapter, this adapter shows every item, has a single view type and uses
     * ImageLoaderManager.buildOptions.
     */
    public static class NewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<UgcVideo> items = new ArrayList<UgcVideo>();
        private DisplayImageOptions options;

        private DiscoverVideoItem.OnVideoClickListener listener;
        private int thumbWidth;
        private int thumbHeight;

        public NewAdapter(DiscoverVideoItem.OnVideoClickListener listener, int radius, int w, int h) {
            this.options = ImageLoaderManager.buildOptions();
            this.listener = listener;
            this.thumbWidth = w;
            this.thumbHeight = h;
        }

        public void setItems(List<UgcVideo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewVideoHolder(new DiscoverVideoItem(parent.getContext(), this.thumbWidth, this.thumbHeight));
        }

        /**
         * The unconditional cast holds because onCreateViewHolder only ever makes NewVideoHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NewVideoHolder) holder).videoItem.bind(this.items.get(position), position, this.listener, this.options);
        }

        @Override
        public int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }
    }

    public static class NewSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = 0;

        public NewSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each cell gets 5 units on the left and 4 on the right, so neighbours sit 9 units
            // apart. The list starts 5 units in and ends 4 units before its edge.
            outRect.left = spacing * 5;
            outRect.right = spacing * 4;
        }
    }
}
