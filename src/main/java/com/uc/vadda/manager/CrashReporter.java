/*
 * Installs a process-wide uncaught-exception handler that writes one text file per Java crash into
 * crash/ under the gPathLog folder, then passes the crash on. Later, reportStats compares a stored
 * clean-exit flag at the start of a new run, and uploadLogs turns each waiting file into an
 * analytics event and deletes it. Both find files only when gPathLog is set.
 */
package com.uc.vadda.manager;

import android.util.Log;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.SharedPrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps a record of each crash in the log folder (crash/), with whether the app was in the
 * foreground, and reports the records and the last run's exit through Analytics.
 */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();
    private static final String KEY_CLEAN_EXIT = "crash_last_exit_clean";

    /** Set once the app has finished its start; only then are records uploaded. */
    public boolean initialized;
    /**
     * volatile because setForeground runs on one thread while a crash may be recorded on any
     * other.
     */
    private volatile boolean foreground;
    private boolean installed;

    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Installs the crash handler. There is no native crash library in this build, so only Java
     * crashes are recorded.
     */
    public synchronized void installCrashHandler() {
        // Without this guard a second call would wrap the handler again and every crash would be
        // written twice.
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Saved before the previous handler runs, since that handler may end the process.
                saveRecord(thread, ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /** The last activity went away: the run ended without a crash. */
    public void reportExit() {
        SharedPrefsHelper.putBoolean(KEY_CLEAN_EXIT, true);
    }

    /** Reports how the previous run ended and how many crash records wait, then starts a new run. */
    public void reportStats(boolean crashed) {
        // Reads true when the last run ended through reportExit or nothing was ever stored, false
        // when the run ended without it. Example: reportStats stores false, the app crashes, and
        // the next reportStats logs clean_exit 0.
        boolean cleanExit = SharedPrefsHelper.getBoolean(KEY_CLEAN_EXIT, true);
        Analytics.getInstance().logEvent("crash_stats", "crashed", crashed ? 1 : 0,
                "clean_exit", cleanExit ? 1 : 0, "pending", records().length);
        // Cleared for this run; only a later reportExit sets it again.
        SharedPrefsHelper.putBoolean(KEY_CLEAN_EXIT, false);
    }

    /** Sends each crash record as an analytics event and deletes it. */
    public void uploadLogs() {
        if (!initialized) {
            return;
        }
        for (File record : records()) {
            try {
                FileInputStream in = new FileInputStream(record);
                // The whole file is read in one call into a buffer of its length; a negative count
                // from read gives an empty string.
                byte[] buf = new byte[(int) record.length()];
                int n = in.read(buf);
                in.close();
                Analytics.getInstance().logEvent("app_crash", "log", new String(buf, 0, Math.max(n, 0), "UTF-8"));
            } catch (IOException ignored) {
            }
            // Deleted even when reading failed, so a record is sent at most once.
            record.delete();
        }
    }

    private File crashDir() {
        String dir = AppConfig.readValue("gPathLog");
        return dir == null ? null : new File(dir, "crash");
    }

    private File[] records() {
        File dir = crashDir();
        File[] files = dir == null ? null : dir.listFiles();
        // An empty array stands for no folder configured, no folder on disk, or a failed listing.
        return files == null ? new File[0] : files;
    }

    private void saveRecord(Thread thread, Throwable ex) {
        File dir = crashDir();
        if (dir == null) {
            return;
        }
        try {
            dir.mkdirs();
            // Named by the current time in milliseconds, so each crash writes a new file.
            FileWriter out = new FileWriter(new File(dir, System.currentTimeMillis() + ".log"));
            // The first line holds the thread name and the foreground flag; the stack trace
            // follows.
            out.write("thread=" + thread.getName() + " foreground=" + foreground + "\n" + Log.getStackTraceString(ex));
            out.close();
        } catch (IOException ignored) {
        }
    }
}
