/*
 * Holds route tables filled by a RouteLoader, matches a Postcard's URI to an activity route and
 * starts that activity. load must run before resolveUri can match anything. resolveUri stores the
 * RouteMeta on the Postcard, and launch reads it back to build the Intent.
 */
package com.uc.vadda.router.api.dispatch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.uc.vadda.router.meta.RouteLoader;
import com.uc.vadda.router.meta.RouteMeta;
import com.uc.vadda.router.api.model.Postcard;

import java.util.HashMap;
import java.util.Map;

public class RouteNavigator {

    private RouteLoader table = null;
    private boolean loaded = false;
    private Map<String, RouteMeta> nameRoutes = new HashMap<>();
    private Map<String, RouteMeta> uriRoutes = new HashMap<>();

    public RouteNavigator() {
        loaded = false;
    }

    public void load(RouteLoader table) {
        // A null loader leaves both tables and the loaded flag as they were.
        if (table == null) {
            return;
        }
        // Clearing first makes a second load replace the routes instead of merging with them.
        uriRoutes.clear();
        nameRoutes.clear();
        table.loadActivities(uriRoutes);
        table.loadInterceptors(nameRoutes);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void launch(Context context, Postcard postcard, int requestCode) {
        RouteMeta meta = postcard.getRouteMeta();
        if (meta == null) {
            return;
        }
        // Only ACTIVITY routes are started; any other type does nothing.
        switch (meta.getType()) {
        case ACTIVITY:
            Intent intent = new Intent(context, meta.getDestination());
            // concat extras
            if (postcard.getBundle() != null) {
                intent.putExtras(postcard.getBundle());
            }
            try {
	            // A positive requestCode requires context to be an Activity; any exception while
	            // starting, including a failed cast, is swallowed below.
	            if (requestCode > 0) {
	                // start activity for result
	            	((Activity)context).startActivityForResult(intent, requestCode);
	            } else {
	                // The overload that takes options needs API 16, so older devices without
	                // options use the plain call.
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && postcard.getOptions() == null) {
	                	context.startActivity(intent);
	                } else {
	                	context.startActivity(intent, postcard.getOptions());
	                }
	            }
            } catch (Exception e) {
            	// ignored
            }
            break;
        }
    }

    public void resolveUri(Postcard postcard) {
        Uri uri = postcard.getUri();
        if (uri != null) {
            String uriStr = uri.toString();
            // Matching uses the exact full URI string; with no match the Postcard's meta stays
            // unchanged.
            RouteMeta meta = uriRoutes.get(uriStr);
            if (meta != null) {
                postcard.setRouteMeta(meta);
            }
        }
    }
}
