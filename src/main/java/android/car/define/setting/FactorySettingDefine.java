/*
 * Collects the string keys, default values and integer codes for the factory-level settings. The
 * keys fall into four namespaces by prefix: "data.factory.", "state.factory.", "info.factory." and
 * "request.factory.". The nested FactoryAudioData and FactoryData classes add more keys under
 * "data.factory.audio." and "data.factory.". Many keys sit next to a DEF_ constant whose type
 * matches the value they hold, and choice settings have a run of int codes that starts at 0. Every
 * field is a compile-time constant, so callers inline the values and must be recompiled after any
 * change.
 */
package android.car.define.setting;

public class FactorySettingDefine {
    // /////////////////////FACTORY SETTINGS////////////////
    // ////FACTORY USE ONLY////////////////////////////////

    public static final int RADIO_FUNC_DEFAULT = 0;
    public static final int RADIO_FUNC_SEEK_STEP = 1;
    public static final int RADIO_FUNC_SEEK_SEARCH = 2;
    public static final int RADIO_FUNC_SWITCH_CHANNEL = 3;
    /**
     * Each of the four radio function keys holds one of the RADIO_FUNC_ codes 0 to 3. All four
     * DEF_ values below are RADIO_FUNC_DEFAULT, so each default is code 0.
     */
    public static final String FACTORY_DATA_RADIO_REW_FF_FUNC = "data.factory.radio_rew_ff_func";
    public static final String FACTORY_DATA_RADIO_PREV_NEXT_FUNC = "data.factory.radio_prev_next_func";
    public static final String FACTORY_DATA_RADIO_UI_REW_FF_FUNC = "data.factory.radio_ui_rew_ff_func";
    public static final String FACTORY_DATA_RADIO_UI_PREV_NEXT_FUNC = "data.factory.radio_ui_prev_next_func";
    public static final int DEF_RADIO_REW_FF_FUNC = RADIO_FUNC_DEFAULT;
    public static final int DEF_RADIO_PREV_NEXT_FUNC = RADIO_FUNC_DEFAULT;
    public static final int DEF_RADIO_UI_REW_FF_FUNC = RADIO_FUNC_DEFAULT;
    public static final int DEF_RADIO_UI_PREV_NEXT_FUNC = RADIO_FUNC_DEFAULT;

    /**
     * TFT_AVDD_MIN and TFT_AVDD_MAX bound the value under FACTORY_DATA_TFT_AVDD to between 0 and
     * 3, and the default sits at the lower end.
     */
    public static final int TFT_AVDD_MIN = 0;
    public static final int TFT_AVDD_MAX = 3;
    public static final int DEF_TFT_AVDD = 0;
    public static final String FACTORY_DATA_TFT_AVDD = "data.factory.tft_avdd";

    public static final String SET_FACTORY_TV_TYPE = "data.factory.tv_type";

    /**
     * This literal key uses the same "info.factory." text as FACTORY_INFO_PREFIX. The literal keys
     * in this class are not built from the prefix constants, so editing a prefix constant leaves
     * them unchanged.
     */
    public static final String SET_FACTORY_CANBUS_TYPE_INFO = "info.factory.canbus_type_info";
    public static final String SET_FACTORY_BACKCAR_VIDEO_KEY = "data.factory.backcar_video";
    public static final String SET_FACTORY_HAS_RADAR = "data.factory.has_radar";
    public static final String SET_FACTORY_HAS_RIGHT_MIRROR = "data.factory.has_right_mirror";

    public static final String FACTORY_DATA_BRAKE_SKIP_THIRD_VIDEO = "data.factory.brake_skip_third_video";
    public static final boolean DEF_BRAKE_SKIP_THIRD_VIDEO = true;

    /**
     * Keys built from this prefix resolve to "state.factory." paths. SET_FACTORY_TOTAL_RUN_TIME
     * becomes "state.factory.total_run_time", and FACTORY_MCU_RESET_ARM_INFO further down becomes
     * "state.factory.mcu_reset_arm_info".
     */
    public static final String FACTORY_STATE_PREFIX = "state.factory.";
    public static final String SET_FACTORY_TOTAL_RUN_TIME = FACTORY_STATE_PREFIX + "total_run_time";

    public static final String SET_FACTORY_CAR_CAMERA_TYPE = "data.factory.car_camera_type";
    public static final String SET_FACTORY_CODER_TYPE = "data.factory.coder_type";
    /**
     * The CODER_FUNC_ codes run from 0 to 4 and sit beside the two keys for coder0 and coder1.
     * Code 0 is CODER_FUNC_DEFAULT.
     */
    public static final int CODER_FUNC_DEFAULT = 0;
    public static final int CODER_FUNC_VOLUME = 1;
    public static final int CODER_FUNC_PREV_NEXT = 2;
    public static final int CODER_FUNC_UP_DOWN = 3;
    public static final int CODER_FUNC_LEFT_RIGHT = 4;
    public static final String FACTORY_DATA_CODER0_FUNC = "data.factory.coder0_func";
    public static final String FACTORY_DATA_CODER1_FUNC = "data.factory.coder1_func";
    public static final String SET_FACTORY_POWER_AMP_OFFSET = "data.factory.power_amp_offset";
    public static final String SET_FACTORY_POWER_AMPLIFIER = "data.factory.power_amplifier";

    public static final String SET_FACTORY_BT_MUTE = "data.factory.bt_mute";


    public static final String SET_FACTORY_TFT_BRIGHTNESS = "data.factory.tft_brightness";
    public static final String SET_FACTORY_TFT_CONTRAST = "data.factory.tft_contrast";
    public static final String SET_FACTORY_TFT_SHARPNESS = "data.factory.tft_sharpness";
    public static final String SET_FACTORY_TFT_SATURATION = "data.factory.tft_saturation";
    public static final String SET_FACTORY_TFT_VCON = "data.factory.tft_vcon";
    public static final String SET_FACTORY_TFT_GAMMA = "data.factory.tft_gamma";
    public static final String SET_FACTORY_TFT_VCON_MAX_VALUE = "data.factory.tft_vcon_max_value";
    /**
     * The video channel mode key takes one of two codes, 0 or 1.
     */
    public static final String FACTORY_VIDEO_CHANNEL_MODE = "data.factory.video_channel_mode";
    public static final int VIDEO_CHANNEL_MODE_6502 = 0; // mcu
    public static final int VIDEO_CHANNEL_MODE_ARM = 1;


    public static final String FACTORY_BOOT_ANIM = "data.factory.boot_anim";
    public static final String FACTORY_360_TYPE = "data.factory.360_type";
    /**
     * The CAR_360_TYPE_ codes run from 0 to 2, and 0 means none.
     */
    public static final int CAR_360_TYPE_NONE = 0;
    public static final int CAR_360_TYPE_HAOTIANJUN = 1;
    public static final int CAR_360_TYPE_EMBEDDED = 2;


    /**
     * These are two max/default pairs. Each default is 30% of its maximum: 48 of 160 and 24 of 80.
     * The first pair is exactly double the second.
     */
    public static final int VCON_MAX_MTK = 160;
    public static final int VCON_DEFAULT_MTK = 48;
    public static final int VCON_MAX_PX5 = 80;
    public static final int VCON_DEFAULT_PX5 = 24;

    /**
     * The SOUND_GAIN_ codes run contiguously from 0 to 8, one per source, nine in all.
     * AUDIO_GAIN_VALUE_MAX is the constant 10, while SET_AUDIO_SOUND_GAIN_MAX_VALUE is a separate
     * stored key.
     */
    public static final int SOUND_GAIN_RADIO = 0;
    public static final int SOUND_GAIN_DVD = 1;
    public static final int SOUND_GAIN_GPS = 2;
    public static final int SOUND_GAIN_TV = 3;
    public static final int SOUND_GAIN_AUX = 4;
    public static final int SOUND_GAIN_CAR = 5;
    public static final int SOUND_GAIN_3G = 6;
    public static final int SOUND_GAIN_BT = 7;
    public static final int SOUND_GAIN_IPOD = 8;
    public static final String SET_AUDIO_SOUND_GAIN = "data.factory.audio.sound_gain";
    public static final String SET_AUDIO_SOUND_GAIN_MAX_VALUE = "data.factory.audio.sound_gain_max_value";
    public static final int AUDIO_GAIN_VALUE_MAX = 10;
    /**
     * This prefix is "data.factory." plus "audio.". It is spelled out as its own literal rather
     * than built from FACTORY_DATA_PREFIX, which is declared further down.
     */
    public static final String FACTORY_AUDIO_DATA_PREFIX = "data.factory.audio.";

    public static final String SET_FACTORY_DELAY_BACKCAR = "data.factory.delay_backcar";
    public static final String FACTORY_DATA_PREFIX = "data.factory.";
    public static final String FACTORY_REQ_PREFIX = "request.factory.";
    public static final String FACTORY_INFO_PREFIX = "info.factory.";
    /**
     * Resolves to "request.factory.audio.sound_gain". It has the same "audio.sound_gain" tail as
     * SET_AUDIO_SOUND_GAIN, so the two keys differ only in namespace.
     */
    public static final String FACTORY_REQ_SET_AUDIO_SOUND_GAIN = FACTORY_REQ_PREFIX + "audio.sound_gain";

    // /***** audio start******/


    public static class FactoryAudioData {
        /**
         * Repeats the text of FACTORY_AUDIO_DATA_PREFIX as a private literal, so the keys in this
         * nested class share the outer "data.factory.audio." namespace. The two strings must
         * change together to stay aligned.
         */
        private static final String PREFIX = "data.factory.audio.";
        // 静音类型
        public static final String BU32107_ANALOG_SOURCE_SWITCH_MUTE_TYPE = PREFIX + "bu32107_analog_source_switch_mute_type";
        /**
         * 使用默认做法， 模拟通道和数字通道一起切换静音
         */
        public static final int SWITCH_MUTE_TYPE_DEFAULT = 0;
        /**
         * 数字通道切换模拟通道静音
         */
        public static final int SWITCH_MUTE_TYPE_DIGIT = 1;
    }

    /**
     * Resolves to "data.factory.audio.audio_ic_type". "audio" appears twice because the prefix
     * already ends in "audio.". The AUDIO_IC_TYPE_ codes 0 to 2 follow.
     */
    public static final String FACTORY_AUDIO_IC_TYPE = FACTORY_AUDIO_DATA_PREFIX + "audio_ic_type";
    // 音频芯片类型
    public static final int AUDIO_IC_TYPE_BU37033 = 0;
    public static final int AUDIO_IC_TYPE_BU32107 = 1;
    public static final int AUDIO_IC_TYPE_CM4026 = 2;
    // BU32107 芯片的音频源
    public static final String FACTORY_BU32107_AUDIO_INPUT_SELECTOR = FACTORY_AUDIO_DATA_PREFIX + "bu32107_audio_input_selector";
    // 拓展麦克风的入口切换
    public static final String FACTORY_EXT_MIC_IO_CFG = FACTORY_DATA_PREFIX + "ext_mic_io_cfg";
    /**
     * The MIC_CONFIG_ codes run from 0 to 2, and 0 is the internal setting.
     */
    public static final int MIC_CONFIG_INTERNAL = 0;
    public static final int MIC_CONFIG_EXTERNAL = 1;
    public static final int MIC_CONFIG_BT_SWITCH = 2;

    /**
     * Resolves to "data.factory.audio.bu37033_eq_band_number". The show-subwoofer flag beside it
     * defaults to false.
     */
    public static final String FACTORY_BU37033_EQ_BAND_NUMBER = FACTORY_AUDIO_DATA_PREFIX + "bu37033_eq_band_number";
    public static final String FACTORY_DATA_UI_AUDIO_SHOW_SUBWOOFER = FACTORY_AUDIO_DATA_PREFIX + "ui_audio_show_subwoofer";
    public static final boolean DEF_UI_AUDIO_SHOW_SUBWOOFER = false;
    // /***** audio end******/

    // /***** set start******/
    public static final int TV_TYPE_NONE = 0;
    public static final int TV_TYPE_TV = 1;
    public static final int TV_TYPE_DVBT = 2;

    /**
     * The DTV_TYPE_ codes run from 0 to 4, and the DTV_KEY_ codes 1 and 2 overlap them in value. A
     * 1 or 2 therefore means different things depending on which set it belongs to. The TV_TYPE_
     * codes just above likewise reuse 0 to 2.
     */
    public static final String FACTORY_DTV_TYPE = FACTORY_DATA_PREFIX + "dtv_type";
    public static final int DTV_TYPE_NONE = 0;
    public static final int DTV_TYPE_SHILIXIN = 1;
    public static final int DTV_TYPE_YANKE = 2;
    public static final int DTV_TYPE_TAIWAN = 3;
    public static final int DTV_TYPE_ASUKA = 4;
    public static final int DTV_KEY_NEXT = 1;
    public static final int DTV_KEY_PREV = 2;

    /**
     * The RADIO_AREA_ codes run from 0 to 8, nine regions. Regions with two entries are split by
     * suffix, for example RADIO_AREA_USA_100K is 2 and RADIO_AREA_USA_200K is 3.
     */
    public static final String SET_FACTORY_RADIO_AREA = "data.factory.radio_area";
    public static final int RADIO_AREA_ASIA = 0;
    public static final int RADIO_AREA_EURO = 1;
    public static final int RADIO_AREA_USA_100K = 2;
    public static final int RADIO_AREA_USA_200K = 3;
    public static final int RADIO_AREA_MIDDLEEAST_100K = 4;
    public static final int RADIO_AREA_MIDDLEEAST_50K = 5;
    public static final int RADIO_AREA_SOUTH_AMERICAN = 6;
    public static final int RADIO_AREA_RUSSIA = 7;
    public static final int RADIO_AREA_JAPAN = 8;

    public static final String SET_FACTORY_RDS_ENABLE = "data.factory.rds_enable";
    public static final String SET_FACTORY_RADIO_AUTO_ANTENNA = "data.factory.radio_auto_antenna";
    public static final String SET_FACTORY_RADIO_MUTE_IN_HOME = "data.factory.radio_mute_in_home";
    // ////////////////////////////////////////////////////
    // SWC 配置
    public static final String SET_FACTORY_PANEL_STUDY = FACTORY_DATA_PREFIX + "panel_study";
    public static final String SET_FACTORY_AUTO_POWER_ON = FACTORY_DATA_PREFIX + "auto_power_on";

    // 面板按键颜色
    public static final String FACTORY_PANEL_COLOR_CFG = FACTORY_DATA_PREFIX + "panel_color_cfg";
    public static final String FACTORY_PANEL_COLOR_POWER_MODE = FACTORY_DATA_PREFIX + "panel_color_power_mode";
    public static final String FACTORY_PANEL_COLOR_TYPE = FACTORY_DATA_PREFIX + "panel_color_type";
    public static final String FACTORY_TOUCH_KEY_CFG = FACTORY_DATA_PREFIX + "touch_key_cfg";

    public static final String FACTORY_MTK_SWITCH_2G = "data.factory.mtk_switch_2g";
    // 突然断电后，记忆的信息
    public static final String FACTORY_DATA_BPLUS_OFF_MEMORY = "data.factory.bplus_off_memory";
    public static final boolean DEF_BPLUS_OFF_MEMORY = false;

    // mcu 复位过程中的arm信息
    public static final String FACTORY_MCU_RESET_ARM_INFO = FACTORY_STATE_PREFIX + "mcu_reset_arm_info";

    /**
     * DEF_POWER_OFF_DELAY is 10, and this class fixes no unit for it.
     */
    public static final String FACTORY_POWER_OFF_DELAY = "data.factory.power_off_delay";
    public static final int DEF_POWER_OFF_DELAY = 10;


    public static final String FACTORY_DATA_UI_SHOW_BACKCAR_SWITCH = "data.factory.ui_show_backcar_switch";
    public static final String FACTORY_DATA_UI_SHOW_BT_PAIR_PWD_TIP = "data.factory.ui_show_bt_pair_pwd_tip";
    public static final boolean DEF_UI_SHOW_BACKCAR_SWITCH = false;
    public static final boolean DEF_UI_SHOW_BT_PAIR_PWD_TIP = false;

    // factory Apk安装策略
    public static final String FACTORY_DATA_APK_INSTALL_POLICY = FACTORY_DATA_PREFIX + "apk_install_policy";
    public static final int DEF_APK_INSTALL_POLICY = 0;
    // 是否隐藏系统设置中应用通知一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_APPS_NOTIFS =
            FACTORY_DATA_PREFIX + "hide_sys_setting_apps_notifs";
    // 是否隐藏系统设置中位置一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_LOCATION =
            FACTORY_DATA_PREFIX + "hide_sys_setting_location";
    // 是否隐藏系统设置中帐户一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_ACCOUNTS =
            FACTORY_DATA_PREFIX + "hide_sys_setting_accounts";
    // 是否隐藏系统设置中辅助功能一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_ACCESSIBILITY =
            FACTORY_DATA_PREFIX + "hide_sys_setting_accessibility";
    // 是否隐藏系统设置中存储一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_STORAGE =
            FACTORY_DATA_PREFIX + "hide_sys_setting_storage";
    // 是否隐藏系统设置中安全一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_SECURITY =
            FACTORY_DATA_PREFIX + "hide_sys_setting_security";
    // 是否隐藏系统设置中GoogleService一项
    public static final String FACTORY_DATA_HIDE_SYS_SETTING_GMS =
            FACTORY_DATA_PREFIX + "hide_sys_setting_gms";

    /**
     * The seven hide flags take int defaults, each 0, unlike the boolean DEF_ flags elsewhere in
     * this class.
     */
    public static final int DEF_HIDE_SYS_SETTING_APPS_NOTIFS = 0;
    public static final int DEF_HIDE_SYS_SETTING_LOCATION = 0;
    public static final int DEF_HIDE_SYS_SETTING_ACCOUNTS = 0;
    public static final int DEF_HIDE_SYS_SETTING_ACCESSIBILITY = 0;
    public static final int DEF_HIDE_SYS_SETTING_STORAGE = 0;
    public static final int DEF_HIDE_SYS_SETTING_SECURITY = 0;
    public static final int DEF_HIDE_SYS_SETTING_GMS = 0;

    public static final String FACTORY_DATA_BACKCAR_LONG_CLICK_HIDE_UI =
            FACTORY_DATA_PREFIX + "backcar_long_click_hide_ui";
    public static final boolean DEF_BACKCAR_LONG_CLICK_HIDE_UI = false;
    public static final String FACTORY_DATA_LOGO_DIR_PATH = FACTORY_DATA_PREFIX + "logo_path";
    /**
     * The default name may contain the BT_NAME_ADDR_SUFFIX token. The braces are part of that
     * token, so the text must be exactly "{bt_addr_suffix}".
     */
    public static final String FACTORY_BT_DEF_NAME = FACTORY_DATA_PREFIX + "bt_def_name";
    // 蓝牙名称中替换为蓝牙地址后缀的占位符
    public static final String BT_NAME_ADDR_SUFFIX = "{bt_addr_suffix}";
    public static final String FACTORY_BT_DEF_PIN = FACTORY_DATA_PREFIX + "bt_def_pin";
    public static final String FACTORY_BT_TYPE = FACTORY_DATA_PREFIX + "bt_type";
    public static final String FACTORY_BT_BAUDRATE = FACTORY_DATA_PREFIX + "bt_baudrate";

    // 退出休眠 显示开机logo，显示logo的时间 单位:ms
    public static final String FACTORY_DATA_EXIT_SLEEP_SHOW_BOOT_LOGO = FACTORY_DATA_PREFIX + "exit_sleep_show_boot_logo";
    public static final String FACTORY_DATA_EXIT_SLEEP_SHOW_BOOT_LOGO_TIME = FACTORY_DATA_PREFIX + "exit_sleep_show_boot_logo_time";
    /**
     * The default display time is 3500 ms, or 3.5 seconds. It pairs with a boolean flag that is
     * off by default.
     */
    public static final boolean DEF_EXIT_SLEEP_SHOW_BOOT_LOGO = false;
    public static final int DEF_EXIT_SLEEP_SHOW_BOOT_LOGO_TIME = 3500;


    public static final String FACTORY_DATA_SEND_ID3_TO_MCU = FACTORY_DATA_PREFIX + "send_id3_to_mcu";
    public static final boolean DEF_SEND_ID3_TO_MCU = false;

    /**
     * A nested group of "data.factory." keys with its own private PREFIX, equal in text to
     * FACTORY_DATA_PREFIX. For example, PANEL_KEY_FACTORY_TABLE resolves to
     * "data.factory.panel_key_factory_table". DEF_ACC_ON_FORCE_ENTER_SOURCE is 0.
     */
    public static class FactoryData {
        private static final String PREFIX = "data.factory.";
        /* ACC ON 强制进入的界面 */
        public static final String ACC_ON_FORCE_ENTER_SOURCE = PREFIX + "acc_on_force_enter_source";
        public static final int DEF_ACC_ON_FORCE_ENTER_SOURCE = 0;
        public static final String PANEL_KEY_FACTORY_TABLE = PREFIX
                + "panel_key_factory_table";
        public static final String TV_VIDEO_CHANNEL = PREFIX + "tv_video_channel";
        /**
         * 默认处理逻辑
         */
        public static final int TV_VIDEO_CHANNEL_DEFAULT = 0;
        /**
         * The TV_VIDEO_CHANNEL_ codes run from 0 to 2, and 0 is the default handling.
         */
        public static final int TV_VIDEO_CHANNEL_AUX = 1;
        public static final int TV_VIDEO_CHANNEL_DVD = 2;
    }

    /**
     * 显示储存的键值及名字，比如nandflash，nand，emmc等等
     */
    public static final String FACTORY_STORAGE_REMAP = FACTORY_DATA_PREFIX + "storage_remap";
    /**
     * The three Bluetooth option defaults are int 0. FACTORY_BT_AUTO_PLAY_MUSIC below has no DEF_
     * constant.
     */
    public static final String FACTORY_BT_ENABLE_DENOISING = FACTORY_DATA_PREFIX + "bt_enable_denoising";
    public static final int DEF_BT_ENABLE_DENOISING = 0;
    public static final String FACTORY_BT_THREE_WAY_CALLING = FACTORY_DATA_PREFIX + "bt_three_way_calling";
    public static final int DEF_BT_THREE_WAY_CALLING = 0;
    public static final String FACTORY_BT_SIMPLE_PAIRING = FACTORY_DATA_PREFIX + "bt_simple_pairing";
    public static final int DEF_BT_SIMPLE_PAIRING = 0;

    public static final String FACTORY_BT_AUTO_PLAY_MUSIC = FACTORY_DATA_PREFIX + "bt_auto_play_music";


    // EQ 键直接进入界面
    public static final String FACTORY_DATA_EQ_KEY_ENTER_UI = FACTORY_DATA_PREFIX + "eq_key_enter_ui";
    public static final boolean DEF_EQ_KEY_ENTER_UI = true;

    // DAB 串口音频通道
    public static final String FACTORY_DATA_DAB_UART_AUDIO_CHANNEL = FACTORY_DATA_PREFIX + "dab_uart_audio_channel";
    /**
     * The default 0 equals DAB_UART_AUDIO_CHANNEL_TV, the first of the two channel codes.
     */
    public static final int DEF_DAB_UART_AUDIO_CHANNEL = 0;

    public static final int DAB_UART_AUDIO_CHANNEL_TV = 0;
    public static final int DAB_UART_AUDIO_CHANNEL_BT = 1;

    public static final String FACTORY_DATA_DVD_MODE_ARROW_KEYS_FUNC =
            FACTORY_DATA_PREFIX + "dvd_mode_arrow_keys_func";
    public static final int DEF_DVD_MODE_ARROW_KEYS_FUNC = 0;

    public static final String FACTORY_DATA_DVD_AREA_CODE = FACTORY_DATA_PREFIX + "dvd_area_code";
    /**
     * DVD area codes span 0 to 6, seven values. The default is tied to MIN_DVD_AREA_CODE, so
     * raising the minimum moves the default with it.
     */
    public static final int MIN_DVD_AREA_CODE = 0;
    public static final int MAX_DVD_AREA_CODE = 6;
    public static final int DEF_DVD_AREA_CODE = MIN_DVD_AREA_CODE;

    public static final String FACTORY_DATA_ORIGINAL_CAR_UI_TYPE =
            FACTORY_DATA_PREFIX + "original_car_ui_type";
    /**
     * This default is a plain 0 rather than a reference. It matches ORIGINAL_CAR_UI_EVO_ID7 only
     * while that code stays 0 among the five codes 0 to 4.
     */
    public static final int DEF_ORIGINAL_CAR_UI_TYPE = 0;

    public static final int ORIGINAL_CAR_UI_EVO_ID7 = 0;
    public static final int ORIGINAL_CAR_UI_EVO_ID6 = 1;
    public static final int ORIGINAL_CAR_UI_EVO_NTG_6 = 2;
    public static final int ORIGINAL_CAR_UI_EVO_MBUX = 3;
    public static final int ORIGINAL_CAR_UI_EVO_AUDI = 4;

    // 是否显示状态栏电压选项
    public static final String FACTORY_DATA_SHOW_STATUS_BAR_VOLTAGE_SETTING =
            FACTORY_DATA_PREFIX + "show_status_bar_voltage_setting";
    public static final boolean DEF_SHOW_STATUS_BAR_VOLTAGE_SETTING = false;

    /**
     * 默认语言及时区
     */
    public static final String FACTORY_DATA_DEFAULT_LOCALE = FACTORY_DATA_PREFIX + "default_locale";
    /**
     * Neither the locale key nor the timezone key has a DEF_ constant in this class.
     */
    public static final String FACTORY_DATA_DEFAULT_TIMEZONE = FACTORY_DATA_PREFIX + "default_timezone";
}
