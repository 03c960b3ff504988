package com.uc.vadda.ui.ugc.rank;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.PagedRequest;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.User;

import java.util.List;

/**
 * Rank list for the last 24 hours, loaded page by page through PagedRequest.
 */
public class Rank24HoursFragment extends BaseRankListFragment {

    public static Rank24HoursFragment newInstance(String refer, int pageIndex, BaseRankListFragment.TabListener listener) {
        Rank24HoursFragment fragment = new Rank24HoursFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_refer", refer);
        // Refer and index go into the arguments; the listener is held only on this instance.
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
            // Tracking is posted normally, while the request below is posted at the front of the
            // queue, so the request runs first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackRequest(mode, way);
                }
            });
            request = PagedRequest.create(mode, page, new ResultListener() {
                @Override
                public void onSuccess(ParsedResult result) {
                    // The flag is cleared before the destroyed check, so a late reply never leaves
                    // loading stuck.
                    isLoading = false;
                    if (destroyed) {
                        return;
                    }
                    if (result != null) {
                        try {
                            int loadType = result.cacheHours;
                            // The page cursor moves on before the data cast, so it still advances
                            // if parsing throws.
                            page = result.next;
                            RankResult rankResult = (RankResult) result.data;
                            List<User> users = null;
                            if (rankResult != null) {
                                users = rankResult.users;
                                currentUser = rankResult.user;
                            }
                            // A loadType of 0 or 1 rebuilds the whole list; any other value adds
                            // this page after the current rows.
                            if (loadType == 0 || loadType == 1) { // replace the list
                                Rank24HoursFragment.this.users.clear();
                                if (users != null) {
                                    Rank24HoursFragment.this.users.addAll(users);
                                }
                                adapter.replaceAll(Rank24HoursFragment.this.users);
                            } else { // append to the list
                                if (users != null) {
                                    Rank24HoursFragment.this.users.addAll(users);
                                    adapter.appendItems(users);
                                }
                            }
                            int size = 0;
                            if (users != null) {
                                size = users.size();
                            }
                            onLoadSuccess(loadType, size);
                        } catch (Exception e) {
                            // A parse failure is reported as a success with no rows.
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
        // getString needs an attached fragment, so the English literal covers calls made before
        // attachment.
        return activity != null ? getString(R.string.ugc_rank_24_hours) : "Last 24 hours";
    }

    @Override
    public String getScene() {
        return PageRoutes.PageName.rank_24_hours_list.toString();
    }
}
