package com.uc.vadda.router.api.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.uc.vadda.router.meta.RouteMeta;
import com.uc.vadda.router.api.Interceptor2;
import com.uc.vadda.router.api.NavigationCallback;
import com.uc.vadda.router.api.dispatch.handler.RouteLauncher;

import java.util.Set;

/**
 * A implementation class, store route meta information.
 */
public final class Postcard {
    // Uri
    private Uri uri;
    private String path;

    // Flags of route
    private boolean greenChannel = false;
    // Param from uri query
    private Bundle bundle;
    // Extra options
    private Bundle options;

    /**
     * Null until RouterManager resolves the path; it stays null when no route matches.
     */
    private RouteMeta<? extends Activity> routeMeta;

    // Launches navigation for this postcard
    private RouteLauncher launcher = null;

    // Navigation state
    private int state = 0;

    private Set<String> keys = null;
    private Set<RouteMeta<Interceptor2>> interceptorMetas = null;

    private Throwable exception = null;

    /**
     * The first bundle is stored as the same object. Later ones are merged in with putAll, so
     * repeated keys take the later value.
     */
    public Postcard withExtras(Bundle bundle) {
        if (null == this.bundle) {
            this.bundle = bundle;
        } else {
            this.bundle.putAll(bundle);
        }

        return this;
    }

    public Postcard withBundle(Bundle bundle) {
        return withExtras(bundle);
    }

    public Postcard withParam(String key, String value) {
        return withString(key, value);
    }

    /** Ends the chain of with-calls; the postcard is ready to navigate. */
    public Postcard build() {
        return this;
    }

    /** Launches with the route's own default options: nothing is added. */
    public Postcard withDefaults() {
        return this;
    }

    /**
     * Merges in the same way as withExtras.
     */
    public Postcard withOptions(Bundle bundle) {
        if (null == this.options) {
            this.options = bundle;
        } else {
            this.options.putAll(bundle);
        }

        return this;
    }

    /**
     * RouterManager reads this after an interrupt, and a value of 2 lets navigation continue.
     */
    public int getState() {
        return state;
    }

    public Set<RouteMeta<Interceptor2>> getInterceptorMetas() {
        return interceptorMetas;
    }

    public RouteMeta<? extends Activity> getRouteMeta() {
        return routeMeta;
    }

    public void setRouteMeta(RouteMeta<? extends Activity> routeMeta) {
        this.routeMeta = routeMeta;
    }

    /**
     * Makes RouterManager.dispatch skip the interceptor chain.
     */
    public Postcard withGreenChannel() {
        this.greenChannel = true;
        return this;
    }

    public boolean isGreenChannel() {
        return greenChannel;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public Bundle getOptions() {
        return this.options;
    }

    /**
     * Set value by key
     *
     * @param key   key
     * @param value value
     * @return this
     */
    public Postcard withString(String key, String value) {
        // The bundle stays null until the first extra is added, so it is created on demand.
        ensureBundle();

        bundle.putString(key, value);
        return this;
    }

    /**
     * Navigation to the route with path in postcard.
     */
    public void navigate() {
        // A null context makes RouterManager fall back to its context provider.
        navigate(null, -1, null);
    }

    /**
     * @param context
     * @param requestCode
     * @param callback cb
     */
    public void navigate(Context context, int requestCode, NavigationCallback callback) {
        // launcher is set only in of(), so postcards must be built there for this call
        // to work.
        launcher.launch(context, this, requestCode, callback);
    }

    /**
     * Set integer
     *
     * @param key   key
     * @param value value
     * @return this
     */
    public Postcard withInt(String key, int value) {
        ensureBundle();

        bundle.putInt(key, value);
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Copies each query parameter of the path into the bundle as a string. For example,
     * "/Chat?uid=7" yields uid = "7", and a repeated name keeps only its first value. Parse errors
     * are swallowed, leaving a postcard that holds only its path.
     */
    public static Postcard of(RouteLauncher launcher, String path) {
        Postcard postcard = new Postcard();
        postcard.launcher = launcher;
        postcard.path = path;

        try {
            postcard.uri = Uri.parse(path);
            if (postcard.uri != null) {
                Set<String> names = postcard.uri.getQueryParameterNames();
                for (String name : names) {
                    String value = postcard.uri.getQueryParameter(name);
                    postcard.withString(name, value);
                }
            }
        } catch (Exception e) {

        }
        return postcard;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    private void ensureBundle() {
        if (null == bundle){
            bundle = new Bundle();
        }
    }

}
