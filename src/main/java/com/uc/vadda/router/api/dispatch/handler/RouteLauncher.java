/*
 * Contract for starting a Postcard's destination, with a request code and a NavigationCallback.
 */
package com.uc.vadda.router.api.dispatch.handler;

import android.content.Context;

import com.uc.vadda.router.api.NavigationCallback;
import com.uc.vadda.router.api.model.Postcard;

public interface RouteLauncher {
    void launch(Context context, Postcard postcard, int requestCode, NavigationCallback callback);
}
