/*
 * Tracks which car app is the current source, which app and task are in front, and the pid and
 * task id recorded for each app. It turns enter and exit requests into activity starts, MCU
 * requests and listener calls through AppManager. enterApp and exitApp look up the AppInfo and
 * dispatch on its app type to one enter or exit handler. Virtual-mode apps also report their app
 * mode to the MCU. The enter handlers consult state fed back by onAppResumed and
 * onActivityStartingAllowed, so they don't restart the app already in front or start the same
 * activity twice within 500 ms. The current source is published through DataManager whenever it
 * changes, and resetState returns the tracked fields to their initial values.
 */
package android.car.server.app;

import android.car.app.AppDefine;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.main.MainConfig;
import android.car.server.utils.SystemHelper;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

public final class AppStack {
    static final String TAG = "Car-AppStack";
    private final AppManager mAppManager;
    private final AppSpecial mAppSpecial;
    /**
     * Pid and task id per app id, filled by onAppResumed and cleared by resetState; exitGps reads
     * it to find the GPS task when GPS is not in front.
     */
    private final SparseArray<AppInfo.AppState> mAppStates = new SparseArray<>();
    /**
     * Set once a source or GPS app resumes and cleared only by resetState.
     */
    private boolean mCarSourceHasResumed = false;
    /**
     * Together with the next field, this holds the last app allowed to start an activity and the
     * uptime in ms when that happened; enterSource skips a repeated start of the same app within
     * 500 ms.
     */
    private int mLastActivityStartingAppId = 0;
    private long mLastActivityStartingTime = 0;
    /**
     * Source app last entered on an MCU request, so a later app-side enter of the same app does
     * not send a request back to the MCU.
     */
    private int mMcuSourceApp = 0;
    private int mResumedAppId = 0;
    /**
     * -1 means no task is recorded as resumed.
     */
    private int mResumedTaskId = -1;
    /**
     * Null only after resetState; getSourceApp hides that by returning the none app.
     */
    private AppInfo mSourceApp;

    private final AllAppInfo mAllAppInfo;

    AppStack(AppManager appManager) {
        mAppManager = appManager;
        mAppSpecial = new AppSpecial(mAppManager);
        mAllAppInfo = AllAppInfo.getInstance();
        // Starts from the none app instead of null, which also publishes its id as the current
        // source.
        setCurrentSourceApp(mAllAppInfo.getNoneAppInfo());
    }

    AppInfo getSourceApp() {
        return mSourceApp == null ? mAllAppInfo.getNoneAppInfo() : mSourceApp;
    }

    /**
     * Returns false for unknown or disabled apps, and otherwise whether the type handler reports
     * success; for virtual-mode apps the MCU app-mode report is sent whatever that result is.
     */
    public boolean enterApp(int appId, int startType, String reason) {
        final AppInfo appInfo = mAllAppInfo.getAppInfo(appId);
        if (appInfo == null) {
            Log.d(TAG, "enterApp info is null, return!!!");
            return false;
        } else if (appInfo.isDisable()) {
            Log.d(TAG, "enterApp info is disable, return!!!");
            return false;
        }
        int result = enterAppInternal(appInfo, startType, reason);
        if (appInfo.isVirtualMode()) {
            mAppManager.notifyMcuArmAppMode(appInfo, "enterApp isVirtualMode");
        }
        return result != 0;
    }

    /**
     * After exiting a virtual-mode app, the mode reported to the MCU is that of whatever app is
     * resumed at that moment, not the exited one.
     */
    public void exitApp(int appId, int startType, String reason) {
        final AppInfo appInfo = mAllAppInfo.getAppInfo(appId);
        if (appInfo == null) {
            return;
        }
        exitAppInternal(appInfo, startType, reason);
        if (appInfo.isVirtualMode()) {
            mAppManager.notifyMcuArmAppMode(mAppManager.getAppInfo(getResumedApp()), "exitApp");
        }
    }

    /**
     * Unlike getSourceApp, this reports 0 when no source is set.
     */
    public int getTopSourceApp() {
        if (mSourceApp != null) {
            return mSourceApp.AppId;
        }
        return 0;
    }

    public int getMcuSourceId() {
        return mMcuSourceApp;
    }

    /**
     * Returns 1 on success and 0 otherwise; an app type outside the five handled cases does
     * nothing and yields 0.
     */
    private int enterAppInternal(AppInfo appInfo, int startType, String reason) {
        boolean result = false;
        int appType = appInfo.getAppType();
        // The GPS app entered on an MCU request is handled like a source app
        if (appInfo.getAppID() == AppDefine.APP_ID_GPS && (startType == AppManager.APP_START_McuRequest
                || startType == AppManager.APP_START_McuRequestByExit)) {
            appType = AppDefine.APP_TYPE_SOURCE;
        }
        switch (appType) {
            case AppDefine.APP_TYPE_NONE:
                result = enterNone(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_SOURCE:
                result = enterSource(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_NORMAL:
                result = enterNormal(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_GPS:
                result = enterGps(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_SPECIAL:
                result = enterSpecial(appInfo, startType, reason);
                break;
        }
        return result ? 1 : 0;
    }

    /**
     * Only the power-off app is accepted; it reports a source change from the current source to
     * power-off without changing mSourceApp.
     */
    private boolean enterNone(AppInfo appInfo, int startType, String reason) {
        if (appInfo.AppId != AppDefine.APP_ID_PowerOff) {
            return false;
        }
        mAppManager.onSourceChanged(appInfo, mSourceApp);
        return true;
    }

    private boolean enterSource(AppInfo appInfo, int startType, String reason) {
        final AppInfo lastSource = getSourceApp();
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "enterSource: app=" + appInfo.AppName + ", startType=" + startType
                    + ", reason=" + reason + ", last=" + lastSource.AppName + ", mResumedApp="
                    + AppDefine.getAppName(mResumedAppId));
        }
        // Captured before the MCU request, so the 500 ms check below measures from the moment this
        // enter began.
        long time = SystemClock.uptimeMillis();
        // An MCU-originated enter only records the app; an app-side enter asks the MCU to switch
        // unless the MCU already reported this app as its source.
        if (isMcuRequest(startType)) {
            mMcuSourceApp = appInfo.AppId;
        } else if (mMcuSourceApp != appInfo.AppId) {
            mAppManager.requestMcuEnterApp(appInfo);
        }
        boolean handled = true;
        // Holds the AppInfo's monitor while deciding, starting and recording the source, so two
        // enters of the same app object through this block run one after the other.
        synchronized (appInfo) {
            // The activity is started only when this is not a self-reported app request, the app
            // is not already in front, and it is neither virtual-mode nor activity-less; in every
            // skipped case handled stays true and the app still becomes the source.
            if ((startType != AppManager.APP_START_AppRequest || !"self".equals(reason))
                    && appInfo.AppId != mResumedAppId
                    && !appInfo.isVirtualMode()
                    && !appInfo.notActivity()) {
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "Start source app:" + AppDefine.getAppName(appInfo.getAppID()));
                }
                // Example: onActivityStartingAllowed for this app at uptime 10,000 and an enter at
                // 10,300 gives 300 < 500, so there is no second start; an enter at 10,600 starts
                // it again.
                if (mLastActivityStartingAppId == appInfo.AppId
                        && Math.abs(time - mLastActivityStartingTime) < 500) {
                    Log.e(TAG, "enterApp AppId=" + AppDefine.getAppName(appInfo.AppId)
                            + ", has ActivityStaring, not start...");
                } else {
                    handled = mAppManager.startActivity(appInfo.getIntent(), startType);
                }
            }
            if (handled) {
                setCurrentSourceApp(appInfo);
            }
        }
        // Compared by reference with the source held before this enter, so re-entering the current
        // source sends no change notifications.
        if (appInfo != lastSource) {
            mAppManager.onSourceChanged(appInfo, lastSource);
            mAppManager.notifySourceChange(appInfo, lastSource);
        }
        return handled;
    }

    /**
     * Succeeds only when an activity actually starts; a reason of "self" starts nothing and
     * returns false. The audio setting app goes through startActivityNoUser and the others through
     * startActivity.
     */
    private boolean enterNormal(AppInfo appInfo, int startType, String reason) {
        if (!"self".equals(reason)) {
            if (appInfo.AppId == AppDefine.APP_ID_AudioSetting) {
                if (mAppManager.startActivityNoUser(appInfo.getIntent(), startType)) {
                    return true;
                }
            } else {
                if (mAppManager.startActivity(appInfo.getIntent(), startType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * GPS-type apps always start through startActivityNoUser, and the result is that call's return
     * value.
     */
    private boolean enterGps(AppInfo appInfo, int startType, String reason) {
        Log.d(TAG, "enterGps: appInfo=" + appInfo);
        if (mAppManager.startActivityNoUser(appInfo.getIntent(), startType)) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether an incoming call uses the floating start item, given the app in front. On
     * Android P and later, a multi-window flag from DataManager forces true. The Bluetooth apps
     * themselves give false, GPS, BackCar, BackView, FrontView and sync apps give true, and any
     * other app follows MainConfig.BT_TALK_ALL_FLOAT.
     */
    private boolean needShowFloatBtTalking(int appId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isInMultiWindowMode = DataManager.getInstance().getBoolean("state.bt.is_in_multi_window_mode", false);
            if (isInMultiWindowMode) {
                return true;
            }
        }

        if (appId == AppDefine.APP_ID_BT || appId == AppDefine.APP_ID_BT_Phone || appId == AppDefine.APP_ID_BtTalking) {
            return false;
        }

        return (appId == AppDefine.APP_ID_GPS
                || appId == AppDefine.APP_ID_BackCar
                || appId == AppDefine.APP_ID_BackView
                || appId == AppDefine.APP_ID_FrontView
                || AppDefine.isSyncApp(appId)) ? true : MainConfig.BT_TALK_ALL_FLOAT;
    }

    /**
     * Returns true only for the wheel app; every other special app returns false even when it was
     * started or notified, so enterApp reports false for it.
     */
    private boolean enterSpecial(AppInfo appInfo, int startType, String reason) {
        if (appInfo.AppId == AppDefine.APP_ID_Wheel) {
            mAppSpecial.enterWheel();
            return true;
        }
        //原车模式、倒车、360等
        if (mAppManager.mCuspOriginalMain.isEnableCarOriginal() &&
                (appInfo.AppId == AppDefine.APP_ID_BackCar || appInfo.AppId == AppDefine.APP_ID_BackView)) {
            // With the original-car mode on, back car and back view are handed to
            // mCuspOriginalMain and no activity is started; the MCU is asked to switch only on an
            // app-side request and only when the app is not already in front.
            mAppManager.notifyEnterApp(appInfo);
            if (!isMcuRequest(startType)) {
                if (mResumedAppId != appInfo.AppId) {
                    mAppManager.requestMcuEnterApp(appInfo);
                }
            }

            if (appInfo.AppId == AppDefine.APP_ID_BackCar) {
                mAppManager.mCuspOriginalMain.enterBackCar();
            } else if (appInfo.AppId == AppDefine.APP_ID_BackView) {
                mAppManager.mCuspOriginalMain.enterBackView();
            }
            return false;
        }
        switch (appInfo.AppId) {
            case AppDefine.APP_ID_BackCar:
            case AppDefine.APP_ID_BackView:
            case AppDefine.APP_ID_FrontView:
                // While the fast camera is running nothing happens: no notification, no MCU
                // request and no activity start.
                if (!SystemHelper.isFastCameraRun()) {
                    boolean isBackCar = appInfo.AppId == AppDefine.APP_ID_BackCar;
                    boolean notInBackCar = !mAppManager.mMainInfo.isInBackCar();
                    // A BackView or FrontView enter from the app side while back car is active is
                    // not announced; MCU requests and BackCar itself always are.
                    if (isMcuRequest(startType) || isBackCar || notInBackCar) {
                        mAppManager.notifyEnterApp(appInfo);
                    }
                    if (!isMcuRequest(startType)) {
                        mAppManager.requestMcuEnterApp(appInfo);
                    }
                    // With reason "self" only the notification and the MCU request apply.
                    if (!"self".equals(reason)) {
                        mAppManager.startActivity(appInfo.getIntent(), startType);
                    }
                }
                break;
            case AppDefine.APP_ID_BtTalking:
                mAppManager.notifyEnterApp(appInfo);
                // The float item is used only when the front app calls for it and this app defines
                // ITEM_ENTER_WHEN_GPS; otherwise the full activity starts unless the reason is
                // "self".
                AppInfo.StartItem startItem = appInfo.getStartItem(AppInfo.ITEM_ENTER_WHEN_GPS);
                if (needShowFloatBtTalking(mResumedAppId) && startItem != null) {
                    mAppManager.startItem(startItem, startType);
                } else if (!"self".equals(reason)) {
                    mAppManager.startActivity(appInfo.getIntent(), startType);
                }
                break;
        }
        return false;
    }

    /**
     * Dispatches on the stored app type only, so, unlike enter, the GPS app on an MCU request is
     * not treated as a source; the return value is always 0.
     */
    private int exitAppInternal(AppInfo appInfo, int startType, String reason) {
        switch (appInfo.getAppType()) {
            case AppDefine.APP_TYPE_NONE:
                exitNone(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_SOURCE:
                exitSource(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_NORMAL:
                exitNormal(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_GPS:
                exitGps(appInfo, startType, reason);
                break;
            case AppDefine.APP_TYPE_SPECIAL:
                exitSpecial(appInfo, startType, reason);
                break;
        }
        return 0;
    }

    /**
     * An app other than power-off is only moved to the back, and only if it is the resumed app;
     * power-off reports a change from power-off back to the current source.
     */
    private void exitNone(AppInfo info, int startType, String reason) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "exitNone: app=" + info.AppName + ", startType=" + startType + ", reason="
                    + reason + ", curSource=" + AppDefine.getAppName(getTopSourceApp())
                    + ", mResumedApp=" + AppDefine.getAppName(mResumedAppId));
        }
        if (info.AppId != AppDefine.APP_ID_PowerOff) {
            if (info.AppId == mResumedAppId) {
                mAppManager.moveTaskToBack(mResumedTaskId);
            }
            return;
        }
        mAppManager.onSourceChanged(mSourceApp, info);
    }


    /**
     * Leaving a source only asks the MCU to exit it; mSourceApp and mMcuSourceApp stay unchanged
     * here.
     */
    private void exitSource(AppInfo appInfo, int startType, String reason) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "exitSource: app=" + appInfo.AppName + ", startType=" + startType
                    + ", reason=" + reason + ", curSource=" + getSourceApp().AppName + ", mResumedApp="
                    + AppDefine.getAppName(mResumedAppId));
        }
        mAppManager.requestMcuExitApp(appInfo);
    }

    /**
     * Has no effect unless the app is the one in front.
     */
    private void exitNormal(AppInfo appInfo, int startType, String reason) {
        if (appInfo.AppId == mResumedAppId) {
            mAppManager.moveTaskToBack(mResumedTaskId);
        }
    }

    /**
     * Prefers the live resumed task when GPS is in front, else the task id last recorded for GPS;
     * with neither, nothing is moved.
     */
    private void exitGps(AppInfo appInfo, int startType, String reason) {
        int taskId = -1;
        if (mResumedAppId == AppDefine.APP_ID_GPS) {
            taskId = mResumedTaskId;
        } else {
            AppInfo.AppState state = mAppStates.get(AppDefine.APP_ID_GPS, null);
            if (state != null) {
                taskId = state.taskId;
            }
        }
        if (taskId != -1) {
            mAppManager.moveTaskToBack(taskId);
        }
    }

    private void exitSpecial(AppInfo appInfo, int startType, String reason) {
        if (appInfo.AppId == AppDefine.APP_ID_Wheel) {
            mAppSpecial.exitWheel();
        } else if (appInfo.AppId == AppDefine.APP_ID_BackCar
                || appInfo.AppId == AppDefine.APP_ID_FrontView) {
            SystemHelper.isFastCameraRun();
        }
        // Camera apps and the Bluetooth talking app notify listeners of the exit; the wheel gets
        // no notification.
        switch (appInfo.AppId) {
            case AppDefine.APP_ID_BackCar:
            case AppDefine.APP_ID_BackView:
            case AppDefine.APP_ID_FrontView:
            case AppDefine.APP_ID_BtTalking:
                mAppManager.notifyExitApp(appInfo);
                break;
        }
    }

    /**
     * Stamps the app and the uptime that enterSource compares against to suppress a duplicate
     * start.
     */
    public void onActivityStartingAllowed(int appId) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onActivityStartingAllowed: app=" + AppDefine.getAppName(appId));
        }
        mLastActivityStartingAppId = appId;
        mLastActivityStartingTime = SystemClock.uptimeMillis();
    }

    /**
     * The task id is stored first, so a taskId of -1 clears it but leaves mResumedAppId and the
     * state map as they were.
     */
    void onAppResumed(int appId, int taskId, int pid) {
        mResumedTaskId = taskId;
        if (taskId == -1) return;

        mResumedAppId = appId;
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onAppResumed: app=" + AppDefine.getAppName(appId) + ", pid=" + pid
                    + ", taskId=" + taskId);
        }
        AppInfo.AppState state = mAppStates.get(appId, null);
        // An existing entry for the same task keeps the pid and task id from the first resume.
        // append stores it back under the same key.
        if (state == null || state.taskId != taskId) {
            state = new AppInfo.AppState(pid, taskId);
        }

        mAppStates.append(appId, state);

        // Remember that a car source has resumed and report the app mode to the MCU
        AppInfo appInfo = mAllAppInfo.getAppInfo(appId);
        if (appInfo != null) {
            // Latches once; later resumes never clear it.
            if (!mCarSourceHasResumed && (appInfo.isSource() || appInfo.isGps())) {
                setCarSourceHasResumed(true);
            }
            mAppManager.notifyMcuArmAppMode(appInfo, "onAppResumed");
        }
    }

    int getResumedApp() {
        return mResumedAppId;
    }

    int getResumedTaskId() {
        return mResumedTaskId;
    }

    public boolean isCarSourceHasResumed() {
        return mCarSourceHasResumed;
    }

    public AppInfo.AppState getAppState(int appId) {
        return mAppStates.get(appId, null);
    }

    /**
     * Clearing the source publishes 0 through DataManager, and getSourceApp then returns the none
     * app again.
     */
    public void resetState() {
        setCarSourceHasResumed(false);
        mMcuSourceApp = 0;
        mAppStates.clear();
        setCurrentSourceApp(null);
        mResumedAppId = 0;
        mResumedTaskId = -1;
        mLastActivityStartingAppId = 0;
        mLastActivityStartingTime = 0;
    }

    private void setCarSourceHasResumed(boolean resumed) {
        Log.e(TAG, "setCarSourceHasResumed resumed=" + resumed);
        mCarSourceHasResumed = resumed;
    }

    /**
     * Publishes only on a reference change, so setting the same source again does not write to
     * DataManager; null is published as 0.
     */
    private void setCurrentSourceApp(AppInfo appInfo) {
        if (mSourceApp != appInfo) {
            mSourceApp = appInfo;
            DataManager.getInstance().setInt("state.app.cur_source",
                    mSourceApp != null ? mSourceApp.AppId : 0, 0, "app_changed");
        }
    }

    /**
     * Both MCU start types count, including the one sent on exit.
     */
    private boolean isMcuRequest(int startType) {
        return startType == AppManager.APP_START_McuRequest || startType == AppManager.APP_START_McuRequestByExit;
    }
}
