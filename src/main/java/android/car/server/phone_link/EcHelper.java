/*
 * Holds the package, activity, broadcast action and system property names used by the phone-link
 * code. It also has two equality checks that match a package name, and a package plus activity
 * pair, against EC_PACKAGE_NAME and EC_ACTIVITY_IPHONE_WIFI.
 */
package android.car.server.phone_link;

/**
 * Easyconn 相关的包名、Activity 及广播定义
 */
public class EcHelper {

    public static final String EC_PACKAGE_NAME = "net.easyconn";
    public static final String EC_ACTIVITY_IPHONE_WIFI = "net.easyconn.MirrorWiFiActivity";

    public static final String EC_ACTION_APP_OPEN = "net.easyconn.app.open";
    public static final String EC_ACTION_APP_QUIT = "net.easyconn.app.quit";

    public static final String EC_ACTION_A2DP_ACQUIRE = "net.easyconn.a2dp.acquire";    // a2dp转换到easyconn
    public static final String EC_ACTION_A2DP_RELEASE = "net.easyconn.a2dp.release";    // a2dp脱离easyconn

    public static final String EC_ACTION_BT_CHECKSTATUS = "net.easyconn.bt.checkstatus";

    public static final String EC_ACTION_DRIVEMODE_CLOSED = "net.easyconn.drivemode.closed";
    /**
     * Extra key read with EC_ACTION_NETLINK_STATUS; PhoneLinkHelper treats the value 1 as on, and
     * any other or missing value (default 0) as off.
     */
    public static final String EXTRA_STATUS = "status";

    public static final String EC_ACTION_IPHONE_RESUME = "net.easyconn.iphone.resume";         // iphone连接现象
    public static final String EC_ACTION_IPHONE_MIRROR_IN = "net.easyconn.iphone.mirror.in";

    public static final String EC_ACTION_IPHONE_MIRROR_OUT = "net.easyconn.iphone.mirror.out";
    public static final String EC_ACTION_DRIVEMODE_CHECKSTATUS = "net.easyconn.drivemode.checkstatus";

    public static final String EC_ACTION_IPHONE_PAUSE = "net.easyconn.iphone.pause";

    public static final String EC_ACTION_MIRROR_IN = "net.easyconn.mirror.in";
    public static final String EC_ACTION_MIRROR_OUT = "net.easyconn.mirror.out";
    public static final String EC_ACTION_SCREEN_PAUSE = "net.easyconn.screen.pause";
    public static final String EC_ACTION_SCREEN_RESUME = "net.easyconn.screen.resume";
    public static final String EC_ACTION_BT_OPENED = "net.easyconn.bt.opened";
    public static final String EC_ACTION_BT_CONNECTED = "net.easyconn.bt.connected";
    public static final String EC_ACTION_NETLINK_STATUS = "net.easyconn.usb.netlink.status";
    public static final String EC_ACTION_DRIVEMODE_OPENED = "net.easyconn.drivemode.opened";

    /**
     * System property that PhoneLinkHelper sets to "on" or "off" each time
     * EC_ACTION_NETLINK_STATUS arrives.
     */
    public static final String PROP_EC_TUN = "sys.carbit.tun";

    /**
     * Unlike the actions PhoneLinkHelper registers for, these two are sent outward by
     * PhoneLinkHelper to request an exit.
     */
    public static final String EC_ACTION_REQ_EXIT_APP = "net.easyconn.action.EXIT_APP";          // easyconn系统退出广播
    public static final String EC_ACTION_REQ_EXIT_AIRPLAY = "net.easyconn.action.EXIT_AIRPLAY";  // easyconn airplay退出广播

    /**
     * Calls equals on the constant, so a null packageName gives false instead of throwing.
     */
    public static boolean isEcPackage(String packageName) {
        return EC_PACKAGE_NAME.equals(packageName);
    }

    /**
     * True only when both names match exactly, and activityName must be the fully qualified class
     * name; a null for either argument gives false.
     */
    public static boolean isEcIPhoneWifiActivity(String packageName, String activityName) {
        return (EC_PACKAGE_NAME.equals(packageName) && EC_ACTIVITY_IPHONE_WIFI.equals(activityName));
    }

}
