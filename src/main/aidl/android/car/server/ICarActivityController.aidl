package android.car.server;

import android.car.server.ActivityChangedInfo;

interface ICarActivityController {
    boolean activityStarting(in Intent intent, String pkg);
    boolean activityResuming(in ActivityChangedInfo info);
    boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace);
    int appEarlyNotResponding(String processName, int pid, String annotation);
    int appNotResponding(String processName, int pid, String processStats);
    void onProcessDied(int pid, int uid, String processName);
    void onResumedActivityChanged(in ActivityChangedInfo info);
}
