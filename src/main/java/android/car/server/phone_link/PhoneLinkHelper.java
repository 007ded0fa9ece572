/*
 * Listens for phone-link broadcasts and keeps the state derived from them: one call flag per
 * CAR_PLAY_TYPE source and a three-value mirroring state for the EC actions. onCreate registers
 * mReceiver, which dispatches by action; the two car-play actions pass through onCarPlayAction
 * into onCarPlayPhoneState, which raises EVENT_CARPLAY_PHONE_ON_STATE_CHANGED only when a flag
 * actually changes. Other code reads isCarPlayPhoneOn and isEcAirPlayEntered, clears state through
 * the died and reset methods, and sends key or exit requests as broadcasts through ZlinkHelper and
 * SystemHelper. onCreate must run before any broadcast is seen, and onDestroy removes the
 * registration.
 */
package android.car.server.phone_link;

import android.car.server.ServerBean;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.main.Global;
import android.car.server.utils.SystemHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PhoneLinkHelper implements ServerBean {
    private static final String TAG = "PhoneLinkHelper";

    /**
     * Taken once at construction from Global; if it is null, onCreate and onDestroy skip
     * registration and the send methods pass null along.
     */
    private final Context mContext = Global.getContext();

    /**
     * None until the first pause or resume broadcast arrives; resetEcAirPlayState returns it to
     * None.
     */
    private EC_AIR_PLAY_STATE mEcAirPlayState = EC_AIR_PLAY_STATE.None;

    /**
     * The two sources are kept apart, so one source ending a call does not clear the other;
     * isCarPlayPhoneOn ORs them.
     */
    private boolean mZlinkCarPlayPhoneOn = false;           // 手机是否在通话
    private boolean mJlinkCarPlayPhoneOn = false;           // 手机是否在通话

    private enum CAR_PLAY_TYPE{Zlink, Jlink}
    private enum EC_AIR_PLAY_STATE{
        None,
        In ,    // AirPlay连接上
        Out     //AirPlay断开
    }

    private static PhoneLinkHelper sInstance;
    /**
     * Creates the instance on the first call and returns the same one afterwards; the private
     * constructor leaves this as the only way to obtain it.
     */
    public static PhoneLinkHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PhoneLinkHelper();
        }
        return sInstance;
    }
    private PhoneLinkHelper() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate...");
        if (mContext != null) {
            // The filter lists many EC actions, but the receiver's switch acts on only three of
            // them plus the two car-play actions; the rest are logged and dropped.
            IntentFilter filter = new IntentFilter();
            filter.addAction(EcHelper.EC_ACTION_APP_OPEN);
            filter.addAction(EcHelper.EC_ACTION_APP_QUIT);
            filter.addAction(EcHelper.EC_ACTION_A2DP_ACQUIRE);
            filter.addAction(EcHelper.EC_ACTION_A2DP_RELEASE);
            filter.addAction(EcHelper.EC_ACTION_BT_CHECKSTATUS);
            filter.addAction(EcHelper.EC_ACTION_SCREEN_RESUME);
            filter.addAction(EcHelper.EC_ACTION_SCREEN_PAUSE);
            filter.addAction(EcHelper.EC_ACTION_IPHONE_MIRROR_IN);
            filter.addAction(EcHelper.EC_ACTION_IPHONE_MIRROR_OUT);
            filter.addAction(EcHelper.EC_ACTION_MIRROR_IN);
            filter.addAction(EcHelper.EC_ACTION_MIRROR_OUT);
            filter.addAction(EcHelper.EC_ACTION_DRIVEMODE_CHECKSTATUS);
            filter.addAction(EcHelper.EC_ACTION_IPHONE_RESUME);
            filter.addAction(EcHelper.EC_ACTION_IPHONE_PAUSE);
            filter.addAction(EcHelper.EC_ACTION_NETLINK_STATUS);
            filter.addAction(ZlinkHelper.ZLINK_ACTION);
            filter.addAction("com.example.carlink.autoplay");
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("  mEcAirPlayState=" + mEcAirPlayState);
        pw.println("  mZlinkCarPlayPhoneOn=" + mZlinkCarPlayPhoneOn);
        pw.println("  mJlinkCarPlayPhoneOn=" + mJlinkCarPlayPhoneOn);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Needed because a switch on a null String throws NullPointerException.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            final String action = intent.getAction();
            Log.d(TAG, "onReceive action=" + action);
            switch (action) {
                case ZlinkHelper.ZLINK_ACTION:        // Zlink
                    onCarPlayAction(intent, CAR_PLAY_TYPE.Zlink);
                    break;
                case "com.example.carlink.autoplay":      // CarLink
                    onCarPlayAction(intent, CAR_PLAY_TYPE.Jlink);
                    break;
                case EcHelper.EC_ACTION_NETLINK_STATUS:
                    // 1-打开，其它-关闭
                    SystemProperties.set(EcHelper.PROP_EC_TUN,
                            intent.getIntExtra(EcHelper.EXTRA_STATUS, 0) == 1 ? "on" : "off");
                    break;

                // Pause maps to Out and resume maps to In; isEcAirPlayEntered counts both as
                // entered, so only None means not entered.
                case EcHelper.EC_ACTION_IPHONE_PAUSE:
                    mEcAirPlayState = EC_AIR_PLAY_STATE.Out;
                    break;

                case EcHelper.EC_ACTION_IPHONE_RESUME:
                    mEcAirPlayState = EC_AIR_PLAY_STATE.In;
                    break;
            }
        }
    };

    private void onCarPlayAction(Intent intent, CAR_PLAY_TYPE carPlayType) {
        // Both car-play sources are parsed with the same extra keys from ZlinkHelper.
        String statusString = intent.getStringExtra(ZlinkHelper.EXTRA_STATUS);
        String phoneMode = intent.getStringExtra(ZlinkHelper.EXTRA_PHONE_MODE);
        // Returns when neither extra is present; if only one is present, the mode check below
        // decides.
        if (statusString == null && phoneMode == null) {
            return;
        }
        // Only the ios_carplay mode is handled. For example, phoneMode "ios_carplay" with status
        // "PHONE_CALL_OFF" calls onCarPlayPhoneState(false, type), while "PHONE_CALL_ON" or any
        // other mode changes nothing here.
        if (ZlinkHelper.PHONE_MODE_IOS_CARPLAY.equals(phoneMode)) {
            // 只处理挂断状态
            if (!ZlinkHelper.STATUS_PHONE_CALL_ON.equals(statusString)
                    && ZlinkHelper.STATUS_PHONE_CALL_OFF.equals(statusString)) {
                onCarPlayPhoneState(false, carPlayType);
            }
        }
    }

    /**
     * Sends the event only on a real transition, so repeated hang-up broadcasts, or a died call
     * when the flag is already false, emit nothing.
     */
    private void onCarPlayPhoneState(boolean isOn, CAR_PLAY_TYPE carPlayType) {
        if (carPlayType == CAR_PLAY_TYPE.Zlink) {
            if (mZlinkCarPlayPhoneOn != isOn) {
                mZlinkCarPlayPhoneOn = isOn;
                EventHub.sendEvent(EventCode.EVENT_CARPLAY_PHONE_ON_STATE_CHANGED);
            }
        } else if (carPlayType == CAR_PLAY_TYPE.Jlink) {
            if (mJlinkCarPlayPhoneOn != isOn) {
                mJlinkCarPlayPhoneOn = isOn;
                EventHub.sendEvent(EventCode.EVENT_CARPLAY_PHONE_ON_STATE_CHANGED);
            }
        }
    }

    public boolean isCarPlayPhoneOn() {
        return mZlinkCarPlayPhoneOn || mJlinkCarPlayPhoneOn;
    }

    /**
     * Clears the Zlink flag as a hang-up would, firing the change event only if the flag was set.
     */
    public void onZlinkDied() {
        onCarPlayPhoneState(false, CAR_PLAY_TYPE.Zlink);
    }

    public void onJlinkDied() {
        onCarPlayPhoneState(false, CAR_PLAY_TYPE.Jlink);
    }

    // 重置Easyconn AirPlay状态
    public void resetEcAirPlayState() {
        mEcAirPlayState = EC_AIR_PLAY_STATE.None;
    }

    /**
     * True after any pause or resume broadcast since the last reset, whether the state is In or
     * Out.
     */
    public boolean isEcAirPlayEntered() {
        return (mEcAirPlayState == EC_AIR_PLAY_STATE.In || mEcAirPlayState == EC_AIR_PLAY_STATE.Out);
    }

    /** 接管IOS按键：语音，接打，挂断功能 */
    public void sendCallKeyToCarPlay() {
        // Sends the spec-func command with code FUNC_CALL (5); the end-call and voice methods
        // below take the same path with their own codes.
        ZlinkHelper.sendSpecFunc(mContext, ZlinkHelper.FUNC_CALL);
    }

    public void sendEndCallToCarPlay() {
        ZlinkHelper.sendSpecFunc(mContext, ZlinkHelper.FUNC_ENDCALL);
    }

    public void sendVoiceToCarPlay() {
        ZlinkHelper.sendSpecFunc(mContext, ZlinkHelper.FUNC_SIRI);
    }

    /** 退出ec 投屏模式 */
    public void exitEcAirPlay() {
        // mEcAirPlayState is left unchanged here; resetEcAirPlayState clears it separately.
        SystemHelper.sendBroadcast(mContext, new Intent(EcHelper.EC_ACTION_REQ_EXIT_AIRPLAY));
    }

    /** 退出ec 主程序模式 */
    public void exitEcApp() {
        SystemHelper.sendBroadcast(mContext, new Intent(EcHelper.EC_ACTION_REQ_EXIT_APP));
    }

}
