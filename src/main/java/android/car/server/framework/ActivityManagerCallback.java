/*
 * Default answers to activity manager queries that FrameworkManager relays from the proxy. It
 * allows activity starts and resumes, returns 0 for both not-responding queries, and otherwise
 * only logs when activity debugging is on. onFrameworkCallback sends these results back to the
 * proxy and turns booleans into 1 or 0. A subclass set through setAMCallback can override any
 * method to change a decision.
 */
package android.car.server.framework;

import android.car.proxy.CarActivityInfo;
import android.car.server.config.DebugConfig;
import android.content.Intent;
import android.util.Log;

public class ActivityManagerCallback {

    private static final String TAG = "ActivityManagerCallback";

    public boolean activityStarting(Intent intent, String pkg) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "activityStarting intent=" + intent + ", pkg=" + pkg);
        }
        return true;
    }

    /**
     * info is dereferenced when debug logging is on. FrameworkManager always passes a freshly
     * built object here.
     */
    public boolean activityResuming(CarActivityInfo info) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "activityResuming=" + info.activity +", reason=" + info.reason);
        }
        return true;
    }

    public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg,
                              long timeMillis, String stackTrace) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "appCrashed processName=" + processName + ", pid=" + pid);
        }
        // Returns false only for one fixed process name and true for every other name, including
        // null, because equals is called on the literal.
        return !"com.ksd.carcloud".equals(processName);
    }

    public int appEarlyNotResponding(String processName, int pid, String annotation) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "appEarlyNotResponding processName=" + processName + ", pid=" + pid
            + ", annotation=" + annotation);
        }
        return 0;
    }

    public int appNotResponding(String processName, int pid, String processStats) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "appNotResponding processName=" + processName + ", pid=" + pid
                    + ", processStats=" + processStats);
        }
        return 0;
    }

    public void onProcessDied(int pid, int uid, String processName) {
        if (DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "onProcessDied processName=" + processName + ", pid=" + pid
                    + ", uid=" + uid);
        }
    }

    public void onResumedActivityChanged(CarActivityInfo info) {
        // Unlike activityResuming, this method accepts a null info.
        if (info != null && DebugConfig.ACTIVITY_DEBUG) {
            Log.e(TAG, "reportResumedActivityChanged: pkg=" + info.packageName
                    + ", process=" + info.processName
                    + ", activity=" + info.activity
                    + ", taskId=" + info.taskId
                    + ", isHome=" + info.isHomeActivity);
        }
    }
}
