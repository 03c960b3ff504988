package com.uc.vadda.core.ugc;

import com.garbeto.media.facade.b.b;
import com.uc.vadda.common.Analytics;

public class LogAdapter implements b {
    @Override
    public void a(String eventName, Object ...params) {
        Analytics.getInstance().logEvent(eventName, params);
    }
}
