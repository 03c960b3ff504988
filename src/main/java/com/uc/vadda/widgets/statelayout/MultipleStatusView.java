/*
 * Switches between the content children and lazily inflated empty, error and loading views stacked
 * over them. Every state goes through show(), which tells state views from content children by
 * identity with the three fields, so any child not held there counts as content. The empty and
 * error views are announced to the listener only when created and the content once per instance,
 * so a listener must be set before the first call to hear them; the loading view is never
 * announced.
 */
package com.uc.vadda.widgets.statelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.uc.vadda.R;

/**
 * Holds a content view (the children given in the layout) and the empty, error and loading views,
 * showing one at a time. Each state's view is set up once, the first time it is shown, and the
 * listener hears of it then.
 */
public class MultipleStatusView extends RelativeLayout {

    public interface StatusListener {
        void onEmptyView(View emptyView);

        void onErrorView(View errorView);

        void onContentView(View contentView);
    }

    private View emptyView;
    private View errorView;
    private View loadingView;
    /**
     * Marks that onContentView has fired; later showContent calls only toggle visibility.
     */
    private boolean contentShown;
    private StatusListener listener;

    public MultipleStatusView(Context context) {
        super(context);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMultipleStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    public void showContent() {
        show(null);
        if (!contentShown) {
            contentShown = true;
            if (listener != null) {
                // The listener gets this layout itself, not a single content child.
                listener.onContentView(this);
            }
        }
    }

    public void showEmpty() {
        if (emptyView == null) {
            emptyView = addStateView(R.layout.status_empty_view);
            if (listener != null) {
                listener.onEmptyView(emptyView);
            }
        }
        show(emptyView);
    }

    public void hideEmpty() {
        if (emptyView != null) {
            // Hides only the empty view; the content stays hidden until showContent.
            emptyView.setVisibility(GONE);
        }
    }

    public void showError() {
        if (errorView == null) {
            errorView = addStateView(R.layout.status_error_view);
            if (listener != null) {
                listener.onErrorView(errorView);
            }
        }
        show(errorView);
    }

    public void showLoading() {
        if (loadingView == null) {
            loadingView = addStateView(R.layout.status_loading_view);
        }
        show(loadingView);
    }

    private View addStateView(int layoutId) {
        // Inflating without attaching lets addView add it with match_parent params covering the
        // layout.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Shows the given state view and hides the others; null shows the content children.
     */
    private void show(View stateView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isState = child == emptyView || child == errorView || child == loadingView;
            // A state view is visible only when it is the one asked for, and content children only
            // when null is passed.
            child.setVisibility(isState ? (child == stateView ? VISIBLE : GONE)
                    : (stateView == null ? VISIBLE : GONE));
        }
    }
}
