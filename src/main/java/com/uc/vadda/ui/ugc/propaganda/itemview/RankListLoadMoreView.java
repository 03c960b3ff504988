/*
 * FrameLayout footer for a rank list that inflates a layout holding a LoadingView and lets the
 * caller toggle that spinner with show() and hide().
 */
package com.uc.vadda.ui.ugc.propaganda.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.uc.vadda.R;
import com.uc.vadda.widgets.loadingdrawable.LoadingView;

/**
 * Ranklist底部的loadmore视图
 */

public class RankListLoadMoreView extends FrameLayout {

    private LoadingView loadingView;

    public RankListLoadMoreView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.propaganda_ranklist_loadmore, this);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
    }

    public void show(){
        loadingView.setVisibility(VISIBLE);
    }
    public void hide(){
        // INVISIBLE rather than GONE keeps the footer's height, so the list does not jump when
        // loading ends.
        loadingView.setVisibility(INVISIBLE);
    }

}
