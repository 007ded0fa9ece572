/*
 * Prefixes and request keys for the debug tools. The three keys shown are built on
 * DEBUG_REQ_PREFIX, giving strings such as "request.debug.mcu_reset_arm".
 */
package android.car.define.setting;

/**
 * 调试工具设置定义
 */

public class DebugSettingDefine {
    public static final String DEBUG_DATA_PREFIX = "data.debug.";
    /**
     * Each key is a compile-time constant, so callers hold the full concatenated string.
     */
    public static final String DEBUG_REQ_PREFIX = "request.debug.";

    /** 显示调试菜单*/
    public static final String DEBUG_REQ_SHOW_DEBUG_TOOL = DEBUG_REQ_PREFIX + "show_debug_tool";
    /**
     * 将otg端口切换到device模式
     */
    public static final String DEBUG_REQ_SET_OTG_MODE_DEVICE = DEBUG_REQ_PREFIX + "otg_mode_device";
    /**
     * 将otg端口切换到host模式
     */
    public static final String DEBUG_REQ_SET_OTG_MODE_HOST = DEBUG_REQ_PREFIX + "otg_mode_host";
    /** 由mcu重启arm*/
    public static final String DEBUG_REQ_MCU_RESET_ARM = DEBUG_REQ_PREFIX + "mcu_reset_arm";
}
