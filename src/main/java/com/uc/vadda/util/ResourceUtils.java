/*
 * Looks up a string resource through the application context, returning an empty string when that
 * context or its resources are null.
 */
package com.uc.vadda.util;

import com.uc.vadda.common.BaseApplication;

public class ResourceUtils {

    public static final String getString(int id) {
        if (BaseApplication.getAppContext() != null && BaseApplication.getAppContext().getResources() != null) {
            return BaseApplication.getAppContext().getResources().getString(id);
        } else {
            return "";
        }
    }
}
