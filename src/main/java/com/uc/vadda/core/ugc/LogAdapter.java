/*
 * Forwards each media-library tracking event, name and parameters unchanged, to the Analytics
 * singleton.
 */
package com.uc.vadda.core.ugc;

import com.garbeto.media.facade.tracking.EventReceiver;
import com.uc.vadda.common.Analytics;

public class LogAdapter implements EventReceiver {
    @Override
    public void onEvent(String eventName, Object ...params) {
        Analytics.getInstance().logEvent(eventName, params);
    }
}
