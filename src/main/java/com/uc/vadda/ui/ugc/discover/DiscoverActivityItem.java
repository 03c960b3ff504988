/*
 * Renders one discover feed row from a FeedState as a title, a count line and a short horizontal
 * list of video thumbnails. bind stores the row context and listener, fills the texts and adapter
 * and scrolls to the saved page. Later clicks on a thumbnail or on enter_view go to the
 * DiscoverActionListener together with the row position. ActivityAdapter shows at most three
 * cells: items of type "activity" become DiscoverJoinItem cells and the rest become
 * DiscoverVideoItem cells. ActivitySpacingDecoration pads the cells with wide margins at both
 * ends. reportVisibleItems reports the visible cells and logs the row's hashtag show event once
 * per FeedState.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoverActivityItem extends LinearLayout {
    private TextView titleView;
    private TextView countView;
    private RecyclerView recyclerView;
    private ActivityAdapter adapter;
    private SafeLinearLayoutManager layoutManager;

    private FeedState item;
    private int position;
    private String referrer;
    private String scene;
    private Handler handler;
    private DiscoverActionListener listener;

    /**
     * Adapter cells report only their own index. This adds the bound FeedState and the row's
     * position before passing the click on.
     */
    private DiscoverVideoItem.OnVideoClickListener itemListener = new DiscoverVideoItem.OnVideoClickListener() {
        @Override
        public void onVideoClick(UgcVideo ugcVideo, int position) {
            if (listener != null) {
                listener.onVideoClick(item, DiscoverActivityItem.this.position, ugcVideo, position, 0, 1);
            }
        }
    };

    public DiscoverActivityItem(Context context) {
        this(context, null);
    }

    public DiscoverActivityItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverActivityItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.dicover_activity_list_item, this);
        titleView = (TextView) findViewById(R.id.title_tv);
        countView = (TextView) findViewById(R.id.video_num_tv);
        recyclerView = (RecyclerView) findViewById(R.id.recyler_view);
        layoutManager = new SafeLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setScrollEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        int screenWidth = DeviceUtils.getScreenWidth(context);
        int width1dp = (int) getResources().getDimension(R.dimen.general_size_1dp);
        // Three thumbnails share the screen width after reserving two general_size_8dp and 32
        // general_size_1dp. The decoration's offsets over three cells add up to 48
        // general_size_1dp, which equals this reserve when general_size_8dp is eight of them.
        // Example: a 1080 px screen with those dimens at 24 px and 3 px gives (1080 − 48 − 96) / 3
        // = 312 px wide and 312 × 5 / 4 = 390 px tall.
        int thumbWidth = (screenWidth - (int) getResources().getDimension(R.dimen.general_size_8dp) * 2 - width1dp * 32) / 3;
        int thumbHeight = thumbWidth * 5 / 4;
        adapter = new ActivityAdapter(itemListener, (int) context.getResources().getDimension(R.dimen.general_radius_3dp), thumbWidth, thumbHeight);

        recyclerView.addItemDecoration(new ActivitySpacingDecoration(width1dp));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.enter_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on enter_view reach a listener only after bind has supplied one.
                if (listener != null) {
                    listener.onHashTagClick(item, position, 1);
                }
            }
        });
    }

    public void bind(FeedState item, int position, String referrer, String scene, Handler handler, DiscoverActionListener listener) {
        this.item = item;
        this.position = position;
        this.referrer = referrer;
        this.scene = scene;
        this.handler = handler;
        this.listener = listener;

        if (this.item != null) {
            UgcVideo lastVideo = this.item.getLastVideo();
            // The title prefers the last video's coverUrl over the FeedState's session id. Every
            // '#' is stripped and the ends trimmed, so "#dance " becomes "dance".
            String title = this.item.getSessionId();
            if (lastVideo != null) {
                title = lastVideo.coverUrl;
            }

            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title.replace("#", "").trim());
            } else {
                titleView.setText("");
            }

            // The count line is the FeedState offset, formatted by UgcUtils.formatCount inside the
            // ugc_feed_likes string.
            countView.setText(getResources().getString(R.string.ugc_feed_likes, UgcUtils.formatCount(String.valueOf(this.item.getOffset()))));
            List<UgcVideo> videos = this.item.getVideos();
            // The adapter keeps this list reference itself, and getItemCount limits how many of
            // its entries are shown.
            adapter.setItems(videos);

            // A saved page is restored only when it lies between 1 and the list size minus one;
            // page 0 or out of range scrolls back to the start.
            int page = this.item.getPage();
            if (videos != null && page > 0 && page < videos.size()) {
                layoutManager.scrollToPositionWithOffset(page, 0);
            } else {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        } else {
            // A null FeedState clears the list and both texts so a recycled row shows nothing
            // stale.
            this.adapter.setItems(null);
            this.titleView.setText("");
            this.countView.setText("");
        }
    }

    public void reportVisibleItems(String referrer, String scene, Handler handler) {
        // Uses the referrer, scene and handler passed in here, not the ones stored by bind.
        UgcUtils.reportVisibleVideos(this.recyclerView, "", referrer, scene, true, handler);

        // hasMore acts as a once-only flag here. The hashtag show event is logged while it is
        // false, and then it is set true, so later calls for the same FeedState only report
        // visible videos. It is set true even when there is no last video to log.
        if (this.item != null && !this.item.hasMore) {
            UgcVideo lastVideo = this.item.getLastVideo();
            if (lastVideo != null) {
                Analytics.getInstance().logEvent("discover_hashtag_show", "refer", referrer, "scene", scene, "hash_tag", lastVideo.coverUrl, "show_pos", position, "abtags", lastVideo.extraA, "zippers", lastVideo.extraB);
            }
            this.item.hasMore = true;
        }
    }

    public static class ActivityVideoHolder extends RecyclerView.ViewHolder {
        DiscoverVideoItem videoItem;

        public ActivityVideoHolder(View v) {
            super(v);
            videoItem = (DiscoverVideoItem) v;
        }
    }

    public static class ActivityJoinHolder extends RecyclerView.ViewHolder {
        DiscoverJoinItem joinItem;

        public ActivityJoinHolder(View v) {
            super(v);
            joinItem = (DiscoverJoinItem) v;
        }
    }

    public static class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<UgcVideo> items = new ArrayList<UgcVideo>();
        private DisplayImageOptions options;

        private DiscoverVideoItem.OnVideoClickListener listener;
        private int thumbWidth;
        private int thumbHeight;

        public ActivityAdapter(DiscoverVideoItem.OnVideoClickListener listener, int radius, int w, int h) {
            this.options = ImageLoaderManager.buildFadeOptions(0);
            this.listener = listener;
            this.thumbWidth = w;
            this.thumbHeight = h;
        }

        public void setItems(List<UgcVideo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Type 1 marks an item whose type is "activity" and gives a DiscoverJoinItem cell.
         * Out-of-range positions, null items and any other type give 0, a video cell.
         */
        @Override
        public int getItemViewType(int position) {
            if (this.items != null && 0 <= position && position < this.items.size()) {
                UgcVideo item = this.items.get(position);
                if (item != null && "activity".equals(item.type)) {
                    return 1;
                }
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder t = null;
            if (viewType == 1) {
                t = new ActivityJoinHolder(new DiscoverJoinItem(parent.getContext(), this.thumbWidth, this.thumbHeight));
            } else {
                t = new ActivityVideoHolder(new DiscoverVideoItem(parent.getContext(), this.thumbWidth, this.thumbHeight));
            }
            return t;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder's class picks which bind runs, and both receive the same listener and
            // image options.
            if (holder instanceof ActivityVideoHolder) {
                ((ActivityVideoHolder) holder).videoItem.bind(this.items.get(position), position, this.listener, this.options);
            } else if (holder instanceof ActivityJoinHolder) {
                ((ActivityJoinHolder) holder).joinItem.bind(this.items.get(position), position, this.listener, this.options);
            }

        }

        @Override
        public int getItemCount() {
            // More than three items show three, two or three items show one fewer, and one item
            // shows one. So 5 → 3, 3 → 2, 2 → 1 and 1 → 1, while a null or empty list gives 0.
            int size = 0;
            if (this.items != null) {
                size = this.items.size();

                if (size > 3) {
                    size = 3;
                } else if (size > 1) {
                    size = size - 1;
                }
            }
            return size;
        }
    }

    /**
     * Offsets are multiples of spacing. The first cell gets 15 left and 1 right, the last gets 1
     * left and 15 right, and any other gets 8 on each side, so three cells take 48 units in all. A
     * single cell gets the first-cell offsets.
     */
    public static class ActivitySpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = 0;

        public ActivitySpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.left = spacing * 15;
                outRect.right = spacing;
            } else if (parent.getAdapter() != null && position == (parent.getAdapter().getItemCount() - 1)) {
                outRect.left = spacing;
                outRect.right = spacing * 15;
            } else {
                outRect.left = spacing * 8;
                outRect.right = spacing * 8;
            }
        }
    }
}
