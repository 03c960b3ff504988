/*
 * Hosts the chat list tab. It shows a loading indicator, then either the conversation list or an
 * empty placeholder, and supplies the tab title. Everything is wired after inflation, so the child
 * views, adapter and presenter exist only once onFinishInflate has run.
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.main.IMTabPage;

import java.util.List;

/**
 * Chat list tab page. A list delivered to onChanged() replaces the adapter contents and switches
 * between the list and the empty placeholder.
 */
public class ChatListView extends LinearLayout
    implements Observer<List<Conversation>>, IMTabPage {

    private ChatListAdapter adapter;
    private ChatListPresenter presenter;
    private View loadingView;
    private View emptyView;
    private RecyclerView recyclerView;

    public ChatListView(Context context) {
        super(context);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist in the inflated layout, since the later calls use the views without
        // null checks.
        loadingView = findViewById(R.id.loadingProgressBar);
        emptyView = findViewById(R.id.lay_empty);
        recyclerView = (RecyclerView) findViewById(R.id.rv_message);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setBackgroundColor(Color.WHITE);

        adapter = new ChatListAdapter();
        recyclerView.setAdapter(adapter);

        // Creating the presenter here builds the model and subscribes this view to it. The adapter
        // forwards row clicks to the presenter.
        presenter = new ChatListPresenter(getContext(), this);
        adapter.setListener(presenter);
    }

    @Override
    public void onChanged(List<Conversation> list) {
        // Any delivered list, including an empty one, ends the loading state.
        hideLoading();
        adapter.setItems(list);
        // A null list is handled as well; the adapter then reports zero rows.
        if (list == null || list.isEmpty()) {
            recyclerView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        // Skips the call when the indicator is already hidden, since onChanged runs for every
        // published list.
        if (loadingView.getVisibility() != GONE) {
            loadingView.setVisibility(GONE);
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.im_tab_message);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ChatListPresenter getPresenter() {
        // Null until the layout has been inflated.
        return presenter;
    }
}
