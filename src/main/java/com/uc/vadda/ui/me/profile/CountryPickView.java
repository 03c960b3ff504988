/*
 * Full-screen country picker that overlays the activity's content view, loads the country list
 * through CountryListPresenter and shows it through a CountryAdapter. show attaches the root view,
 * slides it in, remembers the current country and starts a load. Load results switch a
 * MultipleStatusView between the loading, empty, error and content states. dismiss cancels the
 * presenter and slides the view out; only after the animation ends is the view removed, the flags
 * reset and the dismiss listener notified. The showing, dismissing and loading flags guard against
 * a second show, a second dismiss and repeated retries.
 */
package com.uc.vadda.ui.me.profile;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.entity.Country;
import com.uc.vadda.pickerview.listener.CountryPickListener;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;
import com.uc.vadda.widgets.statelayout.MultipleStatusView;

import java.util.List;

public class CountryPickView implements View.OnClickListener, CountryListPresenter.CountryListCallback {
    /**
     * Public so a caller can supply the parent. When it is null, show falls back to the activity's
     * android.R.id.content view.
     */
    public ViewGroup container;
    private Context context;
    private View rootView;
    /**
     * Set from loadData until a result, a failure or removal arrives. Retry clicks are ignored
     * while it is set.
     */
    private boolean loading = false;
    private CountryPickListener dismissListener;
    private boolean showing = false;
    private boolean dismissing = false;
    private Country selectedCountry;

    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    private MultipleStatusView statusView;
    private CountryListPresenter presenter;

    public CountryPickView(Context context, CountryPickListener listener, CountryAdapter.CountryClickListener countryClickListener) {
        this.context = context;
        this.dismissListener = listener;

        rootView = LayoutInflater.from(context).inflate(R.layout.me_profile_edit_country_pick_view, null);

        rootView.findViewById(R.id.country_close).setOnClickListener(this);

        statusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        // These callbacks install retry handlers on the empty and error views. On the empty view,
        // both the message text and the image restart loading.
        statusView.setOnMultipleStatusListener(new MultipleStatusView.StatusListener() {
            @Override
            public void onEmptyView(View emptyView) {
                ((TextView) emptyView.findViewById(R.id.tv_message)).setText(R.string.g_data_error);
                emptyView.findViewById(R.id.tv_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadData();
                        }
                    }
                });
                emptyView.findViewById(R.id.img_empty).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadData();
                        }
                    }
                });
            }

            @Override
            public void onErrorView(View errorView) {
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadData();
                        }
                    }
                });
            }

            @Override
            public void onContentView(View contentView) {
                recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_country);
            }
        });
        // Show each state once so their views get set up; showing the content assigns recyclerView
        statusView.showEmpty();
        statusView.showError();
        statusView.showContent();

        // Relies on recyclerView having been set by the showContent call above; without it the
        // next line throws NullPointerException.
        SafeLinearLayoutManager layoutManager = new SafeLinearLayoutManager(context, 1, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);

        adapter = new CountryAdapter(countryClickListener);
        recyclerView.setAdapter(adapter);

        presenter = new CountryListPresenter(this);
    }

    /**
     * Returns at once if the picker is already showing or not yet removed. When container is null,
     * context must be an Activity, because the cast below needs its window.
     */
    public void show(Country country) {
        if (isShowing()) {
            return;
        }

        showing = true;

        if (container == null) {
            container = (ViewGroup) ((Activity) context).getWindow().getDecorView()
                    .findViewById(android.R.id.content);
        }
        container.addView(rootView);
        rootView.requestFocus();

        rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_bottom));

        // Kept so that onLoadSuccess can pin it at the top of the list.
        selectedCountry = country;

        loadData();
    }

    public boolean isShowing() {
        // True while the view is attached, or from show until removal. This stops show from adding
        // the root view twice during the exit animation.
        return rootView.getParent() != null || showing;
    }

    private void loadData() {
        loading = true;
        statusView.showLoading();

        // The 0 is the index echoed back to the callbacks, and it is also used as the request's
        // cacheHours argument.
        presenter.loadCountries(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.country_close) {
            dismiss();
        }
    }

    /**
     * Repeated calls during the exit animation are ignored. The presenter is cancelled first, so a
     * late load result cannot update the list while it slides out.
     */
    protected void dismiss() {
        if (dismissing) {
            return;
        }

        dismissing = true;

        if (presenter != null) {
            presenter.cancel();
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(animation);
    }

    private void removeView() {
        // Posting defers the removal until after the animation callback returns, rather than
        // detaching the view inside it.
        container.post(new Runnable() {
            @Override
            public void run() {
                container.removeView(rootView);

                showing = false;
                dismissing = false;
                loading = false;

                if (dismissListener != null) {
                    // Reports null as the picked country on every dismissal.
                    dismissListener.onCountryPickerDismissed(null);
                }
            }
        });
    }

    @Override
    public void onLoadSuccess(List<Country> countryList, int i) {
        loading = false;

        // The previously selected country is marked as positioning and inserted at index 0, giving
        // for example [selected, header A, country, ...]. This changes the itemType of the
        // caller's own Country object.
        if (selectedCountry != null) {
            selectedCountry.itemType = Country.ITEM_TYPE_POSITIONING;
            countryList.add(0, selectedCountry);
        }
        adapter.replaceAll(countryList);

        // An empty list, even with a successful status, shows the empty state and its retry.
        if (adapter.isDataEmpty()) {
            statusView.showEmpty();
        } else {
            statusView.showContent();
        }
    }

    @Override
    public void onLoadFailed(int i) {
        loading = false;

        // If an earlier load filled the adapter, its content stays visible; only an empty adapter
        // gets the error view.
        if (adapter.isDataEmpty()) {
            statusView.showError();
        } else {
            statusView.showContent();
        }
    }
}
