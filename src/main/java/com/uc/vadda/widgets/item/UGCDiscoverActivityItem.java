/*
 * Shows a titled horizontal strip of video cards for one activity entry in a feed. initViews
 * builds the RecyclerView with a horizontal layout manager, a spacing decoration and a
 * DiscoverActivityAdapter. It also enables snapping, and each snap records a card index through
 * the FeedState. The adapter creates a join card for items typed "hashtag" and a video card for
 * every other item. Taps on either card reach videoItemListener, which forwards them to the
 * UgcItemListener along with this row's position, while the enter view forwards a plain item
 * click. When scrolling comes to rest, the visible videos are reported through UgcUtils.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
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
import com.uc.vadda.ui.ugc.UgcItemListener;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.recyclerview.HorizonSlideRecycleView;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class UGCDiscoverActivityItem extends LinearLayout {
    private TextView titleView;
    private TextView videoCountView;
    private HorizonSlideRecycleView recyclerView;
    private View moreView;

    /**
     * position is this row's index in the outer list. pos in the callbacks below is a card's index
     * inside the strip.
     */
    private int position;
    private FeedState pageListener;
    private UgcItemListener enterListener;

    private DiscoverActivityAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * handler, topicId and source are passed unchanged to UgcUtils.reportVisibleVideos whenever
     * scrolling stops.
     */
    private Handler handler;

    private String topicId;
    private String source;

    public UGCDiscoverActivityItem(Context context) {
        this(context, null);
    }

    public UGCDiscoverActivityItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverActivityItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.ugc_dicover_activity_list_item, this);
        moreView = findViewById(R.id.more_view);
        titleView = (TextView) findViewById(R.id.title_tv);
        videoCountView = (TextView) findViewById(R.id.video_num_tv);
        recyclerView = (HorizonSlideRecycleView) findViewById(R.id.recyler_view);

        layoutManager = new SafeLinearLayoutManager(context, LinearLayoutManager
                .HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Fixed size tells the RecyclerView that adapter changes do not change its own bounds, so
        // it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Every card is created at this 96 dp by 128 dp size. The same values are used for the
        // poster resize in the join card.
        int itemWidth = (int) context.getResources().getDimension(R.dimen.general_size_96dp);
        int itemHeight = (int) context.getResources().getDimension(R.dimen.general_size_128dp);
        adapter = new DiscoverActivityAdapter(videoItemListener,
                (int) context.getResources().getDimension(R.dimen.general_radius_3dp),itemWidth,
                itemHeight);
        // The same 2 dp value is used both as the gap between cards and as the spacing handed to
        // enableSlide.
        int spacing = (int) getResources().getDimension(R.dimen.general_size_2dp);
        recyclerView.addItemDecoration(new UGCDiscoverNewItem.SpacingDecoration(spacing));
        recyclerView.setAdapter(adapter);
        recyclerView.enableSlide(spacing, slideListener);

        findViewById(R.id.enter_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enterListener != null) {
                    // The enter view reports an item click with a third argument of 1, whereas
                    // video taps call onVideoClick with 0 and 1.
                    enterListener.onItemClick(pageListener, position, 1);
                }
            }
        });
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Java runs field initializers right after super() returns and before initViews in the
     * constructor body. That is why this listener, slideListener and videoItemListener are already
     * non-null when initViews passes them on.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reporting happens once per settle, not on every scroll frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                UgcUtils.reportVisibleVideos(UGCDiscoverActivityItem.this.recyclerView,
                        "", topicId, source, true, handler);
            }
        }
    };



    private HorizonSlideRecycleView.OnViewSnapListener slideListener = new HorizonSlideRecycleView.OnViewSnapListener() {
        @Override
        public void onViewSnapped(View currentView) {
            if (UGCDiscoverActivityItem.this.pageListener != null) {
                // A snapped video card reports its own bound position. A snapped join card, or no
                // view at all, falls back to the first visible adapter position instead.
                if (null != currentView && currentView instanceof UGCVideoDiscoverItem){
                    UGCDiscoverActivityItem.this.pageListener
                            .setPage(((UGCVideoDiscoverItem) currentView).getPosition());
                }else{
                    UGCDiscoverActivityItem.this.pageListener.setPage(layoutManager.findFirstVisibleItemPosition());
                }

            }
        }
    };

    private UGCVideoDiscoverItem.OnItemClickListener videoItemListener = new UGCVideoDiscoverItem.OnItemClickListener() {

        @Override
        public void onItemClick(UgcVideo video, int pos) {
            if (enterListener != null) {
                // Both indices are forwarded: this row's feed position and the card's position
                // inside the strip.
                enterListener.onVideoClick(pageListener, position, video, pos, 0, 1);
            }
        }
    };

    public static class DiscoverActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts as an empty list, so the strip shows no cards until items are added.
         */
        private List<UgcVideo> items = new ArrayList<>();

        private UGCVideoDiscoverItem.OnItemClickListener itemListener;

        private int itemWidth, itemHeight;

        public DiscoverActivityAdapter(UGCVideoDiscoverItem.OnItemClickListener itemListener,
                                       int radius, int itemWidth, int itemHeight) {
            this.itemListener = itemListener;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        /**
         * Both option sets are built once per adapter and shared by every card it binds. Video
         * cards receive both sets, while join cards receive only the default set.
         */
        private DisplayImageOptions defaultOptions = ImageLoaderManager.buildOptions();

        private DisplayImageOptions hashtagOptions = ImageLoaderManager.buildPlaceholderOptions(0);

        @Override
        public int getItemViewType(int position) {
            // Any index outside the list, or a null entry, falls back to type 0, the video card.
            if (items != null && position >= 0 && position < items.size()) {
                UgcVideo video = items.get(position);
                // Calling equals on the constant also copes with a null type, which is treated as
                // a video card.
                if (video != null && "hashtag".equals(video.type)) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                UGCDiscoverJoinItem joinItem = new UGCDiscoverJoinItem(parent.getContext(),
                        itemWidth, itemHeight);
                holder = new JoinViewHolder(joinItem);
            } else {
                UGCVideoDiscoverItem discoverItem = new UGCVideoDiscoverItem(parent.getContext(),
                        itemWidth, itemHeight);
                holder = new VideoViewHolder(discoverItem);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The bind path is chosen by the holder's class, which matches the type created in
            // onCreateViewHolder.
            if (holder instanceof VideoViewHolder) {
                UGCVideoDiscoverItem discoverItem = ((VideoViewHolder) holder).videoView;
                UgcVideo video = items.get(position);
                discoverItem.bind(video, position, itemListener, defaultOptions, hashtagOptions);
            } else if (holder instanceof JoinViewHolder) {
                UGCDiscoverJoinItem joinItem = ((JoinViewHolder) holder).joinView;
                UgcVideo video = items.get(position);
                joinItem.bind(video, position, itemListener, defaultOptions);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        UGCVideoDiscoverItem videoView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            // The cast assumes the holder was built around a UGCVideoDiscoverItem, as
            // onCreateViewHolder does. Any other view would throw ClassCastException.
            videoView = (UGCVideoDiscoverItem) itemView;
        }
    }

    public static class JoinViewHolder extends RecyclerView.ViewHolder {
        UGCDiscoverJoinItem joinView;

        public JoinViewHolder(View itemView) {
            super(itemView);
            joinView = (UGCDiscoverJoinItem) itemView;
        }
    }
}
