package android.car.system_patch;

import android.os.Build;

/**
 * Broadcast actions, extras and flags, with the SDK level deciding between alternative names.
 */
public class IntentPatch {
    /**
     * Broadcast action for ACC power events.
     */
    public static final String ACTION_ACC_EVENT =
        "android.intent.action.ACC_EVENT";

    /**
     *  System state of gear ACC power on/off. */
    public static final String EXTRA_ACC_STATE =
        "android.intent.extra.ACC_STATE";

    /**
     * This constant AccState should be passed as the value associated with the {@link #EXTRA_ACC_STATE}
     * key (int).
     */
    public static final int EXTRA_ACC_STATE_ON = 1;
    /**
     * Values for EXTRA_ACC_STATE: 1 means ACC on, 0 means off.
     */
    public static final int EXTRA_ACC_STATE_OFF = 0;

    //安卓原生 < 26的关机广播
    public static final String ACTION_REQUEST_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN";
    //安卓8.0后的关机广播
    public static final String ACTION_REQUEST_SHUTDOWN_ANDROID_O = "com.android.internal.intent.action.REQUEST_SHUTDOWN";

    public static final String EXTRA_KEY_CONFIRM =
            "android.intent.extra.KEY_CONFIRM";

    /**
     * If set, the broadcast will always go to manifest receivers in background (cached
     * or not running) apps, regardless of whether that would be done by default.
     */
    public static final int FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000;

    /**
     * Resolved once at class load. Above N_MR1 (API 25) the com.android prefix is used, otherwise
     * the android prefix.
     */
    public static final String ACTION_SHOW_BRIGHTNESS_DIALOG = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
            ? "com.android.intent.action.SHOW_BRIGHTNESS_DIALOG" : "android.intent.action.SHOW_BRIGHTNESS_DIALOG";

    /**
     * 获取关机广播名字
     */
    public static String getShutdownAction() {
        // O is API 26. Below it the android.intent form is used, from 26 on the internal form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ACTION_REQUEST_SHUTDOWN_ANDROID_O;
        } else {
            return ACTION_REQUEST_SHUTDOWN;
        }
    }
}
