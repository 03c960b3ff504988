/*
 * Assist page that shows a progress bar and forwards fragment events to its PageListener:
 * creation, activity results, new intents, back presses and destruction. closePage finishes the
 * host activity.
 */
package com.valtano.share.platform.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.uc.vadda.R;
import com.uc.vadda.util.log.Logger;

public class ProgressPageFragment extends PlatformPageFragment {

    private ProgressBar progressBar;

    public static final ProgressPageFragment newInstance(PageListener listener) {
        ProgressPageFragment page = new ProgressPageFragment();
        // With no listener set, every forward below does nothing.
        if (listener != null) {
            page.setListener(listener);
        }
        return page;
    }

    /**
     * progressBar is set in onCreateView() and cleared in onDestroy(); calling this outside that
     * span throws NullPointerException.
     */
    public void setLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the bar's layout space.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void closePage() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.platform_assit_page, container, false);
        this.progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            listener.onPageCreated();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs at error level on every result, including the listener, page and activity.
        Logger.logError("PlatformAssistPage","assitPage onActivityResult mListnner="+listener+" page="+ this +" activity="+getActivity());
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIntent(Intent intent) {
        if (listener != null) {
            listener.onIntent(intent);
        }
    }

    @Override
    protected boolean onBackPressed() {
        if (listener != null) {
           // The press is never consumed. false is returned either way, so PlatformAssistActivity
           // runs its default back handling after onBack.
           listener.onBack();
            return false;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The bar is hidden and onPageClosed is called before the reference is dropped, so
        // setLoading still works during onPageClosed.
        setLoading(false);
        if (listener != null) {
            listener.onPageClosed();
        }
        this.progressBar = null;
        super.onDestroy();
    }
}
