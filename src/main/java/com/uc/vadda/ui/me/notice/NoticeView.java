/*
 * Builds the notice tab once the layout is inflated: onFinishInflate wires the pull-to-refresh
 * runnable, the ListView with a loading footer, the NoticeListAdapter and a NoticePresenter bound
 * to this view. New lists arrive through onChanged and go straight to the adapter. The owner
 * drives the loading, progress, empty and refresh-stop states through the public show and hide
 * methods, and receives user input through the ViewCallback. getTitle, getView and getPresenter
 * let a tab host place the page and reach its presenter.
 */
package com.uc.vadda.ui.me.notice;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.ui.ugc.im.ui.main.IMTabPage;
import com.uc.vadda.widgets.PullRefreshLayout;

import java.util.List;

/**
 * Tab page for notices. It observes the Msg list and hands it to the adapter, and it forwards
 * scroll, click and pull-to-refresh events to the ViewCallback set by its owner.
 */
public class NoticeView extends LinearLayout implements Observer<List<Msg>>, AbsListView.OnScrollListener,AdapterView.OnItemClickListener, IMTabPage {

    private PullRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * progressBar is the page-level spinner; footerView is the load-more row that is added and
     * removed from the list; loadingView is the animation inside that footer.
     */
    private View progressBar;
    private View footerView;
    private View loadingView;

    private NoticeListAdapter adapter;
    private ViewCallback viewCallback;
    private View emptyView;
    private NoticePresenter presenter;

    /**
     * Every call into this interface is skipped while no callback has been set.
     */
    public static interface ViewCallback {
        void onScrollStateChanged(int scrollState);

        /**
         * 对应位置的item被点击
         *
         * @param position
         */
        void onItemClicked(int position);

        /**
         * 最后一个元素的下标
         *
         * @param lastVisibleItemPosition
         */
        void onScrolled(int lastVisibleItemPosition);

        public void onRefresh();
    }

    /**
     * The constructors only call super; child views are looked up in onFinishInflate, which runs
     * only after inflation from XML, so the layout must provide the ids used in initView.
     */
    public NoticeView(Context context) {
        super(context);

    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public NoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (viewCallback != null) {
            viewCallback.onScrollStateChanged(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (viewCallback != null) {
            viewCallback.onScrolled(firstVisibleItem + visibleItemCount - 1);
        }
    }

    private void initView() {

        refreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
        // Pulling here asks the callback to reload the newest page. Without a network connection
        // the spinner is simply stopped and the callback is not invoked.
        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.isNetworkAvailable(getContext())) {
                    // Puts the footer back if removeFooter took it off; the count check keeps it
                    // from being added twice.
                    if (NoticeView.this.listView.getFooterViewsCount() == 0) {
                        NoticeView.this.listView.addFooterView(footerView);
                    }
                    if(viewCallback != null){
                        viewCallback.onRefresh();
                    }

                }else{
                    if(NoticeView.this.refreshLayout != null){
                        refreshLayout.stopRefreshing();
                    }
                }

            }
        });

        listView = (ListView) findViewById(R.id.lvNotice);
        listView.setOnScrollListener(this);
        progressBar =  findViewById(R.id.loadingProgressBar);
        // Inflated without a parent and added before setAdapter, which older Android versions
        // require for footer views.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        loadingView = footerView.findViewById(R.id.loading_view);

        listView.addFooterView(footerView);
        adapter = new NoticeListAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyView = findViewById(R.id.lay_empty);
        // The presenter gets this view and is exposed through getPresenter for the tab host.
        presenter = new NoticePresenter(getContext(), this);

    }

    public void setViewCallback(ViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    public void showProgress(){
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress(){
        progressBar.setVisibility(GONE);
    }


    public void removeFooter() {
        // The count check makes repeated calls harmless once the footer is gone.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
    }

    public void stopRefresh() {
        if (refreshLayout != null) {
            refreshLayout.stopRefreshing();
        }
    }

    public void showEmpty(){
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmpty(){
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onChanged(List<Msg> msgs) {
        adapter.setMsgs(msgs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(viewCallback != null){
            viewCallback.onItemClicked(position);
        }
    }

    //多tab 的信息

    @Override
    public String getTitle() {
        // Localized tab title used by the tab host.
        return getContext().getString(R.string.me_page_notice);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public NoticePresenter getPresenter() {
        return presenter;
    }
}
