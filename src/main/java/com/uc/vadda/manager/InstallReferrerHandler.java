/*
 * Works out once per install where the app came from, then routes the user to the shared content.
 * checkFirstInstall must run first: on the first launch it marks the install, takes the type and
 * info from a share channel in the APK or from stored Play referrer values, and sets auto play.
 * reportInstall routes and logs only when both values were found; on later launches the fields
 * stay null and it does nothing.
 */
package com.uc.vadda.manager;

import android.content.Context;
import android.text.TextUtils;

import com.uc.base.route.RouteType;
import com.uc.base.route.Router;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.util.ApkChannelReader;

public class InstallReferrerHandler {

    private Context context;
    private boolean fromShare;
    private String refType;
    private String refInfo;

    public InstallReferrerHandler(Context context) {
        this.context = context;
    }

    public void reportInstall() {

        if (!TextUtils.isEmpty(refType) && !TextUtils.isEmpty(refInfo)) {
            Router.route(context, refType, refInfo, PageRoutes.PageName.share_install.toString());
            Analytics.getInstance().logEvent(
                    fromShare ? "share_install" : "gp_referrer",
                    "type", refType, "info", refInfo);
        }
    }

    public void checkFirstInstall() {
        if (TextUtils.isEmpty(AppConfig.readValue("first_install"))) {
            // The install is marked before parsing, so the lookup below runs at most once, even
            // when nothing usable is found.
            AppConfig.writeValue("first_install", AppConfig.readValue("appver"));

            // first of all, check if share install
            String shareReferrer = ApkChannelReader.getChannel(context, "share");
            if (!TextUtils.isEmpty(shareReferrer)) {
                parseShareReferrer(shareReferrer);
            } else {
                refType = AppConfig.readValue("gp_ref_type");
                refInfo = AppConfig.readValue("gp_ref_info");
                if (!TextUtils.isEmpty(refType) && !TextUtils.isEmpty(refInfo)) {
                    AppConfig.putBoolean("auto_play", true); //important, auto play after launch
                    fromShare = false;
                }
            }
        }
    }

    private void parseShareReferrer(String shareReferrer) {
        String targetValue = null;
        for (RouteType routeType: RouteType.values()) {
            if (shareReferrer.startsWith(routeType.value)) {
                targetValue = routeType.value;
                break;
            }
        }

        // The first RouteType in enum order whose value prefixes the referrer wins. One separator
        // character after the prefix is skipped unchecked, and at least one more character must
        // follow. A five-character prefix needs a referrer of seven or more characters, so
        // "xxxxx_9" yields info "9".
        if (targetValue != null && shareReferrer.length() >= targetValue.length() +2) {
            refType = targetValue;
            refInfo = shareReferrer.substring(targetValue.length()+1);
            AppConfig.putBoolean("auto_play", true);
            fromShare = true;
        }
    }


}
