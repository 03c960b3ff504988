/*
 * Holds process-wide static state for the Apollo media library. init initializes Apollo and its
 * MediaPlayer globally. ensureInit returns true at once while ready is set; otherwise it checks
 * that every required native library file exists in the apollolibs directory under the storage
 * dir. getSoPath also stores that directory in Global.gApolloSoPath, so each call updates the
 * library's global state.
 */
package com.uc.vadda.mediaplayer.apollo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.UCMobile.Apollo.Apollo;
import com.UCMobile.Apollo.Global;
import com.UCMobile.Apollo.MediaPlayer;
import com.uc.vadda.util.StorageUtil;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApolloInitializer {

    private static final String TAG = ApolloInitializer.class.getSimpleName();

    private static boolean initialized = false;

    public static int initState = 0;

    /**
     * Starts true, so ensureInit skips the file check while the flag stays true; checkNativeLibs
     * sets it true again after a successful check.
     */
    public static boolean ready = true;

    public static void init(final Context context) {
        Apollo.initialize(context, 1);
        MediaPlayer.globalInitialization(context);
    }

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Any Throwable from the check, including Errors, is caught and turned into false.
     */
    public static boolean ensureInit(final Context context) {
        Logger.logObject(TAG, "checkApolloInit");
        if (ready) {
            return true;
        }
        try {
            return checkNativeLibs(context);
        } catch (Throwable e) {
            if (Logger.debugEnabled) {
                e.printStackTrace();
            }
            Logger.logObject(TAG, "checkApolloInit false");
            return false;
        }
    }

    private static boolean checkNativeLibs(final Context context) {
        Logger.logObject(TAG, "isInitialized");
        try {
            final File dir = new File(getSoPath(context));
            // A missing path, a path that is not a directory, or a null listing all fall through
            // to the false result at the end.
            if (!dir.exists() || !dir.isDirectory()) {
                // no directory, need to initialize
            } else {
                final String[] soNames = dir.list();
                if (soNames != null) {
                    // Sorted so each required name can be found by binary search. For example, if
                    // libu3player.so is absent, binarySearch returns a negative insertion point
                    // and the check fails.
                    Arrays.sort(soNames);
                    for (final String l : getRequiredLibs()) {
                        if (Arrays.binarySearch(soNames, l) < 0) {
                            // one of the required native libraries doesn't exist, need to initialize
                            Logger.logObject(TAG, "isInitialized false, Native libs %s not exists! L = " + l);
                            return false;
                        }
                    }
                    // all native libraries exist, initialized
                    Logger.logObject(TAG, "isInitialized true");
                    // Storing success means later ensureInit calls return true without touching
                    // the file system.
                    ready = true;
                    return true;
                }
            }
        } catch (Exception e) {
            if (Logger.debugEnabled) {
                e.printStackTrace();
            }
        }
        Logger.logObject(TAG, "isInitialized false");
        return false;
    }

    public static String getSoPath(Context context) {
        // Appends "apollolibs" and a separator directly to the storage directory string.
        Global.gApolloSoPath = StorageUtil.getStorageDir(context) + "apollolibs" + File.separator;
        return Global.gApolloSoPath;
    }

    private static List<String> getRequiredLibs() {
        List<String> requiredLibs = new ArrayList<>();
        requiredLibs.add("libffmpeg.so");
        requiredLibs.add("libinitHelper.so");
        requiredLibs.add("librotate.so");
        requiredLibs.add("libu3player.so");
        return requiredLibs;
    }

}
