package com.uc.vadda.common;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.uc.vadda.core.ListenerRegistry;
import com.uc.vadda.manager.DialogManager;

public class BaseFragment extends Fragment {
    protected Handler handler;
    protected DialogManager manager;

    @Override
    public void onCreate(Bundle bundle) {
        // handler and manager are created only here, after super.onCreate, so they are null until
        // onCreate has run.
        super.onCreate(bundle);
        this.handler = new Handler();
        this.manager = new DialogManager(this.getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners registered for this fragment in ListenerRegistry are dropped after super.onDestroy.
        ListenerRegistry.unregister(this);
    }

    protected Handler getHandler() {
        return this.handler;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (view != null) {
            // Every view gets setFitsSystemWindows(true). A null view is skipped.
            view.setFitsSystemWindows(true);
        }
    }
}
