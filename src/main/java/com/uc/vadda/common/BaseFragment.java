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
    public void a(Bundle bundle) {
        // handler and manager are created only here, after super.a, so they are null until a has
        // run.
        super.a(bundle);
        this.handler = new Handler();
        this.manager = new DialogManager(this.i());
    }

    @Override
    public void x() {
        super.x();
        // Listeners registered for this fragment in ListenerRegistry are dropped after super.x.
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
