/*
 * View layer of the campaign page, built on views looked up in the given Activity's layout, so
 * that layout must already contain the ids that initViews uses. The presenter receives click and
 * tab events through two targets: actions, set through setActions, for share and join, and
 * listener, set through setListener, for search, my topics, best topic and tabs. Until these are
 * set, the null checks drop those events. Model results arrive in onChanged as Messages: page info
 * is bound by bindData, which creates one RankTab per sub-rank and posts a load request for each.
 * A scroll listener fades in the header and switches the icons between a light style and a dark
 * style as the content scrolls.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.base.CardActionListener;
import com.uc.vadda.ui.ugc.propaganda.base.FoldTextView;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaViewUtils;
import com.uc.vadda.ui.ugc.propaganda.base.SectionData;
import com.uc.vadda.ui.ugc.propaganda.entrance.ranktab.RankTab;
import com.uc.vadda.ui.ugc.propaganda.entrance.ranktab.SlideTabView;
import com.uc.vadda.ui.ugc.propaganda.entrance.ranktab.TabPagerAdapter;
import com.uc.vadda.ui.ugc.widget.ViewPagerSlide;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.ScrollableLayout;

import java.util.ArrayList;
import java.util.List;

public class PropagandaView2 implements Observer<Message>, View.OnClickListener {
    private View headerView;

    private ImageView backgroundImage;

    private FoldTextView rulesText;

    private TextView bestTitle;
    private TextView bestDesc;
    private TextView bestRankText;
    private TextView bestTitleText;

    /**
     * True while the dark header style is applied; it limits setDarkStyle and setLightStyle to
     * real transitions.
     */
    private boolean collapsed;

    private PropagandaView listener;
    private ViewPagerSlide pager;
    private TabPagerAdapter tabAdapter;
    private List<RankTab> tabs = new ArrayList<>();

    private SlideTabView tabView;
    private ScrollableLayout scrollLayout;
    /**
     * Bound to the main looper so that posted tab loads run after the current binding has
     * finished.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleText;

    private View bestMoreView;
    private View bestRankView;
    private ImageView joinImage;
    private ImageView joinBottomImage;

    /**
     * Cleared when the page has no join button image, so the dark style then never shows the
     * bottom join button.
     */
    private boolean joinVisible = true;

    private ImageView backIcon;
    private ImageView shareIcon;
    private ImageView searchIcon;

    private CardActionListener actions;
    private Activity activity;

    public PropagandaView2(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        backIcon = activity.findViewById(R.id.iv_back);
        shareIcon = activity.findViewById(R.id.iv_share);
        searchIcon = activity.findViewById(R.id.iv_search);
        titleText = activity.findViewById(R.id.tv_title);
        headerView = activity.findViewById(R.id.fl_header);
        backgroundImage = activity.findViewById(R.id.iv_propaganda_bg);
        rulesText = activity.findViewById(R.id.ft_rules_btn);
        joinImage = activity.findViewById(R.id.iv_join);
        pager = activity.findViewById(R.id.sl_vp);
        tabView = activity.findViewById(R.id.sl_tabs);

        scrollLayout = activity.findViewById(R.id.scrollable_container);
        int offset = DensityUtil.dpToPx(activity, 41.0F);
        scrollLayout.setOffset(offset);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int cury, int maxy) {
                // The scroll fraction is raised to the fourth power, so the header stays almost
                // clear for most of the scroll. For example, half-way gives pp 0.0625 and an alpha
                // of 15. Dark style starts at pp 0.9 (fraction about 0.974), and light style comes
                // back only at pp 0.7 (fraction about 0.915). Between those two values the current
                // style is kept, so the icons do not flicker near the threshold.
                float precent = (float)cury/maxy;
                float pp = precent*(precent*precent)*precent;
                if(pp >= 0.9f) {
                    setDarkStyle();
                } else if(pp <= 0.7f){
                    setLightStyle();
                }
                headerView.setBackgroundColor(Color.argb((int)(pp*255), 0xff, 0xff, 0xff));
            }
        });
        bestTitle = activity.findViewById(R.id.my_best_title);
        bestDesc = activity.findViewById(R.id.best_desc);
        bestRankText = activity.findViewById(R.id.tv_best_rank);
        bestTitleText = activity.findViewById(R.id.tv_best_title);
        bestMoreView = activity.findViewById(R.id.my_best_more);
        bestRankView = activity.findViewById(R.id.my_best_rank);

        tabAdapter = new TabPagerAdapter();
        pager.setAdapter(tabAdapter);
        pager.setForbidSlide(false);
        tabView.setViewPager(pager);

        joinBottomImage = activity.findViewById(R.id.iv_join_bottom);
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        joinImage.setOnClickListener(this);
        joinBottomImage.setOnClickListener(this);
        bestMoreView.setOnClickListener(this);
        bestRankView.setOnClickListener(this);

        tabView.setOnTabClickListener(new SlideTabView.OnTabClickListener() {
            @Override
            public void onTabClick(View view, boolean selected, int position) {
                // Tapping the tab that is already selected scrolls its list back to the top, and
                // every tap is reported with the tab id.
                final RankTab tab = tabs.get(position);
                if(selected) {
                    tab.scrollToTop();
                }
                if(listener != null) {
                    listener.onTabClick(tab.getTabId());
                }
            }
        });
    }

    public void setActions(CardActionListener actions) {
        this.actions = actions;
    }

    private void setDarkStyle() {
        if(!collapsed) {
            collapsed = true;
            backIcon.setImageResource(R.drawable.propaganda_back_black);
            titleText.setTextColor(activity.getResources().getColor(R.color.app_black));
            shareIcon.setImageResource(R.drawable.propaganda_share_black);
            searchIcon.setImageResource(R.drawable.propaganda_search_black);

            // The bottom join button appears only in dark style, once the top one has likely
            // scrolled away, and only if the page has a join image.
            if(joinVisible) {
                showJoinBottom();
            }
        }
    }

    public void setListener(PropagandaView listener) {
        this.listener = listener;
        rulesText.setViewCallback(this.listener);
    }

    private void showJoinBottom() {
        joinBottomImage.setVisibility(View.VISIBLE);
    }

    private void hideJoinBottom() {
        joinBottomImage.setVisibility(View.GONE);
    }

    private void setLightStyle() {
        if(collapsed) {
            collapsed = false;
            backIcon.setImageResource(R.drawable.propaganda_back_white);
            titleText.setTextColor(activity.getResources().getColor(R.color.white));
            shareIcon.setImageResource(R.drawable.propaganda_share_white);
            searchIcon.setImageResource(R.drawable.propaganda_search_white);
            hideJoinBottom();
        }
    }

    @Override
    public void onChanged(Message message) {
        if(message == null) {
            return;
        }
        try {
            switch (message.what) {
                // Code 2 fills a tab with its first page, 3 appends a later page, and 5 ends a
                // tab's loading with a toast. Code 6 only shows the toast, 1 binds the page info,
                // and any other code is ignored.
                case 2:
                    // The section's title is matched against the tab ids. If no tab matches,
                    // findTab returns null, and the resulting exception is caught and only
                    // printed.
                    SectionData data = (SectionData)message.obj;
                    RankTab tab = findTab(data.title);
                    tab.hideLoading();
                    tab.setItems(data.items);
                    break;
                case 3:
                    data = (SectionData) message.obj;
                    tab = findTab(data.title);
                    tab.hideLoading();
                    tab.appendItems(data.items);
                    break;
                case 5:
                    data = (SectionData) message.obj;
                    tab = findTab(data.title);
                    tab.hideLoading();
                    Toast.makeText(activity, R.string.g_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(activity, R.string.g_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    bindData((PropagandaInfo) message.obj);
                    break;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                if(listener != null) {
                    listener.onSearchClick();
                }
                break;
            case R.id.iv_share:
                if(actions != null) {
                    actions.onShareClick();
                }
                break;
            case R.id.iv_back:
                // Back closes the Activity directly, without going through the presenter.
                activity.finish();
                break;
            // Falls through, so the top and bottom join buttons both trigger onJoinClick.
            case R.id.iv_join:

            case R.id.iv_join_bottom:
                if(actions != null) {
                    actions.onJoinClick();
                }
                break;
            case R.id.my_best_more:
                if(listener != null) {
                    listener.onMyTopicsClick();
                }
                break;
            case R.id.my_best_rank:
                if(listener != null) {
                    listener.onBestTopicClick();
                }
                break;
        }
    }

    public void refreshTab(String tabId) {
        // Unknown or empty ids are ignored, because findTab returns null.
        RankTab tab = findTab(tabId);
        if(tab != null) {
            tab.showLoading();
        }
    }

    private void bindData(PropagandaInfo info)
    {
        if(info == null) {
            return;
        }
        titleText.setText(info.title);
        rulesText.setText(info.desc);
        // Images are requested before the empty-URL check, so both join views are given the button
        // URL even when they are then hidden.
        ImageLoaderManager.getInstance().displayImageDirect(info.bgImg, backgroundImage, ImageLoaderManager.buildOptions());
        ImageLoaderManager.getInstance().displayImageDirect(info.buttonBgUrl, joinImage, ImageLoaderManager.buildOptions());
        ImageLoaderManager.getInstance().displayImageDirect(info.buttonBgUrl, joinBottomImage, ImageLoaderManager.buildOptions());

        if(TextUtils.isEmpty(info.buttonBgUrl)) {
            joinImage.setVisibility(View.GONE);
            joinBottomImage.setVisibility(View.GONE);
            joinVisible = false;
        } else {
            joinImage.setVisibility(View.VISIBLE);
            // The bottom copy stays hidden here; setDarkStyle shows it when the header turns dark.
            joinBottomImage.setVisibility(View.GONE);
            joinVisible = true;
            if(actions != null) {
                actions.onJoinShown();
            }
        }

        // The best-topic row and its more link are shown only when page info includes a ranked
        // item.
        if(info.rankItem != null) {
            bestMoreView.setVisibility(View.VISIBLE);
            bestRankView.setVisibility(View.VISIBLE);

            bestTitle.setText(info.topicTitle);
            bestDesc.setText(info.topicMore);
            PropagandaViewUtils.bindRankLabel(info.rankItem, bestRankText);
            PropagandaViewUtils.bindTitle(info.rankItem.title, bestTitleText);
            if(listener != null) {
                listener.onBestTopicShown();
            }
        } else {
            bestMoreView.setVisibility(View.GONE);
            bestRankView.setVisibility(View.GONE);
        }

        // The share icon is hidden when there is no share URL.
        shareIcon.setVisibility(!TextUtils.isEmpty(info.shareUrl) ? View.VISIBLE : View.GONE);

        if(info.subRankList != null && !info.subRankList.isEmpty()) {
            // Keeping every tab page offscreen-alive means each RankTab holds its list when the
            // user swipes between tabs.
            pager.setOffscreenPageLimit(info.subRankList.size());
            // Tabs are rebuilt from scratch on each bind, so results for old tab ids no longer
            // find a tab.
            this.tabs.clear();
            for(PropagandaInfo.TabInfo tabInfo : info.subRankList) {
                final RankTab tab = new RankTab(activity,
                        tabInfo.rankId, tabInfo.name, actions, listener);
                tabs.add(tab);
                // Posting defers each load until this bind returns, after the tab list and adapter
                // are complete.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.loadTab(tab.getTabId());
                        }
                    }
                });
            }
            tabAdapter.setTabs(tabs);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if(position >= 0 && position < tabs.size()) {
                        // The scroll container follows the selected tab's list, so it is told
                        // which tab now provides the scrollable content.
                        scrollLayout.getHelper().setScrollableProvider(tabs.get(position));
                        if(listener != null) {
                            listener.onTabShown(tabs.get(position).getTabId());
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // tabs is non-empty here, so the first tab safely becomes the initial scroll provider
            // and receives the first impression.
            scrollLayout.getHelper().setScrollableProvider(tabs.get(0));
            if(listener != null) {
                listener.onTabShown(tabs.get(0).getTabId());
            }
            // populate runs last, after the adapter has its tabs, so the tab strip is built from
            // the finished list.
            tabView.populate();
        }
    }

    /**
     * Returns the first tab whose id equals tabId, or null for an empty id or no match.
     */
    private RankTab findTab(String tabId) {
        if(!TextUtils.isEmpty(tabId)) {
            for(RankTab tab : tabs) {
                if(tab != null && tabId.equals(tab.getTabId())) {
                    return tab;
                }
            }
        }
        return null;
    }

}
