package com.torvetia.android.Util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ActivityManagerUtil {
    private ActivityManagerUtil() {
    }

    /**
     * True unless this app's process is in the foreground, that is unless the user sees one of its
     * screens.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This list may be null. Then, or when no process has this package's name, the app counts
        // as in the background.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    // Only IMPORTANCE_FOREGROUND counts. A merely visible process also reads as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
