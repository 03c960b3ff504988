/*
 * Lazily builds a fixed map from interface name to service instance and returns entries cast to
 * the requested type. get and release share the class lock, so creation happens once for each
 * cleared map.
 */
package com.uc.vadda.core;

import com.uc.vadda.core.ugc.MusicManager;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the app's services once, when first asked for, and hands them out by interface:
 * UgcDraftService is UgcCoreImpl, MusicRepository is MusicManager.
 */
public class ServiceLocator {

    private static final Map<String, NotifyTarget> services = new HashMap<String, NotifyTarget>();

    /**
     * Creates nothing yet: the Application calls this before initCore, and UgcCoreImpl binds the
     * upload client, which initCore sets up.
     */
    public static void init() {
    }

    private static void create() {
        // A non-empty map means the services already exist; after release empties it, the next get
        // builds new instances.
        if (!services.isEmpty()) {
            return;
        }
        services.put(UgcDraftService.class.getName(), new UgcCoreImpl());
        services.put(MusicRepository.class.getName(), new MusicManager());
    }

    public static synchronized <T extends NotifyTarget> T get(Class<T> type) {
        create();
        // A type that was never registered yields null, since Class.cast passes null through.
        return type.cast(services.get(type.getName()));
    }

    public static <T extends NotifyTarget> T getService(Class<T> type) {
        return get(type);
    }

    public static synchronized void release() {
        services.clear();
    }
}
