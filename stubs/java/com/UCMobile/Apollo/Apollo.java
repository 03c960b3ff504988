// Stand-in for the Apollo player SDK (com.UCMobile.Apollo), a proprietary native player that no
// registry serves. It loads no native code; see MediaPlayer for how playback answers.
package com.UCMobile.Apollo;

import android.content.Context;

public class Apollo {

    public static boolean initialize(Context context, int mode) {
        // The native core is absent, so initialization never succeeds.
        return false;
    }

    public static void setLoadLibraryFromAppLibPath(boolean fromAppLibPath) {
    }

    public static void updateAppLibPath(Context context) {
    }
}
