/*
 * Binds a ranking card for a hashtag pool, with four of the PropagandaViewUtils helpers each
 * filling one part of the inflated layout: rank label, title, creator or user count, and the like
 * description with its value.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaViewUtils;
import com.uc.vadda.ui.ugc.propaganda.base.WallPaintFrameLayout;

/**
 * Hashtag Pool的榜单卡片
 */
public class PoolRankCard extends WallPaintFrameLayout implements DataCallback{

    private TextView rankView;
    private TextView titleView;
    private TextView creatorView;
    private TextView likesDesView;
    private TextView likesView;


    public PoolRankCard(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_item_pool_rankcard, this);
        rankView = (TextView) findViewById(R.id.tv_rank);
        titleView = (TextView) findViewById(R.id.tv_title);
        creatorView = (TextView) findViewById(R.id.tv_hashtag_creator);
        likesDesView = (TextView) findViewById(R.id.tv_likes_des);
        likesView = (TextView) findViewById(R.id.tv_likes);
    }


    /**
     * Each helper reads the same item and writes only the views it is given, so the order of the
     * four calls does not change the result.
     */
    @Override
    public void onItemsLoaded(PropagandaItem items) {
        PropagandaViewUtils.bindTopicTitle(items, titleView);
        PropagandaViewUtils.bindUserCount(items, creatorView);
        PropagandaViewUtils.bindRankLabel(items, rankView);
        PropagandaViewUtils.bindItemInfo(items, likesDesView, likesView);
    }
}
