/*
 * Binds the topic list screen's widgets and renders the model's messages: message 1 fills the
 * title and the share and join buttons, message 4 replaces the list rows, and message 6 shows a
 * network error toast. Row taps, header button taps and sub item taps are forwarded to the
 * CardActionListener set after construction. Each bound row that implements DataCallback receives
 * its data and is reported as shown.
 */
package com.uc.vadda.ui.ugc.propaganda.mytopics;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.CardActionListener;
import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaViewUtils;
import com.uc.vadda.ui.ugc.propaganda.base.WallPaintFrameLayout;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;

import java.util.List;

public class MyTopicsView implements Observer<Message>, View.OnClickListener {
    private Activity hostActivity;
    private CardActionListener actionListener;

    private View rootLayout;
    private View backButton;
    private TextView titleView;
    private ImageView joinButton;
    private ImageView shareButton;
    private RecyclerViewWithHeaderAndFooter recyclerView;
    private TopicAdapter adapter;

    /**
     * Looks up its views at once, so the activity must have called setContentView before building
     * this view.
     */
    public MyTopicsView(Activity activity, Bundle bundle) {
        hostActivity = activity;
        initViews();
    }

    public void setActionListener(CardActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void initViews() {
        rootLayout = hostActivity.findViewById(R.id.ll_main_layout);
        backButton = hostActivity.findViewById(R.id.iv_back);
        titleView = (TextView) hostActivity.findViewById(R.id.tv_mytopic_name);
        joinButton = (ImageView) hostActivity.findViewById(R.id.iv_join);
        shareButton = (ImageView) hostActivity.findViewById(R.id.iv_share);
        recyclerView = (RecyclerViewWithHeaderAndFooter) hostActivity.findViewById(R.id.rc_mytopic);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
        adapter = new TopicAdapter();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<PropagandaItem>() {
            @Override
            public void onItemClick(View itemView, PropagandaItem item, int position) {
                // Has no null check, so setActionListener must run before any row can be tapped.
                actionListener.onItemClick("", position);
            }
        });
        recyclerView.setAdapter(adapter);
        // Blank footer 112dp tall placed after all data rows; DeviceUtils converts the dip value
        // to pixels for this device.
        View view = new View(hostActivity);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtils.dipToPx(112.0F, hostActivity)));
        adapter.addFooterView(view);

        backButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        boolean handled = true;
        switch (v.getId()) {
            case R.id.iv_back:
                hostActivity.finish();
                break;

            case R.id.iv_join:
                if (actionListener != null) {
                    actionListener.onJoinClick();
                }
                break;

            case R.id.iv_share:
                if (actionListener != null) {
                    actionListener.onShareClick();
                }
                break;

            default:
                handled = false;
        }
    }

    @Override
    public void onChanged(Message msg) {
        // Any message whose obj is null is dropped before the switch, whatever its code.
        if (msg != null && msg.obj != null) {
            try {
                switch (msg.what) {
                    case 1:
                        bindTopicInfo((PropagandaInfo) msg.obj);
                        break;
                    case 4:
                        List<PropagandaItem> rows = (List<PropagandaItem>) msg.obj;
                        // An empty list is ignored, so the rows already shown stay on screen.
                        if (rows != null && rows.size() > 0) {
                            adapter.replaceAll(rows);
                        }
                        break;
                    case 6:
                        Toast.makeText(hostActivity, R.string.g_network_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindTopicInfo(PropagandaInfo topic) {
        if (topic != null) {
            titleView.setText(topic.title);
            // Share is visible only when the topic has a share url.
            shareButton.setVisibility(TextUtils.isEmpty(topic.shareUrl) ? View.GONE : View.VISIBLE);
            ImageLoaderManager.getInstance().displayImageDirect(topic.buttonBgUrl, joinButton,
                    ImageLoaderManager.buildOptions());
            if (actionListener != null) {
                // Binding the join button counts as showing it and is reported through the
                // listener.
                actionListener.onJoinShown();
            }
        }
    }

    private class TopicAdapter extends BaseRecyclerAdapter<PropagandaItem> {

        @Override
        protected int getDataItemViewType(int position) {
            // Positions outside dataList get 0; a row whose viewType is 0 is treated as a content
            // row, type 3.
            int type = 0;
            if (dataList != null && position >= 0 && position < dataList.size()) {
                PropagandaItem item = dataList.get(position);
                type = item.viewType == 0 ? 3 : item.viewType;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Only the four row types the model produces get a holder; any other type yields null.
            switch (viewType) {
                case 3:
                case 4:
                case 5:
                case 6:
                    holder = PropagandaViewUtils.createHolder(parent, viewType);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
            if (holder != null) {
                View itemView = holder.itemView;
                itemView.setTag(position);
                PropagandaItem items = dataList.get(position);
                // Only views implementing DataCallback get their data and count as shown; the
                // shown report fires on every bind, including rebinds while scrolling.
                if (itemView instanceof DataCallback) {
                    ((DataCallback) itemView).onItemsLoaded(items);
                    if (actionListener != null) {
                        actionListener.onItemShown(items, position);
                    }
                }
                // WallPaintFrameLayout views get the same listener for sub item taps, which arrive
                // at the presenter's onSubItemClick.
                if (itemView instanceof WallPaintFrameLayout) {
                    ((WallPaintFrameLayout) itemView).setSubItemClickListener(actionListener);
                }
            }
        }
    }
}
