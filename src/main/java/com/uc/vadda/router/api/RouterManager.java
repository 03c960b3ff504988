/*
 * Runs navigation for postcards. A Postcard built through getPostcard carries the inner Navigator,
 * so postcard.navigate calls Navigator.launch, which checks routes are loaded, optionally passes a
 * global interceptor, then calls dispatch. dispatch resolves the route meta, reports arrival or
 * loss to the callback, runs the interceptor chain unless the green channel is set, and finally
 * navigate finds a context and launches. One shared instance holds the route navigator,
 * interceptor chain and context provider.
 */
package com.uc.vadda.router.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.uc.vadda.router.meta.RouteLoader;
import com.uc.vadda.router.api.model.Postcard;
import com.uc.vadda.router.api.dispatch.ChainRouteHandler;
import com.uc.vadda.router.api.dispatch.RouteNavigator;
import com.uc.vadda.router.api.dispatch.handler.RouteHandler;
import com.uc.vadda.router.api.dispatch.handler.RouteLauncher;

/**
 * Call the routing entry
 */
public final class RouterManager {

    /**
     * Optional global gate checked before route resolution; while null, launch goes straight to
     * dispatch.
     */
    private Interceptor2 interceptor = null;
    private RouteHandler interceptorChain = null;
    private RouteNavigator metaLoader = null;
    private Navigator navigator = null;
    private ContextProvider contextProvider = null;

    /**
     * The JVM initializes the holder class on the first getInstance call, so creation is lazy and
     * happens once without explicit locking.
     */
    private static class SingletonHolder {
        private static RouterManager instance = new RouterManager();
    }

    private RouterManager() {
        interceptorChain = new ChainRouteHandler();
        navigator = new Navigator();
        metaLoader = new RouteNavigator();
    }

    public static RouterManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Passes the loader to the route navigator, which fills its route maps; this must happen
     * before any navigation.
     */
    public void registerRouteLoader(RouteLoader routeLoader) {
        metaLoader.load(routeLoader);
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public void initActivityCallbacks(Application context) {
        // Activity lifecycle callbacks exist only from API 14, so older devices skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    private Postcard createPostcard(String path) {
        return navigator.createPostcard(path);
    }

    /**
     * Static entry for building a postcard; the result is bound to this instance's Navigator.
     */
    public static Postcard getPostcard(String path){
        return getInstance().createPostcard(path);
    }

    private void navigate(Context context, Postcard postcard, int requestCode) {
        // Postcard.navigate() passes a null context and request code -1, so the provider's top
        // activity is used instead.
        if (context == null && contextProvider != null) {
            context = contextProvider.getContext();
        }
        if (context == null) {
            // Without any context the launch is dropped silently; by then the callback has already
            // received onArrival.
            return;
        }
        metaLoader.launch(context, postcard, requestCode);
    }

    /**
     * Resolves the route, then navigates through the interceptor chain
     * unless the postcard takes the green channel.
     *
     * @param context
     * @param postcard
     * @param requestCode
     * @param callback
     */
    private void dispatch(final Context context, final Postcard postcard, final int requestCode, NavigationCallback callback) {
        // resolveUri sets the postcard's route meta when the path matches; a null meta afterwards
        // means no route.
        metaLoader.resolveUri(postcard);
        if (postcard.getRouteMeta() == null) {
            if (callback != null) {
                callback.onLost(postcard);
            }
        } else {
            if (callback != null) {
                // Called before interceptors run and before launching, so it signals a route
                // match, not a completed start.
                callback.onArrival(postcard);
            }

            if (!postcard.isGreenChannel()) {
                interceptorChain.handle(postcard, new InterceptorCallback() {

                    /**
                     * Continue process
                     *
                     * @param postcard route meta
                     */
                    @Override
                    public void onContinue(Postcard postcard) {
                        navigate(context, postcard, requestCode);
                    }

                    /**
                     * Interrupt process; navigation still goes on in state 2.
                     *
                     * @param exception Reason of interrupt.
                     */
                    @Override
                    public void onInterrupt(Postcard postcard, Throwable exception) {
                        // Only state 2 still launches after an interrupt; any other state ends the
                        // navigation with no further callback.
                        switch (postcard.getState()) {
                            case 2:
                                navigate(context, postcard, requestCode);
                                break;
                        }
                    }
                });
            } else {    // The green channel process
                navigate(context, postcard, requestCode);
            }
        }

    }

    private class Navigator implements RouteLauncher {

        public Postcard createPostcard(String path) {
            return Postcard.of(this, path);
        }

        @Override
        public void launch(final Context context, final Postcard postcard, final int requestCode, final NavigationCallback callback) {
            // Stops navigation that starts before registerRouteLoader has run, for example before
            // Router.init.
            if(!metaLoader.isLoaded()){
                throw new RuntimeException("please setRouterMetaLoader before navigation!!!");
            }

            if (interceptor == null) {
                dispatch(context, postcard, requestCode, callback);
            } else {
                interceptor.process(postcard, new InterceptorCallback() {
                    @Override
                    public void onContinue(Postcard postcard) {
                        dispatch(context, postcard, requestCode, callback);
                    }

                    @Override
                    public void onInterrupt(Postcard postcard, Throwable exception) {
                        if (null != callback) {
                            // An interruption by the global gate reports as lost, and dispatch
                            // never runs.
                            callback.onLost(postcard);
                        }
                    }
                });
            }
        }

    }

    public interface ContextProvider {
        Context getContext();
    }
}
