/*
 * Wraps a "load more" footer that is inflated lazily on the first getView, show or hide call, so
 * constructing it costs only a stored Context. show makes both the root and the loading view
 * visible. hide removes the root from layout with GONE and also hides the loading view.
 */
package com.uc.vadda.ui.ugc.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class LoadingMoreView {

    private Context context;
    private View rootView;
    private View loadingView;

    public LoadingMoreView(Context context) {
        this.context = context;

    }

    public View getView() {
        ensureInflated();
        return rootView;
    }

    public void show() {
        ensureInflated();
        rootView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

    }

    public void hide() {
        ensureInflated();
        rootView.setVisibility(View.GONE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void ensureInflated() {
        if (rootView == null) {
            // Inflated with no parent, so layout params from the XML root are not applied; the
            // caller attaches the view returned by getView.
            rootView = LayoutInflater.from(context).inflate(R.layout.loading_more_lottie, null);
            // Keeps a 100dp minimum height so the footer stays a visible row even when the loading
            // view is small.
            rootView.setMinimumHeight(DensityUtil.dp2px(context, 100.0F));
            loadingView = rootView.findViewById(R.id.loading_view);

        }
    }


}
