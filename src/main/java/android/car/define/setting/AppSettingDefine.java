/*
 * Factory keys and their defaults for switching apps and features. Each key is FACTORY_APP_PREFIX
 * plus a name, and most features pair a DEF_ constant with its key. Most defaults use the 0/1/2
 * values below, but a few are booleans. The concatenations are compile-time constants, so callers
 * embed the full string, such as "data.factory.app.enable_ec". Changing a key therefore means
 * rebuilding those callers.
 */
package android.car.define.setting;

/**
 * 应用客户化相关
 */
public class AppSettingDefine {
    /**
     * Every FACTORY_APP_ key in this class starts with this prefix, so changing it renames all of
     * them.
     */
    public static final String FACTORY_APP_PREFIX = "data.factory.app.";
    public static final String NORMAL_SET_APP_PREFIX = "data.set.app.";

    /* ************************ 所有App的总开关 ******************************* */

    public static final int APP_SETTING_DISABLE = 0;    //不使能，强制关闭
    /**
     * The three values form a tri-state. 0 and 1 force a feature off or on regardless of other
     * settings.
     */
    public static final int APP_SETTING_ENABLE = 1;     //使能，强制开启
    public static final int APP_SETTING_DEFAULT = 2;    //默认开关

    /**
     * This default is a boolean rather than one of the 0/1/2 values, so its key holds true or
     * false.
     */
    public static final boolean DEF_HIDE_OTHER_AUDIO_SETTING = true;
    public static final String FACTORY_APP_HIDE_OTHER_AUDIO_SETTING = FACTORY_APP_PREFIX + "hide_other_audio_setting";

    //电话App，是否在设置项中启动
    public static final int DEF_PHONE_ENTRY_SETTING = APP_SETTING_DEFAULT;
    /**
     * The key is "data.factory.app.phone_entry_setting", and its default is 2, so neither forced
     * on nor off.
     */
    public static final String FACTORY_APP_PHONE_ENTRY_SETTING = FACTORY_APP_PREFIX + "phone_entry_setting";

    //音频设置入口是在原设置的Media部分还是应用列表里
    public static final String FACTORY_APP_AUDIO_SETTING_ENTRY = FACTORY_APP_PREFIX + "audio_setting_entry";


    /* ************************ 单独App的开关配置 ******************************* */

    public static final int DEF_ENABLE_WELINK = APP_SETTING_DISABLE;       //是否使用WeLink应用
    /**
     * The key is "data.factory.app.enable_welink", and its default is 0, so WeLink is forced off
     * unless set.
     */
    public static final String FACTORY_APP_ENABLE_WELINK = FACTORY_APP_PREFIX + "enable_welink";

    public static final int DEF_ENABLE_ZLINK = APP_SETTING_DISABLE;        //是否使用ZLink应用
    /**
     * ZLink is forced off by default, like WeLink.
     */
    public static final String FACTORY_APP_ENABLE_ZLINK = FACTORY_APP_PREFIX + "enable_zlink";

    public static final int DEF_ENABLE_EC = APP_SETTING_ENABLE;            //是否显示EC
    /**
     * EC defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_EC = FACTORY_APP_PREFIX + "enable_ec";

    public static final int DEF_ENABLE_EC_USBMUXD = APP_SETTING_DISABLE;   //是否显示EC USBMUXD选项
    /**
     * The USBMUXD option defaults off even though EC itself defaults on.
     */
    public static final String FACTORY_APP_ENABLE_EC_USBMUXD = FACTORY_APP_PREFIX + "enable_ec_usbmuxd";

    public static final int DEF_ENABLE_EC_ADB = APP_SETTING_ENABLE;        //是否开启EC ADB
    /**
     * ADB for EC defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_EC_ADB = FACTORY_APP_PREFIX + "enable_ec_adb";

    public static final int DEF_ENABLE_JLINK = APP_SETTING_DISABLE;        //是否显示JLink选项
    /**
     * JLink defaults to 0, forced off.
     */
    public static final String FACTORY_APP_ENABLE_JLINK = FACTORY_APP_PREFIX + "enable_jlink";

    public static final int DEF_ENABLE_CHROME = APP_SETTING_ENABLE;        //是否显示Chrome浏览器选项
    /**
     * Chrome defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_CHROME = FACTORY_APP_PREFIX + "enable_chrome";

    /** 是否显示前视*/
    public static final int DEF_ENABLE_FRONTVIEW = APP_SETTING_ENABLE;
    /**
     * This key is separate from the MTK front-view key further down, so each can be set on its
     * own.
     */
    public static final String FACTORY_APP_ENABLE_FRONTVIEW = FACTORY_APP_PREFIX + "enable_frontview";

    /** 是否显示广播*/
    public static final int DEF_ENABLE_RADIO = APP_SETTING_ENABLE;
    /**
     * Radio defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_RADIO = FACTORY_APP_PREFIX + "enable_radio";

    /**MTK环视*/
    public static final int DEF_ENABLE_MTK_FRONT_VIEW = APP_SETTING_ENABLE;
    /**
     * The key is "data.factory.app.enable_mtk_front_view", and it is independent of
     * enable_frontview.
     */
    public static final String FACTORY_APP_ENABLE_MTK_FRONT_VIEW = FACTORY_APP_PREFIX + "enable_mtk_front_view";

    /**语音助手*/
    public static final int DEF_ENABLE_ASSISTANT = APP_SETTING_ENABLE;
    /**
     * The missing space before "=" does not affect the value, "data.factory.app.enable_assistant".
     */
    public static final String FACTORY_APP_ENABLE_ASSISTANT= FACTORY_APP_PREFIX + "enable_assistant";

    /**TPMS配置*/
    public static final int DEF_ENABLE_TPMS = APP_SETTING_DEFAULT;
    /**
     * TPMS is one of the few keys defaulting to 2 rather than forcing a state.
     */
    public static final String FACTORY_APP_ENABLE_TPMS = FACTORY_APP_PREFIX + "enable_tpms";

    /**DVD配置*/
    public static final int DEF_ENABLE_DVD = APP_SETTING_ENABLE;
    /**
     * DVD defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_DVD = FACTORY_APP_PREFIX + "enable_dvd";

    /**Radio PS名称是否替换频率显示*/
    public static final boolean DEF_RADIO_PS_NAME_REPLACE_FREQ = false;
    /**
     * This key holds a boolean and defaults to false.
     */
    public static final String FACTORY_APP_RADIO_PS_NAME_REPLACE_FREQ = FACTORY_APP_PREFIX + "radio_ps_name_replace_freq";

    /**MP4是否启动*/
    public static final int DEF_ENABLE_MP4 = APP_SETTING_ENABLE;
    /**
     * MP4 defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_MP4 = FACTORY_APP_PREFIX + "enable_mp4";

    /**play Store是否启动*/
    public static final int DEF_ENABLE_PLAY_STORE = APP_SETTING_ENABLE;
    /**
     * Play Store defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_PLAY_STORE = FACTORY_APP_PREFIX + "enable_play_store";

    /**File Manager是否启动*/
    public static final int DEF_ENABLE_FILE_MANAGER = APP_SETTING_ENABLE;
    /**
     * File Manager defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_FILE_MANAGER = FACTORY_APP_PREFIX + "enable_file_manager";
    /**AUX是否启动*/
    public static final int DEF_ENABLE_AUX = APP_SETTING_ENABLE;
    /**
     * AUX defaults to 1, forced on.
     */
    public static final String FACTORY_APP_ENABLE_AUX = FACTORY_APP_PREFIX + "enable_aux";
    /**蓝牙是否启动*/
    public static final int DEF_ENABLE_BT = APP_SETTING_ENABLE;
    /**
     * BT defaults to 1, forced on, the last of the per-app switches.
     */
    public static final String FACTORY_APP_ENABLE_BT = FACTORY_APP_PREFIX + "enable_bt";
}
