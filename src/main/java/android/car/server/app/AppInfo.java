/*
 * Describes one app or source known to the car service: its id, its type and name from AppDefine,
 * a flag bitmask, a notify id, an enter argument, a launch target and start items keyed by
 * situation. makeAppInfo builds a record by setting these fields and then the target, taken from
 * an intent if one is given and otherwise from a component. Flag queries are single-bit tests on
 * mAppFlag, except that the sound-mode queries for the ids in isBtmApp read BtProxy instead.
 * getIntent hands out a fresh copy of the launch intent on each call.
 */
package android.car.server.app;

import android.car.app.AppDefine;
import android.car.server.bt.BtProxy;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

public class AppInfo {
    /**
     * Single-bit masks combined with | in AllAppInfo; for example, 4352 is FLAG_MCU_SOUND_MODE |
     * FLAG_REG_BY_PACKAGENAME.
     */
    static final int FLAG_ALLOW_NON_SOURCE_ENTER = 8192;
    static final int FLAG_ARM_SOUND_MODE = 2048;
    static final int FLAG_CANNOT_DISABLE = 512;
    static final int FLAG_CANNOT_RUN_IN_FAST_BACK = 32768;
    static final int FLAG_DISABLE = 1;
    static final int FLAG_MCU_SOUND_MODE = 4096;
    static final int FLAG_NEED_MCU_AUDIO_GAIN = 16384;
    static final int FLAG_NEW_ENTER_MODE = 65536;
    static final int FLAG_NOT_ACTIVITY = 8;
    static final int FLAG_REG_BY_PACKAGENAME = 256;
    static final int FLAG_SERVICE = 1024;
    static final int FLAG_THIRDPARTY_APP = 32;
    static final int FLAG_VIDEO_MODE = 2;
    static final int FLAG_VIRTUAL = 16;
    /**
     * Keys into mStartItems.
     */
    public static final int ITEM_ENTER_BY_EXIT = 0;
    public static final int ITEM_ENTER_WHEN_GPS = 1;
    /**
     * Values for StartItem.Type; hasEnterByExit treats START_TYPE_NONE as absent.
     */
    public static final int START_TYPE_ACTIVITY = 1;
    public static final int START_TYPE_BROADCAST = 3;
    public static final int START_TYPE_NONE = 0;
    public static final int START_TYPE_SERVICE = 2;
    static final String TAG = "Car-AppInfo";
    /**
     * Fixed at construction; AppName and mAppType are derived from this id through AppDefine.
     */
    public final int AppId;
    public final String AppName;
    protected int mAppFlag;
    protected int mAppType;
    /**
     * Null for records built from an intent or with no component; mPackageName is then null too.
     */
    protected ComponentName mBaseActivity;
    /**
     * A value of -1 makes isEnterBySpecial true, a positive value makes isEnterByKey true, and 0
     * or any other negative makes both false.
     */
    protected int mEnterArg;
    protected int mNotifyAppID;
    protected String mPackageName;
    protected Intent mStartIntent;
    private final SparseArray<StartItem> mStartItems = new SparseArray<>();

    AppInfo(int appId) {
        this.AppId = appId;
        this.mAppType = AppDefine.getAppType(appId);
        this.AppName = AppDefine.getAppName(appId);
    }

    public int getAppID() {
        return this.AppId;
    }

    public int getAppType() {
        return this.mAppType;
    }

    public int getFlags() {
        return this.mAppFlag;
    }

    public boolean isNone() {
        return AppDefine.isNone(this.AppId);
    }

    public boolean isSource() {
        return AppDefine.isSource(this.AppId);
    }

    public boolean isThirdSource() {
        return AppDefine.isThirdSource(this.AppId);
    }

    public boolean isNormal() {
        return AppDefine.isNormal(this.AppId);
    }

    public boolean isSpecial() {
        return AppDefine.isSpecial(this.AppId);
    }

    public boolean isGps() {
        return AppDefine.isGps(this.AppId);
    }

    public boolean isVideoMode() {
        return (this.mAppFlag & FLAG_VIDEO_MODE) == FLAG_VIDEO_MODE;
    }

    public void setDisable(boolean disable) {
        if (disable) {
            this.mAppFlag |= FLAG_DISABLE;
        } else {
            // -2 is ~FLAG_DISABLE, so this clears only bit 0.
            this.mAppFlag &= -2;
        }
    }

    public boolean isDisable() {
        // FLAG_CANNOT_DISABLE takes precedence; for example, flags 513 report not disabled.
        if (isCannotDisable()) {
            return false;
        }
        return (this.mAppFlag & FLAG_DISABLE) == FLAG_DISABLE;
    }

    public boolean isCannotDisable() {
        return (this.mAppFlag & FLAG_CANNOT_DISABLE) == FLAG_CANNOT_DISABLE;
    }

    public boolean notActivity() {
        return (this.mAppFlag & FLAG_NOT_ACTIVITY) == FLAG_NOT_ACTIVITY;
    }

    public boolean isVirtualMode() {
        return (this.mAppFlag & FLAG_VIRTUAL) == FLAG_VIRTUAL;
    }

    public boolean isService() {
        return (this.mAppFlag & FLAG_SERVICE) == FLAG_SERVICE;
    }

    public boolean isRegByPackageName() {
        return (this.mAppFlag & FLAG_REG_BY_PACKAGENAME) == FLAG_REG_BY_PACKAGENAME;
    }

    public boolean isAllowNonSourceEnter() {
        return (this.mAppFlag & FLAG_ALLOW_NON_SOURCE_ENTER) == FLAG_ALLOW_NON_SOURCE_ENTER;
    }

    public boolean isEqualActivity(ComponentName com) {
        if (com == null || this.mBaseActivity == null) {
            return false;
        }
        return this.mBaseActivity.equals(com);
    }

    public boolean isArmSoundMode() {
        // For the ids in isBtmApp the flag is ignored and the answer comes from BtProxy, so
        // isArmSoundMode and isMcuSoundMode always return opposite values for them.
        if (isBtmApp(this.AppId)) {
            return BtProxy.isArmBTM();
        }
        return (this.mAppFlag & FLAG_ARM_SOUND_MODE) == FLAG_ARM_SOUND_MODE;
    }

    public boolean isMcuSoundMode() {
        if (isBtmApp(this.AppId)) {
            return !BtProxy.isArmBTM();
        }
        return (this.mAppFlag & FLAG_MCU_SOUND_MODE) == FLAG_MCU_SOUND_MODE;
    }

    public boolean isNewEnterMode() {
        return (this.mAppFlag & FLAG_NEW_ENTER_MODE) == FLAG_NEW_ENTER_MODE;
    }

    public boolean isNeedMcuAudioGain() {
        // True for the isBtmApp ids whatever BtProxy reports. APP_ID_CarOriginal is excluded even
        // though AllAppInfo gives it FLAG_MCU_SOUND_MODE. For example, Radio with flags 4352 gives
        // true.
        return (isMcuSoundMode() || isBtmApp(this.AppId)) && this.AppId != AppDefine.APP_ID_CarOriginal;
    }

    public boolean isCannotRunInFastBack() {
        return (this.mAppFlag & FLAG_CANNOT_RUN_IN_FAST_BACK) == FLAG_CANNOT_RUN_IN_FAST_BACK;
    }

    public void setFlags(int flags) {
        this.mAppFlag = flags;
    }

    public int getNotifyAppID() {
        return this.mNotifyAppID;
    }

    public void setNotifyAppID(int notifyAppID) {
        this.mNotifyAppID = notifyAppID;
    }

    public int getEnterArg() {
        return this.mEnterArg;
    }

    public boolean isEnterBySpecial() {
        return this.mEnterArg == -1;
    }

    public boolean isEnterByKey() {
        return this.mEnterArg > 0;
    }

    public void setEnterArg(int key) {
        this.mEnterArg = key;
    }

    public ComponentName getActivity() {
        return this.mBaseActivity;
    }

    public Intent getIntent() {
        // Returns a copy, so callers can add extras without altering the stored intent.
        if (this.mStartIntent != null) {
            return new Intent(this.mStartIntent);
        }
        return null;
    }

    public StartItem getStartItem(int key) {
        // Returns null when no item was set for the key.
        return this.mStartItems.get(key, null);
    }

    public void setStartItem(int key, StartItem item) {
        synchronized (this.mStartItems) {
            // append replaces any existing item under the same key.
            this.mStartItems.append(key, item);
        }
    }

    public void setStartItem(int key, int type, Intent intent) {
        setStartItem(key, new StartItem(type, intent));
    }

    public boolean hasEnterByExit() {
        StartItem item = getStartItem(ITEM_ENTER_BY_EXIT);
        // False when no item exists or when its type is START_TYPE_NONE.
        return !(item == null || item.Type == START_TYPE_NONE);
    }

    public void setComponentName(ComponentName com) {
        // Keeps a clone of com and derives the start intent and the package from it; a null
        // argument clears all three.
        if (com != null) {
            this.mBaseActivity = com.clone();
            this.mStartIntent = new Intent();
            this.mStartIntent.setComponent(com);
            this.mPackageName = com.getPackageName();
            return;
        }
        this.mBaseActivity = null;
        this.mStartIntent = null;
        this.mPackageName = null;
    }

    public void setClassName(String pkgName, String clsName) {
        // A null argument only logs, and the record keeps its previous target.
        if (pkgName != null && clsName != null) {
            ComponentName com = new ComponentName(pkgName, clsName);
            setComponentName(com);
            return;
        }
        Log.e(TAG, "setClassName pkgName or clsName is null!");
    }

    public void setIntent(Intent intent) {
        // Copies the intent but leaves mBaseActivity and mPackageName unchanged, so intent-only
        // records have no package and no reverse key.
        this.mStartIntent = new Intent(intent);
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public String getComponentShortString() {
        if (this.mBaseActivity != null) {
            return this.mBaseActivity.flattenToShortString();
        }
        return null;
    }

    private void setActivityInternal(Intent intent, ComponentName com) {
        // An intent takes priority over a component; with neither, the start intent is cleared.
        if (intent != null) {
            setIntent(intent);
        } else if (intent == null && com != null) {
            setComponentName(com);
        } else {
            this.mStartIntent = null;
        }
    }

    @Override
    public String toString() {
        return "AppInfo AppId=" + this.AppId + ", AppName=" + this.AppName + ", appFlag=" + this.mAppFlag + ", notifyAppID=" + this.mNotifyAppID + ", enterKey=" + this.mEnterArg + ", mStartIntent=" + this.mStartIntent + ", mBaseActivity=" + this.mBaseActivity + ", mPackageName=" + this.mPackageName;
    }

    /**
     * The constructor sets the id-derived fields; then the notify id, enter argument and flags are
     * set, and the target last.
     */
    static AppInfo makeAppInfo(int appID, Intent intent, ComponentName com, int flags, int notifyID, int key) {
        AppInfo appInfo = new AppInfo(appID);
        appInfo.setNotifyAppID(notifyID);
        appInfo.setEnterArg(key);
        appInfo.setFlags(flags);
        appInfo.setActivityInternal(intent, com);
        return appInfo;
    }

    public static boolean isBtmApp(int appId) {
        // Ids whose sound mode follows BtProxy.isArmBTM rather than the flags.
        return appId == AppDefine.APP_ID_BT || appId == AppDefine.APP_ID_SYNC_EC_ANDROID || appId == AppDefine.APP_ID_SYNC_WELINK;
    }

    /**
     * Type holds a START_TYPE_* value. The intent is kept by reference and getIntent returns it
     * uncopied, unlike AppInfo.getIntent.
     */
    public static class StartItem {
        public final int Type;
        Intent mIntent;

        public StartItem(int type, Intent intent) {
            this.Type = type;
            this.mIntent = intent;
        }

        public Intent getIntent() {
            return this.mIntent;
        }
    }

    public static class AppState {
        public int pid;
        public int taskId;

        public AppState() {
            // Defaults to pid 0 and taskId -1.
            this(0, -1);
        }

        public AppState(int _pid, int _taskId) {
            this.pid = _pid;
            this.taskId = _taskId;
        }
    }
}
