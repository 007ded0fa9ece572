/*
 * Turns MCU events for ACC, power, headlight and heartbeat into screen, Bluetooth, TV-out,
 * brightness and shutdown actions for the head unit. Event and data callbacks feed methods that
 * mostly post work to one private handler thread. Every power flag change is queued as
 * MSG_DELAY_SET_FLAG, stored in mFlags, and resolved by priority in handlePowerFlagChanged into a
 * single LCD on/off call. ACC off starts a configurable arm-off countdown that ends in MCU sleep
 * or a system shutdown. Night mode comes from the headlight or a time window and is written to
 * system settings. The constructor must run before onCreate, which registers the listeners;
 * onDestroy unregisters them and quits the handler looper.
 */
package android.car.server.power;

import static android.car.server.eventhub.EventCode.*;

import android.app.AlertDialog;
import android.car.bt.BtDefine;
import android.car.define.DeviceDefine;
import android.car.hw.PanelColorManager;
import android.car.server.CarServiceMain;
import android.car.server.R;
import android.car.server.ServerBean;
import android.car.server.activity.PowerOffActivity;
import android.car.server.bt.BtProxy;
import android.car.server.callback.CallbackManager;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.hw.GpioHelper;
import android.car.server.main.Global;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.car.server.mcu.McuEventReceiver;
import android.car.server.mcu.sender.SysMainSender;
import android.car.server.utils.HandlerThreadHelper;
import android.car.server.utils.SystemHelper;
import android.car.server.utils.TvOutHelper;
import android.car.system_patch.IntentPatch;
import android.car.system_patch.PowerManagerPatch;
import android.car.utils.NumberUtils;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

public class CarPowerManager implements ServerBean {

    /**
     * Read once at class load. It delays re-enabling TV out after leaving power off; 0 enables it
     * on the next handler turn.
     */
    private static final int PROP_TVOUT_ENABLE_DELAY = SystemProperties.getInt("persist.car.tvout_enable_delay", 0);
    /**
     * Delay before the POWER and USER flags are queued true after the MCU reports power on, so the
     * LCD turns on only after this wait.
     */
    public static final int OPEN_LCD_DELAY = SystemProperties.getInt("car.power.open_lcd_delay", 500);
    private static final int BT_DISCONNECT_DELAY = 2000;
    private static final int BT_CONNECT_DELAY = 4000;

    /**
     * Message codes for MyHandler. They must stay distinct from each other, because removeMessages
     * and the handler switch match on them.
     */
    private static final int MSG_DELAY_ARM_OFF = 12;
    private static final int MSG_HEART_BEAT = 13;
    private static final int MSG_BT_DELAY_DISCONNECT = 14;
    private static final int MSG_BT_DELAY_CONNECT = 15;
    private static final int MSG_POWERON_BT_DELAY_CONNECT = 16;
    private static final int MSG_DELAY_HIGH_TEMP_POWER_OFF = 17;
    private static final int MSG_SET_TVOUT_ENABLE = 18;
    private static final int MSG_DELAY_SET_FLAG = 200;

    /**
     * Indices into mFlags and FLAG_NAMES, and bit positions in the change mask built by
     * onSetPowerFlag. POWER_FLAG_COUNT must remain one past the last flag.
     */
    public static final int POWER_FLAG_USER = 0;
    public static final int POWER_FLAG_POWER = 1;
    public static final int POWER_FLAG_ACC = 2;
    public static final int POWER_FLAG_BACKCAR = 3;
    public static final int POWER_FLAG_BT_TEL = 4;
    public static final int POWER_FLAG_BACKCAR_TEMP_OFF = 5;
    public static final int POWER_FLAG_FORCE_ONCE = 6;
    public static final int POWER_FLAG_SLEEP_FORCE_ON = 7;
    public static final int POWER_FLAG_COUNT = 8;

    private static final String SCREEN_BRIGHTNESS_NIGHT_MODE_ON = "screen_brightness_night_mode_on";
    private static final String SCREEN_BRIGHTNESS_NIGHT_SETTING = "screen_brightness_night";
    static final String TAG = "Car-PowerManager";

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final PowerManager mPowerManager;
    /**
     * Not reference counted, so one release undoes any number of acquires. It is acquired on power
     * on and released on ACC off and on test sleep.
     */
    private final PowerManager.WakeLock mMainWakeLock;
    /**
     * Runs on a dedicated HandlerThread. Flag changes, heartbeats, Bluetooth steps, arm off and
     * night-mode evaluation therefore execute one at a time, in queue order.
     */
    private final Handler mHandler;
    private final CallbackManager mCallbackManager;
    private final SysMainSender mSysMainSender;
    private final SleepHelper mSleepHelper;

    /**
     * Brightness bounds are fixed at construction. mBrightnessRange is only used by the pre-P
     * stepping in onSwitchScreenBrightness.
     */
    private final int mMaxBrightness;
    private final int mMinBrightness;
    private final int mBrightnessRange;

    /**
     * Global state shared with other components: ACC, power, LCD, headlight, arm-off and Bluetooth
     * markers.
     */
    private final GlobalValue.MainInfo mMainInfo = GlobalValue.getMainInfo();

    /**
     * Guarded by mPowerLock. It is set after a power-off Bluetooth disconnect and cleared by
     * btDisConnect. The power-on connect check reads it.
     */
    private boolean mNeedBtAutoConnect = false;
    private final Object mPowerLock = new Object();

    /**
     * Counts consecutive heartbeat-off messages. Any heartbeat-on message resets it to 0.
     */
    private int mHeartBeatOffCount = 0;

    /**
     * Limits mDataObserver to the four night-brightness keys.
     */
    private static final String[] DATA_FILTER = {
            "data.set.night_brightness_level",
            "data.set.night_brightness_control_mode",
            "data.set.night_brightness_start_time",
            "data.set.night_brightness_end_time",
    };
    /**
     * Start and end times are seconds since midnight. Control mode 1 follows the headlight, mode 2
     * uses the time window, and any other value forces night mode off.
     */
    private int mNightBrightnessLevel;
    private int mNightBrightnessControlMode;
    private int mNightBrightnessStartTime;
    private int mNightBrightnessEndTime;
    /**
     * Ignores null names and non-Integer values. The level is written straight to settings. The
     * other three keys only update their field and queue a re-evaluation of night mode.
     */
    private final DataManager.IDataObserver mDataObserver = (name, value, oldValue, from) -> {
        if (name == null) {
            return;
        }
        boolean isInt = (value instanceof Integer);
        int intValue = isInt ? (int) value : 0;
        switch (name) {
            case "data.set.night_brightness_level":
                if (isInt) {
                    mNightBrightnessLevel = intValue;
                    onHeadLightValueChanged(intValue);
                }
                break;
            case "data.set.night_brightness_control_mode":
                if (isInt) {
                    mNightBrightnessControlMode = intValue;
                    handleNightModeChanged();
                }
                break;
            case "data.set.night_brightness_start_time":
                if (isInt) {
                    mNightBrightnessStartTime = intValue;
                    handleNightModeChanged();
                }
                break;
            case "data.set.night_brightness_end_time":
                if (isInt) {
                    mNightBrightnessEndTime = intValue;
                    handleNightModeChanged();
                }
                break;
        }
    };

    /**
     * Indexed by flag constant for logs and dump, so its order must match the POWER_FLAG_* values.
     */
    private final String[] FLAG_NAMES = {
        "POWER_FLAG_USER",
        "POWER_FLAG_POWER",
        "POWER_FLAG_ACC",
        "POWER_FLAG_BACKCAR",
        "POWER_FLAG_BT_TEL",
        "POWER_FLAG_BACKCAR_TEMP_OFF",
        "POWER_FLAG_FORCE_ONCE",
        "POWER_FLAG_SLEEP_FORCE_ON",
    };
    /**
     * Written only inside synchronized(mFlags) in onSetPowerFlag. The USER entry starts true in
     * the constructor, so the screen defaults to on once ACC and power are known.
     */
    private final boolean[] mFlags = new boolean[POWER_FLAG_COUNT];
    /**
     * Each marker becomes true the first time its flag passes through onSetPowerFlag. Until both
     * are true, handlePowerFlagChanged applies only its override flags. startArmOff resets both
     * when entering sleep, so the next ACC and power reports count as first reports.
     */
    private boolean mAccStateInit = false;
    private boolean mPowerStateInit = false;

    /**
     * Maps hub events onto the methods below. Most paths end in messages or runnables on mHandler
     * rather than doing the work here.
     */
    private EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event msg) {
            switch (msg.what) {
                case EVENT_ALL_SERVER_BEAN_CREATED:
                    if (MainConfig.DEF_POWER_ON) {
                        Log.e(TAG, "DEF_POWER_ON simulate power on!!!!");
                        EventHub.sendEvent(EventCode.EVENT_MCU_POWER_STATE, 1, 0);
                    }
                    // Reads the headlight GPIO once all beans exist, so night mode starts from the
                    // real lamp state rather than waiting for a change event.
                    onArmHeadlightChanged(GpioHelper.getHeadlightState());
                    break;

                case EVENT_MCU_ACC_STATE: {
                    onMcuAccState(msg.arg1);
                    break;
                }

                case EVENT_MCU_POWER_STATE: {
                    onMcuPowerState(msg.arg1);
                    break;
                }

                case EVENT_FIRST_MCU_CONNECTED: {
                    // The first MCU connection starts the heartbeat loop with the configured
                    // on/off value.
                    setHeartBeat(MainConfig.HEART_BEAT);
                    mSleepHelper.onFirstMcuConnected();
                    break;
                }
                case EVENT_HEAD_LIGHT_CHANGED: {
                    onMcuHeadlightChanged(msg.arg1 != 0);
                    break;
                }
                case EVENT_ARM_HEADLIGHT_STATE_CHANGED: {
                    onArmHeadlightChanged(msg.arg1 != 0);
                    break;
                }
                case EVENT_ARM_TIME_CHANGED:
                case EVENT_ARM_TIME_TICK:
                    handleNightModeChanged();
                    break;
                case EVENT_SWITCH_SCREEN_LIGHT:
                    onSwitchScreenLight();
                    break;
                case EVENT_SWITCH_SCREEN_BRIGHTNES:
                    onSwitchScreenBrightness();
                    break;
                case EVENT_SET_HEART_BEAT: {
                    setHeartBeat(msg.arg1 != 0);
                    break;
                }
                case EVENT_BOOT_COMPLETED:
                    mSleepHelper.updateExitSleepTime();
                    break;
                case EVENT_PROP_BOOT_COMPLETED: {
                    // After boot, pushes the stored night level into system settings and tells the
                    // sleep helper ACC is on.
                    onHeadLightValueChanged(mNightBrightnessLevel);
                    mSleepHelper.accOn();
                    break;
                }
                // Queues POWER and ACC off immediately, dropping any pending changes for them. It
                // marks arm off so that a later startArmOff only sends MCU commands and skips
                // entering sleep or shutdown.
                case EVENT_TEST_SLEEP: {
                    delaySetPowerFlag(POWER_FLAG_POWER, false, 0L, true);
                    delaySetPowerFlag(POWER_FLAG_ACC, false, 0L, true);
                    mMainWakeLock.release();
                    mMainInfo.setArmOff(true);
                    mSleepHelper.enterSleepForTest();
                    break;
                }
                case EVENT_REQUEST_WAKE_UP: {
                    int delayMillis = msg.arg1;
                    wakeUp(delayMillis);
                    break;
                }
                case EVENT_HIGH_TEMP_POWER_OFF: {
                    showHighTempPowerOffUi();
                    // Shows the warning first. Five seconds later MSG_DELAY_HIGH_TEMP_POWER_OFF
                    // notifies the MCU and shuts down, even if the dialog failed to show.
                    mHandler.sendEmptyMessageDelayed(MSG_DELAY_HIGH_TEMP_POWER_OFF, 5000L);
                    break;
                }
                case EVENT_SET_POWER_FLAG: {
                    // msg.obj is cast without a check, so senders of this event must attach a
                    // SetPowerFlagArg.
                    SetPowerFlagArg arg = (CarPowerManager.SetPowerFlagArg) msg.obj;
                    delaySetPowerFlag(arg.flag, arg.on, arg.delay, arg.removeExist);
                    break;
                }
                case EVENT_CMD_TO_CAR_SERVICE: {
                    // Only Intent payloads are forwarded to the sleep helper; anything else is
                    // dropped.
                    if (msg.obj instanceof Intent) {
                        mSleepHelper.onCmdToService((Intent) msg.obj);
                    }
                    break;
                }
            }
        }
    };

    public CarPowerManager() {
        mFlags[POWER_FLAG_USER] = true;
        mContext = Global.getContext();
        mContentResolver = mContext.getContentResolver();
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mMaxBrightness = PowerManagerPatch.getMaximumScreenBrightnessSetting(mPowerManager);
        mMinBrightness = PowerManagerPatch.getMinimumScreenBrightnessSetting(mPowerManager);
        mBrightnessRange = mMaxBrightness - mMinBrightness;

        // A partial lock that also wakes the device when acquired. Its tag identifies it in
        // wake-lock dumps.
        mMainWakeLock = mPowerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "carserver:MainWakeLock");
        mMainWakeLock.setReferenceCounted(false);

        // The thread must be started before getLooper, otherwise no looper would exist for the
        // handler.
        HandlerThread thread = HandlerThreadHelper.makeHandlerThread("CarPowerManager");
        thread.start();
        mHandler = new MyHandler(thread.getLooper());

        mCallbackManager = CarServiceMain.getCallbackManager();
        mSysMainSender = CarServiceMain.getMcuCore().getCmdSender();
        mSleepHelper = new SleepHelper(this);
        mSleepHelper.init(mContext);
    }

    /**
     * Loads the night settings with defaults: level 30, mode 1 (headlight), start 19*3600 = 68400
     * (19:00), end 7*3600 = 25200 (07:00). Values are loaded before the observer and event
     * listener are registered, so callbacks never see unset fields.
     */
    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");
        DataManager dm = DataManager.getInstance();
        mNightBrightnessLevel = dm.getInt("data.set.night_brightness_level", 30);
        mNightBrightnessControlMode = dm.getInt("data.set.night_brightness_control_mode", 1);
        mNightBrightnessStartTime = dm.getInt("data.set.night_brightness_start_time",
                19 * 60 * 60);
        mNightBrightnessEndTime = dm.getInt("data.set.night_brightness_end_time",
                7 * 60 * 60);
        DataManager.getInstance().addDataObserver("CarPowerManager", mDataObserver, DATA_FILTER);
        EventHub.registerEventListener(mEventReceiver);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy...");
        DataManager.getInstance().removeDataObserver(mDataObserver);
        EventHub.unregisterEventListener(mEventReceiver);
        // quitSafely delivers messages already due and drops later delayed ones, so pending
        // arm-off, Bluetooth or flag messages are discarded.
        mHandler.getLooper().quitSafely();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("  mAccStateInit=" + mAccStateInit);
        pw.println("  mPowerStateInit=" + mPowerStateInit);
        for (int i = 0; i < POWER_FLAG_COUNT; i++) {
            pw.println("  mFlags[" + FLAG_NAMES[i] + "]=" + mFlags[i]);
        }
        pw.println("  mMinBrightness=" + mMinBrightness);
        pw.println("  mMaxBrightness=" + mMaxBrightness);
        pw.println("  mBrightnessRange=" + mBrightnessRange);
        pw.println("  mNeedBtAutoConnect=" + mNeedBtAutoConnect);
        pw.println("  mHeartBeatOffCount=" + mHeartBeatOffCount);
        pw.println("  mNightBrightnessLevel=" + mNightBrightnessLevel);
        pw.println("  mNightBrightnessControlMode=" + mNightBrightnessControlMode);
        pw.println("  mNightBrightnessStartTime=" + mNightBrightnessStartTime
            + "(" + complexSecondToHourMinString(mNightBrightnessStartTime) + ")");
        pw.println("  mNightBrightnessEndTime=" + mNightBrightnessEndTime
            + "(" + complexSecondToHourMinString(mNightBrightnessEndTime) + ")");
    }

    /**
     * Turns seconds since midnight into HH:MM. For example, 68400 gives 68400/60 = 1140 minutes,
     * then 1140/60 = 19 hours and 1140%60 = 0 minutes, which prints "19:00". Hours wrap at 60.
     */
    private static String complexSecondToHourMinString(int second) {
        return String.format(Locale.ROOT, "%02d:%02d", second / 60 / 60 % 60, second / 60 % 60);
    }

    /**
     * Every flag change goes through this queued message. The boxed flag is the message token, and
     * Integer.valueOf caches small values, so removeMessages with clear=true drops only pending
     * changes for the same flag. With clear=false, several queued changes for one flag run in
     * order.
     */
    private void delaySetPowerFlag(int flag, boolean on, long delay, boolean clear) {
        if (clear) {
            mHandler.removeMessages(MSG_DELAY_SET_FLAG, flag);
        }
        Message msg = mHandler.obtainMessage(MSG_DELAY_SET_FLAG, flag, on ? 1 : 0, flag);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Runs on the handler thread. Setting USER off is ignored while BACKCAR is set outside
     * fastback. FORCE_ONCE always counts as a change, so each request re-applies it. For example,
     * a change to ACC (2) gives changes = 1<<2 = 4. The init markers are set even when the value
     * is ignored or unchanged.
     */
    private void onSetPowerFlag(int flag, boolean on) {
        int changes = 0;
        synchronized (mFlags) {
            if (flag >= 0 && flag < POWER_FLAG_COUNT) {
                boolean ignore = (flag == POWER_FLAG_USER &&
                    mFlags[POWER_FLAG_BACKCAR] &&
                    !mMainInfo.isInFastback() &&
                    !on);
                boolean flag_changed = mFlags[flag] != on || flag == POWER_FLAG_FORCE_ONCE;

                Log.d(TAG, "onSetPowerFlag " + FLAG_NAMES[flag] + "=" + on + ", ignore=" + ignore);

                if (!ignore && flag_changed) {
                    changes |= 0x1 << flag;
                    mFlags[flag] = on;
                }
                if (!mAccStateInit && flag == POWER_FLAG_ACC) {
                    mAccStateInit = true;
                }
                if (!mPowerStateInit && flag == POWER_FLAG_POWER) {
                    mPowerStateInit = true;
                }
            }
        }

        // Called even when changes is 0, so the persistent flags are re-evaluated on every queued
        // request.
        handlePowerFlagChanged(changes);
    }

    /**
     * For example, with changes = 0b10000, flag 4 (BT_TEL) tests true and every other flag tests
     * false.
     */
    private boolean flagChanged(int changes, int flag) {
        return (changes & (0x1 << flag)) != 0;
    }

    /**
     * Resolves the flags into one LCD state, using the first rule that matches. BACKCAR_TEMP_OFF
     * forces off. BACKCAR and SLEEP_FORCE_ON force on. BT_TEL forces on only on the call where it
     * changed to true. FORCE_ONCE applies its value only on the call that set it. Then ACC off,
     * POWER off (default off mode, no call) and finally USER decide, but only after both init
     * markers are set.
     */
    private void handlePowerFlagChanged(int changes) {
        Log.d(TAG, "handlePowerFlagChanged changes=" + changes);

        // Before both ACC and power have been processed once, the ACC, POWER and USER rules are
        // skipped and the LCD keeps its current state.
        boolean accStatusInit = mAccStateInit && mPowerStateInit;

        boolean backCarForceOff = mFlags[POWER_FLAG_BACKCAR_TEMP_OFF];
        if (backCarForceOff) {
            Log.d(TAG, "handlePowerFlagChanged backCarForceOff=" + backCarForceOff);
            setLcdPower(false);
            return;
        }

        boolean backCar = mFlags[POWER_FLAG_BACKCAR];
        if (backCar) {
            Log.d(TAG, "handlePowerFlagChanged backcar=" + backCar);
            setLcdPower(true);
            return;
        }

        boolean sleepForceOn = mFlags[POWER_FLAG_SLEEP_FORCE_ON];
        if (sleepForceOn) {
            Log.d(TAG, "handlePowerFlagChanged sleepForceOn=" + sleepForceOn);
            setLcdPower(true);
            return;
        }

        // btTel state is priority higher than accOn
        boolean btTel = mFlags[POWER_FLAG_BT_TEL];
        // A call that is already ongoing does not keep forcing the screen on, but btTel still
        // skips the power-off rule below.
        if (flagChanged(changes, POWER_FLAG_BT_TEL) && btTel) {
            Log.d(TAG, "handlePowerFlagChanged btTel");
            setLcdPower(true);
            return;
        }

        // On later evaluations FORCE_ONCE is not in the change mask, so the normal ACC, POWER and
        // USER rules take over again.
        if (flagChanged(changes, POWER_FLAG_FORCE_ONCE)) {
            boolean force_once = mFlags[POWER_FLAG_FORCE_ONCE];
            Log.d(TAG, "handlePowerFlagChanged force_once=" + force_once);
            setLcdPower(force_once);
            return;
        }

        // ACC off turns the screen off
        boolean accOn = true;
        if (accStatusInit) {
            accOn = mFlags[POWER_FLAG_ACC];
            if (!accOn) {
                Log.d(TAG, "handlePowerFlagChanged accOn=" + accOn);
                setLcdPower(false);
                return;
            }
        }

        // Power off turns the screen off, unless a BT call is active
        boolean powerOn = true;
        // Power off blanks the screen only in the default power-off mode. In other modes the
        // decision falls through to the USER flag.
        if (accStatusInit && !btTel) {
            powerOn = mFlags[POWER_FLAG_POWER];
            if (!powerOn && MainConfig.isPowerOffModeDef()) {
                Log.d(TAG, "handlePowerFlagChanged powerOn=" + powerOn);
                setLcdPower(false);
                return;
            }
        }

        boolean userOn = mFlags[POWER_FLAG_USER];
        // Without both init markers nothing is applied here, so the screen is left as it was.
        if (accStatusInit) {
            Log.d(TAG, "handlePowerFlagChanged userOn=" + userOn);
            setLcdPower(userOn);
        }
    }

    /**
     * Publishes the ACC state to DataManager and the system property on every report. It acts only
     * on a change or before ACC is initialised. Any nonzero state counts as on. ACC off also
     * forces power off. Because the ACC state is stored before that call, onEnterPowerOff sees ACC
     * off and disconnects Bluetooth; the arm-off countdown is then started.
     */
    private void onMcuAccState(int state) {
        GlobalValue.MainInfo.State accState = GlobalValue.MainInfo.State.fromInt(state);
        boolean bChange = mMainInfo.getAccState() != accState;
        if (bChange) {
            mMainInfo.setAccState(accState);
        }

        Log.d(TAG, "onAccState: accOn=" + state + ", bChange=" + bChange);

        DataManager dm = DataManager.getInstance();
        dm.setInt("state.main.acc", accState.toInt(), 0, DataManager.VALUE_REASON_MCU);
        dm.setInt("state.main.acc_and_power", mMainInfo.getAccAndPowerStateInt(), 0, DataManager.VALUE_REASON_MCU);
        SystemProperties.set("car.acc_state", String.valueOf(accState.toInt()));

        if (bChange || !mAccStateInit) {
            if (state != 0) {
                // ACC returning before the countdown expires cancels the pending arm off.
                cancelDelayArmOff();
                delaySetPowerFlag(POWER_FLAG_ACC, true, 0, true);
            } else {
                delaySetPowerFlag(POWER_FLAG_ACC, false, 0, true);
                onMcuPowerState(0); // make sure power_off when got acc_off
                delayArmOff();
                mMainWakeLock.release();
            }
            broadcastAccState(accState.toInt());
            mCallbackManager.callbackSystemState(mMainInfo.getPowerState().toInt(), accState.toInt());
        }
    }

    /**
     * Publishes the power state on every report and acts only on a change or before power is
     * initialised. Power on acquires the wake lock, wakes the device and synthesises ACC on if ACC
     * is still off. That does not loop back here, because the ACC-on path never calls this method.
     * POWER and USER are then queued true after OPEN_LCD_DELAY.
     */
    private void onMcuPowerState(int pwr) {
        Log.d(TAG, "onPowerState:" + pwr);

        GlobalValue.MainInfo.State powerState = GlobalValue.MainInfo.State.fromInt(pwr);
        boolean bChange = mMainInfo.getPowerState() != powerState;
        if (bChange) {
            mMainInfo.setPowerState(powerState);
        }

        DataManager dm = DataManager.getInstance();
        dm.setInt("state.main.power", powerState.toInt(), 0, DataManager.VALUE_REASON_MCU);
        dm.setInt("state.main.acc_and_power", mMainInfo.getAccAndPowerStateInt(), 0, DataManager.VALUE_REASON_MCU);
        SystemProperties.set("car.power_state", String.valueOf(powerState.toInt()));
        PanelColorManager.getInstance().notifyPowerState(powerState.toBoolean());

        if (bChange || !mPowerStateInit) {
            if (pwr == 0) {
                delaySetPowerFlag(POWER_FLAG_POWER, false, 0, true);
                onEnterPowerOff();
            } else {
                mMainWakeLock.acquire();
                PowerManagerPatch.wakeUp(mPowerManager, SystemClock.uptimeMillis());
                if (!mMainInfo.isAccOn()) {
                    onMcuAccState(1);
                }
                int delay = OPEN_LCD_DELAY;
                delaySetPowerFlag(POWER_FLAG_POWER, true, delay, true);
                delaySetPowerFlag(POWER_FLAG_USER, true, delay, true);
                onExitPowerOff();
            }

            EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);

            mCallbackManager.callbackSystemState(powerState.toInt(), mMainInfo.getAccState().toInt());
        }
    }

    /**
     * Acts only when the stored LCD state differs, so repeated evaluations do not resend the TFT
     * and touch events.
     */
    private void setLcdPower(boolean on) {
        Log.e(TAG, "setLcdPower on=" + on);

        GlobalValue.MainInfo.State newState = GlobalValue.MainInfo.State.fromBoolean(on);
        if (mMainInfo.getLcdState() != newState) {
            mMainInfo.setLcdState(newState);
            SystemHelper.setLcdPower(on);
            EventHub.sendEvent(EventCode.EVENT_TFT_STATE, on ? 1 : 0, 0);
            EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
        }
    }

    /**
     * Runs the wake-up inline only for a zero or negative delay on the handler thread. Otherwise
     * it is posted, so the wake-up always executes on the handler thread.
     */
    private void wakeUp(int delayMillis) {
        if (delayMillis <= 0 &&
                Thread.currentThread().getId() == mHandler.getLooper().getThread().getId()) {
            mWakeUpRunnable.run();
        } else {
            mHandler.postDelayed(mWakeUpRunnable, delayMillis);
        }
    }

    private final Runnable mWakeUpRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "call wakeUp...");
            PowerManagerPatch.wakeUp(mPowerManager, SystemClock.uptimeMillis());
        }
    };

    /**
     * The app manager is notified only after MCU init. Bluetooth is disconnected only when ACC is
     * also off, so a plain power-off with ACC on keeps the phone connected. The PowerOffActivity
     * appears only in time mode, and TV out is disabled immediately.
     */
    private void onEnterPowerOff() {
        if (mMainInfo.isMcuInit()) {
            CarServiceMain.getAppManager().enterPowerOffState();
        }

        if (!mMainInfo.isAccOn()) {
            btDisConnect();
        }

        if (MainConfig.isPowerOffModeTime()) {
            Intent intent = new Intent(mContext, PowerOffActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SystemHelper.startActivity(mContext, intent);
        }

        delaySetTvOutEnable(false, 0);
    }

    private void onExitPowerOff() {
        CarServiceMain.getAppManager().exitPowerOffState();
        PowerOffActivity.Companion.finishAllActivity();

        // A call still active when power returns is re-announced as BT_TEL_STATE 1, and optionally
        // sent to the MCU as the HFP state ordinal.
        if (BtProxy.get().getHfpState() == BtDefine.BtHfpState.Talking) {
            EventHub.sendEvent(EventCode.EVENT_BT_TEL_STATE, 1, 0);
            if (McuEventReceiver.BT_STATE_TO_MCU) {
                CarServiceMain.getMcuCore().getCmdSender()
                        .notifyBtHfpState(BtProxy.get().getHfpState().ordinal());
            }
        }

        btConnect();
        delaySetTvOutEnable(true, PROP_TVOUT_ENABLE_DELAY);
    }

    /**
     * Removing the pending message makes the last request win. Off followed quickly by on leaves
     * only the delayed enable.
     */
    private void delaySetTvOutEnable(boolean enable, int delayMillis) {
        mHandler.removeMessages(MSG_SET_TVOUT_ENABLE);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_SET_TVOUT_ENABLE, enable ? 1 : 0, 0), delayMillis);
    }

    /**
     * Disconnects only if HFP is connected, and only after 2 s. If power returns within that
     * window, btConnect removes the message and no disconnect happens.
     */
    private void btDisConnect() {
        mHandler.removeMessages(MSG_BT_DELAY_CONNECT);
        mHandler.removeMessages(MSG_BT_DELAY_DISCONNECT);
        synchronized (mPowerLock) {
            mNeedBtAutoConnect = false;
        }
        if (BtProxy.get().getHfpState().isConnectedState()) {
            Log.d(TAG, "btDisConnect: send delay PowerOff bt disconnect");
            mHandler.sendEmptyMessageDelayed(MSG_BT_DELAY_DISCONNECT, BT_DISCONNECT_DELAY);
        }
        Log.d(TAG, "onEnterPowerOff: mBtDisconnectByPowerOff=" + mMainInfo.isBtDisconnectByPowerOff());
    }

    /**
     * Cancels any pending disconnect or connect before starting the power-on connect check.
     */
    private void btConnect() {
        mHandler.removeMessages(MSG_BT_DELAY_CONNECT);
        mHandler.removeMessages(MSG_BT_DELAY_DISCONNECT);
        // The actual connect is scheduled after BT_CONNECT_DELAY by this message
        mHandler.sendEmptyMessage(MSG_POWERON_BT_DELAY_CONNECT);
    }

    private void onMcuHeadlightChanged(boolean on) {
        mMainInfo.setMcuHeadlightOn(on);
        handleHeadlightChanged();
    }

    private void onArmHeadlightChanged(boolean on) {
        mMainInfo.setArmHeadlightOn(on);
        handleHeadlightChanged();
    }

    /**
     * The headlight counts as on if either the MCU or the ARM GPIO reports it on.
     */
    private boolean isHeadlightOn() {
        return mMainInfo.getMcuHeadlightOn() || mMainInfo.getArmHeadlightOn();
    }

    /**
     * Publishes the combined headlight state, then re-evaluates night mode, which in mode 1
     * follows this value.
     */
    private void handleHeadlightChanged() {
        int value = isHeadlightOn() ? 1 : 0;
        DataManager.getInstance().setInt("state.main.headlight_state", value, 0, DataManager.VALUE_REASON_MCU);
        handleNightModeChanged();
    }

    /**
     * Write failures are only logged. Night mode then stays at its previous setting value.
     */
    private void setSystemNightModeOn(boolean on) {
        try {
            Settings.System.putInt(mContentResolver,
                    SCREEN_BRIGHTNESS_NIGHT_MODE_ON, on ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the night brightness level to system settings; failures are only logged.
     */
    private void onHeadLightValueChanged(int level) {
        try {
            Settings.System.putInt(mContentResolver,
                    SCREEN_BRIGHTNESS_NIGHT_SETTING, level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing before posting coalesces bursts such as time ticks plus data changes into one
     * evaluation. The runnable reads the fields when it runs, so it uses the latest values.
     */
    private void handleNightModeChanged() {
        mHandler.removeCallbacks(mHandleNightModeChangedRunnable);
        mHandler.post(mHandleNightModeChangedRunnable);
    }

    private final Runnable mHandleNightModeChangedRunnable = () -> {
        boolean on = false;
        switch (mNightBrightnessControlMode) {
            case 1:
                on = isHeadlightOn();
                break;
            case 2:
                on = checkNowTimeInRange(mNightBrightnessStartTime, mNightBrightnessEndTime);
                break;
        }

        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "mHandleNightModeChangedRunnable mode=" + mNightBrightnessControlMode
                + ", sysNightModeOn=" + on);
        }

        setSystemNightModeOn(on);
    };

    /**
     * Compares the current time in whole minutes, converted to seconds. When start < end, the
     * window is [start, end). Otherwise it wraps midnight and is everything outside [end, start).
     * With the defaults 68400 and 25200, 22:30 gives 81000, which is outside [25200, 68400), so
     * the result is true; 12:00 gives 43200, which is inside, so false.
     */
    private static boolean checkNowTimeInRange(int start, int end) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = (hour * 60 + min) * 60;
        boolean ret;
        if (start < end) {
            ret = NumberUtils.isInRange(second, start, end, NumberUtils.RANGE_FLAG_RIGHT_OPEN);
        } else {
            ret = !NumberUtils.isInRange(second, end, start, NumberUtils.RANGE_FLAG_RIGHT_OPEN);
        }
        Log.d(TAG, "checkNowTimeInRange start=" + start
            + ", end=" + end
            + ", combSecond=" + second
            + ", hour=" + hour
            + ", min=" + min
            + ", ret=" + ret);
        return ret;
    }

    /**
     * Queues USER as the inverse of its current value. Turning it off while reversing is ignored
     * in onSetPowerFlag.
     */
    private void onSwitchScreenLight() {
        boolean close = !mFlags[POWER_FLAG_USER];
        delaySetPowerFlag(POWER_FLAG_USER, close, 0, true);
    }

    /**
     * When USER is off, the key turns the screen on instead of stepping brightness. On P and later
     * it quantises gamma over 0..1023 into 5 levels of 204.6 and cycles 0..5. For example, gamma
     * 400 gives level (400+102.3)/204.6 = 2, the next level is 3, and the new gamma is 613. Level
     * 5 wraps to 0, which is minimum brightness.
     */
    private void onSwitchScreenBrightness() {
        if (!mFlags[POWER_FLAG_USER]) {
            onSwitchScreenLight();
            return;
        }
        final int range = mBrightnessRange;
        final int min = mMinBrightness;
        final int max = mMaxBrightness;
        int currBrightness = getSystemBrightness();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int gamma = BrightnessUtils.convertLinearToGamma(currBrightness, min, max);
            final int level_count = 5;
            final int white = 1023;
            int currLevel = calcBrightnessLevel(0, white, gamma, level_count);
            int newLevel = (currLevel + 1) % (level_count + 1);
            int newGamma = getBrightnessLevelValue(0, white, level_count, newLevel);
            int newBrightness = BrightnessUtils.convertGammaToLinear(newGamma, min, max);
            if (DebugConfig.MCU_DEBUG) {
                int newGammaFromBrightness = BrightnessUtils.convertLinearToGamma(newBrightness, min, max);
                Log.d(TAG, "onSwitchScreenBrightness curr=" + currBrightness
                        + ", gamma=" + gamma
                        + ", currLevel=" + currLevel
                        + ", newLevel=" + newLevel
                        + ", newGamma=" + newGamma
                        + ", newBrightness=" + newBrightness
                        + ", newGammaFromBrightness=" + newGammaFromBrightness
                        + ", newGammaLevel=" + calcBrightnessLevel(0, white, newGammaFromBrightness, level_count));
            }
            setBrightness(newBrightness);
        } else {
            // Steps to the next fifth of the range and wraps from max to min. For example, with
            // min 10 and max 255, the step is 49 and the thresholds are 59, 108, 157, 206 and then
            // 255, so a current value of 120 becomes 157.
            int level = range / 5;
            int which = min + level * 1;
            if (currBrightness < which) {
                setBrightness(which);
            } else {
                which = min + level * 2;
                if (currBrightness < which) {
                    setBrightness(which);
                } else {
                    which = min + level * 3;
                    if (currBrightness < which) {
                        setBrightness(which);
                    } else {
                        which = min + level * 4;
                        if (currBrightness < which) {
                            setBrightness(which);
                        } else if (currBrightness < max) {
                            setBrightness(max);
                        } else {
                            setBrightness(min);
                        }
                    }
                }
            }
        }
        SystemHelper.sendBroadcast(mContext, new Intent(IntentPatch.ACTION_SHOW_BRIGHTNESS_DIALOG));
    }

    /**
     * The write is posted to the handler, so a read made right after this call can still return
     * the old brightness.
     */
    private void setBrightness(final int value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Settings.System.putInt(mContentResolver,
                        Settings.System.SCREEN_BRIGHTNESS,
                        value);
            }
        });
    }

    /**
     * Returns 0 if the setting is missing, which the stepping code treats as the lowest
     * brightness.
     */
    private int getSystemBrightness() {
        try {
            return Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sticky, so receivers registered later still get the last ACC state in extra "arg_int".
     */
    private void broadcastAccState(int accState) {
        Intent intent = new Intent("android.car.action.ACC_STATE");
        intent.putExtra("arg_int", accState);
        SystemHelper.sendStickyBroadcast(mContext, intent);
    }

    /**
     * Restarts the countdown using the factory delay in seconds, default 10 and clamped to at
     * least 1. For example, 0 becomes 1000 ms.
     */
    protected void delayArmOff() {
        cancelDelayArmOff();
        int delaySecond = DataManager.getInstance().getInt("data.factory.power_off_delay", 10);
        if (delaySecond < 1) {
            delaySecond = 1;
        }
        int delayMillis = delaySecond * 1000;
        mHandler.sendEmptyMessageDelayed(MSG_DELAY_ARM_OFF, delayMillis);
    }

    void cancelDelayArmOff() {
        mHandler.removeMessages(MSG_DELAY_ARM_OFF);
    }

    /**
     * Replaces any running heartbeat loop with one carrying the new value, starting immediately.
     */
    private void setHeartBeat(boolean enable) {
        mHandler.removeMessages(MSG_HEART_BEAT);
        mHandler.obtainMessage(MSG_HEART_BEAT, enable ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Stops the heartbeat and tells the MCU to enter net sleep, sleep or off. Sleep is chosen only
     * when it is enabled and the sleep count is below its maximum. Local state changes happen only
     * on the first pass while arm off is unmarked. Sleep resets both init markers, so reports
     * after waking are handled as first reports.
     */
    private void startArmOff() {
        mHandler.removeMessages(MSG_HEART_BEAT);
        mSysMainSender.heartBeat(false);

        final boolean isEnableSleep = isEnableSleep();
        final boolean isEnableNetSleep = isEnableNetSleep();
        final boolean needSleep = isEnableSleep && !mSleepHelper.isSleepTimesReachMax();

        Log.e(TAG, "startArmOff: isEnableSleep=" + isEnableSleep
            + ", isEnableNetSleep=" + isEnableNetSleep
            + ", needSleep=" + needSleep
            + ", isSleepTimesReachMax=" + mSleepHelper.isSleepTimesReachMax()
            + ", isArmOff=" + mMainInfo.isArmOff());

        if (needSleep) {
            if (isEnableNetSleep) {
                mSysMainSender.armNetSleep(
                        MainConfig.SLEEP_MAX_MINUTE,
                        MainConfig.SLEEP_HW_OFF_TIMEOUT,
                        MainConfig.SLEEP_ARM_OK_TIMEOUT,
                        MainConfig.SLEEP_ARM_ERROR_WAKEUP_TIME_AS_NORMAL);
            } else {
                mSysMainSender.armSleep(
                        MainConfig.SLEEP_MAX_MINUTE,
                        MainConfig.SLEEP_HW_OFF_TIMEOUT,
                        MainConfig.SLEEP_ARM_OK_TIMEOUT,
                        MainConfig.SLEEP_ARM_ERROR_WAKEUP_TIME_AS_NORMAL);
            }
        } else {
            mSysMainSender.armOff();
        }

        if (!mMainInfo.isArmOff()) {
            mMainInfo.setArmOff(true);
            if (needSleep) {
                mSleepHelper.setNeedAirModeOn(!isEnableNetSleep);
                mSleepHelper.enterSleep();
                mPowerStateInit = false;
                mAccStateInit = false;
            } else {
                enterShutdown();
            }
        }
    }

    /**
     * On MTK 8321 devices it sets sys.ipo.disable to 1 before shutting down. It also queues
     * MSG_DELAY_ARM_OFF for 500 ms, so startArmOff runs again and repeats the MCU sleep or off
     * command.
     */
    private void enterShutdown() {
        if (DeviceDefine.isDeviceMtk8321()) {
            SystemProperties.set("sys.ipo.disable", String.valueOf(1));
        }
        SystemHelper.setLcdPowerControlMode(true);
        mHandler.sendEmptyMessageDelayed(MSG_DELAY_ARM_OFF, 500);
        SystemHelper.systemShutdown(mContext);
    }

    /**
     * Uses a system overlay window because the context is not an activity. Any failure is logged
     * and the shutdown scheduled by the caller still happens.
     */
    private void showHighTempPowerOffUi() {
        Log.d(TAG, "showHighTempPowerOffUi");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(R.layout.dialog_high_temp_power_off);
            builder.setTitle(R.string.high_temp_title);
            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleep defaults to enabled when the key is absent.
     */
    public static boolean isEnableSleep() {
        return DataManager.getInstance().getBoolean("data.set.enable_sleep", true);
    }

    /**
     * Net sleep defaults to disabled, so the plain sleep command is used unless it is set.
     */
    public static boolean isEnableNetSleep() {
        return DataManager.getInstance().getBoolean("data.set.enable_net_sleep", false);
    }

    /**
     * Rounds to the nearest level by adding half a step. For example, min 0, max 1023, value 400
     * and 5 levels give a step of 204.6 and (400+102.3)/204.6 = 2.
     */
    private int calcBrightnessLevel(int min, int max, int value, int levelCount) {
        double perLevelCount = (max - min) * 1.0 / levelCount;
        return (int) ((value - min + perLevelCount / 2) / perLevelCount);
    }

    /**
     * Level 0 returns min and levels at or above levelCount return max exactly. Other levels are
     * truncated, so level 3 of 0..1023 gives 613.
     */
    private int getBrightnessLevelValue(int min, int max, int levelCount, int level) {
        if (level == 0) {
            return min;
        }
        if (level >= levelCount) {
            return max;
        }
        return (int) (min + (max - min) * 1.0 / levelCount * level);
    }

    class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY_ARM_OFF: {
                    startArmOff();
                    break;
                }
                // Each message re-sends itself every 1100 ms with the same value. An on-loop
                // therefore runs until replaced, while an off-loop stops after its second send.
                // The sent value is ANDed with MainConfig.HEART_BEAT, so a disabled config always
                // sends false.
                case MSG_HEART_BEAT: {
                    boolean heartBeat = msg.arg1 != 0;
                    if (!heartBeat) {
                        mHeartBeatOffCount++;
                    } else {
                        mHeartBeatOffCount = 0;
                    }
                    // Keep repeating until two consecutive heartbeat-off messages were sent
                    if (mHeartBeatOffCount < 2) {
                        int delayMillis = 1100;
                        sendMessageDelayed(obtainMessage(MSG_HEART_BEAT, msg.arg1, 0), delayMillis);
                    }
                    mSysMainSender.heartBeat(MainConfig.HEART_BEAT & heartBeat);
                    break;
                }
                // Runs 2 s after power off. It marks the disconnect so the next power-on
                // reconnects the same way.
                case MSG_BT_DELAY_DISCONNECT: {
                    synchronized (mPowerLock) {
                        Log.d(TAG, "handleMessage: MSG_BT_DELAY_DISCONNECT do PowerOff disconnect");
                        BtProxy.get().disconnect();
                        mNeedBtAutoConnect = true;
                        mMainInfo.setBtDisconnectByPowerOff(true);
                    }
                    break;
                }
                case MSG_BT_DELAY_CONNECT: {
                    synchronized (mPowerLock) {
                        // A disconnect caused by power off is undone with connect() and the marker
                        // is cleared. Otherwise auto-connect is attempted.
                        if (mMainInfo.isBtDisconnectByPowerOff()) {
                            Log.d(TAG, "handleMessage: MSG_BT_DELAY_CONNECT ");
                            BtProxy.get().connect();
                            mMainInfo.setBtDisconnectByPowerOff(false);
                        } else {
                            Log.d(TAG, "handleMessage: MSG_BT_DELAY_CONNECT do PowerOn connect");
                            BtProxy.get().connectAuto();
                        }
                    }
                    break;
                }
                case MSG_POWERON_BT_DELAY_CONNECT: {
                    synchronized (mPowerLock) {
                        // Schedules the connect 4 s later only if HFP is not connected or a
                        // power-off disconnect happened.
                        if (!BtProxy.get().getHfpState().isConnectedState() || mNeedBtAutoConnect) {
                            Log.d(TAG, "MSG_POWERON_BT_DELAY_CONNECT: send delay connect");
                            mHandler.sendEmptyMessageDelayed(MSG_BT_DELAY_CONNECT, BT_CONNECT_DELAY);
                        }
                    }
                    Log.d(TAG, "onExitPowerOff: mBtDisconnectByPowerOff=" + mMainInfo.isBtDisconnectByPowerOff());
                    break;
                }
                // Sends the MCU the high-temperature notice with its start minutes, then shuts
                // down.
                case MSG_DELAY_HIGH_TEMP_POWER_OFF: {
                    mSysMainSender.notifyMcuArmHighTemperature(MainConfig.HIGH_TEMP_START_MINUTES);
                    enterShutdown();
                    break;
                }
                case MSG_SET_TVOUT_ENABLE:
                    TvOutHelper.setTvOutEnable(msg.arg1 != 0);
                    break;
                case MSG_DELAY_SET_FLAG:
                    // arg1 is the flag index and arg2 is 1 for on, as packed by delaySetPowerFlag.
                    onSetPowerFlag(msg.arg1, msg.arg2 != 0);
                    break;
            }
        }
    }

    /**
     * Payload for EVENT_SET_POWER_FLAG. removeExist becomes the clear argument of
     * delaySetPowerFlag, and the three-argument constructor sets it to true.
     */
    public static final class SetPowerFlagArg {

        public final int flag;
        public final boolean on;
        public final long delay;
        public final boolean removeExist;

        public SetPowerFlagArg(int flag, boolean on, long delay) {
            this(flag, on, delay, true);
        }

        public SetPowerFlagArg(int flag, boolean on, long delay, boolean removeExist) {
            this.flag = flag;
            this.on = on;
            this.delay = delay;
            this.removeExist = removeExist;
        }

    }

}
