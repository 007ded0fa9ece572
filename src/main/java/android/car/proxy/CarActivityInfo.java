/*
 * Carries the details of one activity across a Bundle. toBundle writes every field under a fixed
 * key, and fromBundle reads them back, so both ends must agree on the key strings.
 */
package android.car.proxy;

import android.os.Bundle;

public class CarActivityInfo {

    private static final String ARG_PKG_NAME = "pkg_name";
    private static final String ARG_ACTIVITY = "activity";
    private static final String ARG_PROCESS_NAME = "process_name";
    /**
     * Only the pid key comes from CarProxyDefine; the other keys are local literals that must stay
     * equal to the matching CarProxyDefine values.
     */
    private static final String ARG_PID = CarProxyDefine.ARG_PID;
    private static final String ARG_TASK_ID = "task_id";
    private static final String ARG_IS_HOME = "is_home";
    private static final String ARG_REASON = "reason";

    public String packageName;
    public String activity;
    public String processName;
    public int pid = 0;
    public int taskId = -1;
    public boolean isHomeActivity = false;
    public String reason;

    public void fromBundle(Bundle arg) {
        // A null bundle leaves every field unchanged.
        if (arg == null) return;
        packageName = arg.getString(ARG_PKG_NAME);
        activity = arg.getString(ARG_ACTIVITY);
        processName = arg.getString(ARG_PROCESS_NAME);
        // A missing pid reads as 0, the Bundle default, which matches the field's initial value; a
        // missing task id reads as -1 below, which also matches.
        pid = arg.getInt(ARG_PID);
        taskId = arg.getInt(ARG_TASK_ID, -1);
        isHomeActivity = arg.getBoolean(ARG_IS_HOME, false);
        reason = arg.getString(ARG_REASON);
    }

    public void toBundle(Bundle arg) {
        if (arg == null) return;
        arg.putString(ARG_PKG_NAME, packageName);
        arg.putString(ARG_ACTIVITY, activity);
        arg.putString(ARG_PROCESS_NAME, processName);
        arg.putInt(ARG_PID, pid);
        arg.putInt(ARG_TASK_ID, taskId);
        arg.putBoolean(ARG_IS_HOME, isHomeActivity);
        arg.putString(ARG_REASON, reason);
    }
}
