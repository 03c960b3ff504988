/*
 * Shows one feed row of ranked users as a horizontally snapping list of cover cells. CoverAdapter
 * turns each User into a UGCDiscoverCoverItem 64dp wide that fills the row's height, and
 * SpacingDecoration pads the cells. A header tap reports onItemClick and a cover tap reports
 * onUserClick to actionListener, both with type 2 and this row's position. After each snap,
 * slideListener writes a cell index into pageListener.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.entity.User;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcItemListener;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.widgets.recyclerview.HorizonSlideRecycleView;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * UGC排行列表
 */
public class UGCDiscoverRankItem extends FrameLayout {

    private TextView moreTextView;

    private TextView titleTextView;

    private HorizonSlideRecycleView recyclerView;

    private LinearLayoutManager layoutManager;

    private CoverAdapter adapter;

    /**
     * Index of this row in the feed, passed as the outer position to both actionListener
     * callbacks.
     */
    private int position;

    /**
     * Gets the snapped index through setPage and is passed back in each click callback; snap
     * updates are skipped while it is null.
     */
    private FeedState pageListener;

    private UgcItemListener actionListener;

    public UGCDiscoverRankItem(Context context) {
        this(context, null);
    }

    public UGCDiscoverRankItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverRankItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.ugc_dicover_rank_list_item, this);

        moreTextView = (TextView) findViewById(R.id.more_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        recyclerView = (HorizonSlideRecycleView) findViewById(R.id.recyler_view);

        layoutManager = new SafeLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Covers are 64dp wide with MATCH_PARENT height, so their height follows the list's own
        // height.
        int size = (int)context.getResources().getDimension(R.dimen.general_size_64dp);
        adapter = new CoverAdapter(coverClickListener, size, ViewGroup.LayoutParams.MATCH_PARENT);

        int spacing = (int) getResources().getDimension(R.dimen.general_size_4dp);
        recyclerView.addItemDecoration(new SpacingDecoration(spacing));
        recyclerView.setAdapter(adapter);

        recyclerView.enableSlide(spacing, slideListener);

        // Type 2 marks this row in onItemClick, the same type given with user taps below.
        findViewById(R.id.enter_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(pageListener,position, 2);
                }
            }
        });
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing = 0;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // First cell gets 3x spacing on the left and 2x on the right, the last cell the
            // mirror, and others 2x on both sides, so neighbors sit 4x apart while the ends keep
            // 3x. With the 4dp value used here that is 16dp between covers and 12dp at each end.
            final int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.left = spacing * 3;
                outRect.right = spacing * 2;
            } else if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                outRect.left = spacing * 2;
                outRect.right = spacing * 3;
            } else {
                outRect.left = spacing * 2;
                outRect.right = spacing * 2;
            }
        }

    }

    public static class CoverViewHolder extends RecyclerView.ViewHolder {
        UGCDiscoverCoverItem coverItem;

        public CoverViewHolder(View itemView) {
            super(itemView);
            coverItem = (UGCDiscoverCoverItem) itemView;
        }
    }

    /**
     * Forwards a cover tap with the row position first and the user's cell index second.
     */
    private UGCDiscoverCoverItem.OnCoverClickListener coverClickListener = new UGCDiscoverCoverItem.OnCoverClickListener() {
        @Override
        public void onCoverClick(User user, int position) {
            if(actionListener != null) {
                actionListener.onUserClick(pageListener, UGCDiscoverRankItem.this.position, user, position, 2);
            }
        }
    };

    /**
     * Uses the snapped view's position only when it is a UGCVideoDiscoverItem. Any other view,
     * including null, falls back to the first visible adapter position.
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

    /**
     * Adapter with a single view type. Every holder it creates is a CoverViewHolder, which is what
     * lets onBindViewHolder cast without a check.
     */
    public static class CoverAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty, so the row shows no covers until users are filled.
         */
        private List<User> users = new ArrayList<>();

        private UGCDiscoverCoverItem.OnCoverClickListener coverListener;

        private int itemWidth, itemHeight;

        public CoverAdapter(UGCDiscoverCoverItem.OnCoverClickListener coverListener, int itemWidth, int itemHeight) {
            this.coverListener = coverListener;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        /**
         * viewType is ignored; every cell is built at the stored width and height.
         */
        public CoverViewHolder createCoverHolder(ViewGroup parent, int viewType) {
            return new CoverViewHolder(new UGCDiscoverCoverItem(parent.getContext(), itemWidth, itemHeight));
        }

        public void bindCover(CoverViewHolder holder, int position) {
            holder.coverItem.bind(users.get(position), position, coverListener, options);
        }

        /**
         * Declared after the methods but still set when the adapter is constructed, before any
         * bind can run.
         */
        private DisplayImageOptions options = ImageLoaderManager.buildPlaceholderOptions(0);

        @Override
        public int getItemCount() {
            // Returns 0 when users is null. Unlike the new-video row, there is no trailing tile.
            return users != null ? users.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCoverHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCover((CoverViewHolder)holder, position);
        }
    }

}
