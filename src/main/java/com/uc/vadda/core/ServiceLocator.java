package com.uc.vadda.core;

import com.uc.vadda.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the app's services once and hands them out by interface: UgcDraftService is
 * UgcCoreImpl, MusicRepository is MusicManager. The services are named rather than imported,
 * because they use this class in turn.
 */
public class ServiceLocator {

    private static final String[][] SERVICES = {
            {"com.uc.vadda.core.ugc.UgcDraftService", "com.uc.vadda.core.ugc.UgcCoreImpl"},
            {"com.uc.vadda.core.ugc.MusicRepository", "com.uc.vadda.core.ugc.MusicManager"},
    };

    private static final Map<String, NotifyTarget> services = new HashMap<String, NotifyTarget>();

    public static synchronized void init() {
        if (!services.isEmpty()) {
            return;
        }
        for (String[] service : SERVICES) {
            try {
                services.put(service[0], (NotifyTarget) Class.forName(service[1]).newInstance());
            } catch (Exception e) {
                Logger.logTaggedWithThrowable("ServiceLocator", "cannot create " + service[1], e);
            }
        }
    }

    /** Services are created on first use in processes that did not call init. */
    public static synchronized <T extends NotifyTarget> T get(Class<T> type) {
        init();
        return type.cast(services.get(type.getName()));
    }

    public static <T extends NotifyTarget> T getService(Class<T> type) {
        return get(type);
    }

    public static synchronized void release() {
        services.clear();
    }
}
