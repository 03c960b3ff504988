/*
 * Drives the search screen: it inflates the layout, wires the input box, the cancel and clear
 * buttons, and a ViewPager with three pages (all, topics, users), each backed by its own presenter
 * and loader. Text edits schedule a search 500 ms later and replace any pending one, while the IME
 * search action and a page change search at once; both paths post the same runnable, which calls
 * doSearch on the main thread for the presenter of currentTab. currentTab changes only in
 * onPageSelected, which stops the old page's presenter and starts the new one. release nulls
 * activity and handler, which turns later scheduling and queued searches into no-ops.
 */
package com.uc.vadda.ui.ugc.search;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.PagerSlidingTab;
import com.ucweb.vmate.feed.FeedActions;

import java.util.ArrayList;
import java.util.List;

public class SearchPagePresenter implements ViewPager.OnPageChangeListener, TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, SearchStateView, SearchKeywordProvider, PagerSlidingTab.OnTabClickListener {
    private static final String TAG = SearchPagePresenter.class.getSimpleName();

    private SearchAllView allPage;
    private TopicsView topicsPage;
    private UserView userPage;

    private SearchAllPresenter allPresenter;
    private TopicsPresenter topicsPresenter;
    private UserPresenter userPresenter;

    private TextView cancelButton;
    private EditText searchInput;
    private ViewPager viewPager;
    private SearchPagerAdapter pagerAdapter;
    private PagerSlidingTab tabs;
    private ImageView clearButton;

    private Activity activity;
    private Handler handler;

    /**
     * Order is fixed by initPages: 0 all, 1 topics, 2 users, the same indices the doSearch switch
     * and the presenters list use.
     */
    private List<SearchTab> pages = new ArrayList<>();

    /**
     * Index into both pages and presenters, so it must stay in 0..2.
     */
    private int currentTab = 0;
    /**
     * Makes the search_input event fire only on the first text change for this presenter.
     */
    private boolean firstInput = true;

    /**
     * Filled in the same order as pages so onPageSelected can stop and start by tab index.
     */
    private List<LifecycleComponent> presenters;

    public SearchPagePresenter(Activity activity) {
        this.activity = activity;
        // Bound to the main looper, so throttled searches and the tab switch in selectTab run on
        // the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.presenters = new ArrayList<>(3);

        // initViews must run first because initPages uses the viewPager and tabs it looks up.
        initViews();
        initPages();
    }

    private void initViews() {
        activity.setContentView(R.layout.search_layout);

        cancelButton = (TextView) activity.findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);

        searchInput = (EditText) activity.findViewById(R.id.etSearch);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        // The keyboard is opened 300 ms after setup, posted on the input view itself.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(searchInput, activity);
            }
        }, 300);
        clearButton = (ImageView) activity.findViewById(R.id.ivSearchClear);
        clearButton.setOnClickListener(this);
        // Starts hidden; onTextChanged shows it whenever the input is non-empty.
        clearButton.setVisibility(View.INVISIBLE);

        tabs = (PagerSlidingTab) activity.findViewById(R.id.search_tabs);
        tabs.setDividerColor(0xFFF3F2F2);
        tabs.setDividerWidth(activity.getResources().getDimensionPixelSize(R.dimen.general_size_1dp));
        tabs.setDividerPadding(activity.getResources().getDimensionPixelSize(R.dimen.general_size_10dp));
        viewPager = (ViewPager) activity.findViewById(R.id.search_viewpager);
    }

    private void initPages() {
        allPage = new SearchAllPagerItem(activity);
        allPresenter = new SearchAllPresenter(allPage, new SearchDataLoaderImpl(allPage.getResponseListener()), this);
        allPage.setPresenter(allPresenter);
        pages.add(allPage);

        topicsPage = new SearchTopicsPagerItem(activity);
        topicsPresenter = new SearchTopicsPagerPresenter(topicsPage, new TopicSearchLoader(topicsPage.getResponseListener()), this);
        topicsPage.setPresenter(topicsPresenter);
        pages.add(topicsPage);

        userPage = new SearchUserPagerItem(activity);
        userPresenter = new SearchUserPagerPresenter(userPage, new UserSearchLoader(userPage.getResponseListener()), this);
        userPage.setPresenter(userPresenter);
        pages.add(userPage);

        // With three pages and a limit of two on each side, every page stays attached from any
        // position, so switching tabs does not rebuild page views.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new SearchPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        // The tab strip is bound at currentTab (0 here), and page changes reach this presenter
        // through the tabs.
        tabs.setViewPager(viewPager, currentTab);
        tabs.setOnPageChangeListener(this);
        tabs.setOnTabClickListener(this);


        presenters.add(allPresenter);
        // The topics and user presenters are held by interface type; the shown implementations
        // extend LifecycleComponent, which the cast relies on.
        presenters.add((LifecycleComponent) topicsPresenter);
        presenters.add((LifecycleComponent) userPresenter);

    }

    //搜索节流
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            doSearch();
        }
    };

    /**
     * Debounce: typing "c", "ca", "cat" less than 500 ms apart removes and reposts the runnable
     * each time, so only one search runs, 500 ms after the last keystroke. After release handler
     * is null and nothing is posted.
     */
    private void scheduleSearch() {
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * Drops any pending throttled search and posts one immediately, so a throttled search cannot
     * run a second time right after it.
     */
    private void searchNow() {
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
            handler.post(searchRunnable);
        }
    }

    private void doSearch() {
        // activity is null after release, so a search still queued at teardown does nothing.
        if (activity != null) {
            // The keyword is read when the runnable runs, not when it was scheduled, so a delayed
            // search uses the latest text.
            String keyWord = getKeyword();
            Logger.logObject(TAG, "search keyWord=" + keyWord);
            switch (currentTab) {
                case 0:
                    if (allPresenter != null) {
                        allPresenter.search(keyWord);
                    }
                    break;
                case 1:
                    if (topicsPresenter != null) {
                        topicsPresenter.search(keyWord);
                    }
                    break;
                case 2:
                    if (userPresenter != null) {
                        userPresenter.search(keyWord);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void selectTab(int tabIndex) {
        // The pager switch is posted, and onPageSelected then records the tab. No switch is
        // needed when the requested tab is already the current one.
        final int target = tabIndex;
        if (target != currentTab) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        viewPager.setCurrentItem(target);
                    }
                }
            });
        }
    }

    @Override
    public void searchAgain() {
        // Reruns immediately unless the topics tab (index 1) is current.
        if (currentTab != 1) {
            searchNow();
        }
    }

    @Override
    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(searchInput, activity);
    }

    @Override
    public void release() {
        // Removing the text watcher stops further edits from scheduling searches; nulling handler
        // makes scheduleSearch and searchNow no-ops and nulling activity makes doSearch skip.
        KeyboardUtils.hideKeyboard(searchInput, activity);

        searchInput.removeTextChangedListener(this);

        allPresenter.destroy();
        allPresenter = null;
        activity = null;
        handler = null;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int tabIndex) {
        // currentTab still holds the previous index here, so the old page is stopped and hidden
        // before the new one is started and shown, and only then is currentTab updated.
        presenters.get(currentTab).stop();
        ((FeedActions) pages.get(currentTab)).onPageHidden();

        presenters.get(tabIndex).start();
        ((FeedActions) pages.get(tabIndex)).onPageShown();

        currentTab = tabIndex;
        // Runs after currentTab is updated so doSearch sends the current keyword to the newly
        // selected page's presenter.
        searchNow();

        Analytics.getInstance().logEvent("search_tab_click",
                "position", tabIndex);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabClick(View view, int tabIndex) {


    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.search_cancel) {
            if (activity != null) {
                KeyboardUtils.hideKeyboard(searchInput, activity);
                // Hides the keyboard before finishing; skipped once release has cleared activity.
                activity.finish();
            }
        } else if (id == R.id.ivSearchClear) {
            // Clearing the text triggers onTextChanged, which hides the clear button and schedules
            // a search with an empty keyword.
            searchInput.setText("");

            Analytics.getInstance().logEvent("search_clear");
        }
    }

    @Override
    public String getKeyword() {
        // Returns the raw input text, untrimmed, read fresh on each call; the page presenters page
        // with it through SearchKeywordProvider.
        return searchInput.getEditableText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change, including the programmatic clear, reschedules the throttled search.
        scheduleSearch();
        if (firstInput) {
            firstInput = false;
            Analytics.getInstance().logEvent("search_input");
        }

        if (TextUtils.isEmpty(s)) {
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Only the IME search action is consumed and triggers an immediate search; any other
        // action returns false and is left to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ret = true;
            searchNow();

            Analytics.getInstance().logEvent("search_click",
                    "keyword", getKeyword());
        }
        return ret;
    }
}
