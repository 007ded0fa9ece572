/*
 * Tracks which car app or MCU source is in front and keeps the Android side and the MCU in step.
 * Framework callbacks (activity starting, resumed activity changed, process died) and EventHub
 * events lead to enterApp and exitApp, which hand the app state to AppStack. Requests that need
 * the MCU go out through one command sender, used through several sender interfaces. Activity
 * starts are checked against update, power, back-car and BT-call state before they are allowed. A
 * one-time boot sync, gated by tryBootSync, waits for boot, unlock, boot-animation, fast-back and
 * MCU readiness flags; until it has run, MCU app reports are only recorded, and then they are
 * replayed.
 */
package android.car.server.app;

import android.car.app.AppDefine;
import android.car.define.DeviceDefine;
import android.car.proxy.CarActivityInfo;
import android.car.server.CarServiceMain;
import android.car.server.R;
import android.car.server.ServerBean;
import android.car.server.app.patch.AppManagerPatch;
import android.car.server.app.patch.Car360Patch;
import android.car.server.bt.BtProxy;
import android.car.server.callback.CallbackManager;
import android.car.server.car_original.cusp.CuspOriginalMain;
import android.car.server.config.BtConfig;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.eventhub.EventSender;
import android.car.server.framework.ActivityManagerCallback;
import android.car.server.main.Global;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.car.server.mcu.McuDefine;
import android.car.server.mcu.sender.FrontBackViewSender;
import android.car.server.mcu.sender.GpsSender;
import android.car.server.mcu.sender.KeySender;
import android.car.server.mcu.sender.MachineStateSender;
import android.car.server.mcu.sender.ModeSyncSender;
import android.car.server.mcu.sender.SysMainSender;
import android.car.server.mcu.sender.WheelSender;
import android.car.server.phone_link.EcHelper;
import android.car.server.phone_link.JlinkHelper;
import android.car.server.phone_link.PhoneLinkHelper;
import android.car.server.power.CarPowerManager;
import android.car.server.thirdpart.DabHelper;
import android.car.server.ui.GlobalToast;
import android.car.server.utils.AudioHelper;
import android.car.server.utils.HandlerThreadHelper;
import android.car.server.utils.NaviSoundConfig;
import android.car.server.utils.SystemHelper;
import android.car.server.video_in.VideoInHelper;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AppManager implements ServerBean {

    /**
     * Reason codes passed to enterApp and exitApp and on to AppStack. onMcuAppChanged maps the MCU
     * enter codes 2, 3 and 4 to McuRequestState, McuRequestByExit and McuRequestStateByExit, and
     * any other code to McuRequest. GpsStartFail and AudioSettingStartFail mark a retry, so
     * enterApp does not retry again.
     */
    public static final int APP_START_Auto = 0;
    public static final int APP_START_AppRequest = 1;
    public static final int APP_START_PanelButton = 2;
    public static final int APP_START_McuRequest = 3;
    public static final int APP_START_McuRequestByExit = 4;
    public static final int APP_START_McuRequestState = 5;
    public static final int APP_START_McuRequestStateByExit = 6;
    public static final int APP_START_Timeout = 7;
    public static final int APP_START_BtCallOn = 8;
    public static final int APP_START_BtCallOff = 9;
    public static final int APP_START_CarBackOn = 10;
    public static final int APP_START_CarBackOff = 11;
    public static final int APP_START_GpsStartFail = 12;
    public static final int APP_START_AudioSettingStartFail = 13;

    /**
     * Static guard that makes the constructor throw if a second instance is built in the same
     * process; nothing in this class clears it, so onDestroy does not allow a new instance.
     */
    private static boolean INSTANCE_INIT;

    /**
     * Message codes handled by H. The fast-back and system-state checks remove any pending copy
     * before posting, so each has at most one polling chain.
     */
    private static final int MSG_CHECK_FAST_BACK = 10;
    private static final int MSG_CHECK_SYSTEM_STATE = 11;
    private static final int MSG_FIRST_ACTIVITY_STARTING = 12;
    private static final int MSG_MCU_SEND_SOURCE = 13;
    private static final int MSG_POWER_ON_AUTO_ENTER_GPS = 14;

    private static final String TAG = "Car-AppManager";

    /**
     * Read once, when the class loads, from a persistent property that defaults to true; when
     * false, the focus listener still stores the gain and sends the event but skips all channel
     * switching and the empty-source fallback.
     */
    static final boolean ENABLE_MCU_SOURCE_AUDIO_FOCUS = SystemProperties.getBoolean("persist.car.mcu_audio_focus", true);

	// pop float window
    private final List<String> mFloatPackages = new ArrayList<String>();

    /**
     * Holds the resumed app, its task, the top source, the MCU source id and the per-app states
     * that the methods here query; it gets this manager as its owner.
     */
    private final AppStack mAppStack = new AppStack(this);

    //记录当前已经通知mcu的ArmApp
    private int mNotifiedMcuAppId = -1;
    /**
     * Pid and uid of the last resumed navigation activity, passed to NaviSoundConfig in
     * onResumedActivityChanged and set to 0 by resetAllState.
     */
    private int mGpsAppPid;
    private int mGpsAppUid;

    /**
     * Last resumed package and activity; requestMcuModeAudioGain reads them with
     * mCurrAudioFocusPackage to skip the gain request in one EC case.
     */
    private String mLastResumePackageName;
    private String mLastResumeActivity;
    /**
     * Set from EVENT_SYSTEM_AUDIO_FOCUS_CHANGED only when arg1 is 1; other values keep the
     * previous holder.
     */
    private String mCurrAudioFocusPackage;

    //Mcu Info
    private int mMcuSource = 0;
    /**
     * MCU state recorded before mHasSyncMcuApp is set; syncMcuBootAppState replays it and
     * resetAllState clears it.
     */
    private boolean mMcuEnterGps;
    private boolean mMcuBackCar;
    private boolean mMcuBackView;
    private boolean mMcuFrontView;

    //FastBack
    private boolean mFastBack = true;

    //Start Activity
    private boolean mActivityStarting;

    //boot
    private boolean mPropBootCompleted;
    /**
     * Readiness inputs for tryBootSync. Each flag is set once by its own handler, and repeated
     * events are ignored. mBootCompleted is also seeded in onCreate from the car.boot_completed
     * property that onBootCompleted writes, so a service that restarts after boot starts with it
     * set.
     */
    private boolean mBootCompleted;
    /**
     * Set only by onSystemUserUnlocked, which checkSystemState calls on N and later and
     * EVENT_SYSTEM_USER_UNLOCKED calls on any level.
     */
    private boolean mSystemUserUnlocked;
    private boolean mBootAnimExit;

    /**
     * Set when the MCU first reports entering a source before the sync; tryBootSync accepts it in
     * place of MCU data init being complete.
     */
    private boolean mMcuSendSource;

    /**
     * Guards mHasSyncMcuApp and the pre-sync recording in onMcuAppChanged. An MCU report is either
     * recorded before syncMcuBootAppState reads the fields, or applied to the stack after the sync
     * has finished.
     */
    private final Object mSyncMcuAppLock = new Object();
    private boolean mHasSyncMcuApp = false;
    /**
     * Latches on the first activity start that is not settings, so MSG_FIRST_ACTIVITY_STARTING is
     * scheduled only once per process.
     */
    private boolean mHasBeenActivityStarting = false;
    /**
     * Last app id sent to the MCU and its elapsedRealtime time. requestMcuEnterApp uses them to
     * drop repeats within 1000 ms, and the focus listener uses them to keep a recent request from
     * being followed by the empty source. enterApp clears the id once that app is entered.
     */
    private int mLastRequestMcuEnterApp = 0;
    private long mLastRequestMcuEnterAppTime = 0;
    /**
     * -1 means no switch is pending; EVENT_MCU_SWITCH_VIDEO sets it, and the next resume with a
     * non-zero app id uses it and clears it.
     */
    private int mMcuSwitchAppId = -1; //mcu切换的视频源
    /**
     * uptimeMillis of the last MCU updater launch; launches closer together than 10000 ms are
     * dropped.
     */
    private long mLastStartMcuUpdateTime = 0;
    private long mLastStartCanbusUpdateTime = 0;
    /**
     * A source and a GPS start refused during back car, started again by
     * reEnterDeniedAppsInBackCar when back car ends. A later denied source overwrites an earlier
     * one, so only the last one returns.
     */
    private int mDeniedInBackCarSource = 0; //倒车时被拒绝进入的源
    private boolean mDeniedInBackCarGps = false;
    /**
     * Component of the last resumed normal, other or empty-source app; a home resume or any other
     * id clears it. enterPowerOffState copies it into mPowerOffNormalOrOtherComponent, and the
     * boot sync may start that package again.
     */
    private ComponentName mResumedNormalOrOtherComponent = null;
    private ComponentName mPowerOffNormalOrOtherComponent = null;
    /**
     * Package of the last home activity, whose adj patch is moved whenever the home package
     * changes.
     */
    private String mLatestHomePackage = null;

    // Patch
    private AppManagerPatch mAppManagerPatch;
    /**
     * Shared global state (power, ACC, ARM, back car, views, fast back, BT call, audio gain, boot
     * and MCU init) that this class both reads and writes.
     */
    final GlobalValue.MainInfo mMainInfo;
    final CuspOriginalMain mCuspOriginalMain;

    // mcu senders
    private final SysMainSender mMainSender;
    /**
     * All six sender fields point to the one object returned by getCmdSender, cast to each
     * interface in turn in the constructor; a missing interface fails there with
     * ClassCastException.
     */
    private final KeySender mKeySender;
    private final MachineStateSender mMachineStateSender;
    private final ModeSyncSender mModeSyncSender;
    private final FrontBackViewSender mFrontBackViewSender;
    private final WheelSender mWheelSender;
    private final GpsSender mGpsSender;

    private final Context mContext;
    /**
     * Handler on the CarAppHandler thread started in the constructor; delayed checks, polling and
     * the deferred start of denied apps run on it.
     */
    private final H mHandler;
    private final CallbackManager mCallbackManager;
    private final AllAppInfo mAllAppInfo;
    private final DataManager mDataManager;

    //数据监听
    private final String[] mDataFilter = {
            "data.set.gps_app",
            "data.set.system.car_usb_app",
            "data.set.system.car_onstar_app",
            "data.factory.app.",
            "data.factory.tv_type",
            "data.factory.app.audio_setting_entry",
    };

    /**
     * Applies changes to the filtered keys. The GPS key goes through setGpsApp, and the USB,
     * audio-setting and onstar keys remap that app's component with flag 0. Every key, including
     * the factory prefixes, is then passed to mAppCheckHelper.
     */
    private final DataManager.IDataObserver mDataObserver = new DataManager.IDataObserver() {
        @Override
        public void onDataChange(String key, Object value, String pkg, int flags) {
            // A null key cannot match any case and is dropped before it reaches the helper.
            if (key == null) {
                return;
            }
            switch (key) {
                case "data.set.gps_app":
                    setGpsApp((String) value);
                    break;
                case "data.set.system.car_usb_app":
                    setAppInfo(AppDefine.APP_ID_CarUsb, (String) value, 0);
                    break;
                case "data.factory.app.audio_setting_entry":
                    setAppInfo(AppDefine.APP_ID_AudioSetting, (String) value, 0);
                    break;
                case "data.set.system.car_onstar_app":
                    setAppInfo(AppDefine.APP_ID_OnStar, (String) value, 0);
                    break;
            }
            mAppCheckHelper.onDataChange(key, value, pkg, flags);
        }
    };

    /**
     * Framework hooks. activityStarting returns the allow decision to the framework, resume
     * changes update AppStack and MCU sync, and a process death may ask the MCU to leave the
     * current source.
     */
    private ActivityManagerCallback mAMCallback = new ActivityManagerCallback() {
        @Override
        public boolean activityStarting(Intent intent, String pkg) {
            return onActivityStarting(intent, pkg);
        }

        @Override
        public void onResumedActivityChanged(CarActivityInfo activityInfo) {
            AppManager.this.onResumedActivityChanged(activityInfo.taskId,
                    activityInfo.pid,
                    activityInfo.packageName,
                    activityInfo.activity,
                    activityInfo.isHomeActivity);
        }

        @Override
        public void onProcessDied(int pid, int uid, String processName) {
            // Calls the base class first, then runs this manager's handling of the death.
            super.onProcessDied(pid, uid, processName);
            AppManager.this.onProcessDied(pid, uid, processName);
        }
    };
    /**
     * Created in onCreate, after initData and after the data observer is registered.
     */
    private AppCheckHelper mAppCheckHelper;

    /**
     * Blocking sleep in ms placed between successive starts in syncMcuBootAppState; it is also the
     * GPS delay there unless the MCU source is EC Android.
     */
    private final long SYNC_APP_DELAY = 500;

    /**
     * Builds the fixed parts. The singleton guard runs first, the sender casts need the MCU core
     * to exist already, and the handler thread starts here, so mHandler can be used before
     * onCreate runs.
     */
    public AppManager() {
        Log.e(TAG, "Constructor...");
        if (INSTANCE_INIT) {
            throw new RuntimeException(TAG + " INSTANCE already init!");
        }
        INSTANCE_INIT = true;
        mContext = Global.getContext();
        mCallbackManager = CarServiceMain.getCallbackManager();
        mMainSender = CarServiceMain.getMcuCore().getCmdSender();
        mKeySender = (KeySender) mMainSender;
        mMachineStateSender = (MachineStateSender) mKeySender;
        mModeSyncSender = (ModeSyncSender) mMachineStateSender;
        mFrontBackViewSender = (FrontBackViewSender) mModeSyncSender;
        mWheelSender = (WheelSender) mFrontBackViewSender;
        mGpsSender = (GpsSender) mWheelSender;
        mAllAppInfo = AllAppInfo.getInstance();
        // Loads the app table before anything maps package names to app ids.
        mAllAppInfo.init();
        if (DebugConfig.MCU_DEBUG) {
            mAllAppInfo.dump();
        }
        mDataManager = DataManager.getInstance();
        mMainInfo = GlobalValue.getMainInfo();
        mCuspOriginalMain = new CuspOriginalMain(mDataManager, mContext);
        mCar360Patch = Car360Patch.getInstance();
        // From here on the framework can call activityStarting and the resume and death hooks on
        // this instance.
        CarServiceMain.getFrameworkManager().setAMCallback(mAMCallback);
        HandlerThread thread = HandlerThreadHelper.makeHandlerThread("CarAppHandler");
        thread.start();
        mHandler = new H(thread.getLooper());
        // Packages whose resume turns the launcher float flag on in notifyFloatLauncher; any other
        // package turns it off.
        mFloatPackages.add("android.car.app.floatwindow");
        mFloatPackages.add("android.car.app.media");
        mFloatPackages.add("android.car.app.mp4");
        mFloatPackages.add("android.car.app.bt");
        mFloatPackages.add("com.navimods.radio");
        mFloatPackages.add("android.car.app.video");
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");
        // Events are subscribed before the stored data loads, so the boot and MCU events that
        // follow onCreate reach the receiver.
        EventHub.registerEventListener(mEventReceiver);
        mAppManagerPatch = CarServiceMain.getAppManagerPatch();
        // Stored component settings are applied once, directly, before the observer is added, so
        // startup values do not depend on a change notification.
        initData();
        //原车
        mCuspOriginalMain.init();
        //Observer Datas
        mDataManager.addDataObserver("AppManager", mDataObserver, mDataFilter);
        mAppCheckHelper = new AppCheckHelper();
        // Passing false only records the current fast-camera state; no 100 ms polling is started.
        // If the camera has already stopped, onExitFastBack runs here and clears mFastBack.
        checkFastBack(false);
        mAppCheckHelper.checkAppPackageEnable();
        // Reads back the value that onBootCompleted writes, so a restarted service keeps the boot
        // flag even though no new boot event will arrive.
        mBootCompleted = ((SystemProperties.getInt("car.boot_completed", 0))) > 0;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy...");
        EventHub.unregisterEventListener(mEventReceiver);
        // quitSafely lets messages that are already due run and drops delayed ones, such as
        // pending fast-back polls or the power-on GPS entry.
        mHandler.getLooper().quitSafely();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("AppStack:");
        pw.println("  currentSource=" + AppDefine.getAppName(getCurrentSource()));
        pw.println("  mMcuSourceApp=" + AppDefine.getAppName(mAppStack.getMcuSourceId()));
        pw.println("  mResumedAppId=" + AppDefine.getAppName(mAppStack.getResumedApp()));
        pw.println("  mResumedTaskId=" + mAppStack.getResumedTaskId());
        pw.println("AppManager:");
        pw.println("  mLastResumePackageName=" + mLastResumePackageName);
        pw.println("  mLastResumeActivity=" + mLastResumeActivity);
        pw.println("  mCurrAudioFocusPackage=" + mCurrAudioFocusPackage);
        pw.println("  mMcuSource=" + AppDefine.getAppName(mMcuSource));
        pw.println("  mMcuEnterGps=" + mMcuEnterGps);
        pw.println("  mMcuBackCar=" + mMcuBackCar);
        pw.println("  mMcuBackView=" + mMcuBackView);
        pw.println("  mMcuFrontView=" + mMcuFrontView);
        pw.println("  mFastBack=" + mFastBack);
        pw.println("  mActivityStarting=" + mActivityStarting);
        pw.println("  mBootCompleted=" + mBootCompleted);
        pw.println("  mPropBootCompleted=" + mPropBootCompleted);
        pw.println("  mSystemUserUnlocked=" + mSystemUserUnlocked);
        pw.println("  mBootAnimExit=" + mBootAnimExit);
        pw.println("  mMcuSendSource=" + mMcuSendSource);
        pw.println("  mHasSyncMcuApp=" + mHasSyncMcuApp);
        pw.println("  mHasBeenActivityStarting=" + mHasBeenActivityStarting);
        pw.println("  mLastRequestMcuEnterApp=" + mLastRequestMcuEnterApp);
        pw.println("  mLastRequestMcuEnterAppTime=" + mLastRequestMcuEnterAppTime);
        pw.println("  mMcuSwitchAppId=" + mMcuSwitchAppId);
        pw.println("  mDeniedInBackCarSource=" + mDeniedInBackCarSource);
        pw.println("  mDeniedInBackCarGps=" + mDeniedInBackCarGps);
        pw.println("  mLatestHomePackage=" + mLatestHomePackage);
        pw.println("  mGpsAppPid=" + mGpsAppPid);
        pw.println("  mGpsAppUid=" + mGpsAppUid);
    }

    private void initData() {
        // A null or empty GPS value is ignored by setGpsApp; the other three values are passed to
        // modifyAppComponentName as read, with flag 0.
        setGpsApp(mDataManager.getString("data.set.gps_app", null));
        setAppInfo(AppDefine.APP_ID_CarUsb, mDataManager.getString("data.set.system.car_usb_app", null), 0);
        setAppInfo(AppDefine.APP_ID_OnStar, mDataManager.getString("data.set.system.car_onstar_app", null), 0);
        setAppInfo(AppDefine.APP_ID_AudioSetting, mDataManager.getString("data.factory.app.audio_setting_entry", null), 0);
    }

    /**
     * Routes EventHub events to handlers. EVENT_ALL_SERVER_BEAN_CREATED starts the system-state
     * polling that sets the boot flags, and the MCU events carry app id and enter code in arg1 and
     * arg2.
     */
    private EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event event) {
            switch (event.what) {
                case EVENT_ALL_SERVER_BEAN_CREATED:
                    startCheckSystemState();
                    break;
                case EVENT_MCU_DATA_INIT_STATE: {
                    // arg1 is non-zero when MCU data init is complete.
                    onMcuDataInitState(event.arg1 != 0);
                    break;
                }
                case EVENT_MCU_ARM_OK_ACK:
                    onMcuArmOkAck();
                    break;
                case EVENT_MCU_APP_CHANGED: {
                    // arg1 is the MCU app id and arg2 the enter code, where 0 means exit.
                    onMcuAppChanged(event.arg1, event.arg2);
                    break;
                }
                case EVENT_REQUEST_ENTER_APP:
                    enterApp(event.arg1, event.arg2, (String) event.obj);
                    break;
                case EVENT_REQUEST_EXIT_APP:
                    exitApp(event.arg1, event.arg2, (String) event.obj);
                    break;
                case EVENT_MCU_SWITCH_VIDEO:
                    setMcuSwitchVideoApp(event.arg1);
                    break;
                case EVENT_MCU_APP_MODE_ABLE:
                    onAppModeEnable(event.arg1, event.arg2 != 0);
                    break;
                case EVENT_REQUEST_START_MCU_UPDATE:
                    startMcuUpdate();
                    break;
                case EVENT_REQUEST_START_CANBUS_UPDATE:
                    startCanbusUpdate();
                    break;
                case EVENT_CANNOT_ENTER_APP: {
                    broadcastAppCannotEnter(event.arg1, event.arg2);
                    break;
                }
                case EVENT_BOOT_COMPLETED:
                    onBootCompleted();
                    break;
                case EVENT_PROP_BOOT_COMPLETED:
                    onPropBootCompleted();
                    break;
                case EVENT_SYSTEM_USER_UNLOCKED:
                    onSystemUserUnlocked();
                    break;
                case EVENT_ON_CALLBACK_DIED: {
                    onCallbackDied((CallbackManager.CallbackInfo) event.obj);
                    break;
                }
                case EVENT_ON_CALLBACK_UNREGISTER: {
                    onCallbackUnregister((CallbackManager.CallbackInfo) event.obj);
                    break;
                }
                case EVENT_SHOW_OR_HIDE_NAVI: {
                    showOrHideNavi();
                    break;
                }
                case EVENT_SYSTEM_AUDIO_FOCUS_CHANGED: {
                    String pkg = (String) event.obj;
                    if (event.arg1 == 1) {
                        mCurrAudioFocusPackage = pkg;
                    }
                    break;
                }
            }
            // Passes every event to the base receiver after the handling here.
            super.onEvent(event);
        }
    };

    /**
     * Run once from onSystemUserUnlocked; app entries and activity enable states are checked again
     * only after the user is unlocked.
     */
    private void onUserUnlocked() {
        mAllAppInfo.checkAppEntry();
        mAppCheckHelper.checkAppActivityEnable();
    }

    /**
     * Runs the polling and delayed boot steps on the handler thread.
     */
    final class H extends Handler {
        public H(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_FAST_BACK:
                    //检测是否fastBack
                    checkFastBack(true);
                    break;
                case MSG_CHECK_SYSTEM_STATE:
                    checkSystemState();
                    break;
                case MSG_FIRST_ACTIVITY_STARTING: {
                    onFirstActivityStarting();
                    break;
                }

                case MSG_MCU_SEND_SOURCE:
                    // Lets the first MCU source report open the boot gate from the handler thread
                    // instead of the reporting thread.
                    tryBootSync();
                    break;

                case MSG_POWER_ON_AUTO_ENTER_GPS:
                    doPowerOnAutoEnterGps();
                    break;
            }
        }
    }

    /**
     * A null callback is ignored; the handling is chosen by protocol version.
     */
    private void onCallbackDied(CallbackManager.CallbackInfo callback) {
        if (callback == null) {
            return;
        }
        if (mMainInfo.isProtocolAfter11()) {
            onCallbackDiedNew(callback);
        } else {
            onCallbackDiedOld(callback);
        }
    }

    private void onCallbackUnregister(CallbackManager.CallbackInfo callback) {

    }

    private void onCallbackDiedOld(CallbackManager.CallbackInfo callback) {
        // On the old protocol, the death of the callback named Video exits front view, and the
        // death of the callback named Radio while radio is the current source moves the MCU to the
        // empty source.
        if (mMainInfo.isInFrontView()
                && TextUtils.equals(callback.getName(), "Video")) {
            //前摄像头应用未启动退出前摄像头模式
            mFrontBackViewSender.requestExitFrontView();
        }

        //收音机界面被回收后, 自动回收收音机源
        if (getCurrentSource() == AppDefine.APP_ID_Radio
                && TextUtils.equals(callback.getName(), "Radio")) {
            requestMcuEnterAppByAppId(AppDefine.APP_ID_EmptySource);
        }
    }

    private void onCallbackDiedNew(CallbackManager.CallbackInfo callback) {

    }

    /**
     * The flag is set once; later events only log.
     */
    private void onPropBootCompleted() {
        Log.d(TAG, "syncMcuApp onPropBootCompleted...");
        if (!mPropBootCompleted) {
            mPropBootCompleted = true;
            tryBootSync();
        }
    }

    private void onBootCompleted() {
        Log.d(TAG, "syncMcuApp onBootCompleted...");
        // The property is written before the guard, so it is written on every event, while the
        // sync retry runs only the first time.
        SystemProperties.set("car.boot_completed", String.valueOf(1));
        if (!mBootCompleted) {
            mBootCompleted = true;
            tryBootSync();
        }
    }

    /**
     * The first unlock retries the boot gate, checks app entries and broadcasts
     * CAR_BOOT_COMPLETED; repeat calls from polling or events do nothing.
     */
    private void onSystemUserUnlocked() {
        Log.d(TAG, "syncMcuApp onSystemUserUnlocked...");
        if (!mSystemUserUnlocked) {
            mSystemUserUnlocked = true;
            tryBootSync();
            onUserUnlocked();
            broadcastCarBootCompleted();
        }

    }

    private void broadcastCarBootCompleted() {
        // Sent with FLAG_INCLUDE_STOPPED_PACKAGES so receivers in packages that have never run
        // also get it.
        Intent intent = new Intent("android.car.action.CAR_BOOT_COMPLETED");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(0x01000000/*Intent.FLAG_RECEIVER_FOREGROUND*/);
        // Broadcast failures are only logged, so the unlock path still completes.
        try {
            SystemHelper.sendBroadcast(mContext, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False for ids with no app info, as well as for non-video apps.
     */
    boolean isVideoMode(int appID) {
        AppInfo appinfo = mAllAppInfo.getAppInfo(appID);
        return appinfo != null && appinfo.isVideoMode();
    }

    /**
     * Sources and the three camera views are states the MCU owns; doCheckActivityStarting asks the
     * MCU to enter them before their UI is allowed.
     */
    private boolean isMcuMode(int appID) {
        // 源或倒车/后视/前视
        return AppDefine.isSource(appID) ||
                appID == AppDefine.APP_ID_BackCar ||
                appID == AppDefine.APP_ID_FrontView ||
                appID == AppDefine.APP_ID_BackView;
    }

    /**
     * The looked-up info is passed on as it is; requestMcuEnterApp reads its fields straight away,
     * so the id must be in the app table.
     */
    private void requestMcuEnterAppByAppId(int appID) {
        AppInfo appInfo = getAppInfo(appID);
        requestMcuEnterApp(appInfo);
    }

    /**
     * Sends one MCU enter request, choosing the message by enter mode and protocol. Special-entry
     * apps send the empty source, a sync app or a third source. Key-entry and new-mode apps send
     * their enter key, except sources on protocol after 11, which use requestEnterApp. An app with
     * none of these modes sends nothing and leaves the debounce fields unchanged.
     */
    void requestMcuEnterApp(AppInfo appInfo) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "requestMcuToApp:" + appInfo.AppName + ", mLastRequestMcuEnterApp=" +
                    AppDefine.getAppName(mLastRequestMcuEnterApp));
        }
        long now = SystemClock.elapsedRealtime();
        long timeSpan = now - mLastRequestMcuEnterAppTime;
        // With ALLOW_UI_FIRST, a repeat of the same id within 1000 ms is dropped. Example: a
        // request for id X at 5000 ms, then X again at 5800 gives a span of 800 and is dropped,
        // while X at 6200 gives 1200 and is sent.
        timeSpan = Math.abs(timeSpan);
        if (MainConfig.ALLOW_UI_FIRST) {
            //相同源,短时间内不做操作
            if (appInfo.AppId == mLastRequestMcuEnterApp) {
                if (timeSpan <= 1000) {
                    return;
                }
            }
        }
        if (appInfo.isEnterBySpecial()) {
            switch (appInfo.AppId) {
                case AppDefine.APP_ID_EmptySource:
                    if (mMainInfo.isProtocolAfter11()) {
                        mMachineStateSender.requestEnterApp(AppDefine.APP_ID_EmptySource, 0, 0);
                    } else {
                        mMainSender.enterEmptySource();
                    }
                    break;
                default:
                    if (AppDefine.isSyncApp(appInfo.AppId)) {
                        // The sync index is the offset from APP_ID_SYNC_BEGIN, and the audio
                        // channel depends on whether BT runs on the ARM module. The new protocol
                        // sends the base id plus the index; the old one sends the index alone.
                        int sync = appInfo.AppId - AppDefine.APP_ID_SYNC_BEGIN;
                        int audioChannel = BtProxy.isArmBTM() ? AppDefine.SYNC_AUDIO_CHANNEL_ARM_BT :
                                AppDefine.SYNC_AUDIO_CHANNEL_BT;
                        if (mMainInfo.isProtocolAfter11()) {
                            mMachineStateSender.requestEnterApp(AppDefine.APP_ID_SYNC_BEGIN, sync, audioChannel);
                        } else {
                            mModeSyncSender.enterSyncApp(sync, audioChannel);
                        }
                    } else if (appInfo.isThirdSource()) {
                        if (mMainInfo.isProtocolAfter11()) {
                            // The new protocol sends the base third-source id plus the offset; the
                            // old one sends the full app id.
                            mMachineStateSender.requestEnterApp(AppDefine.APP_ID_THIRD_SOURCE_BEGIN,
                                    appInfo.AppId - AppDefine.APP_ID_THIRD_SOURCE_BEGIN, 0);
                        } else {
                            mMainSender.enterThirdSource(appInfo.AppId);
                        }
                    }
            }
            // The debounce fields are recorded only after a special-entry request has been sent.
            mLastRequestMcuEnterAppTime = now;
            mLastRequestMcuEnterApp = appInfo.AppId;
        } else if (appInfo.isEnterByKey() || appInfo.isNewEnterMode()) {
            Log.d(TAG, "requestMcuEnterApp: " + appInfo.getEnterArg() + "   " +
                    appInfo.getPackageName());
            mLastRequestMcuEnterAppTime = now;
            mLastRequestMcuEnterApp = appInfo.AppId;
            if (mMainInfo.isProtocolAfter11() && appInfo.isSource()) {
                mMachineStateSender.requestEnterApp(appInfo.AppId, 0, 0);
            } else {
                mKeySender.sendKey(appInfo.getEnterArg());
            }
        }
    }

    /**
     * Only sync apps and sources send an exit; for a source, requestExitApp is used whatever the
     * protocol version, and other apps send nothing.
     */
    public void requestMcuExitApp(AppInfo appInfo) {
        final int AppId = appInfo.AppId;
        if (AppDefine.isSyncApp(AppId)) {
            int sync = AppId - AppDefine.APP_ID_SYNC_BEGIN;
            int audioChannel = BtProxy.isArmBTM() ? AppDefine.SYNC_AUDIO_CHANNEL_ARM_BT : AppDefine.SYNC_AUDIO_CHANNEL_BT;
            if (mMainInfo.isProtocolAfter11()) {
                mMachineStateSender.requestExitApp(AppDefine.APP_ID_SYNC_BEGIN, sync, audioChannel);
            } else {
                mModeSyncSender.exitSyncApp(sync, audioChannel);
            }
        } else if (AppDefine.isSource(AppId)) {
            mMachineStateSender.requestExitApp(AppId, 0, 0);
        }
    }

    /**
     * Asks AppStack to enter the app unless ARM is off. If a GPS entry fails, the GPS setting goes
     * back to the default selector and entry is tried once more with GpsStartFail; that reason
     * stops any further retry. A failed audio-setting entry shows a toast. Back-car side effects
     * run even when ARM is off or the stack refuses.
     */
    public void enterApp(int appID, int reason, String pkg) {
        Log.d(TAG, "enterApp:" + AppDefine.getAppName(appID) + ", reason=" + pkg);
        // Clearing the debounce id means the next MCU request for this app is not dropped by the
        // 1000 ms check.
        if (mLastRequestMcuEnterApp == appID) {
            mLastRequestMcuEnterApp = 0;
        }
        if (!mMainInfo.isArmOff() && !mAppStack.enterApp(appID, reason, pkg)) {
            if (appID == AppDefine.APP_ID_GPS && reason != APP_START_GpsStartFail) {
                Log.e(TAG, "enterApp enter gps fail!");
                restoreGpsApp();
                enterApp(appID, APP_START_GpsStartFail, pkg);
            }
            if (appID == AppDefine.APP_ID_AudioSetting &&
                    reason != APP_START_AudioSettingStartFail) {
                Log.e(TAG, "enterApp enter audioSetting fail!");
                Toast.makeText(mContext, R.string.app_not_found, Toast.LENGTH_SHORT).show();
            }
        }
        if (appID == AppDefine.APP_ID_BackCar) {
            // Runs after the stack call, so the power flags and the back-car event follow the
            // attempt whether or not it succeeded.
            onEnterBackCar();
        }
    }

    /**
     * The stack exit is skipped while ARM is off, but the back-car cleanup still runs.
     */
    public void exitApp(int appID, int reason, String pkg) {
        if (!mMainInfo.isArmOff()) {
            mAppStack.exitApp(appID, reason, pkg);
        }
        if (appID == AppDefine.APP_ID_BackCar) {
            onExitBackCar();
        }
    }

    private void onEnterBackCar() {
        Log.d(TAG, "onEnterBackCar...");
        // If the fast camera is already running, the fast-back flag is set and the backlight blink
        // is skipped. Otherwise, with BACKCAR_CLOSE_BACKLIGHT, the temp-off flag is set now and
        // cleared after 1000 ms. The back-car power flag follows after 500 ms.
        boolean enterByFastBack = SystemHelper.isFastCameraRun();
        if (enterByFastBack) {
            Log.e(TAG, "onEnterBackCar isFastCameraRun=true... ");
            mMainInfo.setInFastback(true);
        }
        if (MainConfig.BACKCAR_CLOSE_BACKLIGHT && !enterByFastBack) {
            EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR_TEMP_OFF, true);
            EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR_TEMP_OFF, false, 1000);
        }
        EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR, true, 500);
        EventHub.sendEvent(EventCode.EVENT_BACK_CAR_STATE, 1, 0);
        EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
    }

    private void onExitBackCar() {
        Log.d(TAG, "onExitBackCar... mMainInfo.isFastback()=" + mMainInfo.isInFastback());
        boolean needEnterSource = false;
        // needEnterSource is true after fast back, or when no car source has resumed. In that case
        // a current source that is video-mode or cannot run in fast back is entered again with
        // McuRequestState. An active BT call takes priority and brings back the talking screen
        // instead.
        boolean isFastBack = mMainInfo.isInFastback();
        if (isFastBack) {
            mMainInfo.setInFastback(false);
            needEnterSource = true;
        }
        needEnterSource |= !isCarSourceHasResumed();
        Log.e(TAG, "onExitBackCar needEnterSource=" + needEnterSource);
        if (MainConfig.BACKCAR_CLOSE_BACKLIGHT && !isFastBack) {
            EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR_TEMP_OFF, true);
            EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR_TEMP_OFF, false, 1000);
        }
        // Cleared at once, while entry sets it with a 500 ms delay.
        EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BACKCAR, false, 0); //立即关闭
        if (mMainInfo.isInBtTel()) {
            enterApp(AppDefine.APP_ID_BtTalking, APP_START_CarBackOff, "CarBackOff");
        } else if (needEnterSource) {
            int source = getCurrentSource();
            if (source != 0 && source != AppDefine.APP_ID_EmptySource) {
                AppInfo appInfo = getAppInfo(source);
                if (appInfo != null) {
                    if (appInfo.isVideoMode() || appInfo.isCannotRunInFastBack()) {
                        enterApp(source, APP_START_McuRequestState, "CarBackOff");
                    }
                }
            }
        }
        // Denied apps come back only after the source or call screen has been chosen, and the
        // back-car state event goes out after that.
        reEnterDeniedAppsInBackCar();
        EventHub.sendEvent(EventCode.EVENT_BACK_CAR_STATE, 0, 0);
        EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
    }

    /**
     * Tells the MCU which ARM app is on screen, once per app. Nothing is sent for the app last
     * announced, for apps whose notify id is -1, before the boot sync has run, or while power is
     * off. mNotifiedMcuAppId changes only when a message is sent; power-off and resetAllState
     * reset it to -1 so the next announcement goes out.
     */
    void notifyMcuArmAppMode(AppInfo appInfo, String pkg) {
        if (appInfo == null) {
            return;
        }
        if (mNotifiedMcuAppId == appInfo.AppId) {
            return; //避免重复发送
        }
        int notifyAppId = appInfo.getNotifyAppID();
        boolean shouldNotify = (notifyAppId != -1);
        shouldNotify = shouldNotify && mHasSyncMcuApp;
        shouldNotify = shouldNotify && mMainInfo.isPowerOn();
        Log.d(TAG, "notifyMcuArmAppMode:" + appInfo.AppName
                + ", need=" + shouldNotify + ", reason=" + pkg);
        if (!shouldNotify) {
            return;
        }
        mNotifiedMcuAppId = appInfo.AppId;
        // The UI notice goes first, then the mode notice with the video-mode flag, both using the
        // notify id rather than the app id.
        mMainSender.notifyArmUI(notifyAppId);
        boolean isVideoMode = appInfo.isVideoMode();
        mMainSender.notifyEnterMode(isVideoMode, notifyAppId);
    }

    void notifyMcuEnterWheel() {
        mWheelSender.enterWheel();
    }

    void notifyMcuExitWheel() {
        mWheelSender.exitWheel();
    }

    /**
     * A disabled app is later refused by doCheckActivityStarting with the no-device toast. DVD
     * always broadcasts its state as a sticky intent, even when no app info exists for it.
     */
    public void onAppModeEnable(int app, boolean enable) {
        AppInfo appInfo = mAllAppInfo.getAppInfo(app);
        if (appInfo != null) {
            appInfo.setDisable(!enable);
        }
        if (app == AppDefine.APP_ID_DVD) {
            broadcastDvdEnable(enable);
        }
    }

    private void broadcastDvdEnable(boolean enable) {
        Intent intent = new Intent("android.car.action.DVD_ENABLE");
        intent.putExtra("arg_boolean", enable);
        SystemHelper.sendStickyBroadcast(mContext, intent);
    }

    private void restoreGpsApp() {
        Log.e(TAG, "restoreGpsApp...");
        // Resets the stored GPS component to the default selector before enterApp retries the GPS
        // entry.
        mDataManager.setString("data.set.gps_app",
                "android.car.app.gps/.GpsSelector", DataManager.FLAG_FROM_CLIENT, "");
    }

    /**
     * Empty input is ignored. The flag is 768 when the new component's package differs from the
     * default selector's, and 0 otherwise, including when either string fails to parse. The value
     * is copied into Settings.Global, the adj patch -1 moves from the old GPS package to the new
     * one, and the GPS app info is remapped.
     */
    private void setGpsApp(String component) {
        if (TextUtils.isEmpty(component)) {
            return;
        }
        ComponentName defaultGps = ComponentName.unflattenFromString("android.car.app.gps/.GpsSelector");
        ComponentName currentGps = ComponentName.unflattenFromString(component);
        int flag;
        if (defaultGps != null
                && currentGps != null
                && !TextUtils.equals(defaultGps.getPackageName(), currentGps.getPackageName())) {
            flag = 768;
        } else {
            flag = 0;
        }
        Settings.Global.putString(mContext.getContentResolver(), "data.set.gps_app", component);
        // The old package is read before modifyAppComponentName runs below; in the other order the
        // new package's patch would be the one removed.
        AppInfo appInfo = mAllAppInfo.getAppInfo(AppDefine.APP_ID_GPS);
        String pkg = null;
        if (appInfo != null) {
            pkg = appInfo.getPackageName();
        }
        if (!TextUtils.isEmpty(pkg)) {
            CarServiceMain.getFrameworkManager().removePackageAdjPatch(pkg);
        }
        if (currentGps != null) {
            CarServiceMain.getFrameworkManager()
                          .setPackageAdjPatch(currentGps.getPackageName(), -1);
        }
        mAllAppInfo.modifyAppComponentName(AppDefine.APP_ID_GPS, component, flag);
    }

    public void setAppInfo(int app, String component, int flag) {
        mAllAppInfo.modifyAppComponentName(app, component, flag);
    }

    /**
     * Adds new-task, reset-if-needed and from-background flags to the caller's intent and starts
     * it through SystemHelper. Only ActivityNotFoundException becomes false; other exceptions
     * reach the caller.
     */
    boolean startActivity(Intent intent, int userId) {
        if (intent == null) {
            return false;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_FROM_BACKGROUND);
            SystemHelper.startActivity(mContext, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Returns false when the package has no resolvable main activity; otherwise the result is
     * startActivity's.
     */
    boolean startPackageMainActivity(String packageName) {
        ResolveInfo info = CarServiceMain.getPackageMainActivity(packageName);
        if (info != null && info.activityInfo != null) {
            Intent intent = new Intent();
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            return startActivity(intent, 0);
        }
        return false;
    }

    /**
     * Same flags as startActivity, but it starts through the service Context directly and turns
     * every exception into false.
     */
    boolean startActivityNoUser(Intent intent, int userId) {
        if (intent == null) {
            return false;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_FROM_BACKGROUND);
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public void startService(Intent intent) {
        SystemHelper.startService(mContext, intent);
    }

    //监控mResumedAppId,必要时可以更新McuSource
    public void onResumedActivityChanged(
            int taskId,
            int pid,
            String packageName,
            String activity,
            boolean isHomeActivity) {

        // A null package is the home screen, with app id 0, which skips the source and back-car
        // handling below. A home activity maps to APP_ID_Home. Anything else maps through
        // getAppIdFromPackageInfo and falls back to APP_ID_Other when it is not found.
        boolean isHomeScreen = (packageName == null);
        //packageName为空时无法识别应用
        int appID;
        if (isHomeScreen) {
            appID = 0;
        } else if (isHomeActivity) {
            appID = AppDefine.APP_ID_Home;
            mResumedNormalOrOtherComponent = null;
        } else {
            ComponentName component = new ComponentName(packageName, activity);
            appID = getAppIdFromPackageInfo(component.getPackageName(), component.flattenToShortString());
            if (appID == 0) {
                appID = AppDefine.APP_ID_Other;
            }
            // Only normal apps, other apps and the empty source keep a component that can be
            // restored after power-off.
            if (AppDefine.isNormal(appID) ||
                    appID == AppDefine.APP_ID_EmptySource) {
                mResumedNormalOrOtherComponent = component;
            } else {
                mResumedNormalOrOtherComponent = null;
            }
        }
        // When the home package changes, the adj patch moves from the old home package to the new
        // one with value 1, and the new name is published with FLAG_FORCE_NOTIFY so observers hear
        // it even if the stored value is the same.
        if (isHomeActivity && !TextUtils.equals(mLatestHomePackage, packageName)) {
            if (!TextUtils.isEmpty(mLatestHomePackage)) {
                CarServiceMain.getFrameworkManager().removePackageAdjPatch(mLatestHomePackage);
            }
            mLatestHomePackage = packageName;
            if (!TextUtils.isEmpty(mLatestHomePackage)) {
                CarServiceMain.getFrameworkManager().setPackageAdjPatch(mLatestHomePackage, 1);
                mDataManager.setString("state.app.latest_home_package",
                        packageName, DataManager.FLAG_FORCE_NOTIFY, TAG);
            }
        }
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onResumedActivityChanged packageName=" + packageName +
                    ", activity=" + activity + ", appId=" + AppDefine.getAppName(appID) +
                    ", mResumedNormalOrOtherComponent=" + mResumedNormalOrOtherComponent);
        }
        //设置NaviPid变化
        if (appID == AppDefine.APP_ID_GPS) {
            // A GPS resume updates the navigation pid and uid used by NaviSoundConfig and then
            // marks the navigation app as changed.
            mGpsAppPid = pid;
            NaviSoundConfig.setNaviPid(mGpsAppPid, false);
            mGpsAppUid = CarServiceMain.getPackageUid(packageName);
            NaviSoundConfig.setNaviUid(mGpsAppUid, false);
            NaviSoundConfig.setNaviAppChanged();
        }
        // AppStack learns of the resume before the source check below reads getCurrentSource.
        mAppStack.onAppResumed(appID, taskId, pid);
        mLastResumePackageName = packageName;
        mLastResumeActivity = activity;

        // A resumed source that is not the current source asks the MCU to switch to it, so the UI
        // leads the MCU. Sources that need MCU audio gain also ask for music focus.
        AppInfo appInfo = getAppInfo(appID);
        if (appInfo != null) {
            if (appInfo.isSource()) {
                if (appID != getCurrentSource()) {
                    requestMcuEnterApp(appInfo);
                }
                if (appInfo.isNeedMcuAudioGain()) {
                    requestMcuModeAudioGain(appID);
                }
            }
        }
        // Resuming this one package sends the phone-link exit with reason enter_obd.
        if (TextUtils.equals("org.prowl.torque", packageName)) {
            JlinkHelper.sendJlinkExit(mContext, "enter_obd");
        }
        EventHub.sendEvent(EventCode.EVENT_RESUMED_APP_CHANGED, appID, pid, packageName);
        // A pending MCU video switch is answered on the first resume that has a real app id, then
        // cleared to -1.
        if (mMcuSwitchAppId != -1 && appID != 0) {
            if (DebugConfig.MCU_DEBUG) {
                Log.d(TAG, "onMcuSwitchVideo mcuAppId=" + mMcuSwitchAppId + ", resumedApp=" + appID);
            }
            onMcuSwitchVideo(mMcuSwitchAppId);
            mMcuSwitchAppId = -1;
        }
        // During back car, any other app that resumes causes back car to be entered again, so the
        // camera view comes back to the front.
        if (!isHomeScreen && mMainInfo.isInBackCar()) {
            //倒车中其他应用恢复时重新进入倒车
            if (appID != AppDefine.APP_ID_BackCar) {
                Log.d(TAG, "onResumedActivityChanged in backcar, other app resumed, reenter backcar...");
                enterApp(AppDefine.APP_ID_BackCar, APP_START_Auto, "enter_when_other_app_resumed_in_backcar");
            }
        }

        // Runs for every resume, including the home screen, whose null package turns the float
        // flag off.
        notifyFloatLauncher(packageName);
    }

    /**
     *  在相应的app需要把启动器mHomeFloatShow修改为true
     */
    private void notifyFloatLauncher(String packageName) {
        // A null package never matches the list, so it sets the flag to false.
        if (mFloatPackages.contains(packageName)) {
            mDataManager.setBoolean("data.set.float_home_show", true,
                    DataManager.FLAG_FROM_CLIENT, DataManager.VALUE_REASON_CLIENT);
        } else {
            mDataManager.setBoolean("data.set.float_home_show", false,
                    DataManager.FLAG_FROM_CLIENT, DataManager.VALUE_REASON_CLIENT);
        }
    }

    /**
     * Set in the constructor; it is told about every activity start during back car.
     */
    private Car360Patch mCar360Patch;

    /**
     * Decides whether a starting activity may run. The first start that is not settings schedules
     * MSG_FIRST_ACTIVITY_STARTING after 2000 ms when DeviceDefine.isAfter90 is true, else 3500 ms,
     * and this feeds the boot gate. Before that, settings starts are allowed with no check at all.
     */
    public boolean onActivityStarting(Intent intent, String pkg) {
        Log.d(TAG, "onActivityStarting pkg=" + pkg);
        if (!mHasBeenActivityStarting) {
            if ("com.android.settings".equals(pkg)) {
                return true;
            }
            mHasBeenActivityStarting = true;
            int delay = DeviceDefine.isAfter90() ? 2000 : 3500 ;
            mHandler.sendEmptyMessageDelayed(MSG_FIRST_ACTIVITY_STARTING, delay);
        }
        int appID = 0;
        // A MAIN intent with the HOME category maps to APP_ID_Home, an explicit intent to its
        // component's app id, and a null intent to 0.
        if (intent != null && (Intent.ACTION_MAIN.equals(intent.getAction()) &&
                intent.hasCategory(Intent.CATEGORY_HOME))) {
            appID = AppDefine.APP_ID_Home;
        } else if (intent != null){
            ComponentName componentName = intent.getComponent();
            appID = getAppIdFromPackageInfo(componentName.getPackageName(),
                    componentName.flattenToShortString());
        }

        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onActivityStarting: app=" + AppDefine.getAppName(appID));
        }
        boolean allow = doCheckActivityStarting(appID, pkg);
        // Only allowed starts reach AppStack, so a refused start leaves its state unchanged.
        if (allow) {
            // 允许
            mAppStack.onActivityStartingAllowed(appID);
        }
        return allow;
    }

    /**
     * Checks in this order: during an update only the updater may start; the power-off screen and
     * ARM-off always pass; then the back-car, BT-call and patch rules; then source apps need power
     * and ACC on; disabled apps are refused with a toast. An MCU-mode app the MCU is not already
     * in triggers requestMcuEnterApp, and the start goes ahead only when ALLOW_UI_FIRST.
     */
    private boolean doCheckActivityStarting(int appID, String pkg) {
        if (mMainInfo.isUpdating() && appID != AppDefine.APP_ID_Update) {
            //正在升级不允许打开其他页面
            return false;
        }

        if(appID == AppDefine.APP_ID_PowerOff){
            return true;
        }

        if (mMainInfo.isArmOff()) {
            return true;
        }

        CheckResult checkResult = checkNeedActivityStart(appID, pkg);
        if (checkResult != CheckResult.CHECK_ALLOW) {
            // Only a back-car refusal records the app, and only sources and GPS are kept to start
            // again when back car ends.
            if (checkResult == CheckResult.CHECK_DENY_BACK_CAR) {
                Log.e(TAG, "CheckResult BACK_CAR" + " appId=" + AppDefine.getAppName(appID));
                if (AppDefine.isSource(appID)) {
                    mDeniedInBackCarSource = appID;
                }
                if (AppDefine.isGps(appID)) {
                    mDeniedInBackCarGps = true;
                }
            }
            return false;
        }

        final boolean powerAndAccOn = mMainInfo.isPowerOn() && mMainInfo.isAccOn();
        final boolean isSource = AppDefine.isSource(appID);
        // This refuses a source app when power or ACC is off; non-source apps always pass.
        // Example: a source with power on and ACC off gives powerAndAccOn false and isSource true,
        // so the start is refused.
        if (!(powerAndAccOn || !isSource)) {
            //power_off或acc_off时不启动源应用
            Log.w(TAG, "Starting app=" + AppDefine.getAppName(appID) + "In power_off | acc_off, not start app!");
            return false;
        }
        if (appID != 0 && appID != AppDefine.APP_ID_Other) {
            AppInfo appInfo = mAllAppInfo.getAppInfo(appID);
            if (appInfo != null && appInfo.isDisable()) {

                // Posted to the handler thread, which has a Looper, so the toast is not shown on
                // the framework callback thread.
                mHandler.post(() -> {
                    broadcastAppCannotEnter(appInfo.AppId, 0);
                });

                return false;
            }

            boolean needMcuEnter = false;
            // Camera views need an MCU enter only when their flag is not yet set. A source needs
            // one unless the app allows non-source entry or the MCU already has it as its source.
            if (isMcuMode(appID)) {
                switch (appID) {
                    case AppDefine.APP_ID_BackCar:
                        needMcuEnter = !mMainInfo.isInBackCar();
                        break;
                    case AppDefine.APP_ID_FrontView:
                        needMcuEnter = !mMainInfo.isInFrontView();
                        break;
                    case AppDefine.APP_ID_BackView:
                        needMcuEnter = !mMainInfo.isInBackView();
                        break;
                    default:
                        // && binds tighter than ||, so this is: not (an app that allows non-source
                        // entry, or the current MCU source).
                        needMcuEnter = !(appInfo != null && appInfo.isAllowNonSourceEnter() ||
                                appID == mAppStack.getMcuSourceId());
                        break;
                }
            }
            if (needMcuEnter) {
                //非正常请求开启Acitivty进入对应source源
                requestMcuEnterApp(appInfo);
                // The MCU switch is requested either way; the activity goes ahead now only when
                // ALLOW_UI_FIRST, otherwise the start is refused.
                return MainConfig.ALLOW_UI_FIRST;
            }
        }
        return true;
    }


    private void broadcastAppCannotEnter(int app, int reason) {
        // Shows the no-device toast for the app.
        Log.d(TAG, "broadcastAppCannotEnter appId=" + AppDefine.getAppName(app));
        GlobalToast.showNoDeviceToast(mContext, app);
    }

    /**
     * Outcome of checkNeedActivityStart. Any value other than CHECK_ALLOW refuses the start, and
     * only CHECK_DENY_BACK_CAR records the app to start again later.
     */
    enum CheckResult {
        CHECK_ALLOW,
        CHECK_DENY_UNKNOWN,
        CHECK_DENY_BACK_CAR,
        CHECK_DENY_POWER_OFF,
        CHECK_DENY_ARM_OFF,
        CHECK_DENY_FRONT_VIEW,
        CHECK_DENY_BACK_VIEW,
        CHECK_DENY_BT_TALKING,
        ChECK_DENY_NAVI_BACKGROUND,
    }

    /**
     * Back car is checked before the BT call. In back car, only back car itself passes, plus home
     * before the boot sync has run. In a call, BT, phone, talking, back car, home, GPS and GPS
     * loader pass, but BT is refused when BT and BTM are split, and other apps pass only with
     * BT_TALK_ALL_FLOAT. Otherwise the patch decides, and 1 means deny.
     */
    private CheckResult checkNeedActivityStart(int appID, String pkg) {
        if (mMainInfo.isInBackCar()) {
            // The 360 patch sees every start during back car, allowed or not.
            mCar360Patch.onActivityStartWhenBackCar(appID);

            if (appID == AppDefine.APP_ID_Home) {
                if (!mHasSyncMcuApp) {
                    //mcu未同步时允许启动HOME
                    Log.e(TAG, "checkNeedActivityStart InBackCar but mcu not Init can enter HOME!");
                    return CheckResult.CHECK_ALLOW;
                }
                Log.e(TAG, "checkNeedActivityStart InBackCar can't enter HOME!");
                return CheckResult.CHECK_DENY_BACK_CAR;
            } else if (appID != AppDefine.APP_ID_BackCar) {
                if (DebugConfig.MCU_DEBUG) {
                    Log.e(TAG, "checkNeedActivityStart InBackCar can't enter!");
                }
                return CheckResult.CHECK_DENY_BACK_CAR;
            }
            return CheckResult.CHECK_ALLOW;
        } else if (mMainInfo.isInBtTel()) {
            switch (appID) {
                case AppDefine.APP_ID_BT:
                    return BtConfig.BT_AND_BTM_SPLIT ? CheckResult.CHECK_DENY_BT_TALKING :
                            CheckResult.CHECK_ALLOW;
                case AppDefine.APP_ID_Home:
                case AppDefine.APP_ID_BT_Phone:
                case AppDefine.APP_ID_BackCar:
                case AppDefine.APP_ID_BtTalking:
                case AppDefine.APP_ID_GPS:
                case AppDefine.APP_ID_GpsLoader:
                    return CheckResult.CHECK_ALLOW;
                default: {
                    if (DebugConfig.MCU_DEBUG) {
                        Log.e(TAG, "checkNeedActivityStart InBtTel can't enter!");
                    }
                    return MainConfig.BT_TALK_ALL_FLOAT ? CheckResult.CHECK_ALLOW :
                            CheckResult.CHECK_DENY_BT_TALKING;
                }
            }
        }

        return mAppManagerPatch.checkCanStart(pkg) != 1 ? CheckResult.CHECK_ALLOW :
                CheckResult.ChECK_DENY_NAVI_BACKGROUND;
    }

    /**
     * -1 means no task; framework errors are ignored, so a task that is already gone does nothing.
     */
    void moveTaskToBack(int taskId) {
        if (taskId != -1) {
            try {
                CarServiceMain.getFrameworkManager().moveTaskToBack(taskId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null enter or exit app is reported as id 0.
     */
    public void notifySourceChange(AppInfo appEnter, AppInfo appExit) {
        int enterAppId = 0;
        int exitAppId = 0;
        if(appEnter != null){
            enterAppId = appEnter.AppId;
        }
        if(appExit != null){
            exitAppId = appExit.AppId;
        }
        mCallbackManager.callbackSourceChange(enterAppId, exitAppId);
    }

    void notifyEnterApp(AppInfo appInfo) {
        notifyEnterApp(appInfo.AppId);
    }

    /**
     * The back-car, back-view and front-view ids update MainInfo and the matching DataManager
     * state, and back car also sets sys.car.in_backcar to 1. Every id, including these three, is
     * then passed to the registered callbacks.
     */
    private void notifyEnterApp(int appId) {
        switch (appId) {
            case AppDefine.APP_ID_BackCar:
                mMainInfo.setInBackCar(true);
                mDataManager.setBoolean("state.app.in_backcar", true,
                        0, "");
                SystemProperties.set("sys.car.in_backcar", String.valueOf(1));
                break;

            case AppDefine.APP_ID_BackView:
                mMainInfo.setInBackView(true);
                mDataManager.setBoolean("state.app.in_back_view", true,
                        0, "");
                break;

            case AppDefine.APP_ID_FrontView:
                mMainInfo.setInFrontView(true);
                mDataManager.setBoolean("state.app.in_front_view", true,
                        0, "");
                break;
        }
        mCallbackManager.callbackEnterApp(appId);
    }

    void notifyExitApp(AppInfo appInfo) {
        notifyExitApp(appInfo.AppId);
    }

    /**
     * Mirrors notifyEnterApp: it clears the three view flags, sets sys.car.in_backcar to 0 for
     * back car, and reports every id.
     */
    private void notifyExitApp(int appId) {
        switch (appId) {
            case AppDefine.APP_ID_BackCar:
                mMainInfo.setInBackCar(false);
                mDataManager.setBoolean("state.app.in_backcar", false,
                        0, "");
                SystemProperties.set("sys.car.in_backcar", String.valueOf(0));
                break;

            case AppDefine.APP_ID_BackView:
                mMainInfo.setInBackView(false);
                mDataManager.setBoolean("state.app.in_back_view", false,
                        0, "");
                break;

            case AppDefine.APP_ID_FrontView:
                mMainInfo.setInFrontView(false);
                mDataManager.setBoolean("state.app.in_front_view", false,
                        0, "");
                break;
        }
        mCallbackManager.callbackExitApp(appId);
    }

    /**
     * Exits front view, back view and back car first so their flags are cleared, then enters the
     * power-off screen. The last normal or other component is saved so the boot sync can start it
     * again. mNotifiedMcuAppId is reset so the resumed app is announced again on power-on.
     */
    public void enterPowerOffState() {
        mNotifiedMcuAppId = -1;
        if (mMainInfo.isInFrontView()) {
            exitApp(AppDefine.APP_ID_FrontView, APP_START_Auto, "power_off");
        }
        if (mMainInfo.isInBackView()) {
            exitApp(AppDefine.APP_ID_BackView, APP_START_Auto, "power_off");
        }
        if (mMainInfo.isInBackCar()) {
            exitApp(AppDefine.APP_ID_BackCar, APP_START_Auto, "power_off");
        }
        enterApp(AppDefine.APP_ID_PowerOff, APP_START_McuRequest, "power_off");
        mPowerOffNormalOrOtherComponent = mResumedNormalOrOtherComponent;
        Log.d(TAG, "enterPowerOffState powerOffComponent=" + mPowerOffNormalOrOtherComponent);
        // With POWER_OFF_GO_HOME the home screen starts here; otherwise onEnterSleep starts it.
        if (MainConfig.POWER_OFF_GO_HOME) {
            startHome();
        }
    }

    /**
     * The resumed app is announced before the power-off screen is left. notifyMcuArmAppMode still
     * needs power on and the finished boot sync to send anything.
     */
    public void exitPowerOffState() {
        AppInfo resumedAppInfo = getAppInfo(getResumedApp());
        notifyMcuArmAppMode(resumedAppInfo, "exitPowerOff");
        exitApp(AppDefine.APP_ID_PowerOff, APP_START_McuRequest, "power_on");
    }

    public AppInfo getAppInfo(int appID) {
        return mAllAppInfo.getAppInfo(appID);
    }

    public int getResumedApp() {
        return mAppStack.getResumedApp();
    }

    /**
     * Source packages get adj patch -1 while they are the source. Entering SYNC_JLINK exits the EC
     * app, and entering EC Android or BT sends the Jlink exit with the matching reason.
     */
    private void onSourceEnter(AppInfo appEnter) {
        if (appEnter == null) {
            return;
        }
        String pkgName = appEnter.getPackageName();
        Log.d(TAG, "onSourceEnter app=" + appEnter.AppName + ", pkgName=" + pkgName);
        if (appEnter.isSource() && !TextUtils.isEmpty(pkgName)) {
            CarServiceMain.getFrameworkManager().setPackageAdjPatch(pkgName, -1);
        }
        if (appEnter.AppId == AppDefine.APP_ID_SYNC_JLINK) {
            PhoneLinkHelper.getInstance().exitEcApp();
        } else if(appEnter.AppId == AppDefine.APP_ID_SYNC_EC_ANDROID) {
            JlinkHelper.sendJlinkExit(mContext, "enter_ec");
        } else if (appEnter.AppId == AppDefine.APP_ID_BT) {
            JlinkHelper.sendJlinkExit(mContext, "enter_bt");
        }
    }

    /**
     * Removes the source package's adj patch and clears per-source state: video keys for DVD, USB
     * and SD, tv keys for TV and DVBT, the third-party DAB exit for both DAB types. For EC
     * Android, the EC exit steps run only when the property allows it (default true), and then the
     * task goes to the back like other sync sources.
     */
    private void onSourceReallyExit(AppInfo appExit) {
        if (appExit == null) {
            return;
        }
        Log.d(TAG, "onSourceReallyExit app=" + appExit.AppName);
        String pkg = appExit.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            CarServiceMain.getFrameworkManager().removePackageAdjPatch(pkg);
        }
        switch (appExit.AppId) {
            case AppDefine.APP_ID_DVD:
            case AppDefine.APP_ID_USB:
            case AppDefine.APP_ID_SD: {
                mDataManager.removeValueByPrefix("state.video.");
                break;
            }
            case AppDefine.APP_ID_TV:
            case AppDefine.APP_ID_DVBT: {
                mDataManager.removeValueByPrefix("state.tv.");
                break;
            }
            case AppDefine.APP_ID_DAB_UART:
            case AppDefine.APP_ID_DAB_USB: {
                DabHelper.exitThirdDab(mContext);
                break;
            }
            case AppDefine.APP_ID_SYNC_EC_ANDROID: {
                if (SystemProperties.getBoolean("persist.car.source_exit_airplay", true)) {
                    PhoneLinkHelper.getInstance().exitEcAirPlay();
                    if (PhoneLinkHelper.getInstance().isEcAirPlayEntered()) {
                        PhoneLinkHelper.getInstance().exitEcApp();
                        PhoneLinkHelper.getInstance().resetEcAirPlayState();
                    }
                }
                moveAppIdToBack(appExit.AppId);
                break;
            }
            default: {
                if (AppDefine.isSyncApp(appExit.AppId)) {
                    // 同屏源拉到后台
                    moveAppIdToBack(appExit.AppId);
                }
                break;
            }
        }
    }

    /**
     * A state with taskId 0 has no task to move, so nothing is sent.
     */
    private void moveAppIdToBack(int app) {
        AppInfo.AppState appState = mAppStack.getAppState(app);
        if (appState != null) {
            if (appState.taskId != 0) {
                moveTaskToBack(appState.taskId);
            }
        }
    }

    /**
     * Compares references, so passing the same AppInfo as both enter and exit does nothing. Enter
     * runs before exit, so the new source's patch is set before the old one is removed and the
     * change event goes out last, with 0 for a null side.
     */
    public void onSourceChanged(AppInfo appEnter, AppInfo appExit) {
        Log.e(TAG, "onSourceChanged" +
                " enter=" + ((appEnter != null) ? appEnter.AppName : "null") +
                ", last=" + ((appExit != null) ? appExit.AppName : "null"));
        if (appEnter != appExit) {
            onSourceEnter(appEnter);
            onSourceReallyExit(appExit);
            EventSender.sendSourceChanged(
                    (appEnter != null ? appEnter.AppId : 0),
                    (appExit != null ? appExit.AppId : 0));
        }
    }

    public void onModeKey() {
    }

    public void onMcuSwitchVideo(int mcuAppId) {
        mMainSender.notifyCanSwitchVideo(mcuAppId);
    }

    /**
     * The top source in AppStack, which is what the MCU-related checks here treat as the current
     * source.
     */
    public int getCurrentSource() {
        return mAppStack.getTopSourceApp();
    }

    public boolean currentSourceIsNone() {
        return AppDefine.isNone(getCurrentSource());
    }

    /**
     * Any start failure is logged and not thrown, so callers go on.
     */
    public void startCanbusService() {
        try {
            Log.d(TAG, "startCanbusService....");
            Intent intent = new Intent();
            intent.setComponent(ComponentName.unflattenFromString("android.car.app.canbus/.CanbusService"));
            SystemHelper.startService(mContext, intent);
        } catch (Exception e) {
            Log.e(TAG, "startCanbusService fail!" + e.getMessage());
        }
    }

    public void startBtService() {
        try {
            Log.d(TAG, "startBtService....");
            Intent intent = new Intent();
            intent.setComponent(ComponentName.unflattenFromString("android.car.service.bt/.BtService"));
            SystemHelper.startService(mContext, intent);
        } catch (Exception e) {
            Log.e(TAG, "startBtService fail!" + e.getMessage());
        }
    }

    public boolean isArmSoundMode(int appID) {
        return mAllAppInfo.isArmSoundMode(appID);
    }

    /**
     * Only stores the id; onResumedActivityChanged answers the MCU when the next app resumes.
     */
    public void setMcuSwitchVideoApp(int mcuAppId) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "setMcuSwitchVideoApp  mcuAppId=" + mcuAppId);
        }
        mMcuSwitchAppId = mcuAppId;
    }

    /**
     * At most one launch per 10000 ms of uptime; the time is stored only after a launch succeeds,
     * so a failed launch can be tried again at once. Example: last launch at 20000, a request at
     * 25000 gives 5000 and is dropped.
     */
    public void startMcuUpdate() {
        long now = SystemClock.uptimeMillis();
        if (now - mLastStartMcuUpdateTime < 10000) {
            return;
        }
        try {
            Log.e(TAG, "startMcuUpdate...");
            Intent intent = new Intent("android.car.action.app.MCU_UPDATE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("auto", true);
            SystemHelper.startActivity(mContext, intent);
            mLastStartMcuUpdateTime = now;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same throttle as startMcuUpdate, with its own timestamp, so the two updaters do not hold
     * each other back.
     */
    public void startCanbusUpdate() {
        long now = SystemClock.uptimeMillis();
        if (now - mLastStartCanbusUpdateTime < 10000) {
            return;
        }
        try {
            Log.e(TAG, "startCanbusUpdate...");
            Intent intent = new Intent("android.car.action.CANBUS_UPDATER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("auto", true);
            SystemHelper.startActivity(mContext, intent);
            mLastStartCanbusUpdateTime = now;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean startByExit(AppInfo appEnter, int userId) {
       // A null app or a missing exit start item gives false.
       return appEnter != null ? startItem(appEnter.getStartItem(AppInfo.ITEM_ENTER_BY_EXIT), userId) : false;
    }

    /**
     * Starts an item by its type (activity, service or broadcast). true means the item had an
     * intent and a known type and was handed off, not that the start itself worked.
     */
    public boolean startItem(AppInfo.StartItem item, int userId) {
        if (item != null) {
            Intent intent = item.getIntent();
            if (intent != null) {
                // 1:activity 2:service 3:broadcast
                if (item.Type == AppInfo.START_TYPE_ACTIVITY) {
                    startActivity(intent, userId);
                    return true;
                } else if (item.Type == AppInfo.START_TYPE_SERVICE) {
                    startService(intent);
                    return true;
                } else if (item.Type == AppInfo.START_TYPE_BROADCAST) {
                    SystemHelper.sendBroadcast(mContext, intent);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCarSourceHasResumed() {
        return mAppStack.isCarSourceHasResumed();
    }

    public int getGpsAppPid() {
        return mGpsAppPid;
    }

    public int getGpsAppUid() {
        return mGpsAppUid;
    }

    /**
     * Compares the fast-camera state with MainInfo and mFastBack. If MainInfo differs, it is
     * updated, and a change to not running calls onExitFastBack. If MainInfo already matches but
     * mFastBack is still true after the camera stopped, onExitFastBack also runs. Example:
     * mFastBack true, camera stopped, MainInfo false, so the else branch sees true != false and
     * exits fast back.
     */
    private void checkFastBack(boolean sync) {
        boolean isFastBack = SystemHelper.isFastCameraRun();
        Log.d(TAG, "checkFastBack isFastBack=" + isFastBack +
                ", mMainInfo.isFastback()=" + mMainInfo.isInFastback() +
                ", mFastBack=" + mFastBack);
        boolean notifyFastback = false;
        if (mMainInfo.isInFastback() != isFastBack) {
            mMainInfo.setInFastback(isFastBack);
            notifyFastback = !isFastBack;
        } else if (mFastBack != isFastBack) {
            notifyFastback = !isFastBack;
        }
        if (notifyFastback) {
            onExitFastBack();
        }
        // With sync true, the check polls every 100 ms while the camera is still running.
        if (isFastBack && sync) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_FAST_BACK, 100);
        }
    }

    private void startCheckFastBack() {
        // Removing the pending message first keeps a single polling chain.
        mHandler.removeMessages(MSG_CHECK_FAST_BACK);
        mHandler.sendEmptyMessage(MSG_CHECK_FAST_BACK);
    }

    private void startCheckSystemState() {
        mHandler.removeMessages(MSG_CHECK_SYSTEM_STATE);
        mHandler.sendEmptyMessage(MSG_CHECK_SYSTEM_STATE);
    }

    /**
     * Failures to start the calibration service are only printed.
     */
    public void startTouchCalibration() {
        try {
            Intent i = new Intent("android.car.action.TOUCH_CALIBRATION");
            SystemHelper.startImplicitService(mContext, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores every focus change in MainInfo. With the property on and a real change, a transient
     * loss switches temporarily to the ARM sound channel, while a gain or any other change
     * switches back. A full loss while the current source uses MCU sound and is not a sync app
     * drops to the empty source. The focus event is sent in every case.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focus) {
                Log.d(TAG, "onAudioFocusChange:" + focus);
                int oldFocus = mMainInfo.getAudioGain();
                mMainInfo.setAudioGain(focus);
                if (ENABLE_MCU_SOURCE_AUDIO_FOCUS && oldFocus != focus) {
                    switch (focus) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            //瞬时损失
                            requestTempToArmSoundChannel(true);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            //获得焦点
                            requestTempToArmSoundChannel(false);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            //失去焦点
                            boolean needEnterEmptySouce = false;
                            AppInfo appInfo = mAllAppInfo.getAppInfo(getCurrentSource());
                            boolean isSyncApp = appInfo != null && AppDefine.isSyncApp(appInfo.AppId);
                            if (appInfo != null && appInfo.isMcuSoundMode() && !isSyncApp) {

                                needEnterEmptySouce = true;

                                // Example: if an app without MCU sound mode was requested from the
                                // MCU 400 ms ago, the span is under 1000 and the empty source is
                                // not entered.
                                AppInfo lastEnterAppInfo = mAllAppInfo.getAppInfo(mLastRequestMcuEnterApp);
                                if (lastEnterAppInfo != null){
                                    if (!lastEnterAppInfo.isMcuSoundMode()
                                            && SystemClock.elapsedRealtime() - mLastRequestMcuEnterAppTime < 1000) {
                                        needEnterEmptySouce = false;
                                        Log.d(TAG, "AudioFocus last enter none mcu source, needEnterEmptySource=" + needEnterEmptySouce);
                                    }
                                }
                            }
                            if (needEnterEmptySouce) {
                                enterApp(AppDefine.APP_ID_EmptySource, APP_START_AppRequest, "other_app");
                            }
                            requestTempToArmSoundChannel(false);
                            break;
                        default:
                            //其他焦点变化
                            requestTempToArmSoundChannel(false);
                            break;
                    }
                }
                EventHub.sendEvent(EventCode.EVENT_AUDIO_GAIN_CHANGED, focus, 0);
            }
        };

    /**
     * Acts only while focus is not held. For EC Android, nothing is requested when an EC package
     * holds focus or one EC activity was the last resumed. A non-zero result from the music focus
     * request counts as gained, and on success the temporary ARM channel is released.
     */
    public void requestMcuModeAudioGain(int appId) {
        final boolean nowIsGained = mMainInfo.isAudioGained();
        if (appId == AppDefine.APP_ID_SYNC_EC_ANDROID) {
            if (EcHelper.isEcPackage(mCurrAudioFocusPackage)) {
                Log.e(TAG, "EC gained the audio focus, not requestGain!");
                return;
            }
            if (EcHelper.isEcIPhoneWifiActivity(mLastResumePackageName, mLastResumeActivity)) {
                Log.e(TAG, "EC iPhone wifi resumed, not requestGain!");
                return;
            }
        }
        if (!nowIsGained) {
            //mcu请求gain音频,未获取音频焦点时尝试获取
            boolean afterGained = AudioHelper.requestMusicStreamAudioFocusGain(mOnAudioFocusChangeListener) != 0;
            // 1 equals AudioManager.AUDIOFOCUS_GAIN, so a later AUDIOFOCUS_GAIN callback compares
            // equal to the old value and skips the switching.
            mMainInfo.setAudioGain(
                    afterGained ? 1 : 0);
            int focus = afterGained ? 1 : 0;
            EventHub.sendEvent(EventCode.EVENT_AUDIO_GAIN_CHANGED, focus, 0);
            if (afterGained) {
                requestTempToArmSoundChannel(false);
            }
            Log.d(TAG, "requestMcuModeAudioGain app=" + AppDefine.getAppName(appId) +
                    ",  nowIsGained=" + nowIsGained + ", afterGained=" + afterGained);
        }
    }

    /**
     * Passes the flag to the MCU through the GPS sender and sends it as an event, 1 or 0.
     */
    private void requestTempToArmSoundChannel(boolean btmOrDab) {
        mGpsSender.setTempToArmSoundChannel(btmOrDab);
        EventHub.sendEvent(EventCode.EVENT_REQUEST_TEMP_ARM_CHANNEL, btmOrDab ? 1 : 0, 0);
    }

    /**
     * True for AUDIOFOCUS_GAIN and the three transient gain kinds; any loss value gives false.
     */
    public static boolean isAudioFocusGained(int focus) {
        //获取焦点或暂时获取焦点
        if (focus == AudioManager.AUDIOFOCUS_GAIN
                || (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                || (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                || (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)) {
            return true;
        } else {
            return false;
        }
    }

    public void showOrHideNavi() {
        // Toggles navigation: if GPS is the resumed app it is exited, otherwise it is entered,
        // both as a panel button action.
        int app = getResumedApp();
        if (app == AppDefine.APP_ID_GPS) {
            exitApp(AppDefine.APP_ID_GPS, APP_START_PanelButton, null);
        } else {
            enterApp(AppDefine.APP_ID_GPS, APP_START_PanelButton, null);
        }
    }

    private void onMcuArmOkAck() {
        // The first ack after ARM-ok was sent marks the MCU as initialised and fires
        // EVENT_FIRST_MCU_CONNECTED once. onMcuAppChanged does the same, so whichever arrives
        // first fires it.
        if (!mMainInfo.isMcuInit() && mMainInfo.isSendArmOk()) {
            mMainInfo.setMcuInit(true);
            EventHub.sendEvent(EventCode.EVENT_FIRST_MCU_CONNECTED);
        }
    }

    /**
     * Acts only on a change. Losing data init clears all recorded MCU and sync state so the boot
     * sync can run again; completion retries the gate.
     */
    private void onMcuDataInitState(boolean complete) {
        Log.e(TAG, "onMcuDataInitState initComplete=" + complete);
        if (mMainInfo.isMcuDataInitComplete() != complete) {
            mMainInfo.setMcuDataInitComplete(complete);
            if (!complete) {
                resetAllState();
            } else {
                tryBootSync();
            }
        }
    }

    /**
     * Enter code 0 means exit. Before the boot sync, reports are only recorded, except the special
     * view ids, which are recorded and reported at once. After the sync, each report goes straight
     * to enterApp or exitApp.
     */
    private void onMcuAppChanged(int appId, int enter) {
        if (!mMainInfo.isMcuInit() && mMainInfo.isSendArmOk()) {
            mMainInfo.setMcuInit(true);
            EventHub.sendEvent(EventCode.EVENT_FIRST_MCU_CONNECTED);
        }
        Log.d(TAG, "onMcuAppChanged:" + AppDefine.getAppName(appId) +
                ", enter=" + McuDefine.getEnterName(enter));
		int reason;
		switch (enter) {
			case 2:
				reason = APP_START_McuRequestState;
				break;
			case 3:
				reason = APP_START_McuRequestByExit;
				break;
			case 4:
				reason = APP_START_McuRequestStateByExit;
				break;
			default:
				reason = APP_START_McuRequest;
				break;
		}
        // The unlocked read is checked again inside the lock, because syncMcuBootAppState sets the
        // flag under the same lock.
        if (!mHasSyncMcuApp) {
            //同步等待机器时
            boolean isExit = (enter == 0);
            Log.e(TAG, "onMcuAppChanged mHasSyncMcuApp=" + mHasSyncMcuApp +
                    ", appId=" + AppDefine.getAppName(appId) + ", isExit=" + isExit);
            synchronized (mSyncMcuAppLock) {
                if (mHasSyncMcuApp) {
                    // The boot sync finished while this report waited for the lock, so it is
                    // applied straight to the stack.
                    applyMcuAppChange(appId, isExit, reason);
                    return;
                }
                // The first source entry before the sync sets mMcuSendSource and posts
                // MSG_MCU_SEND_SOURCE, so tryBootSync runs on the handler thread.
                if (!mMcuSendSource) {
                    if (AppDefine.isSource(appId) && !isExit) {
                        mMcuSendSource = true;
                        Log.d(TAG, "syncMcuApp mMcuSendSource=true");
                        mHandler.sendEmptyMessage(MSG_MCU_SEND_SOURCE);
                    }
                }
                // Later reports overwrite earlier ones, so source A and then source B leaves
                // mMcuSource as B for the replay.
                if (AppDefine.isGps(appId)) {
                    mMcuEnterGps = true;
                } else if (AppDefine.isSource(appId)) {
                    mMcuSource = appId;
                } else if (AppDefine.isSpecial(appId)) {
                    switch (appId) {
                        // This id also drives the boot gate. Without fast back-car hardware, entry
                        // and exit both retry tryBootSync and the stack entry waits for the
                        // replay. With fast back-car hardware, entry goes straight to enterApp.
                        // Exit always calls exitApp and then retries the gate.
                        case 524298:
                            mMcuBackCar = !isExit;
                            if (mMcuBackCar) {
                                notifyEnterApp(524298);
                            } else {
                                notifyExitApp(524298);
                            }
                            if (!isExit) {
                                if (!DeviceDefine.hasFastBackCar()) {
                                    tryBootSync();
                                } else {
                                    enterApp(appId, reason, "mcu");
                                }
                            } else {
                                exitApp(appId, reason, "mcu");
                                tryBootSync();
                            }
                            break;
                        case 524299:
                            // The other two special ids only toggle their recorded flag and report
                            // enter or exit; they do not touch the boot gate.
                            mMcuBackView = !isExit;
                            if (mMcuBackView) {
                                notifyEnterApp(524299);
                            } else {
                                notifyExitApp(524299);
                            }
                            break;
                        case 524300:
                            mMcuFrontView = !isExit;
                            if (mMcuFrontView) {
                                notifyEnterApp(524300);
                            } else {
                                notifyExitApp(524300);
                            }
                            break;
                    }
                }
            }
        } else {
            applyMcuAppChange(appId, enter == 0, reason);
        }
    }

    /**
     * An MCU entry cancels any pending power-on GPS entry, so the MCU's choice is not replaced a
     * few seconds later.
     */
    private void applyMcuAppChange(int appId, boolean isExit, int reason) {
        if (isExit) {
            exitApp(appId, reason, "mcu");
        } else {
            enterApp(appId, reason, "mcu");
            cancelPowerOnAutoEnterGps();
        }
    }

    /**
     * The touch-detect event goes out on every call; mFastBack is cleared once, and that first
     * clear retries the gate.
     */
    private void onExitFastBack() {
        Log.e(TAG, "syncMcuApp onExitFastBack...");
        EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
        if (mFastBack) {
            mFastBack = false;
            tryBootSync();
        }
    }

    /**
     * Polls every 100 ms until the boot-completed property, user unlock (N and later) and
     * boot-animation exit have all been seen, and fires each condition's handler when it is first
     * seen. Below N the unlock check is skipped, so only the unlock event can set that flag.
     */
    private void checkSystemState() {
        Log.e(TAG, "checkSystemState...");
        boolean delayCheck = false;
        if (!mMainInfo.isBootCompleted()) {
            if (SystemHelper.getPropBootComplete()) {
                mMainInfo.setBootCompleted(true);
                // The event comes back through the receiver to onPropBootCompleted, which sets
                // mPropBootCompleted.
                EventHub.sendEvent(EventCode.EVENT_PROP_BOOT_COMPLETED);
            } else {
                delayCheck = true;
            }
        }
        //userUnlocked
        if (!mSystemUserUnlocked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                    boolean unlocked = um.isUserUnlocked();
                    Log.e(TAG, "checkSystemState... isUserUnlocked=" + unlocked);
                    if (unlocked) {
                        onSystemUserUnlocked();
                        Log.e(TAG, "syncMcuApp mSystemUserUnlocked=" + mSystemUserUnlocked);
                    } else {
                        // An exception from the user service counts as not yet unlocked and keeps
                        // the polling going.
                        delayCheck = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    delayCheck = true;
                }
            }
        }

        if (!mBootAnimExit) {
            int val = SystemProperties.getInt("service.bootanim.exit", 0);
            if (val == 1) {
                mBootAnimExit = true;
                Log.e(TAG, "syncMcuApp mBootAnimExit=" + mBootAnimExit);
                tryBootSync();
            } else {
                delayCheck = true;
            }
        }

        if (delayCheck) {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_SYSTEM_STATE, 100);
        }
    }

    private void onFirstActivityStarting() {
        Log.e(TAG, "syncMcuApp onFirstActivityStarting...");
        // Reached from the delayed message after the first allowed activity start; it sets the
        // flag once and retries the gate.
        if (!mActivityStarting) {
            mActivityStarting = true;
            tryBootSync();
        }
    }

    /**
     * Gate for the one-time boot sync; every boot, MCU and fast-back event re-runs it, and it acts
     * only once all conditions hold. The SDK level picks the readiness test: on P and later, boot
     * completed or the first activity started; from N_MR1 up to P, only mBootAnimExit (bootReady is
     * unused there); below N_MR1, any of boot completed, activity starting or prop boot completed. The
     * MCU must also have reported a source or finished data init. Example: SDK 28 with
     * mActivityStarting true and mMcuSendSource true passes even before boot completes.
     */
    private void tryBootSync() {
        Log.e(TAG, "tryBootSync:" + " fastBack=" + mFastBack + ", activityStarting=" +
                mActivityStarting + ", propBootCompleted=" +
                mPropBootCompleted + ", bootCompleted=" + mBootCompleted +
                ", systemUserUnlocked=" + mSystemUserUnlocked + ", mBootAnimExit=" +
                mBootAnimExit + ", mMcuSendSource=" + mMcuSendSource +
                ", mMcuBackCar=" + mMcuBackCar + ", mcuDataInit=" + mMainInfo.isMcuDataInitComplete());
        final boolean atLeastNMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
        final boolean atLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // Example: on SDK 27 the gate uses mBootAnimExit alone, so bootReady is ignored. On SDK 25
        // it is true as soon as any of boot completed, activity starting or prop boot completed is
        // set.
        boolean bootReady = !(atLeastP ? !mBootCompleted && !mActivityStarting :
                (atLeastNMr1 ? !mBootCompleted && !mSystemUserUnlocked :
                        (!mBootCompleted && !mActivityStarting && !mPropBootCompleted)));
        //fastBack必须在同步mcu源之前处理
        if (((atLeastNMr1 && !atLeastP) ? mBootAnimExit : bootReady)
                && (mMcuSendSource || mMainInfo.isMcuDataInitComplete())) {
            // While fast back is still active, the fast camera is turned off and polling starts.
            // onExitFastBack then clears mFastBack and calls back here, so the sync runs on a
            // later pass.
            if (mFastBack) {
                SystemHelper.disableFastBackCar();
                startCheckFastBack();
            } else {
                // With fast back-car hardware and MCU back car active, the sync waits for the
                // MCU's back-car exit report, which calls tryBootSync again.
                if (!mMcuBackCar || !DeviceDefine.hasFastBackCar()) {
                    syncMcuBootAppState();
                    if (VideoInHelper.USE_RK_NEW_VIDEO_IN && !mMcuBackCar) {
                        CarServiceMain.getVideoInService().exitFastBack();
                    }
                }
            }
        }
    }

    /**
     * Replays the recorded MCU state once, under mSyncMcuAppLock. The order is back car (only
     * without fast back-car hardware), then the MCU source, then the saved app when the source is
     * empty, then GPS, then the BT call screen. A sleep is placed before each step after the first
     * start, and the lock is held through it. Example: back car, a source and GPS give two 500 ms
     * sleeps, or 500 then 2500 by default when the source is EC Android.
     */
    private void syncMcuBootAppState() {
        synchronized (mSyncMcuAppLock) {
            if (mHasSyncMcuApp) {
                return;
            }

            final int appId = getResumedApp();
            Log.e(TAG, "syncMcuBootAppState" +
                    " mFastBack=" + mFastBack +
                    ", mMcuSource=" + AppDefine.getAppName(mMcuSource) +
                    ", mMcuEnterGps=" + mMcuEnterGps +
                    ", mMcuBackCar=" + mMcuBackCar +
                    ", mMcuBackView=" + mMcuBackView +
                    ", mMcuFrontView=" + mMcuFrontView +
                    ", SYNC_APP_DELAY=" + SYNC_APP_DELAY +
                    ", resumedApp=" + AppDefine.getAppName(appId) +
                    ", mPowerOffNormalOrOtherComponent=" + mPowerOffNormalOrOtherComponent);
            boolean hasDoStart = false;
            if (!DeviceDefine.hasFastBackCar() && mMcuBackCar) {
                enterApp(AppDefine.APP_ID_BackCar,
                        APP_START_McuRequest, "mcu");
                hasDoStart = true;
            }

            if (mMcuSource != 0) {
                if (hasDoStart) {
                    SystemHelper.sleep(SYNC_APP_DELAY);
                }
                // The source is entered again only when stockAppResume is on, and not when the
                // resumed app already is the source or GPS.
                if (stockAppResume()) {
                    boolean needEnterApp = true;
                    if (appId == mMcuSource || appId == AppDefine.APP_ID_GPS) {
                        needEnterApp = false;
                    }
                    if (needEnterApp) {
                        enterApp(mMcuSource, APP_START_McuRequest, "mcu");
                        hasDoStart = true;
                    }
                }
                // With RECOVER_OTHER_APP, an empty MCU source and a saved component, that
                // package's main activity starts unless GPS is in front.
                if (MainConfig.RECOVER_OTHER_APP && mMcuSource == AppDefine.APP_ID_EmptySource &&
                        mPowerOffNormalOrOtherComponent != null && appId != AppDefine.APP_ID_GPS) {
                    // 如果记录的第三方应用不为空，并且目前的app不是导航,那么启动第三方应用
                    Log.d(TAG, "syncMcuBootAppState start Other App: component=" + mPowerOffNormalOrOtherComponent);
                    startPackageMainActivity(mPowerOffNormalOrOtherComponent.getPackageName());
                }
            }
            if (mMcuEnterGps) {
                if (hasDoStart) {
                    long delay = mMcuSource == AppDefine.APP_ID_SYNC_EC_ANDROID ?
                            SystemProperties.getInt("persist.car.delay_gps_when_ec", 2500) :
                            SYNC_APP_DELAY;
                    SystemHelper.sleep(delay);
                }
                // A GPS already in front is not started again, and hasDoStart stays as it was.
                if (appId != AppDefine.APP_ID_GPS) {
                    enterApp(AppDefine.APP_ID_GPS, APP_START_Auto, "");
                    hasDoStart = true;
                }
            }
            if (mMainInfo.isInBtTel()) {
                if (hasDoStart) {
                    SystemHelper.sleep(SYNC_APP_DELAY);
                }
                enterApp(AppDefine.APP_ID_BtTalking, APP_START_Auto, null);
            }

            // Set before the lock is released, so any MCU report waiting on the lock is then
            // applied straight to the stack.
            mHasSyncMcuApp = true;
        }
        //开机自动进入导航
        if (!mMcuEnterGps) {
            // Power-on auto GPS runs only when the MCU did not already ask for GPS. It is
            // scheduled after the stored delay (default 3000 ms) and is cancelled if an MCU entry
            // arrives first.
            if (isPowerOnAutoEnterGps()) {
                int delay = getPowerOnAutoEnterGpsDelay();
                cancelPowerOnAutoEnterGps();
                Log.d(TAG, "Power on auto enter gps delay=" + delay);
                mHandler.sendEmptyMessageDelayed(MSG_POWER_ON_AUTO_ENTER_GPS, delay);
            }
        }

        // Now that the sync flag is set, notifyMcuArmAppMode can send the first announcement of
        // the resumed app.
        AppInfo resumedAppInfo = getAppInfo(getResumedApp());
        notifyMcuArmAppMode(resumedAppInfo, "syncMcuBootAppState");
        broadcastCarAppInitCompleted();
    }

    private void broadcastCarAppInitCompleted() {
        Log.i(TAG, "broadcastCarAppInitCompleted...");
        // Marks for other components that the boot app state has been applied; stopped packages
        // receive it as well.
        Intent intent = new Intent("android.car.action.CAR_APP_INIT_COMPLETED");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        SystemHelper.sendBroadcast(mContext, intent);
    }

    /**
     * Turns off the fast camera if fast back is still active, clears recorded MCU and sync state
     * so a later gate pass can run the sync again, resets AppStack and reports a source change to
     * the power-off app.
     */
    public void onEnterSleep() {
        Log.d(TAG, "onEnterSleep...");
        if (mFastBack) {
            SystemHelper.disableFastBackCar();
        }
        resetAllState();
        mAppStack.resetState();

        AppInfo enterAppInfo = mAllAppInfo.getAppInfo(AppDefine.APP_ID_PowerOff);
        notifySourceChange(enterAppInfo, mAppStack.getSourceApp());

        // The reverse of enterPowerOffState: home starts here only when it was not already started
        // at power-off.
        if (!MainConfig.POWER_OFF_GO_HOME) {
            startHome();
        }
    }

    public void onExitSleep() {
        Log.d(TAG, "onExitSleep...");
    }

    /**
     * A denied source is entered at once on the handler; a denied GPS follows 500 ms later when a
     * source was also denied, otherwise at once. Both fields are cleared before posting, so each
     * denial is replayed once.
     */
    private void reEnterDeniedAppsInBackCar() {
        int delay = 0;
        if (mDeniedInBackCarSource != 0) {
            final int source = mDeniedInBackCarSource;
            Log.e(TAG, "reEnterDeniedAppsInBackCar source=" + AppDefine.getAppName(source));
            mDeniedInBackCarSource = 0;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterApp(source, APP_START_Auto, "auto");
                }
            }, delay);
            delay += 500;
        }
        if (mDeniedInBackCarGps) {
            mDeniedInBackCarGps = false;
            Log.e(TAG, "reEnterDeniedAppsInBackCar gps=true");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterApp(AppDefine.APP_ID_GPS, APP_START_Auto, "mcu");
                }
            }, delay);
        }
    }

    private boolean stockAppResume() {
        // Missing setting means 1, so the MCU source is resumed by default.
        return Settings.System.getInt(mContext.getContentResolver(), "stockAppResume", 1) == 1;
    }

    /**
     * Starts a MAIN intent with the HOME category through startActivity, which adds the new-task
     * flags.
     */
    private void startHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent, 0);
    }

    /**
     * The boot readiness flags, mFastBack and mActivityStarting are kept, so after a reset the
     * gate can open again as soon as MCU data init or a source report arrives.
     */
    private void resetAllState() {
        mNotifiedMcuAppId = -1;
        mGpsAppPid = 0;
        mGpsAppUid = 0;
        mLastResumePackageName = null;
        mLastResumeActivity = null;
        mMcuSource = 0;
        mMcuEnterGps = false;
        mMcuBackCar = false;
        mMcuBackView = false;
        mMcuFrontView = false;
        mMcuSendSource = false;
        mHasSyncMcuApp = false;
        mLastRequestMcuEnterApp = 0;
        mLastRequestMcuEnterAppTime = 0;
        mMcuSwitchAppId = -1;
        mLastStartMcuUpdateTime = 0;
        mLastStartCanbusUpdateTime = 0;
        mDeniedInBackCarSource = 0;
        mDeniedInBackCarGps = false;
    }

    /**
     * Acts only when there is a real current source. Two phone-link processes get their died
     * handlers. On protocol after 11, if the dead process is the current source's package and ACC
     * is on, the MCU is asked to exit that source, except for one package while power is off.
     */
    private void onProcessDied(int pid, int uid, String process) {
        int src = getCurrentSource();
        Log.d(TAG, "onProcessDied process=" + process + ", currSource=" + AppDefine.getAppName(src));
        if (src != AppDefine.APP_ID_EmptySource
                && src != 0) {
            if ("com.zjinnova.zlink".equals(process)) {
                PhoneLinkHelper.getInstance().onZlinkDied();
            } else if ("com.example.carlink.autoplay".equals(process)) {
                PhoneLinkHelper.getInstance().onJlinkDied();
            }
            if (mMainInfo.isProtocolAfter11()) {
                AppInfo appInfo = mAllAppInfo.getAppInfo(src);
                final String pkg = appInfo.getPackageName();
                boolean isCurSourceDied = TextUtils.equals(process, pkg);
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "onProcessDied process=" + process + ", currSourcePkg=" + pkg);
                }
                if (isCurSourceDied && mMainInfo.isAccOn()) {
                    boolean allowExitSource = true;
                    if (!mMainInfo.isPowerOn()) {
                        if ("net.easyconn".equals(process)) {
                            allowExitSource = false;
                        }
                    }
                    if (allowExitSource) {
                        mMachineStateSender.requestExitApp(src, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * With the car-original feature on, its back-view packages map to BackCar during back car and
     * to BackView otherwise; all other packages use the app table, where 0 means not found.
     */
    private int getAppIdFromPackageInfo(String packageName, String activityName) {
        if (mCuspOriginalMain.isEnableCarOriginal() &&
                mCuspOriginalMain.isBackViewPackage(packageName, activityName)) {
            return mMainInfo.isInBackCar() ? AppDefine.APP_ID_BackCar : AppDefine.APP_ID_BackView;
        }
        return mAllAppInfo.getAppIdFromPackageInfo(packageName, activityName);
    }

    private void cancelPowerOnAutoEnterGps() {
        // Removes only the pending delayed entry; a GPS entry that has already started is not
        // affected.
        mHandler.removeMessages(MSG_POWER_ON_AUTO_ENTER_GPS);
    }

    /**
     * Checked again when the message fires: ACC and power must be on, and GPS or the GPS loader
     * must not already be in front.
     */
    private void doPowerOnAutoEnterGps() {
        int resumedApp = getResumedApp();
        if (mMainInfo.isAccOn() && mMainInfo.isPowerOn() &&
                resumedApp != AppDefine.APP_ID_GPS && resumedApp != AppDefine.APP_ID_GpsLoader) {
            enterApp(AppDefine.APP_ID_GPS, APP_START_Auto, "power_auto");
        }
    }

    private boolean isPowerOnAutoEnterGps() {
        // Stored setting, false when it is missing.
        return mDataManager.getBoolean("data.set.power_on_auto_enter_gps", false);
    }

    private int getPowerOnAutoEnterGpsDelay() {
        // Stored delay in ms, 3000 when it is missing.
        return mDataManager.getInt("data.set.power_on_auto_enter_gps_delay", 3000);
    }

}
