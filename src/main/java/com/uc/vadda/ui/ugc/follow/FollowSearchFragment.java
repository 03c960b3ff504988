/*
 * Shows a paged list of UGCFollow entries inherited from the base fragment and lays a user search
 * over it. Tapping the search bar slides it up to the header's top and shrinks its edit box to 85%
 * of its width. After animDuration the fragment enters search mode, which gives the input focus
 * and shows the keyboard; cancel or the mask reverses all of this. Every non-empty text change
 * sends a search request, and the result is shown only if the fragment is still in search mode,
 * idle, and holding the same query. The isAnimating and isSearchMode flags keep showSearch and
 * hideSearch from overlapping, and follow events from the event bus rerun the current search.
 */
package com.uc.vadda.ui.ugc.follow;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.api.request.PagedSearchRequest;
import com.uc.vadda.api.request.SearchTopicRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.common.PageRoutes.PageName;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.decoration.TopSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 已关注页面
 */
public class FollowSearchFragment extends BaseFollowListFragment {
    /**
     * Held once and reused on every animation frame: only its width is changed, then it is set
     * back on searchEditLayout so the layout is redone.
     */
    private RelativeLayout.LayoutParams searchEditParams;

    /**
     * Zero means not yet measured; the first showSearch fills it from the laid-out width, and both
     * animations scale from it, e.g. 400 px shrinks to 340 px.
     */
    private int searchEditWidth = 0;//搜索框edit宽度

    /**
     * Read on the first showSearch; hideSearch animates back to it, so it must hold the resting
     * position taken before any move.
     */
    private float searchLayoutY;//搜索框layout距离y轴的距离
    /**
     * In milliseconds; it sets both animators and the delay before the mode flag changes, so all
     * three end together.
     */
    private long animDuration = 300;//搜索动画执行时间

    private boolean isAnimating; //标记是否正在动画中
    private boolean isSearchMode; //标记是否正在搜索中
    private RelativeLayout searchLayout;
    private FrameLayout searchMaskView;
    private RecyclerView searchRecyclerView;
    private TextView cancelButton;

    /**
     * Kept apart from the base list's follows and adapter, so searching never changes the main
     * list's data.
     */
    protected List<UGCFollow> searchResults;
    protected FollowAdapter searchAdapter;

    /**
     * Inflated once and moved into searchMaskView each time search mode starts.
     */
    private View searchEmptyView; // 无搜索结果空界面
    private RelativeLayout searchEditLayout;//搜索框layout
    private EditText searchInput; // 搜索关键词输入框
    private ImageView searchClearButton;//清除按钮

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call builds rootView; initViews must run before initRecyclerView, which uses
        // the searchRecyclerView that initViews looks up.
        super.onCreateView(inflater, container, savedInstanceState);
        initViews(inflater);
        initRecyclerView();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment pauses, even outside search mode.
        KeyboardUtils.hideKeyboard(searchInput, getActivity());
    }

    @Override
    protected void bindEmptyView(View emptyView) {
        // Sets the message for the main list's empty state; the search list's empty view gets its
        // own text in initViews.
        TextView text = (TextView) emptyView.findViewById(R.id.tv_message);
        text.setText(R.string.ugc_me_following_empty);
    }

    private void initViews(LayoutInflater inflater) {

        cancelButton = (TextView) rootView.findViewById(R.id.tvCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });
        // Hidden until showSearch makes it visible, and hidden again in exitSearchMode.
        cancelButton.setVisibility(View.GONE);

        searchInput = (EditText) rootView.findViewById(R.id.etSearchInput);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.rlSearch);
        searchLayout.setVisibility(View.VISIBLE);
        searchEditLayout = (RelativeLayout) rootView.findViewById(R.id.rlSearchEdit);
        searchEditParams = (RelativeLayout.LayoutParams) searchEditLayout.getLayoutParams();
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        // While the input cannot take focus, a tap goes to the click listener and opens search
        // instead of starting to type; enterSearchMode makes it focusable.
        searchInput.setClickable(true);
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        searchClearButton = (ImageView) rootView.findViewById(R.id.ivSearchClear);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        // INVISIBLE rather than GONE, so the box keeps its layout space while the button is
        // hidden.
        searchClearButton.setVisibility(View.INVISIBLE);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text only hides the clear button and sends no request. Each other change,
                // one per keystroke, calls searchUsers.
                if (TextUtils.isEmpty(s)) {
                    searchClearButton.setVisibility(View.INVISIBLE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                    searchUsers();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchRecyclerView = (RecyclerView) rootView.findViewById(R.id.mSearchRecyclerView);
        // A mask over the list area: tapping it leaves search mode, and it also holds the
        // no-result view.
        searchMaskView = (FrameLayout) rootView.findViewById(R.id.viewClick);
        searchMaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        // Inflated with no parent, so it can be added to the mask later in enterSearchMode.
        searchEmptyView = inflater.inflate(R.layout.ugc_video_list_empty, null);
        TextView text = (TextView) searchEmptyView.findViewById(R.id.tv_message);
        text.setText(R.string.ugc_search_no_result);
    }

    private void initRecyclerView() {
        SafeLinearLayoutManager layoutManager = new SafeLinearLayoutManager(getContext());
        searchRecyclerView.setLayoutManager(layoutManager);
        // A 1 dp gap above each search row.
        searchRecyclerView.addItemDecoration(new TopSpacingDecoration(DeviceUtils.dipToPx(1f, getActivity()), 0));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        searchRecyclerView.setItemAnimator(itemAnimator);
        searchRecyclerView.setHasFixedSize(true);

        searchResults = new ArrayList<>();
        searchAdapter = new FollowAdapter(getScene(), refer);
        searchRecyclerView.setAdapter(searchAdapter);
        // Shifted up by 44 dp from where layout places it.
        searchRecyclerView.setY(-DeviceUtils.dipToPx(44, getActivity()));

        searchAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<UGCFollow>() {
            @Override
            public void onItemClick(View v, UGCFollow item, int position) {
                // Taps are ignored when the activity is gone, the item or its id is missing, the
                // id is "0", or the item is the logged-in user.
                if (activity == null || item == null || item.mUserId == null || "0".equals(item.mUserId)
                        || item.mUserId.equals(LoginManager.getUid())) {
                    return;
                }
                //跳转个人首页
                if ("chat".equals(refer)) {
                    //聊天中点击头像，返回聊天界面
                    RouterManager.getPostcard("/Chat").withString("userid", item.mUserId).withString("useravatar", item.mUserAvatar)
                            .withString("username", item.mUserName).withString("follow", String.valueOf(item.mFollowFlag)).withString("refer", "search").navigate();
                } else {
                    NavigationUtils.openUserInfo(activity, item.mUserId,getScene());
                }
                //关闭键盘
                KeyboardUtils.hideKeyboard(searchInput, getActivity());
            }
        });
    }

    private void showSearch() {
        // Runs only from the idle, non-search state. isAnimating is set at once and cleared only
        // by enterSearchMode, so a second tap during the animation does nothing.
        if (!isAnimating && !isSearchMode) {
            cancelButton.setVisibility(View.VISIBLE);
            isAnimating = true;
            recyclerView.setVisibility(View.GONE);
            // Width and Y are read before the animators move anything, so they record the resting
            // layout.
            if (searchEditWidth == 0) {
                searchEditWidth = searchEditLayout.getWidth();
            }
            if (searchLayoutY == 0) {
                searchLayoutY = searchLayout.getY();
            }
            // Moves the bar from wherever it sits now to the header view's top.
            ValueAnimator translateAnimator = ValueAnimator.ofFloat(searchLayout.getY(), headerView.getTop());
            translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();
                    searchLayout.setY(fraction);
                }
            });

            // A scale factor, not a pixel value: each frame sets the width to factor times
            // searchEditWidth.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0.85f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();

                    searchEditParams.width = (int) (fraction * searchEditWidth);
                    searchEditLayout.setLayoutParams(searchEditParams);
                }
            });

            translateAnimator.setDuration(animDuration);
            translateAnimator.start();
            valueAnimator.setDuration(animDuration);
            valueAnimator.start();
            // The state flip is delayed by the same animDuration as both animators. Until it runs,
            // isAnimating blocks repeated showSearch and hideSearch calls.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterSearchMode();
                }
            }, animDuration);
        }
    }

    /**
     * Runs only while in search mode and idle. It restores the main list, hides the search list
     * and clears the text; the watcher then sees empty text and sends no request.
     */
    public void hideSearch() {
        if (!isAnimating && isSearchMode) {
            isAnimating = true;
            recyclerView.setVisibility(View.VISIBLE);
            searchRecyclerView.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.GONE);
            searchInput.setText("");

            // Starts from the header's top, where showSearch left the bar, and ends at the stored
            // resting Y.
            ValueAnimator translateAnimator = ValueAnimator.ofFloat(headerView.getTop(), searchLayoutY);
            translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();
                    searchLayout.setY(fraction);
                }
            });

            // Mirrors showSearch: the width grows from 85% back to 100% of the stored width.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.85f, 1f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();
                    searchEditParams.width = (int) (fraction * searchEditWidth);
                    searchEditLayout.setLayoutParams(searchEditParams);
                }
            });

            translateAnimator.setDuration(animDuration);
            translateAnimator.start();
            valueAnimator.setDuration(animDuration);
            valueAnimator.start();
            // As in showSearch, the flags reset only after the delay, once the animation has
            // ended.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitSearchMode();
                }
            }, animDuration);
        }
    }

    /**
     * False during the show animation; true from enterSearchMode through the hide animation until
     * exitSearchMode runs.
     */
    public boolean isSearchMode() {
        return isSearchMode;
    }

    private void enterSearchMode() {
        // Clearing isAnimating here is what lets hideSearch run again.
        isAnimating = false;
        isSearchMode = true;
        //获取焦点
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        // The keyboard is shown only while the activity is alive and not finishing, since this
        // runs after a delay.
        searchInput.findFocus();

        if (getActivity() != null && !getActivity().isFinishing())
            KeyboardUtils.showKeyboard(searchInput, getActivity());

        searchMaskView.setVisibility(View.VISIBLE);
        // Views are cleared first because the empty view may still be attached from a previous
        // entry, and adding a view that already has a parent throws. It stays hidden until a
        // search returns nothing.
        searchMaskView.removeAllViews();
        searchMaskView.post(new Runnable() {
            @Override
            public void run() {
                searchMaskView.addView(searchEmptyView);
                searchEmptyView.setVisibility(View.GONE);
            }
        });
    }

    private void exitSearchMode() {
        // Focus is turned off again, so the next tap on the input goes back through showSearch.
        isAnimating = false;
        isSearchMode = false;
        cancelButton.setVisibility(View.GONE);
        //失去焦点
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);

        if (getActivity() != null && !getActivity().isFinishing())
            KeyboardUtils.hideKeyboard(searchInput, getActivity());

        searchMaskView.setVisibility(View.GONE);
        // The empty view is also hidden, so the next entry starts without a no-result message.
        if (searchEmptyView != null) {
            searchEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData(final int type, final String source) {
        // handleStateChange decides whether this load runs. Tracking is posted normally, and the
        // request's execution is posted to the front of the queue, so it can run before the
        // tracking.
        if (handleStateChange(type)) {
            requesting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackRequest(type, source);
                }
            });
            // Asks for 20 items per page, starting at nextPage; nextPage is updated from each
            // result's next value.
            request = PagedSearchRequest.create(type, nextPage, 20, new ResultListener() {
                @Override
                public void onSuccess(ParsedResult result) {
                    requesting = false;
                    if (!destroyed) {
                        if (result != null) {
                            try {
                                // The result's cacheHours field holds the request mode. A normal
                                // or refresh result replaces the whole list, and any other mode
                                // appends the page.
                                int requestMode = result.cacheHours;
                                List<UGCFollow> datas = (List<UGCFollow>) result.data;
                                nextPage = result.next;
                                // The number of items in this page: 0 when the page's data is
                                // null.
                                int count = 0;
                                if (requestMode == REQUEST_NORMAL || requestMode == REQUEST_REFRESH) {
                                    follows.clear();
                                    if (datas != null) {
                                        follows.addAll(datas);
                                    }
                                    adapter.replaceAll(follows);
                                } else {
                                    if (datas != null) {
                                        follows.addAll(datas);
                                        adapter.appendItems(datas);
                                    }
                                }
                                if (null != datas) {
                                    count = datas.size();
                                }
                                onDataLoaded(requestMode, count);
                            } catch (Exception e) {
                                // Any failure while reading the result, such as a wrong data type,
                                // is reported as zero items using the type passed in.
                                onDataLoaded(type, 0);
                            }
                        } else {
                            onLoadFailed(type);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    requesting = false;
                    if (!destroyed) {
                        onLoadFailed(type);
                    }
                }
            });
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (null != request) {
                        request.execute();
                    }
                }
            });
        }
    }

    /**
     * 搜索用户
     */
    private void searchUsers() {
        // Without a logged-in user no request is sent and the results stay as they are.
        if (LoginManager.getCurrentUser() == null) {
            return;
        }
        // The query is captured so the response can be matched to the text at reply time.
        final String query = searchInput.getText().toString();
        request = SearchTopicRequest.create(1, query, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                requesting = false;
                // Late responses are dropped. If "ab" is typed and then "abc", the "ab" reply
                // arrives while the box holds "abc" and is ignored, as are replies that arrive
                // after leaving search mode.
                if (!isSearchMode || isAnimating || destroyed || result == null
                        || !query.equals(searchInput.getText().toString())) {
                    return;
                }

                List<UGCFollow> datas = (List<UGCFollow>) result.data;
                // The results are replaced, not appended: each reply shows only page 1 for its
                // query.
                searchResults.clear();
                if (datas != null) {
                    searchResults.addAll(datas);
                }
                searchAdapter.replaceAll(searchResults);

                // No results shows the mask with the no-result view in place of the list; any
                // results show the list and hide the mask.
                if (searchResults.isEmpty()) {
                    searchRecyclerView.setVisibility(View.GONE);
                    searchMaskView.setVisibility(View.VISIBLE);
                    searchEmptyView.setVisibility(View.VISIBLE);
                } else {
                    searchRecyclerView.setVisibility(View.VISIBLE);
                    searchMaskView.setVisibility(View.GONE);
                    searchEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                // An error only clears the flag; whatever is on screen stays unchanged.
                requesting = false;
            }
        });
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (null != request) {
                    request.execute();
                }
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.ugc_me_following;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        // Runs on the main thread: the base class handles the event, then the current search is
        // rerun so follow state in the results matches.
        super.onUGCFollowEventMainThread(event);
        refreshResults(event);
    }

    private void refreshResults(UGCFollowEvent event) {
        // Every non-null event triggers a request, even outside search mode; the mode check in
        // searchUsers' response then drops the reply.
        if (event != null) {
            searchUsers();
        }
    }

    @Override
    public String getScene() {
        // This scene name goes to the search adapter and to profile navigation.
        return PageName.me_following_list.toString();
    }
}
