/*
 * Holds the string keys and default values for the user-level settings, in three namespaces:
 * "data.set.", "info.set." and "request.set.". Many keys add a sub-path such as "system." or
 * "video.", so SET_SYSTEM_BEEP reads "data.set.system.beep". GpsSettingDefine builds its keys from
 * SET_DATA_PREFIX, so changing that prefix moves those keys as well. All fields are compile-time
 * constants and are inlined into callers.
 */
package android.car.define.setting;

public class SettingDefine {

    public final static String SET_DATA_PREFIX = "data.set.";
    public final static String SET_INFO_PREFIX = "info.set.";
    public final static String SET_REQUEST_PREFIX = "request.set.";

    public final static String SET_DATA_BACKCAR_ENABLE = SET_DATA_PREFIX + "backcar_enable";
    /**
     * DEF_BACKCAR_ENABLE is the int 1, while most on/off defaults in this class are boolean.
     */
    public final static int DEF_BACKCAR_ENABLE = 1;

    // 待机是否进入休眠
    public final static String SET_DATA_ENABLE_SLEEP = SET_DATA_PREFIX + "enable_sleep";
    // 待机是否进入网络待机（一直联网上网，只是显示待机界面）
    public final static String SET_DATA_ENABLE_NET_SLEEP = SET_DATA_PREFIX + "enable_net_sleep";
    /**
     * Sleep defaults to on and network standby to off. They are two separate keys, not one mode
     * value.
     */
    public final static boolean DEF_ENABLE_SLEEP = true;
    public final static boolean DEF_ENABLE_NET_SLEEP = false;

    public static final String SET_DATA_STATUS_BAR_VOLTAGE_ENABLE =
            SET_DATA_PREFIX + "status_bar_voltage_enable";
    public static final boolean DEF_STATUS_BAR_VOLTAGE_ENABLE = false;

    public static final String SET_DATA_NIGHT_BRIGHTNESS_CONTROL_MODE =
            SET_DATA_PREFIX + "night_brightness_control_mode";
    public static final int NIGHT_BRIGHTNESS_CONTROL_MODE_OFF = 0;
    public static final int NIGHT_BRIGHTNESS_CONTROL_MODE_BY_HEADLIGHT = 1;
    public static final int NIGHT_BRIGHTNESS_CONTROL_MODE_BY_TIME = 2;
    /**
     * The default mode is BY_HEADLIGHT, code 1 of the three codes 0 to 2.
     */
    public static final int DEF_NIGHT_BRIGHTNESS_CONTROL_MODE =
            NIGHT_BRIGHTNESS_CONTROL_MODE_BY_HEADLIGHT;
    /** 夜间亮度 */
    public static final String SET_DATA_NIGHT_BRIGHTNESS_LEVEL =
            SET_DATA_PREFIX + "night_brightness_level";
    public static final int DEF_NIGHT_BRIGHTNESS_LEVEL = 30;
    /** 夜间模式开始结束时间: 按一天内秒数算，0 - 24 * 60 * 60 - 1 */
    public static final String SET_DATA_NIGHT_BRIGHTNESS_START_TIME =
            SET_DATA_PREFIX + "night_brightness_start_time";
    public static final String SET_DATA_NIGHT_BRIGHTNESS_END_TIME =
            SET_DATA_PREFIX + "night_brightness_end_time";
    /**
     * Both defaults are seconds of the day: 19 * 3600 = 68400 is 19:00, and 7 * 3600 = 25200 is
     * 07:00. The start is larger than the end, so the default night span wraps past midnight,
     * covering 68400 to 86399 and then 0 to 25199.
     */
    public static final int DEF_NIGHT_BRIGHTNESS_START_TIME = 19 * 60 * 60;
    public static final int DEF_NIGHT_BRIGHTNESS_END_TIME = 7 * 60 * 60;

    public static final String SET_CAR_ONSTAR_APP = SET_DATA_PREFIX + "system.car_onstar_app";
    public static final String SET_CAR_USB_APP = SET_DATA_PREFIX + "system.car_usb_app";
    /**
     * The pieces are joined with + at compile time, so each key is still a single constant, such
     * as "data.set.system.beep".
     */
    public final static String SET_SYSTEM_BEEP = SET_DATA_PREFIX + "system." + "beep";
    public final static boolean DEF_BEEP = true;
    public final static String SET_SYSTEM_LOUD = SET_DATA_PREFIX + "system." + "loud";
    public final static String SET_SYSTEM_RDS = SET_DATA_PREFIX + "system." + "rds";
    public final static String SET_SYSTEM_BACKCAR_MUTE = SET_DATA_PREFIX + "system."
            + "backcar_mute";
    public final static String SET_SYSTEM_BACKCAR_CVBS_OUT = SET_DATA_PREFIX + "system."
            + "backcar_cvbs_out";
    public final static String SET_SYSTEM_WHEEL_INFO = SET_DATA_PREFIX + "system.wheel_info";
    public final static String SET_SYSTEM_WHEEL_INFO1 = SET_DATA_PREFIX + "system.wheel_info1";
    public final static String SET_SYSTEM_WHEEL_INFO2 = SET_DATA_PREFIX + "system.wheel_info2";
    /**
     * Resolves to "request.set.wheel_info". It lacks the "system." segment that the three wheel
     * data keys carry, so its path does not mirror theirs.
     */
    public final static String REQUEST_WHEEl_INFO = SET_REQUEST_PREFIX + "wheel_info";

    /**
     * The four TV-out keys have no DEF_ constants. DEF_FMOUT_VALUE, 0, is declared before its key.
     */
    public final static String SET_DATA_TVOUT_X_SCALE = SET_DATA_PREFIX + "tvout_x_scale";
    public final static String SET_DATA_TVOUT_Y_SCALE = SET_DATA_PREFIX + "tvout_y_scale";
    public final static String SET_DATA_TVOUT_X_OFFSET = SET_DATA_PREFIX + "tvout_x_offset";
    public final static String SET_DATA_TVOUT_Y_OFFSET = SET_DATA_PREFIX + "tvout_y_offset";
    public final static int DEF_FMOUT_VALUE = 0;
    public final static String SET_DATA_FMOUT_VALUE = SET_DATA_PREFIX + "fmout_value";

    /* 声音静音前记忆 */
    public static final String SET_SYSTEM_VOL_MEMORY_ENABLE = SET_DATA_PREFIX + "system."
            + "vol_memory_enable";
    public static final String SET_SYSTEM_VOL_MEMORY_VALUE = SET_DATA_PREFIX + "system."
            + "vol_memory_value";
    public static final boolean DEF_VOL_MEMORY_ENABLE = true;

    public static final String SET_DATA_LAUNCHER_FILTER_LIST = SET_DATA_PREFIX
            + "launcher_filter_list";

    /**
     * The backcar video keys use the "video." sub-path, for example
     * "data.set.video.backcar_mirror".
     */
    public static final String SET_VIDEO_BACKCAR_MIRROR = SET_DATA_PREFIX + "video."
            + "backcar_mirror";
    public static final String SET_VIDEO_BACKCAR_SYS = SET_DATA_PREFIX + "video."
            + "backcar_sys";
    public static final String SET_VIDEO_BACKCAR_BRI = SET_DATA_PREFIX + "video."
            + "backcar_bri";
    public static final String SET_VIDEO_BACKCAR_CON = SET_DATA_PREFIX + "video."
            + "backcar_con";
    public static final String SET_VIDEO_BACKCAR_SAT = SET_DATA_PREFIX + "video."
            + "backcar_sat";

    // 界面悬浮按钮
    public static final String SET_FLOAT_HOME_SHOW = SET_DATA_PREFIX + "float_home_show";
    // 刹车
    public final static String SET_SYSTEM_BREAK_WARNING = SET_DATA_PREFIX + "system."
            + "break_warning";
    public final static boolean DEF_BRAKE_WARING = true;

    // 信息
    public final static String SET_INFO_MCU_BATTERY_VOLT = SET_INFO_PREFIX + "mcu_battery_volt";
    public final static String SET_INFO_MCU_VERSION = SET_INFO_PREFIX + "mcu_version";

    // 开机打开gps
    public final static String SET_DATA_POWER_ON_AUTO_ENTER_GPS = SET_DATA_PREFIX
            + "power_on_auto_enter_gps";
    public final static boolean DEF_POWER_ON_AUTO_ENTER_GPS = false;
    public final static String SET_DATA_POWER_ON_AUTO_ENTER_GPS_DELAY = SET_DATA_PREFIX
            + "power_on_auto_enter_gps_delay";
    /**
     * The delay default is 3000, and its flag is off by default. This class states no unit for the
     * delay.
     */
    public final static int DEF_POWER_ON_AUTO_ENTER_GPS_DELAY = 3000;

    /**
     * "mcu.type" carries none of the three prefixes, so it sits outside the data, info and request
     * namespaces.
     */
    public final static String MCU_TYPE_KEY = "mcu.type";
}
