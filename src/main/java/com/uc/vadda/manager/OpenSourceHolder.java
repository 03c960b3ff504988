package com.uc.vadda.manager;

import com.uc.vadda.common.Analytics;

/**
 * Process-wide holder for how the app was opened: a numeric type and a source string. They default
 * to 0 and "", and reset restores those values. reportOpenSource logs the "open_source" event
 * without attaching either value.
 */
public class OpenSourceHolder {
    private static int sourceType = 0;
    private static String source = "";


    public static void setSourceType(int type) {
        sourceType = type;
    }

    public static int getSourceType() {
        return sourceType;
    }

    public static void setSource(String s) {
        source = s;
    }

    public static String getSource() {
        return source;
    }

    public static void reset() {
        sourceType = 0;
        source = "";
    }

    public static void reportOpenSource() {


        Analytics.getInstance().logEvent("open_source");
    }
}
