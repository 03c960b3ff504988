/*
 * Fragment base that holds a default EventBus registration from onCreate to onDestroy, so
 * subscriptions outlast view teardown until the fragment itself is destroyed.
 */
package com.uc.vadda.common.eventbus;

import android.os.Bundle;

import com.uc.vadda.common.BaseFragment;

import org.greenrobot.eventbus.EventBus;

public class BaseEventBusFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
