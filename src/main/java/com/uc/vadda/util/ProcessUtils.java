/*
 * Identifies which of the app's processes is running, by name: the main process is named after the
 * package, and the others end in ":channel" or ":rainbow". The name of the current pid is resolved
 * once through ActivityManager, falls back to /proc/<pid>/cmdline, and is cached in a static
 * field. Each isXxxProcess check compares against that name and records the kind it matched in the
 * shared processType, so a repeat check for the same kind skips the comparison.
 */
package com.uc.vadda.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.uc.vadda.common.BaseApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessUtils {

    /**
     * Null or empty means not yet resolved. "unknown" is non-empty, so a failed lookup is cached
     * too.
     */
    private static String processName = null;
    /**
     * The last kind a check confirmed. Any failed check resets it to UNKNOWN, so alternating
     * checks for different kinds redo the comparison.
     */
    private static ProcessType processType = ProcessType.UNKNOWN;

    public static String getCurrentProcessName() {
        String processName = ProcessUtils.processName;
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessName(android.os.Process.myPid());
            ProcessUtils.processName = processName;
        }
        return processName;
    }

    public static String getProcessName(int pid) {
        ActivityManager am
                = (ActivityManager) BaseApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for a matching pid and stops at the first hit; needs
        // BaseApplication's app context.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String processName = null;
        if (null != processInfos) {
            for (ActivityManager.RunningAppProcessInfo procInfo : processInfos) {
                if (procInfo.pid == pid) {
                    processName = procInfo.processName;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(processName)) {
            //如果通过Android API获取失败，尝试通过Linux方法获取
            BufferedReader cmdlineReader = null;
            try {
                cmdlineReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream("/proc/" + pid + "/cmdline"), "iso-8859-1"));
                processName = cmdlineReader.readLine();
                if (null != processName) {
                    processName = processName.trim();
                }
            } catch (IOException ignore) {

            } finally {
                if (null != cmdlineReader) {
                    try {
                        cmdlineReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        if (TextUtils.isEmpty(processName)) {
            // The result is never null or empty; callers get "unknown" when both lookups fail.
            processName = "unknown";
        }
        return processName;
    }

    public static boolean isMainProcess() {
        // Starts true so that when processType is already MAIN the answer comes without a lookup.
        boolean ret = true;
        if (ProcessUtils.processType != ProcessType.MAIN) {
            try {
                String currentProcessName = ProcessUtils.getCurrentProcessName();
                if (StringUtils.isEmpty(currentProcessName)) {
                    ret = false;
                } else {
                    // Requires an exact match: "pkg" is main, but "pkg:channel" is not.
                    ret = currentProcessName.equals(BaseApplication.getAppContext().getPackageName());
                }
                ProcessUtils.processType = ret ? ProcessType.MAIN : ProcessType.UNKNOWN;
            } catch (Throwable t) {
                ret = false;
                Log.e("ProcessUtil", Log.getStackTraceString(t));
            }
        }

        return ret;
    }

    public static boolean isChannelProcess() {
        boolean ret = true;
        if (ProcessUtils.processType != ProcessType.CHANNEL) {
            try {

                String currentProcessName = ProcessUtils.getCurrentProcessName();
                if (StringUtils.isEmpty(currentProcessName)) {
                    ret = false;
                } else {
                    ret = currentProcessName.endsWith(":channel");
                }

                ProcessUtils.processType = ret ? ProcessType.CHANNEL : ProcessType.UNKNOWN;
            } catch (Throwable t) {
                ret = false;
                Log.e("ProcessUtil", Log.getStackTraceString(t));
            }
        }

        return ret;
    }

    public static boolean isUploadProcess() {
        boolean ret = true;
        if (ProcessUtils.processType != ProcessType.UPLOAD) {
            try {
                String currentProcessName = ProcessUtils.getCurrentProcessName();
                if (StringUtils.isEmpty(currentProcessName)) {
                    ret = false;
                } else {
                    // Same pattern as isChannelProcess. A match here overwrites a cached MAIN or
                    // CHANNEL kind.
                    ret = currentProcessName.endsWith(":rainbow");
                }

                ProcessUtils.processType = ret ? ProcessType.UPLOAD : ProcessType.UNKNOWN;
            } catch (Throwable t) {
                ret = false;
                Log.e("ProcessUtil", Log.getStackTraceString(t));
            }
        }

        return ret;
    }

    private enum ProcessType {
        MAIN, CHANNEL, UPLOAD, UNKNOWN
    }
}
