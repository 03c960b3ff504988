/*
 * Names the platform "Facebook", reads its AppId from the SDK's platform settings, and supplies
 * two method handlers built by class name, one for login and one for share.
 */
package com.valtano.share.platform;

import com.valtano.share.core.util.PlatformUtil;
import com.valtano.share.open.ShareSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook login and link share, with the AppId of ShareSdkConfig.xml.
 */
public class FacebookPlatform extends Platform {
    private List<PlatformMethodHandler> handlers;

    @Override
    public String getPlatformName() {
        return "Facebook";
    }

    public String getAppId() {
        return ShareSdk.getPlatformParams("Facebook", "AppId");
    }

    @Override
    protected List<PlatformMethodHandler> getMethodHandlers() {
        // The list is built once and reused; Platform.onPageCreated offers the action to the login
        // handler first, and a null entry from the factory is skipped there.
        if (handlers == null) {
            handlers = new ArrayList<>();
            handlers.add(PlatformUtil.newPlatformMethodHandler(
                    "com.valtano.share.platform.facebook.login.FacebookLoginMethod", FacebookPlatform.class, this));
            handlers.add(PlatformUtil.newPlatformMethodHandler(
                    "com.valtano.share.platform.facebook.share.FacebookShareMethod", FacebookPlatform.class, this));
        }
        return handlers;
    }
}
