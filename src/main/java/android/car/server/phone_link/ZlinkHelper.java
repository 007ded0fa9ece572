/*
 * Builds and sends command broadcasts on ZLINK_ACTION, and holds the extra keys and values that
 * PhoneLinkHelper reads from that same action. Each command is an Intent whose EXTRA_COMMAND names
 * the operation, and spec-func requests also carry a function code. The broadcast goes through
 * SystemHelper, and any exception is printed rather than passed to the caller.
 */
package android.car.server.phone_link;

import android.car.server.utils.SystemHelper;
import android.content.Context;
import android.content.Intent;

/**
 * Zlink sdk提供的广播
 */
public class ZlinkHelper {
    public static final String ZLINK_PACKAGE_NAME = "com.zjinnova.zlink";
    /**
     * Same string as the package name; it is both the action PhoneLinkHelper listens for and the
     * action of outgoing commands.
     */
    public static final String ZLINK_ACTION = "com.zjinnova.zlink";
    public static final String ZLINK_ACTION_BACKCAR_START = "com.zjinnova.zlink.action.BACKCAR_START"; // 倒车
    public static final String ZLINK_ACTION_BACKCAR_STOP = "com.zjinnova.zlink.action.BACKCAR_STOP";

    /**
     * Keys and command values used only to build the outgoing Intents in this class.
     */
    private static final String EXTRA_COMMAND = "command";
    private static final String CMD_ENTER = "ACTION_ENTER";
    private static final String CMD_EXIT = "ACTION_EXIT";
    private static final String CMD_SPEC_FUNC = "REQ_SPEC_FUNC_CMD";
    private static final String EXTRA_SPEC_FUNC_CODE = "specFuncCode";

    /**
     * Public keys and values that PhoneLinkHelper compares against incoming broadcasts for both
     * car-play sources.
     */
    public static final String EXTRA_PHONE_MODE = "phoneMode";
    public static final String EXTRA_STATUS = "status";

    public static final String PHONE_MODE_CARLIFE_WIRED = "carlife_wired";
    public static final String PHONE_MODE_ANDROID_AUTO = "android_auto_release/";       // Android
    public static final String PHONE_MODE_IOS_CARPLAY = "ios_carplay";                  // IOS
    public static final String STATUS_PHONE_CALL_ON = "PHONE_CALL_ON";                  // IOS接打电话时广播
    public static final String STATUS_PHONE_CALL_OFF = "PHONE_CALL_OFF";

    public static void sendZlinkExit(Context context) {
        // 退出Zlink
        final Intent intent = new Intent(ZLINK_ACTION);
        intent.putExtra(EXTRA_COMMAND, CMD_EXIT);
        // setPackage limits delivery to ZLINK_PACKAGE_NAME, so other receivers of the same action
        // do not get the exit command.
        intent.setPackage(ZLINK_PACKAGE_NAME);

        try {
            SystemHelper.sendBroadcast(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 接管Carplay按键
    public static final int FUNC_SIRI = 1500;
    public static final int FUNC_CALL = 5;          // 接打
    public static final int FUNC_ENDCALL = 6;       // 挂断
    public static final int FUNC_LEFT_TURN = 1501;  // 左转
    public static final int FUNC_RIGHT_TURN = 1502; // 右转
    public static final int FUNC_HOME = 3; // Home键
    public static final int FUNC_BACK = 4; // 返回键
    public static final int FUNC_UI_MAP = 1504; // 切换到地图界面
    public static final int FUNC_UI_PHONECALL = 1505; // 切换到电话界面
    public static final int FUNC_UI_MUSIC = 1506;   // 切换到UI音乐界面
    public static final int FUNC_UI_NOWPLAYING = 1507;   // 切换到UI Player界面

    /**
     * Passes func through unchecked; for example, FUNC_CALL yields the extras
     * command=REQ_SPEC_FUNC_CMD and specFuncCode=5. Unlike sendZlinkExit, no package is set on
     * this Intent.
     */
    public static void sendSpecFunc(Context context, int func) {
        // 执行特定功能
        final Intent intent = new Intent(ZLINK_ACTION);
        intent.putExtra(EXTRA_COMMAND, CMD_SPEC_FUNC);
        intent.putExtra(EXTRA_SPEC_FUNC_CODE, func);

        try {
            SystemHelper.sendBroadcast(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
