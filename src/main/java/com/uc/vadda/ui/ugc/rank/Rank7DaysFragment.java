package com.uc.vadda.ui.ugc.rank;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.PagedDataRequest;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.User;

import java.util.List;

/**
 * Rank list for the last 7 days, loaded page by page through PagedDataRequest.
 */
public class Rank7DaysFragment extends BaseRankListFragment {

    public static Rank7DaysFragment newInstance(String refer, int pageIndex, BaseRankListFragment.TabListener listener) {
        Rank7DaysFragment fragment = new Rank7DaysFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_refer", refer);
        // Only refer and index live in the arguments; the listener is kept just on this instance.
        args.putSerializable("key_index", pageIndex);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected void onEmptyViewShown(View view) {
        TextView messageView = (TextView) view.findViewById(R.id.tv_message);
        messageView.setText(R.string.ugc_rank_list_empty);
    }

    @Override
    protected void loadData(final int mode, final String way) {
        if (updateLoadingState(mode)) {
            isLoading = true;
            // Tracking is queued normally, and the request posted at the front below runs ahead of
            // it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackRequest(mode, way);
                }
            });
            request = PagedDataRequest.create(mode, page, new ResultListener() {
                @Override
                public void onSuccess(ParsedResult result) {
                    // Cleared before checking destroyed, so a reply arriving after destroy still
                    // resets the flag.
                    isLoading = false;
                    if (destroyed) {
                        return;
                    }
                    if (result != null) {
                        try {
                            int loadType = result.cacheHours;
                            // The cursor is stored before the cast, so a bad payload still moves
                            // paging forward.
                            page = result.next;
                            RankResult rankResult = (RankResult) result.data;
                            List<User> users = null;
                            if (rankResult != null) {
                                users = rankResult.users;
                                currentUser = rankResult.user;
                            }
                            // A loadType of 0 or 1 replaces all rows; other values append this
                            // page to the adapter and the backing list.
                            if (loadType == 0 || loadType == 1) { // replace the list
                                Rank7DaysFragment.this.users.clear();
                                if (users != null) {
                                    Rank7DaysFragment.this.users.addAll(users);
                                }
                                adapter.replaceAll(Rank7DaysFragment.this.users);
                            } else { // append to the list
                                if (users != null) {
                                    Rank7DaysFragment.this.users.addAll(users);
                                    adapter.appendItems(users);
                                }
                            }
                            int size = 0;
                            if (users != null) {
                                size = users.size();
                            }
                            onLoadSuccess(loadType, size);
                        } catch (Exception e) {
                            // Any parse error counts as a success with zero rows.
                            onLoadSuccess(mode, 0);
                        }
                    } else {
                        onLoadError(mode);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    isLoading = false;
                    if (destroyed) {
                        return;
                    }
                    onLoadError(mode);
                }
            });
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (request != null) {
                        request.execute();
                    }
                }
            });
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the English literal while activity is null, because getString fails on a
        // detached fragment.
        return activity != null ? getString(R.string.ugc_rank_7_days) : "Last 7 days";
    }

    @Override
    public String getScene() {
        return PageRoutes.PageName.rank_7_days_list.toString();
    }
}
