/*
 * Wires the router at application start: lifecycle callbacks, the route table, and a context
 * provider returning the top activity. Call it before any navigation, because launching throws
 * unless routes are loaded.
 */
package com.uc.vadda.router;

import android.app.Application;
import android.content.Context;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.router.api.RouterManager;

public class Router {

    public static void init(Application application) {
        RouterManager.getInstance().initActivityCallbacks(application);
        RouterManager.getInstance().registerRouteLoader(new RouteTable());
        RouterManager.getInstance().setContextProvider(new RouterManager.ContextProvider() {
            @Override
            public Context getContext() {
                return BaseApplication.getInstance().getTopActivity();
            }
        });
    }
}
