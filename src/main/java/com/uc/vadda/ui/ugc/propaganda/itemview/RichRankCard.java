/*
 * Builds a ranking card with a rank badge image, rank text, title, creator count, like info and a
 * horizontal strip of video thumbnails. The constructor computes one thumbnail size from the
 * screen width so visibleCount items and their gaps fill the width between the side margins. It
 * passes that size, a spacing decoration and itself as click listener to the ItemVideoListView.
 * onItemsLoaded binds the text through PropagandaViewUtils, then shows the strip at a fixed height
 * when there are videos and hides it otherwise. Thumbnail clicks go out through the inherited
 * sub-item listener along with the card's Integer tag.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaViewUtils;
import com.uc.vadda.ui.ugc.propaganda.base.WallPaintFrameLayout;
import com.uc.vadda.ui.ugc.propaganda.itemview.videolist.CardVideoItem;
import com.uc.vadda.ui.ugc.propaganda.itemview.videolist.ItemVideoListView;
import com.uc.vadda.util.DeviceUtils;

/**
 * 带图排行卡片，带视频列表
 */
public class RichRankCard extends WallPaintFrameLayout implements DataCallback, CardVideoItem.ItemClickListener {

    private ImageView rankImage;
    private TextView rankView;
    private TextView titleView;
    private TextView creatorView;
    private TextView likesDesView;
    private TextView likesView;
    private ItemVideoListView videoList;

    /**
     * Field initializers run after super(context), so getContext() here already returns the
     * constructor's context; all values are pixels.
     */
    private int screenWidth = DeviceUtils.getScreenWidth(getContext());
    private int itemSpacing = DeviceUtils.dipToPx(4.0F, getContext());
    private int leftMargin = DeviceUtils.dipToPx(12.0F, getContext());
    private int rightMargin = DeviceUtils.dipToPx(12.0F, getContext());
    private int videoHeight;
    private int visibleCount = 4;



    public RichRankCard(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_rich_rankcard, this);
        rankImage = (ImageView) findViewById(R.id.iv_rank);
        rankView = (TextView) findViewById(R.id.tv_rank);
        titleView = (TextView) findViewById(R.id.tv_title);
        creatorView = (TextView) findViewById(R.id.tv_hashtag_creator);
        likesDesView = (TextView) findViewById(R.id.tv_likes_des);
        likesView = (TextView) findViewById(R.id.tv_likes);
        videoList = (ItemVideoListView) findViewById(R.id.rc_videos);

        // With a 720 px screen at density 2, the margins are 24 px and the spacing 8 px, giving
        // (720 - 24 - 24 - 3 * 8) / 4 = 162 px per thumbnail.
        int itemWidth = (screenWidth - leftMargin - rightMargin - (visibleCount - 1) * itemSpacing)/visibleCount;
        // 162 * 4 / 3 = 216 px tall; the multiplication comes first so only one integer truncation
        // occurs.
        videoHeight = itemWidth * 4/3;

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        videoList.setLayoutManager(layoutManager);
        // Only items after the first get a left gap, so a row of four has the three gaps counted
        // in the width above.
        videoList.addItemDecoration(new RankItemDecoration(itemSpacing));
        // Count, size and listener are read by the list only when its first setData creates the
        // adapter, so they must be set before any bind.
        videoList.setVisibleCount(visibleCount);
        videoList.setItemSize(itemWidth, videoHeight);
        videoList.setOnItemClickListener(this);
    }


    @Override
    public void onItemsLoaded(PropagandaItem items) {
        // The badge helper gets both the image and the text view, so it decides between them for
        // this item's rank.
        PropagandaViewUtils.bindRankBadge(items, rankImage, rankView);
        PropagandaViewUtils.bindTopicTitle(items, titleView);
        PropagandaViewUtils.bindUserCount(items, creatorView);
        PropagandaViewUtils.bindItemInfo(items, likesDesView, likesView);

        // Null or empty videos set the strip to GONE, removing its space so the card ends after
        // the text rows.
        if (items.videos != null && items.videos.size() > 0) {
            videoList.setVisibility(VISIBLE);
            // Height is pinned to one thumbnail and the margins match the ones subtracted in the
            // size formula, so the thumbnails line up with the computed width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, videoHeight);
            lp.leftMargin = leftMargin;
            lp.rightMargin = rightMargin;
            videoList.setLayoutParams(lp);
            videoList.setData(items.videos);
        } else {
            videoList.setVisibility(GONE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Precondition: the card's tag is an Integer; it is sent with the clicked thumbnail's
        // position in the strip.
        if (subItemClickListener != null) {
            subItemClickListener.onSubItemClick("", (Integer) getTag(), position);
        }
    }

    public class RankItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public RankItemDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // For a view with no adapter position getChildAdapterPosition returns NO_POSITION
            // (-1), which falls below 1 and so gets no offset.
            int pos = parent.getChildAdapterPosition(view);
            if (pos > 0) {
                outRect.left = spacing;
            }
        }
    }
}
