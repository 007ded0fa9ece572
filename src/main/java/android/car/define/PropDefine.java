/*
 * Names the system-property keys and default values for car settings, and wraps Android
 * SystemProperties reads and writes for a few of them. Keys in the persist.car. group are stored
 * across reboots. Keys in the car. group last only until restart. setPropAndSync writes a value
 * and, for persistent keys, asks init to start the sync_property service through syncPersistProp.
 * The getters read a boolean or int and fall back to a fixed default when the property is missing.
 * The class keeps no state of its own beyond its constants.
 */
package android.car.define;

import android.graphics.Color;
import android.os.SystemProperties;

public class PropDefine {
    /**
     * Keys starting with persist. are kept by Android across reboots, while car. keys such as
     * PROP_BT_AND_BTM_SPLIT live only until restart; setPropAndSync adds its extra sync step only
     * for the persist group.
     */
    public final static String PROP_DEF_HOME                            = "persist.car.def_home";//设置开机显示的桌面，string
    public final static String PROP_BACK_EXIT_SRC                       = "persist.car.back_exit_src";//设置按back返回后是否退到打开前的状态，string
    public final static String PROP_OLD_WHEEL_SETTING                   = "persist.car.wheel_old";//设置是否为老化方式的方控学习：true:老化方式(直接再熄屏状态下，按一次按键退出)  false:非老化方式(有菜单，并且可以按两次方控进入菜单)
    public final static String PROP_BT_AND_BTM_SPLIT                    = "car.bt_and_btm_split";//设置是否将BT与BTM分开使用(true:分开显示  false:同时显示几个)
    public final static String PROP_CAR_BOOT_COMPLETED                  = "car.boot_completed";//表示开机流程结束
    public final static String PROP_CAR_VOICE_CHANNEL_AUX               = "persist.car.voice_channel_0";//设置AUX通道的值
    public final static String PROP_CAR_VOICE_CHANNEL_GPS               = "persist.car.voice_channel_1";//设置GPS通道的值
    public final static String PROP_AUTO_TOUCH_CALI                     = "persist.car.auto_touch_cali";//是否支持自动触摸点校准，当倒车影像点击该区域会自动出触摸点校准工具
    public final static String PROP_STORAGE_NAME_REPLACE                = "persist.car.sto_name_replace";//存储名称替换
    public final static String PROP_DEF_INPUTMETHOD_CN                  = "persist.car.def_im_cn";//默认使用的中文输入法
    public final static String PROP_DEF_TPMS_APP                        = "persist.car.def_tpms_app";//默认使用的tpms相关的应用信息
    public final static String PROP_DEF_DVR_APP                         = "persist.car.def_dvr_app";//默认使用的dvr相关的应用信息
    public final static String PROP_DEF_MULTI_LANGUAGE                  = "car.def_multi_language";//是否默认可选多国语言
    public final static String PROP_DEF_POWER_ON                        = "persist.car.def_power_on";//开机显示什么界面,string
    public final static String PROP_DISABLE_BRIGHTNESS                  = "persist.car.disable_brightness";//是否禁止通过EC调背光亮度
    public final static String PROP_DEF_BRIGHTNESS                      = "persist.car.def_brightness";//设置系统默认亮度值,string
    public final static String PROP_STORAGE_REMAP                       = "persist.car.storage_remap";//存储名称映射
    public final static String PROP_DISABLE_VOL                         = "persist.car.disable_vol";//关闭音量输出
    public final static String PROP_VOL_KEY_BEEP                        = "persist.car.vol_key_beep";//是否开启音量按键滴答声
    public final static String PROP_FLOATBALL_AUTO                      = "persist.car.floatball_auto";//是否自动透明显示floatball
    public final static String PROP_LONG_MULTI_TOUCH_TIMEOUT            = "persist.car.long_mt_timeout";//多指逻辑是否要长按才生效
    public final static String PROP_SD0_REPLACE_WITH_LOCAL              = "car.sd0_replace_with_local";//是否将机身重命名为原始SD0
    public final static String PROP_INSTALLED                           = "persist.car.installed";//用于检测是否为第一次跑，比如签到之类的只想跑一次后续不提醒的可以用这个标志，再装机时会清空
    public final static String PROP_AUTO_SWITCH_INPUTMETHOD             = "car.auto_switch_inputmethod";//是否自动切换输入法，默认不进行切换
    public final static String PROP_OPEN_VOICE_CHANNEL                  = "persist.car.open_voice_channel";//是否打开Black,Phone0和Phone1等通道，即设置10000内的参数
    public final static String PROP_APP_BACKGROUND_TYPE                 = "car.app_bg_type";//定义app主体背景类型，0：背景图片，1：背景色
    public final static String PROP_CAR_BRIGHTNESS_VALUE                = "car.brightness_value";//用于设置默认亮度值
    public final static String PROP_AUTH_STATE                          = "car.auth_state";//当前授权码状态，设置后能改变当前的授权展示界面和授权状态
    public final static String PROP_MCU_UP_CHECK                        = "persist.car.mcu_up_check";//是否mcu在线升级
    public final static String PROP_MCU_UART                            = "persist.car.mcu_uart";//设置串口
    public final static String PROP_MCU_BAUDRATE                        = "persist.car.mcu_baudrate";//设置波特率
    public final static String PROP_MCU_REOPEN_UART                     = "persist.car.mcu_reopen_uart";//是否每次打开串口操作都关闭重开
    public final static String PROP_MCU_DISABLED_MODE                   = "persist.car.mcu_disabled_mode";//是否禁用mcu相关功能
    public final static String PROP_CAR_SWICTH_VOICE_BY_ARM             = "persist.car.switch_voice_by_arm";//置1代表是用arm进行音量控制
    public final static String PROP_WAKE_UP_OPEN_UART_DELAY             = "persist.car.wake_up_uart_delay";//唤醒时延迟多久后再打开串口
    public final static String PROP_AUTOPLAY                            = "persist.car.autoplay";//是否自动启用上一次播放的音乐
    public final static String PROP_LAUN_FILTER_LIST                    = "persist.car.laun_filter_list";//应用过滤列表
    public final static String PROP_POWER_OFF_MODE                      = "persist.car.power_off_mode";//开关机模式
    public final static String PROP_HIGH_TEMP_START_MIN                 = "persist.car.high_temp_start_min";//开机关机高温保护阀值
    public final static String PROP_VOICE_TIP                           = "persist.car.voice.tip";//语音播报
    public final static String PROP_DVR_CVBS_DISPLAY_PARAMS             = "persist.car.dvr.cvbs_display_params";//记录AV输出移动分屏的centerID
    public final static String PROP_FACTORY_PSW                         = "persist.car.factory_psw";//工厂密码
    public final static String PROP_BOARD_CHECK_PWD                     = "persist.car.board_check_pwd";//是否支持后台密码监控功能
    public final static String PROP_FAST_START_DATE_WIDGET              = "persist.car.fast_start_date_widget";//是否开启日历widget快启

    //some constant define
    public static final int DEF_HIGH_TEMP_START_MIN = 20;//开机关机高温保护阀值
    public static final boolean DEF_VOL_KEY_BEEP = true;
    /**
     * 0 is also the fallback getPropAppBackgroundType returns when PROP_APP_BACKGROUND_TYPE is
     * unset or not an integer.
     */
    public static final int APP_BACKGROUND_TYPE_DEF = 0;
    public static final int APP_BACKGROUND_TYPE_COLOR = 1;
    /**
     * Parsed once at class load; a six-digit hex string gets alpha 0xFF from Color.parseColor, so
     * the int equals 0xFF26293C, fully opaque.
     */
    public static final int APP_BACKGROUND_COLOR = Color.parseColor("#26293C");
    /**
     * Codes for PROP_POWER_OFF_MODE; 0 is the default mode.
     */
    public static final int POWER_OFF_MODE_DEF = 0;//mcu开关机
    public static final int POWER_OFF_MODE_TIME = 1;//定时开关机

    /**
     * Writing a service name to ctl.start asks Android init to start that service; the call
     * returns without waiting for the service to run, so the sync may still be in progress
     * afterwards.
     */
    public static void syncPersistProp() {
        SystemProperties.set("ctl.start", "sync_property");//同步persist
    }

    /**
     * Sets the value first and then starts the sync service, so the service sees the new value.
     * The sync runs only when the key begins with "persist": PROP_DEF_HOME (persist.car.def_home)
     * triggers it, PROP_AUTH_STATE (car.auth_state) does not.
     */
    public static void setPropAndSync(String prop, String value) {
        SystemProperties.set(prop, value);
        if (prop.startsWith("persist")) {
            syncPersistProp();//同步persist
        }
    }

    //是否屏蔽背光调整
    public static boolean isDisableBrightness() {
        // Returns false when the property is unset; SystemProperties.getBoolean reads values such
        // as "1", "y", "true" or "on" as true and "0", "n", "false" or "off" as false.
        return SystemProperties.getBoolean(PropDefine.PROP_DISABLE_BRIGHTNESS, false);
    }

    public static int getPropAppBackgroundType(){
        // Returns 0 (APP_BACKGROUND_TYPE_DEF) when the property is unset or cannot be parsed as an
        // int; compare the result with the two APP_BACKGROUND_TYPE constants.
        return SystemProperties.getInt(PROP_APP_BACKGROUND_TYPE, APP_BACKGROUND_TYPE_DEF);
    }

    /**
     * This getter and getAutoSwitchInputMethod both read runtime-only car. keys and give false
     * when the property is unset.
     */
    public static boolean getSd0ReplaceWithLocal() {
        return SystemProperties.getBoolean(PROP_SD0_REPLACE_WITH_LOCAL, false);
    }

    public static boolean getAutoSwitchInputMethod() {
        return SystemProperties.getBoolean(PROP_AUTO_SWITCH_INPUTMETHOD, false);
    }
}
