/*
 * Stand-in for the umlaut insight Core SDK's process helper
 * (com.umlaut.crowd.utils.ProcessUtils): tells whether the running process is the app's main
 * process, that is whether its name equals the package name.
 */
package com.umlaut.crowd.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * @return true when the name of the running process equals the package name of context
     */
    public static boolean processEqualsPackageName(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        // Before API 28, or when the name is unknown: look up this pid among the running processes.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
