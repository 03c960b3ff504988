/*
 * Builds a topic card that shows a title, a formatted like count and a horizontal strip of video
 * thumbnails. The constructor sizes the thumbnails once from the screen width, so exactly
 * visibleCount of them plus their gaps fill the width between the margins. It then configures an
 * ItemVideoListView with that size, a spacing decoration and this card as its click listener.
 * onItemsLoaded later fills the text and either shows the strip with its height fixed or hides it.
 * A thumbnail click is forwarded through the inherited sub-item listener together with the card's
 * Integer tag.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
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
import com.uc.vadda.util.NumberFormatUtils;

/**
 * 我的话题卡片，带视频列表
 */
public class MyTopicCard extends WallPaintFrameLayout implements DataCallback, CardVideoItem.ItemClickListener {

    private TextView titleView;
    private TextView likesView;
    private ItemVideoListView videoList;

    /**
     * These initializers run after super(context) returns, so getContext() is already valid here;
     * all sizes are pixels for the current device.
     */
    private int screenWidth = DeviceUtils.getScreenWidth(getContext());
    private int itemSpacing = DeviceUtils.dipToPx(4.0F, getContext());
    private int leftMargin = DeviceUtils.dipToPx(12.0F, getContext());
    private int rightMargin = DeviceUtils.dipToPx(12.0F, getContext());
    private int videoHeight;
    private int visibleCount = 4;



    public MyTopicCard(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_mytopic_rankcard, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        likesView = (TextView) findViewById(R.id.tv_likes);
        videoList = (ItemVideoListView) findViewById(R.id.rc_videos);

        // Width left after both margins and the visibleCount - 1 gaps, split evenly; e.g. 1080 px
        // screen at density 3: (1080 - 36 - 36 - 3 * 12) / 4 = 243 px.
        int itemWidth = (screenWidth - leftMargin - rightMargin - (visibleCount - 1) * itemSpacing)/visibleCount;
        // Multiplying before dividing keeps a 3:4 portrait shape with one integer truncation, e.g.
        // 243 * 4 / 3 = 324 px.
        videoHeight = itemWidth * 4/3;

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        videoList.setLayoutManager(layoutManager);
        // Adds the gap before every item except the first, matching the visibleCount - 1 gaps
        // assumed in the width formula above.
        videoList.addItemDecoration(new TopicItemDecoration(itemSpacing));
        // These three setters must run before the list's first setData, because the list builds
        // its adapter from them only once.
        videoList.setVisibleCount(visibleCount);
        videoList.setItemSize(itemWidth, videoHeight);
        videoList.setOnItemClickListener(this);

    }


    @Override
    public void onItemsLoaded(PropagandaItem items) {
        PropagandaViewUtils.bindTopicTitle(items, titleView);
        likesView.setText(NumberFormatUtils.formatCount(items.likes));
        // A null or empty video list hides the strip with GONE, so it takes no space and the card
        // shrinks to its text rows.
        if (items.videos != null && items.videos.size() > 0) {
            videoList.setVisibility(VISIBLE);
            // Layout params are rebuilt on each bind so the strip is exactly one thumbnail high
            // and inset by the same margins used to size the thumbnails.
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
        // The card's tag must hold an Integer, because it is cast and passed on together with the
        // clicked video's position within the strip.
        if (subItemClickListener != null) {
            subItemClickListener.onSubItemClick("", (Integer) getTag(), position);
        }
    }

    public class TopicItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public TopicItemDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a view not tied to
            // an adapter position, so such views, like item 0, get no left offset.
            int pos = parent.getChildAdapterPosition(view);
            if (pos > 0) {
                outRect.left = spacing;
            }
        }
    }
}
