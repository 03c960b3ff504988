/*
 * Builds one ranking page: a vertically scrolling list whose adapter shows ranking items, with a
 * loading footer registered before any items. Item and sub-item clicks go to the card listener
 * tagged with this tab's id. Reaching the list's end asks the owning PropagandaView to load more
 * for that id. Callers fill the list through setItems or appendItems and toggle the footer with
 * showLoading and hideLoading around each fetch. The same list view serves as the pager page and
 * as the scrollable view handed to ScrollHelper.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance.ranktab;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.ui.ugc.propaganda.base.CardActionListener;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.SubItemClickListener;
import com.uc.vadda.ui.ugc.propaganda.entrance.PropagandaView;
import com.uc.vadda.ui.ugc.propaganda.itemview.RankListLoadMoreView;
import com.uc.vadda.widgets.ScrollHelper;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;

import java.util.List;

public class RankTab implements ScrollHelper.ScrollableProvider {
    private String title;
    private PropagandaView loadMoreListener;
    private CardActionListener itemListener;
    private String tabId;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private RankTabAdapter adapter;
    private RankListLoadMoreView loadMoreView;
    /**
     * propertyId becomes the tab id sent with every click and load-more request. itemListener is
     * called without a null check, so it must be set before any click arrives; listener may be
     * null.
     */
    public RankTab(Context context, String propertyId, String tabName, CardActionListener itemListener, PropagandaView listener){
        this.tabId = propertyId;
        this.title = tabName;
        this.itemListener = itemListener;
        this.loadMoreListener = listener;
        recyclerView = new RecyclerViewWithHeaderAndFooter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RankTabAdapter(new SubItemClickListener() {
            @Override
            public void onSubItemClick(String tabId, int pos, int subPos) {
                // The tabId reported by the adapter is dropped and replaced by this tab's own id,
                // so the card listener can tell which tab the click came from.
                RankTab.this.itemListener.onSubItemClick(RankTab.this.tabId, pos, subPos);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<PropagandaItem>() {
            @Override
            public void onItemClick(View view, PropagandaItem item, int position) {
                RankTab.this.itemListener.onItemClick(RankTab.this.tabId,position);
            }
        });

        // The footer is registered before any items arrive; showLoading and hideLoading later
        // toggle this same view.
        loadMoreView = new RankListLoadMoreView(context);
        adapter.addFooterView(loadMoreView);

        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onReachTop() {

            }

            @Override
            public void onReachBottom() {
                // On reaching the bottom, the listener is passed this tab's id through
                // loadMore. Nothing happens when no listener was given.
                if(loadMoreListener != null){
                    loadMoreListener.loadMore(RankTab.this.tabId);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onItemCountChanged() {

            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Passes the page to the adapter's addAll, for results fetched after onReachBottom; setItems
     * goes through replaceAll instead.
     */
    public void appendItems(List<PropagandaItem> list){
        adapter.addAll(list);
    }

    public void setItems(List<PropagandaItem> list){
        adapter.replaceAll(list);
    }

    public String getTitle(){
        return title;
    }

    public String getTabId(){
        return tabId;
    }

    public View getRecyclerView(){
        return recyclerView;
    }

    /**
     * Returns the same view as getRecyclerView, so ScrollHelper tracks the list that the pager
     * shows.
     */
    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    public void showLoading(){
        loadMoreView.show();
    }

    public void hideLoading(){
        loadMoreView.hide();
    }

    /**
     * Jumps to the first adapter position without animation.
     */
    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }

}
