/*
 * Connects the car service to a separate Bluetooth service process. It watches the stored HFP and
 * A2DP state values and turns their changes into MCU notifications, power flags, app launches and
 * a sticky connection broadcast. It also forwards control requests one way through a callback that
 * the event receiver stores when the package "android.car.service.bt" registers, so outgoing
 * requests depend on that registration. Source-change and audio-focus events feed one check that
 * mutes or unmutes the BT module. onCreate must run after construction to subscribe and replay the
 * stored states, and onDestroy removes both subscriptions.
 */
package android.car.server.bt;

import android.car.app.AppDefine;
import android.car.bt.BtDefine;
import android.car.server.CarServiceMain;
import android.car.server.ServerBean;
import android.car.server.app.AppInfo;
import android.car.server.app.AppManager;
import android.car.server.callback.CallbackManager;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.eventhub.EventSender;
import android.car.server.main.Global;
import android.car.server.main.GlobalValue;
import android.car.server.mcu.McuEventReceiver;
import android.car.server.power.CarPowerManager;
import android.car.server.request.RequestManager;
import android.car.server.utils.SystemHelper;
import android.car.utils.Singleton;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class BtProxy implements ServerBean, RequestManager.ReqHandler {
    private static final String TAG = "Car-BtProxy";

    /**
     * Read once when the class loads; when true, the connection broadcast reports bt_enabled even
     * while disconnected.
     */
    private static final boolean ALWAYS_SHOW_BT_ICON = SystemProperties.getBoolean("persist.car.always_show_bt_icon", false);

    /**
     * Lazy singleton: the private constructor runs on the first get(), which is also when BT_TYPE
     * is loaded.
     */
    private static Singleton<BtProxy> sInstance = new Singleton<BtProxy>() {
        @Override
        protected BtProxy create() {
            return new BtProxy();
        }
    };

    public static BtProxy get() {
        return sInstance.get();
    }

    private Context mContext;

    private GlobalValue.MainInfo mMainInfo;
    private DataManager mDataManager;

    /**
     * Static and shared by isArmBTM and isHfpArmOut, but only set by the constructor, so those
     * helpers see -1 until the singleton exists.
     */
    private static int BT_TYPE = -1;

    /**
     * Returns true for the values 1 to 5 and 11 to 16, and false for -1 and anything else;
     * onStateChangedComposite does nothing unless this is true.
     */
    public static boolean isArmBTM() {
        switch (BT_TYPE) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return true;

        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            return true;

        default:
            return false;
        }
    }

    /**
     * Through case fall-through, -1 lands in the true group, so this returns true before a factory
     * value is loaded or when none is stored, while 1 returns false even though isArmBTM returns
     * true for it. Every call logs, dump included.
     */
    public static boolean isHfpArmOut() {
        Log.e(TAG, "isHfpArmOut called...");

        switch (BT_TYPE) {
        case -1:

        case 2:
        case 3:
        case 4:
        case 5:

        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            return true;

        default:
            return false;
        }
    }

    private BtProxy() {
        Log.e(TAG, "Init...");

        mContext = Global.getContext();
        mMainInfo = GlobalValue.getMainInfo();
        mDataManager = DataManager.getInstance();
        // The current value (-1) is the default, so a missing factory key leaves BT_TYPE at -1.
        BT_TYPE = mDataManager.getInt("data.factory.bt_type", BT_TYPE);
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");

        EventHub.registerEventListener(mEventReceiver);

        String[] keys = {"state.bt.hfp_state", "state.bt.a2dp_state"};
        // The observer is registered under the name "BtProxy" for both keys, so later changes
        // arrive through mDataObserver.
        mDataManager.addDataObserver("BtProxy", mDataObserver, keys);

        // Replays the stored states through the normal handlers; the fields start at Init and
        // Idle, so a stored value equal to those changes nothing, while a stored connected state
        // fires the connect handling right away.
        onHfpState(BtDefine.BtHfpState.fromInt(mDataManager.getInt("state.bt.hfp_state", BtDefine.BtHfpState.Init.ordinal())));
        onA2dpState(BtDefine.BtA2dpState.fromInt(mDataManager.getInt("state.bt.a2dp_state", BtDefine.BtA2dpState.Idle.ordinal())));
    }

    @Override
    public void onDestroy() {
        EventHub.unregisterEventListener(mEventReceiver);
        mDataManager.removeDataObserver(mDataObserver);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("  BT_TYPE=" + BT_TYPE);
        writer.println("  isArmBTM()=" + isArmBTM());
        writer.println("  isHfpArmOut()=" + isHfpArmOut());
        writer.println("  mHfpState=" + mHfpState);
        writer.println("  mA2dpState=" + mA2dpState);
        writer.println("  mIsInBtmMode=" + mIsInBtmMode);
        writer.println("  mIsAudioGain=" + mIsAudioGain);
        writer.println("  mIsBtmMute=" + mIsBtmMute);
        writer.println("  mIsBtmMuteInit=" + mIsBtmMuteInit);
    }

    private int requestSyncToBtService(String cmd, Bundle arg) {
        return 0;
    }

    /**
     * Delivers the command and bundle through the callback manager to mBtServiceCb, which only the
     * register event sets.
     */
    private void requestOnewayToBtService(String cmd, Bundle arg) {
        CarServiceMain.getCallbackManager().callbackTarget(mBtServiceCb, cmd, arg);
    }

    public BtDefine.BtHfpState getHfpState() {
        return mHfpState;
    }

    // request audio focus for the BT module when it is the current source without focus
    private void tryGetBtAudioFocus() {
        if (mIsInBtmMode && !mIsAudioGain) {
            CarServiceMain.getAppManager().requestMcuModeAudioGain(AppDefine.APP_ID_BT);
        }
    }

    private BtDefine.BtHfpState mHfpState = BtDefine.BtHfpState.Init;
    private BtDefine.BtA2dpState mA2dpState = BtDefine.BtA2dpState.Idle;
    /**
     * Ignores data that is not an Integer and ordinals that fromInt maps to null, so bad store
     * values leave the cached states as they are.
     */
    private final DataManager.IDataObserver mDataObserver = (key, data, valid, flag) -> {
        switch (key) {
        case "state.bt.hfp_state": {
            if (data instanceof Integer) {
                BtDefine.BtHfpState state = BtDefine.BtHfpState.fromInt((Integer) data);
                if (state != null) {
                    onHfpState(state);
                }
            }
        }
        break;

        case "state.bt.a2dp_state": {
            if (data instanceof Integer) {
                BtDefine.BtA2dpState state = BtDefine.BtA2dpState.fromInt((Integer) data);
                if (state != null) {
                    onA2dpState(state);
                }
            }
        }
        break;

        default:
            break;
        }
    };

    /**
     * Last inputs seen by onStateChangedComposite; tryGetBtAudioFocus also reads them.
     */
    private boolean mIsInBtmMode = false;
    private boolean mIsAudioGain = false;

    /**
     * Acts only when the source or the focus differs from the cached pair. It mutes unless the
     * source is a BT module app and focus is gained. For example, when the source switches to the
     * BT app without focus it calls setBtmMute(true,false), and a later focus gain calls
     * setBtmMute(false,false).
     */
    private void onStateChangedComposite(int currAppId, boolean isAudioGain) {
        if (isArmBTM()) {
            Log.e(TAG, "onStateChangedComposite"
                + " currAppId=" + AppDefine.getAppName(currAppId)
                + ", audioGain=" + isAudioGain);

            boolean isInBtmApp = AppInfo.isBtmApp(currAppId);
            if (mIsInBtmMode != isInBtmApp || mIsAudioGain != isAudioGain) {
                mIsInBtmMode = isInBtmApp;
                mIsAudioGain = isAudioGain;
                setBtmMute(!(isInBtmApp && isAudioGain), false);
            }
        }
    }

    /**
     * Starts as muted, but because mIsBtmMuteInit is false the first setBtmMute call always sends,
     * whatever the value.
     */
    private boolean mIsBtmMute = true;
    private boolean mIsBtmMuteInit = false;

    public void setBtmMute(boolean isMute, boolean forceUpdate) {
        // Sends when the value changes, on the first call, or when forced; the get_btm_mute
        // request uses force to send the current value again.
        if (mIsBtmMute != isMute || !mIsBtmMuteInit || forceUpdate) {
            mIsBtmMuteInit = true;
            mIsBtmMute = isMute;
            Log.e(TAG, "setBtmMute mute=" + isMute + ", force=" + forceUpdate);

            Bundle param = new Bundle();
            param.putBoolean("arg_boolean", isMute);
            requestOnewayToBtService("request.bt.set_btm_mute", param);
        }
    }

    /**
     * Returns early when the state is unchanged, then derives edges by comparing the old and new
     * states.
     */
    public void onHfpState(BtDefine.BtHfpState state) {
        BtDefine.BtHfpState lastState = mHfpState;
        if (lastState == state) {
            return;
        }

        mHfpState = state;
        Log.e(TAG, "onHfpState curr=" + state + ", last=" + lastState);

        // The MCU receives the new state's ordinal.
        if (McuEventReceiver.BT_STATE_TO_MCU) {
            CarServiceMain.getMcuCore().getCmdSender().notifyBtHfpState(state.ordinal());
        }

        // The order of the handlers below is tel enter or exit, then talking, then disconnect or
        // connect; a single transition can fire more than one of them.
        if (!lastState.isTelState() && state.isTelState()) {
            onBtEnterTel();
        }

        if (lastState.isTelState() && !state.isTelState()) {
            onBtExitTel();
        }

        if (!lastState.isTalkingState() && state.isTalkingState()) {
            onBtEnterTalking();
        }

        if (lastState.isConnectedState() && !state.isConnectedState()) {
            onBtDisconnected();
        }

        if (!lastState.isConnectedState() && state.isConnectedState()) {
            onBtConnected();
        }
    }

    /**
     * The connect broadcast goes out first, then the link is dropped again if power or ACC is off.
     */
    private void onBtConnected() {
        broadcastBtConnectedState(true, true);

        // disconnect when power or acc is off
        if (!mMainInfo.isPowerOn() || !mMainInfo.isAccOn()) {
            disconnect();
        }
    }

    private void onBtEnterTalking() {
    }

    /**
     * Notifies the MCU only on a change, passing whether the new state counts as playing.
     */
    private void onA2dpState(BtDefine.BtA2dpState state) {
        if (mA2dpState != state) {
            mA2dpState = state;
            CarServiceMain.getMcuCore().getCmdSender().notifyBTMState(state.isPlaying());
        }
    }

    private void onBtMuteSate(int state) {
        Log.d(TAG, "onBtMuteSate: " + state);
        CarServiceMain.getMcuCore().getCmdSender().notifyBtMuteState(state);
    }

    private void onBtDisconnected() {
        broadcastBtConnectedState(false, true);
    }

    /**
     * The in-tel flag and change event are always set; the power flag with the LCD delay, the
     * tel-state event with arg 1 and the talking app launch happen only with ACC on.
     */
    private void onBtEnterTel() {
        mMainInfo.setInBtTel(true);
        EventHub.sendEvent(EventCode.EVENT_BT_PHONE_ON_STATE_CHANGED);
        if (!mMainInfo.isAccOn()) {
            return;
        }
        EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BT_TEL, true, CarPowerManager.OPEN_LCD_DELAY);

        EventHub.sendEvent(EventCode.EVENT_BT_TEL_STATE, 1, 0);
        EventSender.sendEnterApp(AppDefine.APP_ID_BtTalking, AppManager.APP_START_BtCallOn, null);
    }

    /**
     * Clears everything unconditionally, even if ACC was off on entry and the power flag was never
     * set.
     */
    private void onBtExitTel() {
        mMainInfo.setInBtTel(false);
        EventHub.sendEvent(EventCode.EVENT_BT_PHONE_ON_STATE_CHANGED);
        EventHub.sendEvent(EventCode.EVENT_BT_TEL_STATE, 0, 0);
        EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_BT_TEL, false);
    }

    /**
     * bt_enabled is isEnabled && (isConnected || ALWAYS_SHOW_BT_ICON). For example, disconnected
     * with the property false gives false, and with the property true gives true. Exceptions are
     * caught so that state handling continues.
     */
    private void broadcastBtConnectedState(boolean isConnected, boolean isEnabled) {
        try {
            Log.e(TAG, "broadcastBtConnectedState connected=" + isConnected + ", enabled=" + isEnabled);

            Intent intent = new Intent("android.car.action.BT_CONNECT_STATE");
            intent.putExtra("bt_connected", isConnected);
            intent.putExtra("bt_enabled", isEnabled && (isConnected || ALWAYS_SHOW_BT_ICON));

            SystemHelper.sendStickyBroadcast(mContext, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBtPower(boolean on) {
        requestOnewayToBtService(on ? "request.bt.power_on" : "request.bt.power_off", null);
    }

    public void connect() {
        requestOnewayToBtService("request.bt.connect", null);
    }

    public void disconnect() {
        requestOnewayToBtService("request.bt.disconnect", null);
    }

    /**
     * Connects only when the stored auto_connect flag is true and HFP is not already connected.
     */
    public void connectAuto() {
        boolean auto = mDataManager.getBoolean("state.bt.auto_connect", false);
        if (auto) {
            if (!mHfpState.isConnectedState()) {
                connect();
            }
        }
    }

    public void answer() {
        requestOnewayToBtService("request.bt.answer", null);
    }

    public void hangup() {
        requestOnewayToBtService("request.bt.hangup", null);
    }

    public void reject() {
        requestOnewayToBtService("request.bt.reject", null);
    }

    public void voiceSwitch() {
        requestOnewayToBtService("request.bt.voice_switch", null);
    }

    /**
     * Requests audio focus before sending the play command so the BT source can be heard; next and
     * prev follow the same order.
     */
    public void a2dpPlayPauseWithMuted() {
        tryGetBtAudioFocus();
        requestOnewayToBtService("request.bt.a2dp_play_pause", null);
    }

    public void a2dpNextWithMuted() {
        tryGetBtAudioFocus();
        requestOnewayToBtService("request.bt.a2dp_next", null);
    }

    public void a2dpPrevWithMuted() {
        tryGetBtAudioFocus();
        requestOnewayToBtService("request.bt.a2dp_prev", null);
    }

    public void a2dpStop() {
        requestOnewayToBtService("request.bt.a2dp_stop", null);
    }

    /**
     * Stays null until the BT service package registers its callback.
     */
    private CallbackManager.CallbackInfo mBtServiceCb;
    private final EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event event) {
            switch (event.what) {
            case EVENT_SOURCE_CHANGED: {
                int appNew = event.arg1;
                if (DebugConfig.MCU_DEBUG) {
                    Log.e(TAG, "onSourceChanged appNew=" + AppDefine.getAppName(appNew));
                }

                // Passes the cached focus value, so only the new source is evaluated.
                onStateChangedComposite(appNew, mIsAudioGain);
            }
            break;
            
            case EVENT_AUDIO_GAIN_CHANGED: {
                // Takes the focus from arg1 and the source from the app manager, since this event
                // carries no app id.
                boolean audioGain = AppManager.isAudioFocusGained(event.arg1);
                int currApp = CarServiceMain.getAppManager().getCurrentSource();
                onStateChangedComposite(currApp, audioGain);
            }
            break;

            case EVENT_ON_CALLBACK_REGISTER: {
                if (event.obj instanceof CallbackManager.CallbackInfo) {
                    CallbackManager.CallbackInfo info = (CallbackManager.CallbackInfo) event.obj;
                    // Identifies the BT service by package name; a later registration from the
                    // same package replaces the stored one.
                    if ("android.car.service.bt".equals(info.getPackageName())) {
                        mBtServiceCb = info;
                    }
                }
            }
            break;

            case EVENT_ON_CALLBACK_UNREGISTER: {
                if (event.obj instanceof CallbackManager.CallbackInfo) {
                    // Compares references, so the stored callback is cleared only when that exact
                    // object unregisters.
                    if (mBtServiceCb == event.obj) {
                        mBtServiceCb = null;
                    }
                }
            }
            break;

            case EVENT_BOOT_COMPLETED:
            case EVENT_SYSTEM_USER_UNLOCKED: {
                // Sends the sticky broadcast again from the current HFP state once boot or user
                // unlock is done.
                broadcastBtConnectedState(getHfpState().isConnectedState(), true);
            }
            break;

            default:
                break;
            }

            // The base receiver still gets every event after the handling above.
            super.onEvent(event);
        }
    };

    @Override
    public int dispatchRequest(boolean sync, String cmd, Bundle arg) {
        switch (cmd) {
        case "request.bt.set_mcu_mute": {
            // This case reads arg without a null check; Bundle.getInt gives 0 for a missing key.
            int flag = arg.getInt("type");
            int time10ms = arg.getInt("arg_int");
            Log.d(TAG, "setMcuMute type=" + flag + ", time10ms=" + time10ms);
            CarServiceMain.getMcuCore().getCmdSender().setMcuMuteDuration(flag, time10ms);
            // Also announces the mute request on the event hub with the same type and duration.
            EventHub.sendEvent(EventCode.EVENT_BT_REQUEST_MCU_MUTE, flag, time10ms);
        }
        break;

        case "request.bt.get_btm_mute": {
            // Forces the current mute value to be sent back to the BT service.
            setBtmMute(mIsBtmMute, true);
        }
        break;

        case "request.bt.notify_bt_mute_state": {
            int state = arg.getInt("arg_int");
            onBtMuteSate(state);
        }
        break;

        default: {
            requestOnewayToBtService(cmd, arg);
        }
        break;
        }

        return 0;
    }
}
