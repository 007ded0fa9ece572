/*
 * Holds the car service's settings in public static fields and fills them from Android system
 * properties. The static block registers a ConfigItem for each tunable field, holding the field
 * name, property name, type tag and default, where the default is the field's initial value.
 * Reflection then reads and writes each field by its name. loadConfig must run first: it flags
 * first boot, copies every registered property into its field, parses the comma-separated sleep
 * timeout list, then reads auth state and chip ID from /proc. Later, onSystemPropChange applies
 * single property updates, and dump prints every registered field with its current value.
 */
package android.car.server.main;

import android.car.server.config.DebugConfig;
import android.car.utils.FileUtils;
import android.car.utils.NumberUtils;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 系统配置信息
 * 配置项可通过系统属性加载和修改
 */
public class MainConfig {
    /**
     * Stays true until updateAuthState runs; after that it is true only when the trimmed
     * /proc/authok text parses to 0.
     */
    public static boolean AUTH_OK = true;
    /**
     * Set true by loadConfig when persist.car.installed is false or absent; no shown code sets it
     * back to false.
     */
    public static boolean FIRST_BOOT = false;

    /**
     * Reason codes for setInnerConfig: with SET_CFG_REASON_PROP the value is not written back to
     * the system property, while any other reason writes it back.
     */
    private static final int SET_CFG_REASON_INIT = 0;
    private static final int SET_CFG_REASON_PROP = 1;

    private static final String TAG = "Car-MainConfig";
    private static final String PROP_BT_TALK_ALL_FLOAT = "persist.car.bt_talk_all_float";
    /**
     * Property names shared with the registration table below and used there instead of literals.
     */
    private static final String PROP_POWER_OFF_GO_HOME = "persist.car.power_off_go_home";
    private static final String PROP_RECOVER_OTHER_APP = "persist.car.recover_other_app";
    /**
     * 多点触摸时是否不关闭其它触摸点
     */
    private static final String PROP_NO_DISABLE_TOUCH = "persist.car.no_disable_touch";

    /** ARM声音测试 */
    public static int ARM_SOUND_TEST = 0;

    /**
     * Remains empty unless /proc/chipid yields non-empty text; sChipIdCore remains empty unless
     * that text, once trimmed, has at least 32 characters.
     */
    private static String sChipId = "";
    private static String sChipIdCore = "";
    
    // ======== 可以通过系统属性配置的参数配置项 begin ===========
    // MCU串口设备及波特率
    public static String MCU_UART = SystemProperties.get("car.hw_mcu_uart");
    /**
     * Initial values like this one become the registered defaults, so a property that is absent or
     * unreadable falls back to them.
     */
    public static int MCU_BAUDRATE = 38400;
    // 是否启用心跳包
    public static boolean HEART_BEAT = true;

    // 是否任意键开机
    public static boolean ANY_KEY_POWER_ON = false;
    // 音量按键是否发出提示音
    public static boolean VOL_KEY_BEEP = true;
    // 蓝牙打电话全屏显示
    public static boolean BT_TALK_ALL_FLOAT = false;
    // 关机模式  0=默认  1=定时
    public static int POWER_OFF_MODE = 0;
    // 唤醒后延时打开串口的时间，ms
    public static int WAKE_UP_OPEN_UART_DELAY = 0;
    // 多点触摸的判定超时时间，ms
    public static int LONG_MULTI_TOUCH_TIMEOUT = 6000;
    // 是否允许界面优先启动
    public static boolean ALLOW_UI_FIRST = true;
    // 默认开机时Acc状态，true=Acc on, false=Acc off
    public static boolean DEF_POWER_ON = false;
    // 最大休眠次数
    public static int MAX_SLEEP_TIMES = 30;
    // 当前休眠次数
    public static int CUR_SLEEP_TIMES = 0;
    // 开机后多久检测发动机高温，分钟
    public static int HIGH_TEMP_START_MINUTES = 20;
    // 倒车时是否关闭背光
    public static boolean BACKCAR_CLOSE_BACKLIGHT = false;
    // 以下四项由 persist.car.sleep_timeout_cfg 解析
    // 休眠最长时间，分钟
    public static int SLEEP_MAX_MINUTE = 0;
    // 硬件关闭超时
    public static int SLEEP_HW_OFF_TIMEOUT = 180;
    // ArmOK 超时
    public static int SLEEP_ARM_OK_TIMEOUT = 0;
    // Arm异常时按正常处理的唤醒时间
    public static int SLEEP_ARM_ERROR_WAKEUP_TIME_AS_NORMAL = 0;
    // 关机时是否回到桌面
    public static boolean POWER_OFF_GO_HOME = true;
    // 是否恢复其它APP
    public static boolean RECOVER_OTHER_APP = true;
    // 多点触摸时是否不关闭其它触摸点
    public static boolean NO_DISABLE_TOUCH = false;

    // start ----- 以下是配置项的通用实现代码 -----
    
    private static ArrayList<ConfigItem> mConfigItems = new ArrayList<>();   

    /**
     * Type tags stored in ConfigItem.type; each picks the reflection accessor and the
     * SystemProperties getter used for that field.
     */
    private static final int VAL_INT = 0;
    private static final int VAL_BOOLEAN = 1;
    private static final int VAL_STRING = 2;

    /**
     * One registry entry. valName must match a static field of MainConfig exactly, and defValue is
     * cast back by type tag, so the tag must agree with the field's real type.
     */
    static class ConfigItem {
        // 配置字段名、属性名、类型、默认值
        final String valName;
        final String propName;
        final int type;
        final Object defValue;

        public ConfigItem(String valName, String propName, int type, Object defValue) {
            this.valName = valName;
            this.propName = propName;
            this.type = type;
            this.defValue = defValue;
        }
    }

    /**
     * Appends with no duplicate check; if a property name is registered twice, findConfig returns
     * the first entry.
     */
    private static void addConfig(String valName, String propName, int type, Object defValue) {
        mConfigItems.add(new ConfigItem(valName, propName, type, defValue));
    }

    /**
     * Matches on property name, not field name, and returns null for unregistered names, which
     * setInnerConfig tolerates.
     */
    private static ConfigItem findConfig(String propName) {
        for (ConfigItem item : mConfigItems) {
            if (TextUtils.equals(item.propName, propName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * getDeclaredField also finds private fields of this class; a misspelled table name prints a
     * stack trace and yields null, so that entry is never read or written.
     */
    private static Field getField(String name) {
        try {
            return MainConfig.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing null as the instance works because every registered field is static; a missing field
     * reads as 0.
     */
    private static int getIntValue(String valName) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                return f.getInt(null);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getIntValue exception " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * A missing field reads as false.
     */
    private static boolean getBooleanValue(String valName) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                return f.getBoolean(null);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getBooleanValue exception " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * A missing field reads as null.
     */
    private static String getStringValue(String valName) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                return (String) f.get(null);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getStringValue exception " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Boxes the field's current value for dump; an unknown type tag yields null.
     */
    private static Object getItemValue(ConfigItem item) {
        switch (item.type) {
            case VAL_INT:
                return getIntValue(item.valName);
            case VAL_BOOLEAN:
                return getBooleanValue(item.valName);
            case VAL_STRING:
                return getStringValue(item.valName);
        }
        return null;
    }

    /**
     * Writes only when the value differs, so true means a real change. For example, MCU_BAUDRATE
     * 38400 set to 115200 returns true, and setting 115200 again returns false.
     */
    private static boolean setIntValue(String valName, int v) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                if (f.getInt(null) != v) {
                    f.setInt(null, v);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "setIntValue exception " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Same change-only rule as setIntValue, for boolean fields.
     */
    private static boolean setBooleanValue(String valName, boolean v) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                if (f.getBoolean(null) != v) {
                    f.setBoolean(null, v);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "setBooleanValue exception " + e.getMessage());
            }
        }
        return false;
    }

    private static boolean setStringValue(String valName, String v) {
        final Field f = getField(valName);
        if (f != null) {
            try {
                // TextUtils.equals treats two nulls as equal, so null replacing null reports no
                // change.
                if (!TextUtils.equals((String) f.get(null), v)) {
                    f.set(null, v);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "setStringValue exception " + e.getMessage());
            }
        }
        return false;
    }

    // end ----- 以上是配置项的通用实现代码 -----

    // start ----- 下面是可配置项代码 -----

    static {
        // arg0 - 内部配置字段，详见上面定义
        // arg1 - 属性名
        // arg2 - 类型
        // arg3 - 默认值
        addConfig("ARM_SOUND_TEST", "persist.car.arm_sound_test", VAL_INT, ARM_SOUND_TEST);
        // MCU_UART's default is whatever car.hw_mcu_uart held at class init, so
        // persist.car.mcu_uart overrides it and falls back to it. This block must stay below the
        // field initializers and mConfigItems, because static initializers run in textual order.
        addConfig("MCU_UART", "persist.car.mcu_uart", VAL_STRING, MCU_UART);
        addConfig("MCU_BAUDRATE", "persist.car.mcu_baudrate", VAL_INT, MCU_BAUDRATE);
        addConfig("HEART_BEAT", "persist.car.heart_beat", VAL_BOOLEAN, HEART_BEAT);
        addConfig("ANY_KEY_POWER_ON", "persist.car.any_key_power_on", VAL_BOOLEAN, ANY_KEY_POWER_ON);
        addConfig("VOL_KEY_BEEP", "persist.car.vol_key_beep", VAL_BOOLEAN, VOL_KEY_BEEP);
        addConfig("BT_TALK_ALL_FLOAT", "persist.car.bt_talk_all_float", VAL_BOOLEAN, BT_TALK_ALL_FLOAT);
        addConfig("POWER_OFF_MODE", "persist.car.power_off_mode", VAL_INT, POWER_OFF_MODE);
        addConfig("WAKE_UP_OPEN_UART_DELAY", "persist.car.wake_up_uart_delay", VAL_INT, WAKE_UP_OPEN_UART_DELAY);
        addConfig("LONG_MULTI_TOUCH_TIMEOUT", "persist.car.long_mt_timeout", VAL_INT, LONG_MULTI_TOUCH_TIMEOUT);
        addConfig("DEF_POWER_ON", "persist.car.def_power_on", VAL_BOOLEAN, DEF_POWER_ON);
        addConfig("ALLOW_UI_FIRST", "persist.car.allow_ui_first", VAL_BOOLEAN, ALLOW_UI_FIRST);

        addConfig("MAX_SLEEP_TIMES", "persist.car.max_sleep_times", VAL_INT, MAX_SLEEP_TIMES);
        // Uses a property without the persist. prefix, so unlike the others its value is not kept
        // across reboots; setCurSleepTimes writes this same property.
        addConfig("CUR_SLEEP_TIMES", "car.cur_sleep_times", VAL_INT, CUR_SLEEP_TIMES);
        addConfig("HIGH_TEMP_START_MINUTES", "persist.car.high_temp_start_min", VAL_INT, HIGH_TEMP_START_MINUTES);
        addConfig("BACKCAR_CLOSE_BACKLIGHT", "persist.car.backcar_close_bl", VAL_BOOLEAN, BACKCAR_CLOSE_BACKLIGHT);
        addConfig("POWER_OFF_GO_HOME", PROP_POWER_OFF_GO_HOME, VAL_BOOLEAN, POWER_OFF_GO_HOME);
        addConfig("RECOVER_OTHER_APP", PROP_RECOVER_OTHER_APP, VAL_BOOLEAN, RECOVER_OTHER_APP);
        addConfig("NO_DISABLE_TOUCH", PROP_NO_DISABLE_TOUCH, VAL_BOOLEAN, NO_DISABLE_TOUCH);
    }

    // end ----- 以上是可配置项代码 -----

    public static void dump(FileDescriptor fd, final PrintWriter pw, final String[] args) {
        // Index order is registration order from the static block.
        for (int i = 0; i < mConfigItems.size(); i++) {
            final ConfigItem item = mConfigItems.get(i);
            pw.println("[" + i + "] " + item.valName + "=" + getItemValue(item));
        }
    }

    private MainConfig() {
    }

    /**
     * FIRST_BOOT is decided before loadProp. The method always returns true.
     */
    public static boolean loadConfig() {
        // 系统是否安装，不在的话就是第一次启动
        final boolean installed = SystemProperties.getBoolean("persist.car.installed", false);
        Log.i(TAG, "loadConfig: installed=" + installed);
        if (!installed) {
            FIRST_BOOT = true;
        }
        // 从系统属性加载配置项
        loadProp();

        Log.i(TAG, "loadConfig: FIRST_BOOT=" + FIRST_BOOT);
        updateAuthState();
        updateChipId();
        return true;
    }

    private static void updateAuthState() {
        // Starts as "-1" so a missing or unreadable file gives AUTH_OK false; read exceptions are
        // swallowed.
        String authState = "-1";
        try {
            String temp = FileUtils.readTextFile(new File("/proc/authok"), 10, null);
            if (temp != null) {
                authState = temp;
            }
        } catch (Exception e) {
        }
        Log.e(TAG, "AuthState=" + authState);
        // Text is trimmed before parsing. For example, "0\n" gives AUTH_OK true and "1" gives
        // false; empty text gives false and publishes an empty car.auth_state.
        if (!TextUtils.isEmpty(authState)) {
            authState = authState.trim();
            AUTH_OK = NumberUtils.parseInt(authState, -1) == 0;
        } else {
            AUTH_OK = false;
        }
        SystemProperties.set("car.auth_state", authState);
    }

    private static void updateChipId() {
        try {
            String temp = FileUtils.readTextFile(new File("/proc/chipid"), 32, null);
            Log.e(TAG, "chipId=" + temp);
            if (!TextUtils.isEmpty(temp)) {
                sChipId = temp.trim();
                // The core ID is the 6 characters at indices 26 to 31, so a 32-character ID yields
                // its last six characters.
                final int rp_len = 6;
                final int rp_start = 26;
                if (sChipId.length() >= (rp_len + rp_start)) {
                    sChipIdCore = sChipId.substring(rp_start, rp_start + rp_len);
                }
                // Published only when non-empty chip text was read.
                SystemProperties.set("ro.car.chipid", sChipId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The property's default is the registered default, so an absent property restores the field's
     * initial value. The setter's change flag is ignored here.
     */
    private static void loadPropByConfig(ConfigItem item) {
        switch (item.type) {
            case VAL_INT:
                setIntValue(item.valName, SystemProperties.getInt(item.propName, (int) item.defValue));
                break;
            case VAL_BOOLEAN:
                setBooleanValue(
                        item.valName, SystemProperties.getBoolean(item.propName, (boolean) item.defValue));
                break;
            case VAL_STRING:
                setStringValue(item.valName, SystemProperties.get(item.propName, (String) item.defValue));
                break;
        }
    }

    private static void loadProp() {
        for (ConfigItem item : mConfigItems) {
            loadPropByConfig(item);
        }
        // The sleep timeout list is not in the registry because it fills four fields; an empty
        // property leaves them at their initial values.
        final String sleepTimeoutValue = SystemProperties.get("persist.car.sleep_timeout_cfg");
        parseSleepTimeoutCfg(sleepTimeoutValue);
    }

    /**
     * name is a property name. Int and boolean values fall back to defValue on parse failure,
     * while strings are stored verbatim.
     */
    private static boolean setInnerConfig(String name, String value, int reason) {
        boolean changed = false;
        final boolean fromProp = reason == SET_CFG_REASON_PROP;
        final ConfigItem item = findConfig(name);
        if (item != null) {
            switch (item.type) {
                case VAL_INT:
                    changed = setIntValue(item.valName, NumberUtils.parseInt(value, (int) item.defValue));
                    break;
                case VAL_BOOLEAN:
                    changed =
                            setBooleanValue(
                                    item.valName, NumberUtils.parseBoolean(value, (Boolean) item.defValue));
                    break;
                case VAL_STRING:
                    changed = setStringValue(item.valName, value);
                    break;
            }
        }
        // The sleep timeout property is handled outside the registry, so its update leaves changed
        // false even though the four sleep fields may be overwritten.
        switch (name) {
            case "persist.car.sleep_timeout_cfg":
                parseSleepTimeoutCfg(value);
                break;
        }
        // 非系统属性变化引起的修改才写回系统属性
        if (!fromProp) {
            // For calls from a property change the property already holds value, so only other
            // reasons write it back.
            SystemProperties.set(name, value);
        }
        return changed;
    }

    /**
     * Returns true only when a registered field actually changed value.
     */
    public static boolean onSystemPropChange(String name, String value) {
        if (DebugConfig.MCU_DEBUG) {
            Log.i(TAG, "onSystemPropChange " + name + "=" + value);
        }
        return setInnerConfig(name, value, SET_CFG_REASON_PROP);
    }

    public static String getChipId() {
        return sChipId;
    }

    public static String getChipIdCore() {
        return sChipIdCore;
    }

    /**
     * Only 0 and 1 are named modes; any other POWER_OFF_MODE makes both checks false.
     */
    public static boolean isPowerOffModeDef() {
        return POWER_OFF_MODE == 0;
    }

    public static boolean isPowerOffModeTime() {
        return POWER_OFF_MODE == 1;
    }

    /**
     * Writes only the property; CUR_SLEEP_TIMES changes when that update reaches
     * onSystemPropChange.
     */
    public static void setCurSleepTimes(int count) {
        SystemProperties.set("car.cur_sleep_times", String.valueOf(count));
    }

    /**
     * Falls back to defaultValue for a null array or an index past the end; index is expected to
     * be non-negative.
     */
    private static int getIntArrayValue(int[] array, int index, int defaultValue) {
        if (array != null && index < array.length) {
            return array[index];
        }
        return defaultValue;
    }

    /**
     * For example, "30,120" sets SLEEP_MAX_MINUTE 30 and SLEEP_HW_OFF_TIMEOUT 120, and resets the
     * other two to 0. Missing entries go back to defaults rather than keeping earlier values.
     */
    private static void parseSleepTimeoutCfg(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // 逗号分隔: 休眠最长分钟数, 硬件关闭超时, ArmOK超时, Arm异常唤醒时间；缺少的项取默认值
        final int[] array = NumberUtils.parseIntList(value, ",");
        // A null or empty parse result leaves all four sleep fields unchanged.
        if (array != null && array.length > 0) {
            SLEEP_MAX_MINUTE = getIntArrayValue(array, 0, 0);
            SLEEP_HW_OFF_TIMEOUT = getIntArrayValue(array, 1, 180);
            SLEEP_ARM_OK_TIMEOUT = getIntArrayValue(array, 2, 0);
            SLEEP_ARM_ERROR_WAKEUP_TIME_AS_NORMAL = getIntArrayValue(array, 3, 0);
            if (DebugConfig.MCU_DEBUG) {
                Log.d(
                        TAG,
                        "parseSleepTimeoutCfg max_min="
                                + SLEEP_MAX_MINUTE
                                + ", hw_off_timeout="
                                + SLEEP_HW_OFF_TIMEOUT
                                + ", arm_ok_timeout="
                                + SLEEP_ARM_OK_TIMEOUT
                                + ", arm_error_wakeup_time_as_normal="
                                + SLEEP_ARM_ERROR_WAKEUP_TIME_AS_NORMAL);
            }
        }
    }
}
