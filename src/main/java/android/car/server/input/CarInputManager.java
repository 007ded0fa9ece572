/*
 * Turns key presses and touches from the Android input pipeline, the MCU and the event hub into
 * car functions: volume, media and radio control, source and app switching, Bluetooth calls,
 * wake-up and beeps. Framework keys pass two intercept hooks. Mapped keys become CarKeyEvent
 * messages on a single handler thread, where onCarKey works out whether a press is short or long
 * and tries dispatchCarKey's handler chain before falling back to an injected Android key or a
 * callback. Raw MCU key codes go through onMcuKey, which injects an Android key or posts a car key
 * message. ACC, power and LCD state from the shared main info gate the intercept hooks and
 * onCarKey, and touches are forwarded, enabled or used to wake the screen through TouchFloat.
 * onCreate must run after construction to register the event, data and touch listeners.
 */
package android.car.server.input;

import android.car.app.AppDefine;
import android.car.bt.BtDefine;
import android.car.define.CarKeyDefine;
import android.car.define.CarKeyHelper;
import android.car.define.CustomDefine;
import android.car.define.DeviceDefine;
import android.car.define.McuKeyDefine;
import android.car.server.CarServiceMain;
import android.car.server.ServerBean;
import android.car.server.app.AppManager;
import android.car.server.app.patch.Car360Patch;
import android.car.server.bt.BtProxy;
import android.car.server.callback.CallbackManager;
import android.car.server.config.BtConfig;
import android.car.server.config.DebugConfig;
import android.car.server.custom.HaoqidaManager;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.eventhub.EventSender;
import android.car.server.framework.KeyInputListener;
import android.car.server.main.Global;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.car.server.phone_link.PhoneLinkHelper;
import android.car.server.power.CarPowerManager;
import android.car.server.radio.RadioCore;
import android.car.server.utils.AudioHelper;
import android.car.server.utils.HandlerThreadHelper;
import android.car.server.utils.SystemHelper;
import android.car.server.utils.TouchFloat;
import android.car.system_patch.InputDevicePatch;
import android.car.system_patch.InputManagerPatch;
import android.car.utils.InputIoctl;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Implements ServerBean's create and destroy lifecycle and KeyInputListener's two intercept hooks,
 * which the constructor registers with the framework manager.
 */
public class CarInputManager implements ServerBean, KeyInputListener {
    private static final String TAG = "Car-InputManager";

    /**
     * Top bit ORed into a message's what for auto-repeat down events, so a pending repeat of a key
     * has its own what, separate from that key's plain down and up messages. Example: car key 0x12
     * with repeatCount 2 is posted as what 0x80000012, and removeRepeatKeyMessage(0x12) removes
     * exactly that message.
     */
    private static final int MSG_FLAG_REPEAT_MASK = 0x80000000;

    private final Context mContext;
    private final GlobalValue.MainInfo mMainInfo = GlobalValue.getMainInfo();
    private final AppManager mAppManager;
    private final HandlerThread mHandlerThread;
    /**
     * Both handlers run on mHandlerThread's looper, so car key processing, the delayed service
     * restart and the touch info runnable all run one after another on that one thread. Every
     * message on mKeyHandler carries a CarKeyEvent in obj.
     */
    private final Handler mKeyHandler;
    private final Handler mWorkHandler;
    private CallbackManager mCallbackManager;

    /**
     * Set when a non-canceled key goes down while the screen is off, and cleared by that key's up,
     * so only a press that began with the LCD off turns it on; an up whose down came while the LCD
     * was on does nothing.
     */
    private boolean mSetLcdOnWhenUp = false;

    private final CarKeyImpl mCarKeyImpl;
    private final CarKeyHelper mCarKeyHelper;
    private final DataManager mDataManager;
    /**
     * Data keys this class observes; each feeds one of the four func fields below, which onCreate
     * also reads once so they hold stored values before any change arrives.
     */
    private final String[] mDataFilters = {
            "data.factory.coder0_func",
            "data.factory.coder1_func",
            "data.factory.radio_prev_next_func",
            "data.factory.radio_rew_ff_func"
    };
    /**
     * Factory selections: the coder fields feed getCoderFunc and the radio fields are passed to
     * RadioCore; all stay 0 until onCreate loads them.
     */
    private int mCoder0Func = 0;
    private int mCoder1Func = 0;
    private int mRadioPrevNextFunc = 0;
    private int mRadioRewFfFunc = 0;

    /**
     * Bitmask of MotionEvent actions, tested as bit (1 << action), whose touches are reported by
     * broadcast instead of handled; any nonzero value also disables touch in detectTouchEnable.
     */
    private int mNeedInterceptTouchFlag = 0;

    /**
     * Handles hub events by code; unlisted codes do nothing here, and every event still reaches
     * the base onEvent after the switch.
     */
    private final EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event event) {
            switch (event.what) {
                case EVENT_DETECT_TOUCH_ENABLE:
                    detectTouchEnable();
                    break;

                case EVENT_MCU_TOUCH:
                    // obj carries x, y, width and height in that order, with the touch type in
                    // arg1 and the pointer id in arg2, so the array must hold at least four
                    // values.
                    int[] touchData = (int[]) event.obj;
                    onMcuTouch(event.arg1, event.arg2, touchData[0], touchData[1],
                            touchData[2], touchData[3]);
                    break;

                case EVENT_MCU_KEY:
                    onMcuKey(event.arg1);
                    break;

                case EVENT_SEND_CAR_KEY:
                    if (event.obj instanceof CarKeyDefine.CarKeyEvent) {
                        CarKeyDefine.CarKeyEvent carKeyEvent = (CarKeyDefine.CarKeyEvent) event.obj;
                        sendKeyMessage(carKeyEvent, 0);
                    } else {
                        Log.e(TAG, "EVENT_SEND_CAR_KEY obj not a CarKeyEvent obj=" + event.obj);
                    }
                    break;
                case EVENT_LOAD_TOUCH_KEY_CONFIG:
                    mCarKeyImpl.loadKeyConfig();
                    // The touch_key init service is restarted 500 ms after the config reload, on
                    // the work handler's thread rather than inline.
                    mWorkHandler.postDelayed(() -> {
                        SystemHelper.restartInitService("touch_key");
                    }, 500);
                    break;

                case EVENT_BOOT_COMPLETED:
                    // checkAutoCalibration decides whether calibration actually starts.
                    checkAutoCalibration();
                    break;
            }
            super.onEvent(event);
        }
    };

    /**
     * A value that is not an Integer, including null, is stored as 0, which getCoderFunc maps to
     * no key.
     */
    private final DataManager.IDataObserver mDataObserver = (key, object, c, u) -> {
        int value = (object instanceof Integer) ? (int) object : 0;
        switch (key) {
            case "data.factory.coder0_func":
                mCoder0Func = value;
                break;

            case "data.factory.coder1_func":
                mCoder1Func = value;
                break;

            case "data.factory.radio_prev_next_func":
                mRadioPrevNextFunc = value;
                break;

            case "data.factory.radio_rew_ff_func":
                mRadioRewFfFunc = value;
                break;
        }
    };

    /**
     * Time of the last accepted MCU key for onMcuKey's 100 ms debounce; skipped keys do not update
     * it.
     */
    private long mLastMcuKeyClickTime = 0;

    /**
     * Creates and starts the handler thread and already registers as the framework's key input
     * listener, so the intercept hooks can be called before onCreate has loaded the key config and
     * the coder and radio settings.
     */
    public CarInputManager() {
        Log.e(TAG, "Constructor...");
        mContext = Global.getContext();
        mAppManager = CarServiceMain.getAppManager();
        mCarKeyImpl = CarKeyImpl.getInstance();
        mCarKeyHelper = CarKeyHelper.getInstance();
        mDataManager = DataManager.getInstance();
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("CarInputManager");
        mHandlerThread.start();
        mKeyHandler = new KeyHandler(mHandlerThread.getLooper());
        mWorkHandler = new Handler(mHandlerThread.getLooper());
        mCallbackManager = CarServiceMain.getCallbackManager();
        CarServiceMain.getFrameworkManager().setKeyInputListener(this);
    }

    @Override
    public void onCreate() {
        // Registers the event listener, then the data observer, then reads the current values, so
        // a change made after the observer is added is caught by either the observer or the read.
        Log.e(TAG, "onCreate...");
        // register event listener
        EventHub.registerEventListener(mEventReceiver);
        // add data observer
        mDataManager.addDataObserver("CarInputManager", mDataObserver, mDataFilters);
        // Get init datas
        mCoder0Func = mDataManager.getInt("data.factory.coder0_func", 0);
        mCoder1Func = mDataManager.getInt("data.factory.coder1_func", 0);
        mRadioPrevNextFunc = mDataManager.getInt("data.factory.radio_prev_next_func", 0);
        mRadioRewFfFunc = mDataManager.getInt("data.factory.radio_rew_ff_func", 0);

        mCarKeyImpl.loadKeyConfig();
        TouchFloat.getInstance().setOnTouchEventListener(mTouchFloatTouchEventListener);
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor's listener registration and onCreate's registrations, drops all
        // pending key repeats and work posts, then quits the thread; nothing recreates the thread,
        // so later posts to either handler do not run.
        Log.e(TAG, "onDestroy...");
        CarServiceMain.getFrameworkManager().setKeyInputListener(null);
        EventHub.unregisterEventListener(mEventReceiver);
        mDataManager.removeDataObserver(mDataObserver);
        mKeyHandler.removeCallbacksAndMessages(null);
        mWorkHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
    }

    /**
     * Builds a CarKeyEvent with no flags and posts it at once.
     */
    private void sendKeyMessage(int carKey, int action, int repeatCount) {
        CarKeyDefine.CarKeyEvent carKeyEvent = new CarKeyDefine.CarKeyEvent(carKey, action, repeatCount, 0);
        sendKeyMessage(carKeyEvent, 0);
    }

    /**
     * Same with flags and a delay in ms; a time of 0 posts at once.
     */
    private void sendKeyMessage(int carKey, int action, int repeatCount, int flags, long time) {
        CarKeyDefine.CarKeyEvent carKeyEvent = new CarKeyDefine.CarKeyEvent(carKey, action, repeatCount, flags);
        sendKeyMessage(carKeyEvent, time);
    }

    /**
     * Only ACTION_DOWN with repeatCount above 0 is tagged as a repeat. If a repeat for the same
     * key is already queued, the new one is dropped, so at most one repeat per key is pending at a
     * time. All other actions are always queued, in order, on mKeyHandler.
     */
    private void sendKeyMessage(CarKeyDefine.CarKeyEvent key, long time) {
        int action = key.getAction();
        int repeatCount = key.getRepeatCount();
        int what = key.getKeyCode();
        boolean isRepeatKey = (action == KeyEvent.ACTION_DOWN && repeatCount > 0);
        if (isRepeatKey) {
            what |= MSG_FLAG_REPEAT_MASK;
            if (mKeyHandler.hasMessages(what)) {
                return;
            }
        }
        if (time > 0) {
            mKeyHandler.sendMessageDelayed(mKeyHandler.obtainMessage(what, key), time);
        } else {
            mKeyHandler.obtainMessage(what, key).sendToTarget();
        }
    }

    /**
     * Cancels only the pending repeat for a car key; its plain down and up messages stay queued.
     */
    private void removeRepeatKeyMessage(int keyCode) {
        int what = keyCode | MSG_FLAG_REPEAT_MASK;
        mKeyHandler.removeMessages(what);
    }

    /**
     * Early decision for each framework key, based on ACC, power and LCD state and the car-key
     * mapping. It returns 1 from the ACC, external power, screen-off and busy-state checks, 2 for
     * every key while power is off and for volume, mute and any other mapped key, and 0 otherwise.
     * Mapped keys are turned into car key messages in onInterceptKeyBeforeDispatching, not here.
     */
    @Override
    public int onInterceptKeyBeforeQueueing(KeyEvent event, int policyFlags) {
        if (event == null) {
            return 1;
        }
        final boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
        final boolean up = (event.getAction() == KeyEvent.ACTION_UP);
        final boolean canceled = event.isCanceled();
        final int keyCode = event.getKeyCode();
        final int repeatCount = event.getRepeatCount();
        // An empty combo key means the Android key has no car mapping; key.shortKey is read below
        // without a check, so the mapping must never return null.
        final CarKeyDefine.ComboKey key = mCarKeyImpl.androidKeyToCarKey(keyCode);
        // policy flag 0x1000000 marks an injected event
        final boolean injected = (policyFlags & 0x1000000) != 0;
        // Keys from external devices are identified here so that an external power key can be
        // ignored below.
        boolean external = InputDevicePatch.isExternal(event.getDevice());
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onInterceptKeyBeforeQueueing:: key=" + KeyEvent.keyCodeToString(keyCode)
                    + "(" + keyCode + "), carKey=" + CarKeyDefine.getCarKeyName(key.shortKey)
                    + "(" + key.shortKey + ")"
                    + ", action=" + event.getAction() + ", repeatCount=" + event.getRepeatCount()
                    + ", policyFlags=" + Integer.toHexString(policyFlags)
                    + ", device isExternal=" + external
                    + ", event=" + event);
        }
        // With ACC off, every key returns 1 before any mapping or wake-up logic runs.
        if (!mMainInfo.isAccOn()) {
            return 1;
        }

        // ignore extern power key
        if (external && keyCode == KeyEvent.KEYCODE_POWER) {
            Log.d(TAG, "external POWER key, ignore!!!");
            return 1;
        }

        // With power off, a mapped or special key on its up wakes the unit with C_KEY_POWER. A key
        // whose long action has already fired is left out, so one press never does both.
        if (!mMainInfo.isPowerOn()) {
            if ((key.shortKey != 0
                    || CarKeyImpl.isSpecialCarKeyCode(keyCode))
                    && (MainConfig.ANY_KEY_POWER_ON || mCarKeyImpl.canBePowerFun(key))) {
                if (up && !mCarKeyImpl.isLongConsumed(key)) {
                    EventSender.sendMcuKey(McuKeyDefine.C_KEY_POWER);
                }
            }
            // Every key returns 2 while power is off, whether or not it triggered the wake-up
            // above.
            return 2;
        } else if (!mMainInfo.isLcdOn()) {
            if (!canceled && down) {
                mSetLcdOnWhenUp = true;
            }
            if (mSetLcdOnWhenUp && up) {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true);
                mSetLcdOnWhenUp = false;
                EventSender.sendBeep();
            }
            Log.d(TAG, "onInterceptKeyBeforeQueueing Lcd is off, ignore key!");
            return 1;
        }

        // Volume, mute and any other mapped key return 2 here, before Car360Patch and the
        // busy-state checks below, so those checks never apply to them in this hook.
        switch (key.shortKey) {
            case CarKeyDefine.KEY_VOL_INC:
            case CarKeyDefine.KEY_VOL_DEC:
            case CarKeyDefine.KEY_MUTE:
                return 2;
            default:
                break;
        }
        if (!key.isEmpty()) {
            return 2;
        }

        // Only unmapped keys reach Car360Patch, and it sees them even when the busy checks below
        // then return 1.
        Car360Patch.getInstance().handleKeyEvent(event);
        if (mMainInfo.isInBackCar() || mMainInfo.isUpdating()
                || mMainInfo.isInCalibration() || mMainInfo.isDisableKey()) {
            return 1;
        }
        // On every auto-repeat down of MENU, outside the two custom builds tested by CustomDefine,
        // the user power flag is cleared and a beep plays; the key returns 2 in all builds.
        if (keyCode == KeyEvent.KEYCODE_MENU && !canceled && down && repeatCount > 0) {
            if (!(CustomDefine.isKaiYue() || CustomDefine.isLuChang())) {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, false);
                EventSender.sendBeep();
            }
            return 2;
        }

        // Beep支持以KeyEvent抬起为准
        if (up && repeatCount == 0 && !canceled && !injected) {
            // Only BACK and HOME beep here, once per real press on its up; repeats, canceled
            // events and events carrying the injected policy flag are skipped.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                EventSender.sendBeep();
            }
        }

        return 0;
    }

    /**
     * Runs before delivery. Mapped keys are handed to onCarKey as messages that carry the raw
     * action and repeat count, and return -1. Unmapped keys return -1 when ACC or power is off, in
     * the busy states or with the screen off, and 0 otherwise.
     */
    @Override
    public long onInterceptKeyBeforeDispatching(KeyEvent event, int policyFlags) {
        if (event == null) {
            return -1;
        }
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        final int repeatCount = event.getRepeatCount();
        final boolean down = (action == KeyEvent.ACTION_DOWN);
        final boolean up = (action == KeyEvent.ACTION_UP);
        final CarKeyDefine.ComboKey key = mCarKeyImpl.androidKeyToCarKey(keyCode);
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onInterceptKeyBeforeDispatching:: key=" + event.getKeyCode()
                    + ", action=" + event.getAction() + ", repeatCount=" + event.getRepeatCount()
                    + ", policyFlags=" + Integer.toHexString(policyFlags) + ", event=" + event);
        }
        // While ACC or power is off, nothing is posted, but the up still clears the long-consumed
        // mark so the next press is not taken as already long-pressed.
        if (!mMainInfo.isAccOn() || !mMainInfo.isPowerOn()) {
            if (up) {
                mCarKeyImpl.setLongConsumed(key, false);
            }
            return -1;
        }
        // Mapped keys are posted before the updating, disabled, reverse and LCD checks below, so
        // onCarKey receives them in those states and applies only its own ACC, power and LCD
        // rules.
        if (!key.isEmpty()) {
            sendKeyMessage(key.getComboValue(), action, repeatCount);
            return -1;
        }
        // In screenshot mode, the first auto-repeat of BACK takes a screenshot and consumes only
        // that event.
        if (DebugConfig.SCREENSHOT_MODE && down && keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 1) {
            CarServiceMain.getScreenshotHelper().takeScreenshot();
            return -1;
        }
        if (mMainInfo.isUpdating() || mMainInfo.isDisableKey() || mMainInfo.isInBackCar()
                || mMainInfo.isInCalibration() || !mMainInfo.isLcdOn()) {
            return -1;
        }
        return 0;
    }

    /**
     * Handles one car key event on the key handler thread. A short key is dispatched on its up, a
     * long key on the first repeat down (repeatCount 1), and a canceled action at once; the
     * long-consumed mark stops the up after a long press from also dispatching the short key.
     * Dispatch tries volume, then dispatchCarKey, then an Android key from the car-to-Android
     * table, then a callback. It may also post the next repeat of the same key back to itself.
     */
    private void onCarKey(CarKeyDefine.CarKeyEvent carKeyEvent) {
        final int action = carKeyEvent.getAction();
        final int carKey = carKeyEvent.getKeyCode();
        final int repeatCount = carKeyEvent.getRepeatCount();
        final int flags = carKeyEvent.getFlags();
        final boolean down = (action == KeyEvent.ACTION_DOWN);
        final boolean up = (action == KeyEvent.ACTION_UP);
        // Action 3 counts as canceled. handleCoderKey, handleComplexKey and onMcuKey post single
        // clicks with this action, so they dispatch at once without needing an up.
        final boolean canceled = (action == 3);
        final CarKeyDefine.ComboKey key = CarKeyDefine.ComboKey.fromInt(carKey);
        final boolean isFirstRepeat = (repeatCount == 1);
        // Example: with longKey set, repeat 1 dispatches longKey; with longKey 0 the shortKey is
        // dispatched instead, and the Android fallback injects it as a long press.
        final boolean isLongPress = (isFirstRepeat && key.longKey != 0);
        // Flag bits: 0x01 schedules a repeat after the long-press timeout, 0x02 keeps repeating
        // every 100 ms, 0x04 marks a key from the MCU, and 0x08 suppresses the beep unless 0x10 is
        // also set.
        final boolean flagRepeatAfterLongPress = (flags & 0x01) == 0x01;
        final boolean flagInfiniteRepeat = (flags & 0x02) == 0x02;
        final boolean fromMcu = (flags & 0x04) == 0x04;
        final boolean noBeep = (flags & 0x08) == 0x08 && (flags & 0x10) != 0x10;

        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onCarKey carKey=" + key + ", action=" + action + ", repeatCount=" + repeatCount
                    + ", flags=0x" + Integer.toHexString(flags)
                    + ", isLongConsumed=" + mCarKeyImpl.isLongConsumed(key));
        }

        if (!mMainInfo.isAccOn()) {
            if (up) {
                mCarKeyImpl.setLongConsumed(key, false);
            }
            return;
        } else if (down && repeatCount == 0) {
            mCarKeyImpl.setLongConsumed(key, false);
        }

        // Power off: the up of a key allowed to power on sends C_KEY_POWER unless the key has
        // already fired its long action; unlike the framework hook, this path does not check
        // whether the key is special.
        if (!mMainInfo.isPowerOn()) {
            if ((MainConfig.ANY_KEY_POWER_ON || mCarKeyImpl.canBePowerFun(key)) && up
                    && !mCarKeyImpl.isLongConsumed(key)) {
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_POWER);
            }
            return;
        } else if (!mMainInfo.isLcdOn()) {
            if (up || canceled) {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true);
                if (!noBeep) {
                    EventSender.sendBeep();
                }
            }
            Log.d(TAG, "onCarKey Lcd is off, ignore key!");
            return;
        }

        // The up removes a scheduled repeat that is still pending, so a press released before the
        // long-press timeout never produces repeat 1.
        if (up && (flagRepeatAfterLongPress || flagInfiniteRepeat)) {
            // 处理从按下到抬起期间重复按键消息
            removeRepeatKeyMessage(carKey);
        }

        // Example of a short press: the down (repeat 0) does not dispatch and the up dispatches
        // shortKey. Example of a long press: the down with repeat 1 dispatches and sets
        // long-consumed, while later repeats and the up do not dispatch.
        final boolean needDispatch = (up && !mCarKeyImpl.isLongConsumed(key))
                || (down && isFirstRepeat)
                || canceled;
        final int dispatchKey = isLongPress ? key.longKey : key.shortKey;
        // Keys from the MCU and keys with noBeep never get the general beep below.
        boolean needPlaySound = !fromMcu && !noBeep;

        // when action down, set long consumed flag
        if (down && isFirstRepeat) {
            mCarKeyImpl.setLongConsumed(key, true);
        }
        // A wake-up is requested on every event of such a key, whether or not it is dispatched.
        if (CarKeyImpl.isKeyNeedWakeUp(key.shortKey)) {
            EventSender.requestWakeUp();
        }

        boolean dispatchConsumed = false;
        // Volume is handled on every event, not only at dispatch points, so each generated repeat
        // steps the volume again; the general beep is turned off because onVolumeKey decides its
        // own beep.
        if (dispatchKey == CarKeyDefine.KEY_VOL_INC
                || dispatchKey == CarKeyDefine.KEY_VOL_DEC) {
            onVolumeKey(dispatchKey, action, repeatCount);
            needPlaySound = false;
            dispatchConsumed = true;
        }

        if (!dispatchConsumed && needDispatch) {
            dispatchConsumed = dispatchCarKey(dispatchKey, fromMcu);
        }

        // Fallback when no handler consumed the key: inject the mapped Android key, as a long
        // press on the first repeat of a key with no long meaning, or, with no Android mapping,
        // report the car key through the callback with 0x03.
        if (needDispatch && !dispatchConsumed) {
            // Simulate android key
            int androidKey = mCarKeyHelper.getCarToAndroidKey(dispatchKey);
            if (androidKey != -1) {
                simulateKeystroke(androidKey, isFirstRepeat && !isLongPress);
            } else {
                CarServiceMain.getCallbackManager().callbackCarKey(dispatchKey, 0x03);
            }
        }

        if (needPlaySound && needDispatch) {
            EventSender.sendBeep();
        }

        // The delayed repeat is started only on the initial down; it comes back here as repeat 1
        // unless the up has removed it first.
        if (down && flagRepeatAfterLongPress && repeatCount == 0) {
            // Repeat Message Dispatch
            sendKeyMessage(carKey, action, repeatCount + 1, flags, ViewConfiguration.getLongPressTimeout());
        }

        // Each repeat of an infinite-repeat key schedules the next one 100 ms later, with
        // repeatCount going up, until an up removes the pending one. The chain starts only from a
        // repeat of 1 or more, so it needs a first repeat from flag 0x01 or from the event's
        // source.
        if (down && flagInfiniteRepeat
                && repeatCount > 0 && CarKeyImpl.isKeyNeedInfiniteRepeat(carKey)) {
            // Repeat Message Dispatch
            sendKeyMessage(carKey, action, repeatCount + 1, flags, 100);
        }

    }

    /**
     * Handlers run in a fixed order and the first one to return true wins, so a key consumed by
     * the media handler never reaches the source or radio handlers. keyPlaySound receives
     * onCarKey's fromMcu value, and handlers that would send an MCU command skip it when this is
     * true.
     */
    private boolean dispatchCarKey(int key, boolean keyPlaySound) {
        boolean isConsumed = false;
        if (mCarKeyImpl.isMediaKey(key)) {
            isConsumed = handleMediaKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleSourceKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleRadioKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleBtKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleCoderKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleOtherKey(key, keyPlaySound);
        }
        if (!isConsumed) {
            isConsumed = handleComplexKey(key, keyPlaySound);
        }
        return isConsumed;
    }

    /**
     * DEC selects the first key of each pair in getCoderFunc and INC the second. Example:
     * mCoder0Func 2 and KEY_CODER_0_DEC give KEY_PREV, which is posted as an action-3 click. Coder
     * keys always return true, even when the function is 0 and nothing is posted.
     */
    private boolean handleCoderKey(int key, boolean keyPlaySound) {
        int coderFunc = 0;
        boolean applyCoder0 = false;
        boolean isUp = false;
        switch (key) {
            case CarKeyDefine.KEY_CODER_0_DEC:
                applyCoder0 = true;
                isUp = true;
                break;
            case CarKeyDefine.KEY_CODER_0_INC:
                applyCoder0 = true;
                isUp = false;
                break;
            case CarKeyDefine.KEY_CODER_1_DEC:
                applyCoder0 = false;
                isUp = true;
                break;
            case CarKeyDefine.KEY_CODER_1_INC:
                applyCoder0 = false;
                isUp = false;
                break;
            default:
                return false;
        }

        if (applyCoder0) {
            coderFunc = mCoder0Func;
        } else {
            coderFunc = mCoder1Func;
        }
        key = getCoderFunc(coderFunc, isUp);
        if (key != 0) {
            // 模拟一次点击
            sendKeyMessage(key, 3, 0);
        }
        return true;
    }

    private boolean handleOtherKey(int key, boolean keyPlaySound) {
        // An audio chip type above 0 selects local handling for mute, EQ and loudness; otherwise
        // these go to the MCU, except mute when HaoqidaManager.isEnable() is true, and only for
        // keys that did not come from the MCU. Every listed case except KEY_VOICE is consumed
        // whether or not anything is sent.
        boolean isAudioIc = (mMainInfo.getAudioIcType() > 0);
        switch (key) {
            case CarKeyDefine.KEY_POWER:
                if (!keyPlaySound) {
                    EventSender.sendMcuKey(McuKeyDefine.C_KEY_POWER);
                }
                break;

            case CarKeyDefine.KEY_MUTE:
                if (isAudioIc || HaoqidaManager.isEnable()) {
                    AudioHelper.setMute(!mMainInfo.isMute(), false, false);
                } else {
                    if (keyPlaySound) {
                        break;
                    }
                    EventSender.sendMcuKey(McuKeyDefine.C_KEY_MUTE);
                }
                break;

            case CarKeyDefine.KEY_EQ:
                if (isAudioIc) {
                    EventHub.sendEvent(EventCode.EVENT_DSP_HANDLE_CAR_KEY, key, 0);
                } else {
                    if (keyPlaySound) {
                        break;
                    }
                    EventSender.sendMcuKey(McuKeyDefine.C_KEY_EQ);
                }
                break;

            case CarKeyDefine.KEY_LOUD:
                if (isAudioIc) {
                    EventHub.sendEvent(EventCode.EVENT_DSP_HANDLE_CAR_KEY, key, 0);
                } else {
                    if (keyPlaySound) {
                        break;
                    }
                    EventSender.sendMcuKey(McuKeyDefine.C_KEY_LOUD);
                }
                break;

            case CarKeyDefine.KEY_OPEN:
                if (keyPlaySound) {
                    break;
                }
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_OPEN);
                break;

            case CarKeyDefine.KEY_FORCE_OPEN:
                if (keyPlaySound) {
                    break;
                }
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_FORCE_OPEN);
                break;

            case CarKeyDefine.KEY_SETTING:
                onKey_Setting();
                break;

            case CarKeyDefine.KEY_AUDIO:
                onKey_Audio();
                break;

            case CarKeyDefine.KEY_SCREEN_LIGHT:
                EventHub.sendEvent(EventCode.EVENT_SWITCH_SCREEN_LIGHT);
                break;

            case CarKeyDefine.KEY_BRIGHTNESS:
                EventHub.sendEvent(EventCode.EVENT_SWITCH_SCREEN_BRIGHTNES);
                break;

            case CarKeyDefine.KEY_TOUCH_CALIBRATION:
                startTouchCalibration();
                break;

            case CarKeyDefine.KEY_VOICE:
                // KEY_VOICE is consumed only when isInCarPlay is true; otherwise it continues down
                // the handler chain.
                if (!isInCarPlay()) {
                    return false;
                }
                PhoneLinkHelper.getInstance().sendVoiceToCarPlay();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * KEY_BT may hang up an active call, while PICK_UP only answers. When isInCarPlay is true and
     * no BT call is active, the call keys go to PhoneLinkHelper instead and are consumed.
     */
    private boolean handleBtKey(int key, boolean keyPlaySound) {
        switch (key) {
            case CarKeyDefine.KEY_BT:
                return onKey_BT(true);

            case CarKeyDefine.KEY_PICK_UP:
                if (isInCarPlay() && !mMainInfo.isInBtTel()) {
                    // send to iPhone
                    PhoneLinkHelper.getInstance().sendCallKeyToCarPlay();
                    break;
                }
                return onKey_BT(false);

            case CarKeyDefine.KEY_HANG_UP:
                if (isInCarPlay() && !mMainInfo.isInBtTel()) {
                    // send to iPhone
                    PhoneLinkHelper.getInstance().sendEndCallToCarPlay();
                    break;
                }
                return onKey_BtHangup();

            default:
                return false;
        }
        return true;
    }

    /**
     * Source keys open or toggle apps through AppManager with the panel-button start reason; every
     * listed case, including KEY_NOP, counts as consumed.
     */
    private boolean handleSourceKey(int key, boolean keyPlaySound) {
        switch (key) {
            // A key from the MCU runs the mode switch here. A key from any other source is sent
            // back to the MCU as C_KEY_MODE.
            case CarKeyDefine.KEY_MODE:
                if (keyPlaySound) {
                    onKey_Mode();
                    break;
                }
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_MODE);
                break;

            case CarKeyDefine.KEY_NAVI:
                onKey_GPS();
                break;

            case CarKeyDefine.KEY_RADIO:
                onKey_Radio(keyPlaySound);
                break;

            case CarKeyDefine.KEY_DVD:
                mAppManager.enterApp(AppDefine.APP_ID_DVD, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_TV:
                mAppManager.enterApp(AppDefine.APP_ID_TV, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_FRONT_VIEW:
                // FRONT_VIEW, and BACK_VIEW below, toggle: an active view is asked to exit,
                // otherwise its app is entered.
                if (mMainInfo.isInFrontView()) {
                    EventHub.sendEvent(EventCode.EVENT_REQUEST_EXIT_FRONT_VIEW);
                } else {
                    mAppManager.enterApp(AppDefine.APP_ID_FrontView, AppManager.APP_START_PanelButton, null);
                }
                break;

            case CarKeyDefine.KEY_MEDIA:
                mAppManager.enterApp(AppDefine.APP_ID_MUSIC, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_DVR:
                // DVR is started by intent action; if no activity handles it, the failure is
                // logged and the key still counts as consumed.
                tryStartByAction("android.car.action.START_DVR");
                break;

            case CarKeyDefine.KEY_NOP:
                break;

            case CarKeyDefine.KEY_AUX:
                mAppManager.enterApp(AppDefine.APP_ID_AUX, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_CAR_ORIGINAL:
                mAppManager.enterApp(AppDefine.APP_ID_CarOriginal, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_BACK_VIEW:
                if (mMainInfo.isInBackView()) {
                    EventHub.sendEvent(EventCode.EVENT_REQUEST_EXIT_BACK_VIEW);
                } else {
                    mAppManager.enterApp(AppDefine.APP_ID_BackView, AppManager.APP_START_PanelButton, null);
                }
                break;

            case CarKeyDefine.KEY_MP4:
                mAppManager.enterApp(AppDefine.APP_ID_MP4, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_BT_MUSIC:
                mAppManager.enterApp(AppDefine.APP_ID_BT, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_CAR_USB:
                mAppManager.enterApp(AppDefine.APP_ID_CarUsb, AppManager.APP_START_PanelButton, null);
                break;

            case CarKeyDefine.KEY_CAR_ONSTAR:
                mAppManager.enterApp(AppDefine.APP_ID_OnStar, AppManager.APP_START_PanelButton, null);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Most radio keys act only while the current source is the radio; outside it only KEY_BAND is
     * handled, by opening the radio or switching band. isV2Radio chooses between calling RadioCore
     * directly and sending the matching MCU command; the MCU command is skipped for keys from the
     * MCU, and the key is still consumed.
     */
    private boolean handleRadioKey(int key, boolean keyPlaySound) {
        int currentSource = mAppManager.getCurrentSource();
        boolean isRadioApp = (currentSource == AppDefine.APP_ID_Radio);

        RadioCore radioCore = RadioCore.getInstance();
        boolean v2Radio = radioCore.isV2Radio();

        if (isRadioApp) {
            switch (key) {
                case CarKeyDefine.KEY_NEXT:
                    // Next and previous pass the factory prev/next setting, the CH keys a fixed 3
                    // and the STEP keys 1 as RadioCore's first argument; RadioCore's result
                    // decides whether the key is consumed.
                    return radioCore.onKeyNext(mRadioPrevNextFunc, keyPlaySound);
                case CarKeyDefine.KEY_PREV:
                    return radioCore.onKeyPrev(mRadioPrevNextFunc, keyPlaySound);
                case CarKeyDefine.KEY_CH_INC:
                    return radioCore.onKeyNext(3, keyPlaySound);
                case CarKeyDefine.KEY_CH_DEC:
                    return radioCore.onKeyPrev(3, keyPlaySound);
                case CarKeyDefine.KEY_BAND:
                    onKey_Radio(keyPlaySound);
                    break;
                case CarKeyDefine.KEY_FF:
                    return radioCore.onKeyFf(mRadioRewFfFunc, keyPlaySound);
                case CarKeyDefine.KEY_REW:
                    return radioCore.onKeyRew(mRadioRewFfFunc, keyPlaySound);
                case CarKeyDefine.KEY_RADIO_SEARCH:
                    if (v2Radio) {
                        radioCore.requestSearchBegin();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_APS);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_BROWSE:
                    if (v2Radio) {
                        radioCore.requestBrowseStart();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_RADIO_INTRO);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_LOC:
                    if (v2Radio) {
                        radioCore.switchLoc();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_LOC);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_ST:
                    if (v2Radio) {
                        radioCore.switchSt();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_ST);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_FM:
                    if (v2Radio) {
                        onKey_FM();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_FM);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_AM:
                    if (v2Radio) {
                        onKey_AM();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_AM);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_SCAN:
                    if (v2Radio) {
                        radioCore.requestScanBegin();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_SCAN);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_AF:
                    if (v2Radio) {
                        radioCore.switchAf();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_RDS_AF);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_PTY:
                    if (v2Radio) {
                        radioCore.switchPty();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_RDS_PTY);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_TA:
                    if (v2Radio) {
                        radioCore.switchTa();
                    } else if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_TA);
                    }
                    break;
                case CarKeyDefine.KEY_RADIO_STEP_INC:
                    return radioCore.onKeyNext(1, keyPlaySound);
                case CarKeyDefine.KEY_RADIO_STEP_DEC:
                    return radioCore.onKeyPrev(1, keyPlaySound);
                default:
                    return false;
            }
        } else {
            switch (key) {
                case CarKeyDefine.KEY_BAND:
                    onKey_Radio(keyPlaySound);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Media keys depend on the current source: DVD, non-V2 radio and TV with tv_type 1 go to the
     * MCU, BT goes to A2DP, the empty and link sources get an injected Android media key, and any
     * other source returns false so later handlers see the key.
     */
    private boolean handleMediaKey(int key, boolean keyPlaySound) {
        int currentSource = mAppManager.getCurrentSource();
        boolean isBtApp = (currentSource == AppDefine.APP_ID_BT);
        boolean isRadioApp = (currentSource == AppDefine.APP_ID_Radio
                && !RadioCore.getInstance().isV2Radio());
        boolean isTvApp = (currentSource == AppDefine.APP_ID_TV
                && DataManager.getInstance().getInt("data.factory.tv_type", 0) == 1);
        if (currentSource == AppDefine.APP_ID_DVD || isRadioApp || isTvApp) {
            switch (key) {
                case CarKeyDefine.KEY_PLAY_PAUSE:
                case CarKeyDefine.KEY_PLAY:
                    if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_PLAY);
                    }
                    return true;
                case CarKeyDefine.KEY_STOP:
                    if (!keyPlaySound) {
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_STOP);
                    }
                    return true;
                // For the MCU-driven radio, NEXT, PREV, FF and REW go through handleRadioKey, and
                // the break leads to the final return true whatever that call returns. A key from
                // the MCU is consumed here without any action.
                case CarKeyDefine.KEY_NEXT:
                    if (!keyPlaySound) {
                        if (isRadioApp) {
                            handleRadioKey(key, keyPlaySound);
                            break;
                        }
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_NEXT);
                    }
                    return true;
                case CarKeyDefine.KEY_PREV:
                    if (!keyPlaySound) {
                        if (isRadioApp) {
                            handleRadioKey(key, keyPlaySound);
                            break;
                        }
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_PRE);
                    }
                    return true;
                case CarKeyDefine.KEY_FF:
                    if (!keyPlaySound) {
                        if (isRadioApp) {
                            handleRadioKey(key, keyPlaySound);
                            break;
                        }
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_FF);
                    }
                    return true;
                case CarKeyDefine.KEY_REW:
                    if (!keyPlaySound) {
                        if (isRadioApp) {
                            handleRadioKey(key, keyPlaySound);
                            break;
                        }
                        EventSender.sendMcuKey(McuKeyDefine.C_KEY_REW);
                    }
                    return true;
                default:
                    return false;
            }
        } else if (isBtApp) {
            switch (key) {
                case CarKeyDefine.KEY_PLAY_PAUSE:
                case CarKeyDefine.KEY_PLAY:
                    BtProxy.get().a2dpPlayPauseWithMuted();
                    break;
                case CarKeyDefine.KEY_STOP:
                    BtProxy.get().a2dpStop();
                    break;
                case CarKeyDefine.KEY_NEXT:
                    BtProxy.get().a2dpNextWithMuted();
                    break;
                case CarKeyDefine.KEY_PREV:
                    BtProxy.get().a2dpPrevWithMuted();
                    break;
                default:
                    return false;
            }
        } else if (currentSource == AppDefine.APP_ID_EmptySource || currentSource == AppDefine.APP_ID_SYNC_AUTOPLAY
                || currentSource == AppDefine.APP_ID_SYNC_ZLINK || currentSource == AppDefine.APP_ID_SYNC_JLINK) {
            // KEY_PAUSE is handled only in this branch; the MCU and BT branches do not list it and
            // return false for it.
            int aoaKeyCode = 0;
            switch (key) {
                case CarKeyDefine.KEY_FF:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                    break;
                case CarKeyDefine.KEY_REW:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                    break;
                case CarKeyDefine.KEY_PLAY_PAUSE:
                case CarKeyDefine.KEY_PLAY:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
                case CarKeyDefine.KEY_NEXT:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case CarKeyDefine.KEY_PREV:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                case CarKeyDefine.KEY_PAUSE:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case CarKeyDefine.KEY_STOP:
                    aoaKeyCode = KeyEvent.KEYCODE_MEDIA_STOP;
                    break;
                default:
                    return false;
            }
            simulateKeystroke(aoaKeyCode);
        } else {
            return false;
        }
        return true;
    }

    /**
     * During a BT call, combo keys answer an incoming call and are consumed. Outside a call they
     * become PREV or NEXT clicks, except while the BT phone app is resumed, where they return
     * false and continue down the handler chain.
     */
    private boolean handleComplexKey(int key, boolean keyPlaySound) {
        boolean isConsumed;
        switch (key) {
            case CarKeyDefine.KEY_COMP_PREV_PICK_UP:
                isConsumed = onKey_BT_InBtTel(false);
                if (!isConsumed) {
                    if (isBtPhoneResumed()) {
                        // BtPhone在前台，不再发送消息
                        return false;
                    }
                    sendKeyMessage(CarKeyDefine.KEY_PREV, 3, 0);
                    break;
                }
                return isConsumed;
            case CarKeyDefine.KEY_COMP_NEXT_PICK_UP:
                isConsumed = onKey_BT_InBtTel(false);
                if (!isConsumed) {
                    if (isBtPhoneResumed()) {
                        // BtPhone在前台，不再发送消息
                        return false;
                    }
                    sendKeyMessage(CarKeyDefine.KEY_NEXT, 3, 0);
                    break;
                }
                return isConsumed;

            default:
                return false;
        }
        return true;
    }

    /**
     * Handles a raw MCU key code. Codes that arrive within 100 ms of the last accepted one are
     * dropped, except 47 and 228 to 231. Example: a key accepted at 1000 ms means one at 1060 is
     * dropped and the time stays 1000, so one at 1120 is accepted. Accepted codes are tried as an
     * Android key, then as a car key posted as an action-3 click, then handled or reported by
     * callback.
     */
    private void onMcuKey(int keyValue) {
        long now = SystemClock.elapsedRealtime();
        boolean needSkip = (now - mLastMcuKeyClickTime) < 100;
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onMcuKey:" + keyValue + "=" + McuKeyDefine.getKeyName(keyValue)
                    + ", skip=" + needSkip);
        }
        if (needSkip && !(keyValue == 47
                || keyValue >= 228 && keyValue <= 231)) {
            return;
        }
        mLastMcuKeyClickTime = now;

        int androidKey = mCarKeyHelper.getMcuToAndroidKey(keyValue);
        if (androidKey != -1) {
            simulateKeystroke(androidKey);
            return;
        }

        int carKey = mCarKeyHelper.getMcuToCarKey(keyValue);
        if (carKey != -1) {
            // Flag 0x04 marks the click as coming from the MCU, so onCarKey plays no general beep
            // and the handlers do not send it back to the MCU.
            sendKeyMessage(carKey, 3, 0, 0x04, 0);
            return;
        }

        switch (keyValue) {
            // The handset key switches BT voice only during a BT call; outside a call it is
            // neither acted on nor reported.
            case McuKeyDefine.C_KEY_HAND_SET:
                if (mMainInfo.isInBtTel()) {
                    BtProxy.get().voiceSwitch();
                }
                break;

            default:
                CarServiceMain.getCallbackManager().callbackMcuKey(keyValue);
        }

    }

    /**
     * Acts on down and canceled actions only; an up does nothing. It beeps only when the level
     * actually moves, VOL_KEY_BEEP is on and no BT call is active. Example: at maximum volume, INC
     * still unmutes and calls adjustVolumeUp, but curVol < maxVol is false, so there is no beep.
     */
    private void onVolumeKey(int key, int action, int repeatCount) {
        boolean consumed = false;
        final boolean down = action == KeyEvent.ACTION_DOWN;
        final boolean canceled = action == 3;
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onVolumeKey carKey=" + CarKeyDefine.getCarKeyName(key)
                    + ", action=" + action);
        }

        if (down || canceled) {
            boolean isMute = AudioHelper.isMute();
            int curVol = AudioHelper.getVolume();
            int maxVol = AudioHelper.getMaxVolume();
            if (DebugConfig.MCU_DEBUG) {
                Log.d(TAG, "onVolumeKey mute=" + isMute + ", current=" + curVol);
            }

            if (key == CarKeyDefine.KEY_VOL_INC) {
                if (isMute) {
                    AudioHelper.setMute(false, false, false);
                }
                AudioHelper.adjustVolumeUp(1);
                consumed |= (curVol < maxVol);
            } else if (key == CarKeyDefine.KEY_VOL_DEC) {
                // DEC at volume 0 leaves mute unchanged and calls adjustVolumeSame instead of
                // going below 0.
                if (isMute && curVol != 0) {
                    AudioHelper.setMute(false, false, false);
                }
                if (curVol > 0) {
                    AudioHelper.adjustVolumeDown(1);
                } else {
                    AudioHelper.adjustVolumeSame(1);
                }
                consumed |= (curVol > 0);
            }
            if (consumed && MainConfig.VOL_KEY_BEEP && !mMainInfo.isInBtTel()) {
                EventSender.sendBeep();
            }
        }
    }

    /**
     * Posts a touch re-check only when the mask changes; detectTouchEnable then keeps touch
     * disabled while the mask is nonzero.
     */
    public void setNeedInterceptTouchFlag(int needInterceptTouchFlag) {
        if (mNeedInterceptTouchFlag != needInterceptTouchFlag) {
            mNeedInterceptTouchFlag = needInterceptTouchFlag;
            EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
        }
    }

    private void simulateKeystroke(int keyCode) {
        simulateKeystroke(keyCode, false);
    }

    /**
     * Injects a full press from the virtual keyboard: a down, optionally a repeat-1 down with
     * FLAG_LONG_PRESS, then an up, all with the same time stamp.
     */
    private void simulateKeystroke(int keyCode, boolean longPress) {
        long now = SystemClock.uptimeMillis();
        KeyEvent eventDown = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                InputDevice.SOURCE_KEYBOARD);
        doInjectInputEventAsync(eventDown);
        if (longPress) {
            KeyEvent eventLong = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 1, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY | KeyEvent.FLAG_LONG_PRESS,
                    InputDevice.SOURCE_KEYBOARD);
            doInjectInputEventAsync(eventLong);
        }
        KeyEvent eventUp = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                InputDevice.SOURCE_KEYBOARD);
        doInjectInputEventAsync(eventUp);
    }

    /**
     * The injection result is only logged, and only in debug mode; a failed injection is not
     * retried.
     */
    private void doInjectInputEventAsync(InputEvent event) {
        boolean ret = InputManagerPatch.injectInputEvent(event, 0);
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "doInjectInputEventAsync ret=" + ret);
        }
    }

    /**
     * Touch is enabled when NO_DISABLE_TOUCH is set, or when ACC is on, power is on or power-off
     * mode is not the default, the LCD is on, and no calibration, fast-back or touch interception
     * is active. Example: ACC on, power off, isPowerOffModeDef false and LCD on leave touch
     * enabled.
     */
    private void detectTouchEnable() {
        boolean isAccOn = mMainInfo.isAccOn();
        boolean isPowerOn = mMainInfo.isPowerOn();
        boolean isLcdOn = mMainInfo.isLcdOn();
        boolean isCalibration = mMainInfo.isInCalibration();
        boolean isFastBack = mMainInfo.isInFastback();
        boolean isNoDisableTouch = MainConfig.NO_DISABLE_TOUCH;
        boolean needInterceptTouch = (mNeedInterceptTouchFlag != 0);
        Log.e(TAG, "detectTouchEnable... " +
                "isAccOn=" + isAccOn
                + ", isPowerOn=" + isPowerOn
                + ", isLcdOn=" + isLcdOn
                + ", isFastBack=" + isFastBack
                + ", noDisableTouch=" + isNoDisableTouch
                + ", needInterceptTouch=" + needInterceptTouch);
        boolean enable = false;
        if (isNoDisableTouch
                || (isAccOn
                && (isPowerOn || !MainConfig.isPowerOffModeDef())
                && isLcdOn
                && !isCalibration && !isFastBack && !needInterceptTouch)) {
            enable = true;
        }
        TouchFloat.getInstance().setTouchEnable(enable);
    }

    /**
     * Tracks the current touch sequence from TouchFloat: whether it began with a down, and the
     * pointer count at the last event, so that move events can detect crossing the two-finger
     * mark.
     */
    private boolean mTouchIsDownedInDisable = false;
    private int mLastDisableTouchCount = 0;

    /**
     * While the intercept mask is nonzero, touches are only reported: an action whose bit is set
     * is broadcast with its coordinates truncated to int, and every event returns early. Example:
     * mask 0x3 reports down (bit 1) and up (bit 2) but drops move (bit 4).
     */
    private final TouchFloat.OnTouchEventListener mTouchFloatTouchEventListener = event -> {
        final int action = event.getAction();
        final int count = event.getPointerCount();

        if (mNeedInterceptTouchFlag != 0) {
            if (((1 << action) & mNeedInterceptTouchFlag) != 0) {
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "mTouchFloatTouchEventListener" +
                            " mNeedInterceptTouchFlag=" + mNeedInterceptTouchFlag
                            + ", action=" + action
                            + ", x=" + event.getX()
                            + ", y=" + event.getY());
                }

                Bundle data = new Bundle();
                data.putInt("action", action);
                data.putInt("x", (int) event.getX());
                data.putInt("y", (int) event.getY());
                mCallbackManager.callbackBroadcast("callback.main.intercept_touch_event", data);
            }
            return;
        }

        Log.d(TAG, "onTouchEventInDisable-------------- action=" + action + ", ptCount=" + count + ", lastCount=" + mLastDisableTouchCount);

        // Evaluated once per event: an up sets the user power flag only if ACC and power are on
        // and the LCD is off at that moment, and only when the sequence began with a down seen
        // here.
        final boolean isNeedResetPowerEvent = mMainInfo.isAccOn() && mMainInfo.isPowerOn() && !mMainInfo.isLcdOn();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchIsDownedInDisable = true;
                mLastDisableTouchCount = count;
                break;

            case MotionEvent.ACTION_MOVE:
                // Going to two or more fingers starts the delayed info display, and dropping below
                // two hides it. Example: pointer counts 1, 2, 2, 1 schedule the display at the
                // second event and hide it at the fourth.
                if (count >= 2 && mLastDisableTouchCount < 2) {
                    refreshTouchFloat(true);
                } else if (count < 2 && mLastDisableTouchCount >= 2) {
                    refreshTouchFloat(false);
                }
                mLastDisableTouchCount = count;
                break;

            case MotionEvent.ACTION_CANCEL:
                refreshTouchFloat(false);
                mTouchIsDownedInDisable = false;
                mLastDisableTouchCount = 0;
                break;

            case MotionEvent.ACTION_UP:
                refreshTouchFloat(false);
                if (mTouchIsDownedInDisable && isNeedResetPowerEvent) {
                    EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true);
                }
                mTouchIsDownedInDisable = false;
                mLastDisableTouchCount = 0;
                break;
        }
    };

    /**
     * A show request always cancels any pending post first, so at most one is queued; the info
     * appears only after 2000 ms and only while ACC or power is off. Hiding cancels the post and
     * hides at once.
     */
    private void refreshTouchFloat(boolean needShow) {
        if (needShow) {
            mWorkHandler.removeCallbacks(mDisableShowInfoRunnable);
            if (!mMainInfo.isAccOn() || !mMainInfo.isPowerOn()) {
                mWorkHandler.postDelayed(mDisableShowInfoRunnable, 2000);
            }
        } else {
            mWorkHandler.removeCallbacks(mDisableShowInfoRunnable);
            TouchFloat.getInstance().setShowInfo(false);
        }
    }

    private final Runnable mDisableShowInfoRunnable = new Runnable() {
        @Override
        public void run() {
            TouchFloat.getInstance().setInfo(getDisableInfo());
            TouchFloat.getInstance().setShowInfo(true);
        }
    };

    /**
     * Builds the one-line state text for the touch float, e.g. "ACC_STATE=false, POWER_STATE=true,
     * FAST_BACK=false, MCU_INIT=true".
     */
    private String getDisableInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("ACC_STATE=");
        sb.append(mMainInfo.isAccOn());
        sb.append(", POWER_STATE=");
        sb.append(mMainInfo.isPowerOn());
        sb.append(", FAST_BACK=");
        sb.append(mMainInfo.isInFastback());
        sb.append(", MCU_INIT=");
        sb.append(mMainInfo.isMcuInit());
        return sb.toString();
    }

    private void onKey_GPS() {
        mAppManager.showOrHideNavi();
    }

    public void onKey_Mode() {
        mAppManager.onModeKey();
    }

    /**
     * Toggles Settings: exits it when it is the resumed app, otherwise enters it; onKey_Audio does
     * the same for the audio settings app.
     */
    private void onKey_Setting() {
        int resumedApp = mAppManager.getResumedApp();
        if (resumedApp == AppDefine.APP_ID_Setting) {
            mAppManager.exitApp(AppDefine.APP_ID_Setting, AppManager.APP_START_PanelButton, null);
        } else {
            mAppManager.enterApp(AppDefine.APP_ID_Setting, AppManager.APP_START_PanelButton, null);
        }
    }

    private void onKey_Audio() {
        int resumedApp = mAppManager.getResumedApp();
        if (resumedApp == AppDefine.APP_ID_AudioSetting) {
            mAppManager.exitApp(AppDefine.APP_ID_AudioSetting, AppManager.APP_START_PanelButton, null);
        } else {
            mAppManager.enterApp(AppDefine.APP_ID_AudioSetting, AppManager.APP_START_PanelButton, null);
        }
    }

    /**
     * During a BT call the key is always consumed by onKey_BT_InBtTel; otherwise entering the BT
     * app may consume it.
     */
    private boolean onKey_BT(boolean canHangup) {
        boolean isConsumed = onKey_BT_InBtTel(canHangup);
        if (!isConsumed) {
            isConsumed = onKey_BT_NotInBtTel();
        }
        return isConsumed;
    }

    /**
     * Returns true whenever a BT call is active, even when the call state leads to no action, so
     * call-time keys never reach later handlers. Without canHangup, an outgoing or active call is
     * left as it is.
     */
    private boolean onKey_BT_InBtTel(boolean canHangup) {
        if (mMainInfo.isInBtTel()) {
            BtDefine.BtHfpState state = BtProxy.get().getHfpState();
            if (state == BtDefine.BtHfpState.CallIn) {
                BtProxy.get().answer();
            } else if (state == BtDefine.BtHfpState.CallOut
                    || state == BtDefine.BtHfpState.Talking) {
                if (canHangup) {
                    BtProxy.get().hangup();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The BT phone is its own app when BT_AND_BTM_SPLIT is set, otherwise it is the BT app.
     */
    private boolean isBtPhoneResumed() {
        int resumedApp = AppDefine.APP_ID_BT;
        if (BtConfig.BT_AND_BTM_SPLIT) {
            resumedApp = AppDefine.APP_ID_BT_Phone;
        }
        return (mAppManager.getResumedApp() == resumedApp);
    }

    /**
     * Enters the BT phone app and consumes the key unless the app is already both current source
     * and resumed; in that case false lets later handlers and onCarKey's fallback see the key.
     */
    private boolean onKey_BT_NotInBtTel() {
        int resumedApp = AppDefine.APP_ID_BT;
        if (BtConfig.BT_AND_BTM_SPLIT) {
            resumedApp = AppDefine.APP_ID_BT_Phone;
        }
        final boolean resumed = (mAppManager.getResumedApp() == resumedApp);
        final boolean current = (mAppManager.getCurrentSource() == resumedApp);
        if (current && resumed) {
            // 蓝牙已打开且在前台，需判断蓝牙之前是否有处理按键
            return false;
        }
        mAppManager.enterApp(resumedApp, AppManager.APP_START_PanelButton, "");
        return true;
    }

    /**
     * Ends outgoing or active calls and rejects incoming ones; like the answer path, it consumes
     * the key whenever a BT call is active.
     */
    private boolean onKey_BtHangup() {
        if (mMainInfo.isInBtTel()) {
            BtDefine.BtHfpState state = BtProxy.get().getHfpState();
            if (state == BtDefine.BtHfpState.CallOut
                    || state == BtDefine.BtHfpState.Talking) {
                BtProxy.get().hangup();
            } else if (state == BtDefine.BtHfpState.CallIn) {
                BtProxy.get().reject();
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the radio if it is not resumed; if it is, the key switches band through a one-way
     * callback on the V2 radio, or through the MCU band command, which is skipped for keys from
     * the MCU.
     */
    private void onKey_Radio(boolean keyPlaySound) {
        RadioCore radioCore = RadioCore.getInstance();
        boolean v2Radio = radioCore.isV2Radio();

        if (mAppManager.getResumedApp() != AppDefine.APP_ID_Radio) {
            mAppManager.enterApp(AppDefine.APP_ID_Radio, AppManager.APP_START_PanelButton, null);
        } else {
            if (v2Radio) {
                mCallbackManager.callbackOneway("callback.radio.on_band_key", null);
            } else if (!keyPlaySound) {
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_BAND);
            }
        }
    }

    /**
     * AM and FM keys act only on the V2 radio; otherwise nothing happens, though handleRadioKey
     * still consumes the key.
     */
    private void onKey_AM() {
        RadioCore radioCore = RadioCore.getInstance();
        boolean v2Radio = radioCore.isV2Radio();

        if (v2Radio) {
            mCallbackManager.callbackOneway("callback.radio.on_am_key", null);
        }
    }

    private void onKey_FM() {
        RadioCore radioCore = RadioCore.getInstance();
        boolean v2Radio = radioCore.isV2Radio();

        if (v2Radio) {
            mCallbackManager.callbackOneway("callback.radio.on_fm_key", null);
        }
    }

    /**
     * Maps a factory coder function and direction to a car key: 1 volume, 2 previous/next, 3
     * up/down, 4 left/right. Any other value, including 0, gives 0, which handleCoderKey treats as
     * no key.
     */
    private int getCoderFunc(int func, boolean isUp) {
        switch (func) {
            case 1:
                return isUp ? CarKeyDefine.KEY_VOL_DEC : CarKeyDefine.KEY_VOL_INC;

            case 2:
                return isUp ? CarKeyDefine.KEY_PREV : CarKeyDefine.KEY_NEXT;

            case 3:
                return isUp ? CarKeyDefine.KEY_UP : CarKeyDefine.KEY_DOWN;

            case 4:
                return isUp ? CarKeyDefine.KEY_LEFT : CarKeyDefine.KEY_RIGHT;

            default:
                break;
        }
        return 0;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {

    }

    /**
     * Runs each posted car key on the handler thread; obj must be a CarKeyEvent, which every
     * sendKeyMessage overload provides.
     */
    private class KeyHandler extends Handler {

        public KeyHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            CarKeyDefine.CarKeyEvent key = (CarKeyDefine.CarKeyEvent) msg.obj;
            onCarKey(key);
        }
    }

    /**
     * Last nonzero touch size reported by the MCU, used as the divisor when scaling to screen
     * pixels; events without a size reuse the previous one.
     */
    private int mMcuTouchWidth = 0;
    private int mMcuTouchHeight = 0;
    /**
     * Down time shared by the single-pointer down, move and up events of one gesture; the up
     * resets it to 0.
     */
    private long mTouchDownTime = 0;

    /**
     * @param type action type
     * @param id pointer id
     * @param x x pos
     * @param y y pos
     * @param w touch width reported with the event
     * @param h touch height reported with the event
     */
    public void onMcuTouch(int type, int id, int x, int y, int w, int h) {
        // On this device the MCU coordinates are scaled to the screen and passed with the pointer
        // id to the multi-touch injector. Example: x 1000 with an MCU width of 2000 and a screen
        // width of 1024 gives fx 512; multiplying before dividing avoids the integer truncation
        // that dividing first would cause.
        if (DeviceDefine.isDeviceMtk8321()) {
            if (w > 0 && h > 0) {
                mMcuTouchWidth = w;
                mMcuTouchHeight = h;
            }
            Log.d(TAG,
                    "onMcuTouch: SystemHelper.getScreenWidth() = " + SystemHelper.getScreenWidth() +
                    " SystemHelper.getScreenHeight() = " + SystemHelper.getScreenHeight());
            int fx = x * SystemHelper.getScreenWidth() / mMcuTouchWidth;
            int fy = y * SystemHelper.getScreenHeight() / mMcuTouchHeight;
            Log.d(TAG, "onMcuTouch: fx = " + fx + " fy = " + fy);
            onMultiTouchEvent(id, type, fx, fy);
            return;
        }
        // On other devices the coordinates are injected unscaled as single-pointer events and the
        // pointer id is ignored; types other than down, up and move are dropped.
        switch (type) {
            case MotionEvent.ACTION_DOWN:
                doTouchDown(x, y);
                break;
            case MotionEvent.ACTION_UP:
                doTouchUp(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                doTouchMove(x, y);
                break;
        }
    }

    private void doTouchDown(int x, int y) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "doTouchDown " + x + "," + y);
        }
        long now = SystemClock.uptimeMillis();
        // The down time stored here is reused by the following move and up events so they belong
        // to the same gesture.
        mTouchDownTime = now;
        MotionEvent event = MotionEvent.obtain(mTouchDownTime, now, MotionEvent.ACTION_DOWN,
                x, y, 1);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        doInjectInputEventAsync(event);
    }

    private void doTouchUp(int x, int y) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "doTouchUp " + x + "," + y);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(mTouchDownTime, now, MotionEvent.ACTION_UP, x, y, 1);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        mTouchDownTime = 0;
        doInjectInputEventAsync(event);
    }

    private void doTouchMove(int x, int y) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "doTouchMove " + x + "," + y);
        }
        long now = SystemClock.uptimeMillis();
        // A move with no preceding down uses a down time of 0.
        MotionEvent event = MotionEvent.obtain(mTouchDownTime, now, MotionEvent.ACTION_MOVE, x, y, 1);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        doInjectInputEventAsync(event);
    }

    /**
     * Starts calibration at boot only when persist.car.auto_touch_cali is true (its default), no
     * touch key config is stored yet, and the touch study device path is known.
     */
    private void checkAutoCalibration() {
        boolean autoCali = SystemProperties.getBoolean("persist.car.auto_touch_cali", true);
        if (!autoCali) {
            return;
        }
        String cfg = DataManager.getInstance().getString(
                "data.factory.touch_key_cfg", "");
        if (!TextUtils.isEmpty(cfg)) {
            return;
        }
        if (TextUtils.isEmpty(InputIoctl.getTouchStudyDevicePath())) {
            Log.e(TAG, "TouchStudyDevicePath is empty! can't calibration!");
            return;
        }
        startTouchCalibration();
    }

    private void startTouchCalibration() {
        // Starts the factory calibration service by explicit component; any exception is caught
        // and only printed, so the key or boot path that called it continues.
        try {
            Log.e(TAG, "checkNeedAutoCalibration start calibration!");
            Intent intent = new Intent();
            ComponentName cn = ComponentName.unflattenFromString(
                    "android.car.app.factorysetting/.touch_study.CalibrationService");
            intent.setComponent(cn);
            SystemHelper.startService(mContext, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One injector is reused for every MCU touch on the scaled path; when addTouchEvent returns
     * null, nothing is injected.
     */
    private MultiTouchInject mMultiTouchInject = new MultiTouchInject();
    private void onMultiTouchEvent(int id, int type, int x, int y) {
        MotionEvent event;
        event = mMultiTouchInject.addTouchEvent(id, type, x, y);
        if (event != null) {
            doInjectInputEventAsync(event);
        }
    }

    private void tryStartByAction(String action) {
        // Only ActivityNotFoundException is caught and logged.
        try {
            Intent intent = new Intent(action);
            Global.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "tryStartByAction: Fail because activity not found");
        }
    }

    /**
     * Checks the resumed app, not the current source, against the two link apps.
     */
    private boolean isInCarPlay() {
        int curSource = mAppManager.getResumedApp();
        return curSource == AppDefine.APP_ID_SYNC_ZLINK || curSource == AppDefine.APP_ID_SYNC_JLINK;
    }
}
