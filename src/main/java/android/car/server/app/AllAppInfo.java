/*
 * Builds and holds the process-wide table of app records for the car service, mapping each
 * AppDefine id to an AppInfo and mapping package names or short component strings back to ids.
 * getInstance returns the single eagerly created instance. init must run once before any lookup;
 * it fills both tables through a fixed sequence of init steps, so a later registration overwrites
 * an earlier one that shares a reverse key. getAppIdFromPackageInfo resolves a package or activity
 * to an id, falling back to a set of third-party source packages taken from a config file plus
 * fixed names. modifyAppComponentName and checkAppEntry retarget a record at runtime and keep the
 * reverse table in step.
 */
package android.car.server.app;

import android.car.app.AppDefine;
import android.car.server.CarServiceMain;
import android.car.server.config.BtConfig;
import android.car.utils.FileUtils;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AllAppInfo {
    private static final String TAG = "Car-AllAppInfo";
    private static final AllAppInfo INSTANCE = new AllAppInfo();
    /**
     * Read once when the class loads; an unset property gives 0, which selects initVideo rather
     * than initVideoV2.
     */
    public static final int VIDEO_APK_VERSION = SystemProperties.getInt("car.video_apk_version", 0);
    public static final boolean USE_VIDEO_APK_2 = VIDEO_APK_VERSION >= 2;
    /**
     * Keyed by AppId. It holds every record, including those with no activity, so getAppInfo finds
     * ids that the reverse table never sees.
     */
    private final SparseArray<AppInfo> mAppInfoTable = new SparseArray<>(20);
    /**
     * Reverse lookup table. The key is the bare package name for records flagged
     * FLAG_REG_BY_PACKAGENAME, otherwise the flattenToShortString form, such as
     * android.car.app.gps/.GpsSelector.
     */
    private final HashMap<String, Integer> mPackageInfoToAppIdTable = new HashMap<>(20);
    /**
     * Packages that getAppIdFromPackageInfo reports as APP_ID_EmptySource when no table key
     * matches; because this is a set, repeated adds are harmless.
     */
    private final HashSet<String> mThirdSourcePackageSet = new HashSet<>();
    private AppInfo mGpsAppInfo = null;
    private AppInfo mNoneAppInfo = null;
    private boolean mInit = false;

    public static AllAppInfo getInstance() {
        return INSTANCE;
    }

    public void init() {
        initAppInfo();
    }

    private AllAppInfo() {
    }

    /**
     * Records with no activity, whether intent-only or built with a null component, go only into
     * the id table. A second record with the same key replaces the earlier id. For example, under
     * video version 2 APP_ID_TV and APP_ID_CMMB both register by the package
     * android.car.app.video_tv, so that package resolves to APP_ID_CMMB.
     */
    private void putAppInfo(AppInfo appInfo) {
        ComponentName activity = appInfo.getActivity();
        if (activity != null) {
            String key = appInfo.isRegByPackageName() ? activity.getPackageName() : activity.flattenToShortString();
            this.mPackageInfoToAppIdTable.put(key, Integer.valueOf(appInfo.AppId));
        }
        this.mAppInfoTable.put(appInfo.AppId, appInfo);
    }

    private void addAppInfoByComponentName(int appId, String componentName, int flags, int notifyID, int enterKey) {
        AppInfo info = makeAppInfo(appId, componentName, flags, notifyID, enterKey);
        putAppInfo(info);
    }

    /**
     * A null name yields a record with no activity and no start intent; a string that
     * unflattenFromString cannot parse gives the same result.
     */
    private AppInfo makeAppInfo(int appId, String componentName, int flags, int notifyID, int enterKey) {
        ComponentName activity = null;
        if (componentName != null) {
            activity = ComponentName.unflattenFromString(componentName);
        }
        return AppInfo.makeAppInfo(appId, null, activity, flags, notifyID, enterKey);
    }

    private void addAppInfoByIntent(int appId, Intent intent, int flags, int notifyID, int enterKey) {
        AppInfo info = AppInfo.makeAppInfo(appId, intent, null, flags, notifyID, enterKey);
        putAppInfo(info);
    }

    /**
     * Returns null for ids that were never registered, such as APP_ID_USB when USE_VIDEO_APK_2 is
     * set, after logging through Log.wtf.
     */
    public AppInfo getAppInfo(int appID) {
        AppInfo appInfo = this.mAppInfoTable.get(appID, null);
        if (appInfo == null) {
            Log.wtf(TAG, "getAppInfo not found the appId=" + appID);
        }
        return appInfo;
    }

    /**
     * Reverse keys are written in this sequence, so a later step wins on a shared key. The fixed
     * Setting package keys and the third-source set are added only after all records exist.
     */
    private void initAppInfo() {
        if (this.mInit) {
            Log.w(TAG, "initCarAppInfo more than once!!");
            return;
        }
        this.mInit = true;
        initHome();
        initNone();
        initGps();
        initSpecial();
        initCanbus();
        initRadio();
        initBt();
        initArmSource();
        if (USE_VIDEO_APK_2) {
            initVideoV2();
        } else {
            initVideo();
        }
        initPhonelink();
        initThirdSource();
        initNormal();
        initPackageToAppId();
        loadOtherSourceConfig();
    }

    private void initHome() {
        // Intent-based record with no activity, so it is reachable only by id and never through
        // getAppIdFromPackageInfo.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        addAppInfoByIntent(AppDefine.APP_ID_Home, intent, 0, 0, 0);
    }

    private void initNone() {
        // Flags 24 are FLAG_NOT_ACTIVITY | FLAG_VIRTUAL. The record is also kept in mNoneAppInfo
        // so getNoneAppInfo can return it.
        this.mNoneAppInfo = makeAppInfo(AppDefine.APP_ID_None, null, 24, -1, 0);
        putAppInfo(this.mNoneAppInfo);
        addAppInfoByComponentName(AppDefine.APP_ID_PowerOff, "android.car.server/.activity.PowerOffActivity", 0, -1, 0);
    }

    private void initGps() {
        // FLAG_CANNOT_DISABLE keeps isDisable false for this record. The record is kept in
        // mGpsAppInfo so getGpsAppPackageName can report its package.
        AppInfo appInfo = makeAppInfo(AppDefine.APP_ID_GPS, "android.car.app.gps/.GpsSelector", AppInfo.FLAG_CANNOT_DISABLE, 6, 0);
        this.mGpsAppInfo = appInfo;
        putAppInfo(appInfo);
        // Flags 768 are FLAG_CANNOT_DISABLE | FLAG_REG_BY_PACKAGENAME, so the bare package
        // android.car.app.gps maps to APP_ID_GpsLoader and wins the first lookup step over the
        // GpsSelector component key.
        addAppInfoByComponentName(AppDefine.APP_ID_GpsLoader, "android.car.app.gps/.GpsMain", 768, 6, 0);
    }

    private void initSpecial() {
        // With a null intent and a null component, the start intent stays null.
        addAppInfoByIntent(AppDefine.APP_ID_Wheel, null, 0, 31, 0);
    }

    private void initCanbus() {
        // These records have no component, so they are reachable only by id.
        addAppInfoByComponentName(AppDefine.APP_ID_CarUsb, null, AppInfo.FLAG_MCU_SOUND_MODE, 49, 162);
        addAppInfoByComponentName(AppDefine.APP_ID_OnStar, null, AppInfo.FLAG_MCU_SOUND_MODE, 48, 163);
    }

    private void initRadio() {
        // Flags 4352 are FLAG_MCU_SOUND_MODE | FLAG_REG_BY_PACKAGENAME, so any activity of this
        // package maps to APP_ID_Radio.
        addAppInfoByComponentName(AppDefine.APP_ID_Radio, "com.navimods.radio/.RadioActivity", 4352, 3, 39);
    }

    private void initBt() {
        // In the split layout BtMusic is the APP_ID_BT entry and BtMain gets its own phone id;
        // otherwise BtMain serves as APP_ID_BT.
        if (BtConfig.BT_AND_BTM_SPLIT) {
            addAppInfoByComponentName(AppDefine.APP_ID_BT, "android.car.app.bt/.BtMusic", AppInfo.FLAG_MCU_SOUND_MODE, 5, 151);
            addAppInfoByComponentName(AppDefine.APP_ID_BT_Phone, "android.car.app.bt/.BtMain", 0, 4, 0);
        } else {
            addAppInfoByComponentName(AppDefine.APP_ID_BT, "android.car.app.bt/.BtMain", AppInfo.FLAG_MCU_SOUND_MODE, 5, 151);
        }
        // The talking screen carries an ITEM_ENTER_WHEN_GPS start item that names BtBackService as
        // a service to start.
        AppInfo appInfo = makeAppInfo(AppDefine.APP_ID_BtTalking, "android.car.app.bt/.BtTalking", 0, 4, 0);
        Intent intent = new Intent();
        intent.setComponent(ComponentName.unflattenFromString("android.car.app.bt/.BtBackService"));
        appInfo.setStartItem(AppInfo.ITEM_ENTER_WHEN_GPS, AppInfo.START_TYPE_SERVICE, intent);
        putAppInfo(appInfo);
    }

    private void initArmSource() {
        // Flags 10264 are FLAG_ALLOW_NON_SOURCE_ENTER | FLAG_ARM_SOUND_MODE | FLAG_VIRTUAL |
        // FLAG_NOT_ACTIVITY. Enter argument -1 makes isEnterBySpecial true.
        addAppInfoByComponentName(AppDefine.APP_ID_EmptySource, null, 10264, -1, -1);
        // Flags 35584 are FLAG_CANNOT_RUN_IN_FAST_BACK | FLAG_ARM_SOUND_MODE | FLAG_CANNOT_DISABLE
        // | FLAG_REG_BY_PACKAGENAME. The ITEM_ENTER_BY_EXIT start item is a broadcast carrying
        // enter_by_exit=true, which makes hasEnterByExit true.
        AppInfo appInfo = makeAppInfo(AppDefine.APP_ID_MUSIC, "android.car.app.media/.MediaMain", 35584, 42, 160);
        Intent intent = new Intent();
        intent.setAction("android.car.action.app.START_APP_MEDIA");
        intent.putExtra("enter_by_exit", true);
        appInfo.setStartItem(AppInfo.ITEM_ENTER_BY_EXIT, AppInfo.START_TYPE_BROADCAST, intent);
        putAppInfo(appInfo);
        // Uses the same flags as the music record, so android.car.app.mp4 is keyed by package.
        addAppInfoByComponentName(AppDefine.APP_ID_MP4, "android.car.app.mp4/.Mp4Main", 35584, 8, 148);
    }

    private void initVideo() {
        // Flags 4098 are FLAG_MCU_SOUND_MODE | FLAG_VIDEO_MODE and lack FLAG_REG_BY_PACKAGENAME,
        // so each Mode activity of the shared package gets its own component key.
        addAppInfoByComponentName(AppDefine.APP_ID_DVD, "android.car.app.video/.ModeDvd", 4098, 12, 35);
        addAppInfoByComponentName(AppDefine.APP_ID_USB, "android.car.app.video/.ModeUsb", 4098, 13, 42);
        addAppInfoByComponentName(AppDefine.APP_ID_AUX, "android.car.app.video/.ModeAux", 4098, 17, 43);
        addAppInfoByComponentName(AppDefine.APP_ID_TV, "android.car.app.video/.ModeTv", 4098, 23, 45);
        addAppInfoByComponentName(AppDefine.APP_ID_DVBT, "android.car.app.video/.ModeDvbt", 4098, 25, 44);
        addAppInfoByComponentName(AppDefine.APP_ID_CMMB, "android.car.app.video/.ModeCmmb", 4098, 24, 46);
        // Flags 12290 are 4098 plus FLAG_ALLOW_NON_SOURCE_ENTER.
        addAppInfoByComponentName(AppDefine.APP_ID_CarOriginal, "android.car.app.video/.ModeCarOriginal", 12290, 58, 0);
        addAppInfoByComponentName(AppDefine.APP_ID_BackCar, "android.car.app.video/.ModeBackCar", AppInfo.FLAG_VIDEO_MODE, 21, 0);
        addAppInfoByComponentName(AppDefine.APP_ID_BackView, "android.car.app.video/.ModeBackView", AppInfo.FLAG_VIDEO_MODE, 18, 48);
        addAppInfoByComponentName(AppDefine.APP_ID_FrontView, "android.car.app.video/.ModeFrontView", AppInfo.FLAG_VIDEO_MODE, 14, 159);
    }

    private void initVideoV2() {
        // Flags 4354 are 4098 plus FLAG_REG_BY_PACKAGENAME, since each mode has its own package
        // here. APP_ID_USB and APP_ID_DVBT get no record in this layout.
        addAppInfoByComponentName(AppDefine.APP_ID_DVD, "android.car.app.video_dvd/.DvdMain", 4354, 12, 35);
        addAppInfoByComponentName(AppDefine.APP_ID_AUX, "android.car.app.video_aux/.AuxMain", 4354, 17, 43);
        addAppInfoByComponentName(AppDefine.APP_ID_TV, "android.car.app.video_tv/.TvMain", 4354, 23, 45);
        addAppInfoByComponentName(AppDefine.APP_ID_CMMB, "android.car.app.video_tv/.TvMain", 4354, 24, 46);
        // Flags 12546 are 12290 plus FLAG_REG_BY_PACKAGENAME.
        addAppInfoByComponentName(AppDefine.APP_ID_CarOriginal, "android.car.app.video_original/.OriginalMain", 12546, 58, 27);
        addAppInfoByComponentName(AppDefine.APP_ID_BackCar, "android.car.app.video_backcar/.BackCarMain", AppInfo.FLAG_VIDEO_MODE, 21, 0);
        addAppInfoByComponentName(AppDefine.APP_ID_BackView, "android.car.app.video_backcar/.BackViewMain", AppInfo.FLAG_VIDEO_MODE, 18, 48);
        addAppInfoByComponentName(AppDefine.APP_ID_FrontView, "android.car.app.video_frontview/.FrontViewMain", AppInfo.FLAG_VIDEO_MODE, 14, 159);
    }

    private void initPhonelink() {
        // Flags 2816 are FLAG_ARM_SOUND_MODE | FLAG_CANNOT_DISABLE | FLAG_REG_BY_PACKAGENAME, with
        // enter argument -1. For the first two ids, AppInfo.isBtmApp makes the sound-mode queries
        // follow BtProxy.isArmBTM instead of these flags.
        addAppInfoByComponentName(AppDefine.APP_ID_SYNC_EC_ANDROID, "net.easyconn/.WelcomeActivity", 2816, 56, -1);
        addAppInfoByComponentName(AppDefine.APP_ID_SYNC_WELINK, "com.wedrive.android.wenet/.DialogActivity", 2816, 56, -1);
        addAppInfoByComponentName(AppDefine.APP_ID_SYNC_ZLINK, "com.zjinnova.zlink/.main.view.SplashActivity", 2816, 56, -1);
        addAppInfoByComponentName(AppDefine.APP_ID_SYNC_AUTOPLAY, "cn.manstep.phonemirrorBox/.MainActivity", 2816, 56, -1);
        addAppInfoByComponentName(AppDefine.APP_ID_SYNC_JLINK, "com.example.carlink.autoplay/.MainActivity", 2816, 56, -1);
    }

    private void initThirdSource() {
        // The first two share one package but register by full component, so each activity
        // resolves to its own id. The third uses flags 2304, which are FLAG_ARM_SOUND_MODE |
        // FLAG_REG_BY_PACKAGENAME.
        addAppInfoByComponentName(AppDefine.APP_ID_DAB_USB, "com.ex.dabplayer.pad/.activity.MainActivity", AppInfo.FLAG_ARM_SOUND_MODE, 7, -1);
        addAppInfoByComponentName(AppDefine.APP_ID_DAB_UART, "com.ex.dabplayer.pad/.ui.MainActivity", AppInfo.FLAG_NEW_ENTER_MODE, 64, 0);
        addAppInfoByComponentName(AppDefine.APP_ID_DAB_Z, "com.zoulou.dab/.activity.MainActivity", 2304, 7, -1);
    }

    private void initNormal() {
        // APP_ID_Other has no component; it is the final fallback of getAppIdFromPackageInfo.
        addAppInfoByComponentName(AppDefine.APP_ID_Other, null, 24, 1, 0);
        // Settings is keyed by package, so every activity of com.android.settings resolves to
        // APP_ID_Setting.
        addAppInfoByComponentName(AppDefine.APP_ID_Setting, "com.android.settings/.Settings", AppInfo.FLAG_REG_BY_PACKAGENAME, 26, 164);
        addAppInfoByComponentName(AppDefine.APP_ID_AudioSetting, "android.car.app.audio_setting/.AudioSetting", 0, 27, 0);
        addAppInfoByComponentName(AppDefine.APP_ID_Update, "android.car.app.update/.UpdateMain", AppInfo.FLAG_REG_BY_PACKAGENAME, 30, 0);
    }

    /**
     * Checks the bare package key first, then activityName, which matches only when given in
     * flattenToShortString form. For example, pkg android.car.app.media returns APP_ID_MUSIC at
     * the first step, and a package matching nothing in either table or the set returns
     * APP_ID_Other.
     */
    public int getAppIdFromPackageInfo(String pkgName, String activityName) {
        Integer appId = this.mPackageInfoToAppIdTable.get(pkgName);
        if (appId != null) {
            return appId.intValue();
        }
        if (!TextUtils.isEmpty(activityName)) {
            appId = this.mPackageInfoToAppIdTable.get(activityName);
        }
        // Known third-party source packages map to the generic music source
        if (appId == null && this.mThirdSourcePackageSet.contains(pkgName)) {
            return AppDefine.APP_ID_EmptySource;
        }
        return appId != null ? appId.intValue() : AppDefine.APP_ID_Other;
    }

    /**
     * Precondition: init must have run, because mGpsAppInfo is assigned only in initGps.
     */
    public static String getGpsAppPackageName() {
        return INSTANCE.mGpsAppInfo.getPackageName();
    }

    public AppInfo getNoneAppInfo() {
        return this.mNoneAppInfo;
    }

    public void dump() {
        // Index i is the position in the SparseArray, which orders entries by ascending AppId; it
        // is not the AppId itself.
        synchronized (this.mAppInfoTable) {
            for (int i = 0; i < this.mAppInfoTable.size(); i++) {
                Log.d(TAG, "dump [" + i + "]" + this.mAppInfoTable.valueAt(i));
            }
        }
    }

    /**
     * Retargets a record and moves its reverse key. It returns early for an empty name, an unknown
     * id, or when both the activity and the flags already match.
     */
    public void modifyAppComponentName(int appId, String componentName, int flags) {
        if (TextUtils.isEmpty(componentName)) {
            return;
        }
        ComponentName comp = ComponentName.unflattenFromString(componentName);
        AppInfo appInfo = getAppInfo(appId);
        if (appInfo == null || (appInfo.isEqualActivity(comp) && flags == appInfo.getFlags())) {
            return;
        }
        // The old key is removed under the old flags, before setFlags runs, because the new flags
        // may switch between package and component registration.
        if (appInfo.isRegByPackageName()) {
            this.mPackageInfoToAppIdTable.remove(appInfo.getPackageName());
        } else {
            this.mPackageInfoToAppIdTable.remove(appInfo.getComponentShortString());
        }
        appInfo.setFlags(flags);
        // From here the new flags decide the key. For example, flags with FLAG_REG_BY_PACKAGENAME
        // and the name a.b/.C register the key a.b.
        if (appInfo.isRegByPackageName()) {
            appInfo.setComponentName(comp);
            String pkg = appInfo.getPackageName();
            if (TextUtils.isEmpty(pkg)) {
                pkg = comp.getPackageName();
            }
            if (!TextUtils.isEmpty(pkg)) {
                this.mPackageInfoToAppIdTable.put(pkg, Integer.valueOf(appInfo.AppId));
                return;
            }
            return;
        }
        // Without package registration the key is the short component string; a name that cannot
        // be parsed leaves it null, and nothing is registered.
        appInfo.setComponentName(comp);
        if (!TextUtils.isEmpty(appInfo.getComponentShortString())) {
            this.mPackageInfoToAppIdTable.put(appInfo.getComponentShortString(), Integer.valueOf(appInfo.AppId));
        }
    }

    public boolean isArmSoundMode(int appId) {
        AppInfo appInfo = getAppInfo(appId);
        return appInfo != null && appInfo.isArmSoundMode();
    }

    /**
     * Public, so entries can be added beyond those loaded during init.
     */
    public void addThirdSourcePackage(String pkg) {
        Log.d(TAG, "addThirdSourcePackage: " + pkg);
        this.mThirdSourcePackageSet.add(pkg);
    }

    private void loadOtherSourceConfig() {
        // Entries from the config file are added first, followed by three fixed package names.
        ArrayList<String> pkgList = new ArrayList<>();
        loadOtherSourceList(pkgList, "/system/ziqi/third_source_pkg.conf");
        for (int i = 0; i < pkgList.size(); i++) {
            addThirdSourcePackage(pkgList.get(i));
        }
        addThirdSourcePackage("com.tencent.qqmusic");
        addThirdSourcePackage("com.edog.car");
        addThirdSourcePackage("cn.kuwo.kwmusiccar");
    }

    private static void loadOtherSourceList(ArrayList<String> list, String filePath) {
        File file = new File(filePath);
        // A missing file only logs; the list is left as passed in.
        if (!file.exists()) {
            Log.e(TAG, "loadOtherSourceList [" + filePath + "] not exist!");
            return;
        }
        try {
            // Each line is trimmed, and blank lines and lines starting with # are skipped. Any
            // exception is logged and swallowed, so init continues.
            String content = FileUtils.readTextFile(file, 0, null);
            for (String itemString : content.split("\n")) {
                String item = itemString.trim();
                if (!TextUtils.isEmpty(item) && !item.startsWith("#")) {
                    list.add(item);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "loadOtherSourceList load [" + filePath + "] fail! msg=" + ex.getMessage());
        }
    }

    private void initPackageToAppId() {
        // These are plain package keys, so these packages resolve to APP_ID_Setting at the first
        // lookup step.
        this.mPackageInfoToAppIdTable.put("android.car.app.car_settings", Integer.valueOf(AppDefine.APP_ID_Setting));
        this.mPackageInfoToAppIdTable.put("android.car.app.factorysetting", Integer.valueOf(AppDefine.APP_ID_Setting));
    }

    /**
     * Re-resolves the main activity of the APP_ID_SYNC_EC_ANDROID package and retargets the record
     * to it with unchanged flags. Those flags include FLAG_REG_BY_PACKAGENAME, so the reverse key
     * stays the package. Any exception is printed and ignored.
     */
    public void checkAppEntry() {
        AppInfo appInfo = getAppInfo(AppDefine.APP_ID_SYNC_EC_ANDROID);
        if (appInfo != null) {
            try {
                String pkg = appInfo.getPackageName();
                ResolveInfo resolveInfo = CarServiceMain.getPackageMainActivity(pkg);
                if (resolveInfo != null) {
                    ComponentName comp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    modifyAppComponentName(appInfo.AppId, comp.flattenToShortString(), appInfo.getFlags());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
