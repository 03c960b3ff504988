/*
 * Builds the overlay folder path: the configured download path, then ".overlay", then a trailing
 * separator.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.File;

import com.uc.vadda.common.AppConfig;

public class PasterPaths {
    public static String getOverlayDirectory() {
        return AppConfig.readValue("gPathDownload") + ".overlay" + File.separator;
    }
}
