/*
 * Shows one feed row of recent user videos as a horizontally snapping list whose last cell is a
 * "see more" tile. VideoAdapter builds the video cells and that trailing tile at one fixed size,
 * and SpacingDecoration gives the outer cells wider margins. A tap on the header area or on the
 * trailing tile ends in actionListener.onItemClick with type 0. A tap on a video goes to
 * onVideoClick with both the row index and the cell index. When a swipe snaps, the landed cell's
 * index goes into pageListener, and when scrolling stops the visible videos are reported through
 * UgcUtils.
 */
package com.uc.vadda.widgets.item;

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
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcItemListener;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.widgets.recyclerview.HorizonSlideRecycleView;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * UGC最新视频列表
 */
public class UGCDiscoverNewItem extends LinearLayout {

    private TextView moreTextView;

    private TextView titleTextView;

    private HorizonSlideRecycleView recyclerView;

    private LinearLayoutManager layoutManager;

    private VideoAdapter adapter;

    /**
     * Index of this row in its parent feed. It is passed as the outer position to every
     * actionListener callback, while cell indexes come from the inner list.
     */
    private int position;

    /**
     * Receives the snapped cell index through setPage and is handed back as the first argument of
     * each click callback. Snap updates are skipped while it is null.
     */
    private FeedState pageListener;

    /**
     * Target of every click in this row; each click is dropped while this is null.
     */
    private UgcItemListener actionListener;

    /**
     * Passed with pageId to the visible-video report sent when scrolling stops.
     */
    private String channelId;

    private String pageId;

    private Handler handler;

    /**
     * Cell size in pixels, read from the 150dp and 200dp dimensions. Both values go to the adapter
     * for every cell, and itemWidth is also passed to onVideoClick.
     */
    private int itemWidth, itemHeight;

    public UGCDiscoverNewItem(Context context) {
        this(context, null);
    }

    public UGCDiscoverNewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverNewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.ugc_dicover_new_list_item, this);

        moreTextView = (TextView) findViewById(R.id.more_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        recyclerView = (HorizonSlideRecycleView) findViewById(R.id.recyler_view);

        // Cells run left to right without reversal; this same manager answers
        // findFirstVisibleItemPosition in slideListener.
        layoutManager = new SafeLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Fixed size means changes in adapter contents do not re-measure the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        itemWidth = (int) context.getResources().getDimension(R.dimen.general_size_150dp);
        itemHeight = (int) context.getResources().getDimension(R.dimen.general_size_200dp);
        // Field initializers run before this constructor body, so videoClickListener and
        // seeMoreListener already exist when they are handed to the adapter here; the same holds
        // for scrollListener and slideListener below.
        adapter = new VideoAdapter(videoClickListener, seeMoreListener, (int) context.getResources().getDimension(R.dimen.general_radius_3dp)
                , itemWidth, itemHeight);

        int spacing = (int) getResources().getDimension(R.dimen.general_size_2dp);
        recyclerView.addItemDecoration(new SpacingDecoration(spacing));
        recyclerView.setAdapter(adapter);

        recyclerView.enableSlide(spacing, slideListener);

        // The header area reports type 0 with this row's position. The trailing see-more tile
        // reuses this listener through performClick.
        findViewById(R.id.enter_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(pageListener,position, 0);
                }
            }
        });
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Reports only when the scroll state becomes idle, not while dragging or settling, so each
     * gesture ends in a single report of the cells left on screen.
     */
    private RecyclerView.OnScrollListener
            scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                UgcUtils.reportVisibleVideos(UGCDiscoverNewItem.this.recyclerView, "", pageId, channelId, true, handler);
            }
        }
    };

    /**
     * Forwards a tap on a video cell. The outer this.position names the row, the inner position
     * names the cell, and itemWidth and 0 follow as the last arguments.
     */
    private UGCVideoDiscoverItem.OnItemClickListener videoClickListener = new UGCVideoDiscoverItem.OnItemClickListener() {
        @Override
        public void onItemClick(UgcVideo video, int position) {
            if (actionListener != null) {
                actionListener.onVideoClick(pageListener, UGCDiscoverNewItem.this.position, video, position, itemWidth, 0);
            }
        }
    };

    /**
     * Ignores the tile's own index and clicks the header area instead, so a tap on the tile
     * behaves exactly like a tap on enter_view.
     */
    private UGCDiscoverSeeMoreItem.SeeMoreClickListener seeMoreListener = new UGCDiscoverSeeMoreItem.SeeMoreClickListener() {
        @Override
        public void onSeeMore(int position) {
            findViewById(R.id.enter_view).performClick();
        }
    };

    /**
     * A snapped UGCVideoDiscoverItem supplies its own bound position. A null view or the see-more
     * tile falls back to the first visible adapter position.
     */
    private HorizonSlideRecycleView.OnViewSnapListener slideListener = new HorizonSlideRecycleView.OnViewSnapListener() {
        @Override
        public void onViewSnapped(View view) {
            if(pageListener != null) {
                if(view != null && view instanceof UGCVideoDiscoverItem) {
                    pageListener.setPage(((UGCVideoDiscoverItem) view).getPosition());
                } else {
                    pageListener.setPage(layoutManager.findFirstVisibleItemPosition());
                }
            }
        }
    };

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing = 0;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // First cell gets 4x spacing on the left and 1x on the right, the last cell the
            // mirror, and the others 1x on both sides, so neighbors sit 2x apart. With spacing
            // 3px: first 12/3, middle 3/3, last 3/12. A one-cell list takes only the first branch.
            final int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.left = spacing * 4;
                outRect.right = spacing;
            } else if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                outRect.left = spacing;
                outRect.right = spacing * 4;
            } else {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        }

    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        UGCVideoDiscoverItem videoItem;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoItem = (UGCVideoDiscoverItem) itemView;
        }
    }

    public static class SeeMoreViewHolder extends RecyclerView.ViewHolder {
        UGCDiscoverSeeMoreItem seeMoreItem;

        public SeeMoreViewHolder(View itemView) {
            super(itemView);
            seeMoreItem = (UGCDiscoverSeeMoreItem) itemView;
        }
    }

    /**
     * Reports one cell more than there are videos; view type 1 marks the trailing see-more tile
     * and 0 marks a video.
     */
    public static class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts empty, so by default the list shows only the see-more tile.
         */
        private List<UgcVideo> videos = new ArrayList<>();

        private UGCVideoDiscoverItem.OnItemClickListener videoListener;

        /**
         * Poster and thumbnail options are built once per adapter and shared by every bound video
         * cell.
         */
        private DisplayImageOptions posterOptions = ImageLoaderManager.buildOptions();

        private DisplayImageOptions thumbOptions = ImageLoaderManager.buildPlaceholderOptions(0);

        private UGCDiscoverSeeMoreItem.SeeMoreClickListener seeMoreListener;

        private int itemWidth, itemHeight;

        public VideoAdapter(UGCVideoDiscoverItem.OnItemClickListener videoListener, UGCDiscoverSeeMoreItem.SeeMoreClickListener seeMoreListener, int radius, int itemWidth, int itemHeight) {
            this.videoListener = videoListener;
            this.seeMoreListener = seeMoreListener;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            // Both kinds of cell get the same pixel size, so the tile lines up with the videos.
            if (viewType == 1) {
                return new SeeMoreViewHolder(new UGCDiscoverSeeMoreItem(parent.getContext(), itemWidth, itemHeight));
            } else {
                return new VideoViewHolder(new UGCVideoDiscoverItem(parent.getContext(), itemWidth, itemHeight));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class, not the view type. getItemViewType gives video
            // holders only to positions below videos.size() when the list is non-null, so
            // videos.get stays in range there.
            if (holder instanceof VideoViewHolder) {
                ((VideoViewHolder) holder).videoItem.bind(videos.get(position), position, videoListener, posterOptions, thumbOptions);
            } else if(holder instanceof SeeMoreViewHolder) {
                ((SeeMoreViewHolder) holder).seeMoreItem.bind(position, seeMoreListener);
            }
        }

        @Override
        public int getItemCount() {
            // 末尾多一个“查看更多”项
            return videos != null ? videos.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 videos the count is 4: positions 0 to 2 give 0 and position 3 gives 1. Any
            // position outside 0 to count-1 gives 0.
            if(videos != null && position >= 0 && position < getItemCount() && position >= videos.size()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

}
