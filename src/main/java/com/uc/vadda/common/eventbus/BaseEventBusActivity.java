/*
 * Activity base that registers itself with the default EventBus after the parent onCreate and
 * unregisters after the parent onDestroy, so subclasses receive events only in between.
 */
package com.uc.vadda.common.eventbus;

import android.os.Bundle;

import com.uc.vadda.common.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class BaseEventBusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
