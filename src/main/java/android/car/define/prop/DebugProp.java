/*
 * Holds the system-property key names for debug switches, plus the integer values for the
 * sound-test mode. Nothing here reads or writes a property, so code that sets a property and code
 * that reads it only agree through these strings. Keys that start with "persist." keep their value
 * across reboots under Android's property rules. PROP_TEST_CMD and PROP_SCREENSHOT_MODE lack that
 * prefix and are lost on restart.
 */
package android.car.define.prop;

/**
 * debug类系统属性
 */
public class DebugProp {
    /**
     * 本组属性总开关，一般用于debug模式
     */
    public static final String PROP_DEBUG = "persist.car.debug";
    /**
     * 音频测试模式 0～ 关闭，1～前后调切换，端按方向键不会切歌
     * 2 ～常开，可以前后调
     */
    public static final String PROP_ARM_SOUND_TEST = "persist.car.arm_sound_test";
    /**
     * These are the values for PROP_ARM_SOUND_TEST: 0 off, 1 mode on, 2 always on. They form the
     * range 0..2, so a reader must treat any other stored number as outside these cases.
     */
    public static final int ARM_SOUND_TEST_OFF = 0,
                            ARM_SOUND_TEST_MODE_ON = 1,
                            ARM_SOUND_TEST_ALWAYS_ON = 2;
    // 音频调试，包括输出缓存池等
    public static final String PROP_AUDIO_DEBUG = "persist.car.audio_debug";

    // 视频调试，渲染速度
    public static final String PROP_VIDEO_DEBUG = "persist.car.video_debug";

    // 是否开启日志记录
    public static final String PROP_SAVE_LOG = "persist.car.save_log";

    // 测试命令开关，测试最新开发的功能
    public static final String PROP_TEST_CMD = "car.test_cmd";

    // MCU调试，主要打印精简信息，串口读写频繁
    public static final String PROP_MCU_DEBUG = "persist.car.mcu_debug";
    /**
     * This key is separate from PROP_MCU_DEBUG and PROP_MCU_RAW_CMD_DEBUG, so each MCU logging
     * switch can be turned on without the others.
     */
    public static final String PROP_MCU_CMD_DEBUG = "persist.car.mcu_cmd_debug";
    // 打印原始MCU来的数据
    public static final String PROP_MCU_RAW_CMD_DEBUG = "persist.car.mcu_raw_cmd_debug";

    // 蓝牙调试
    public static final String PROP_BT_DEBUG = "persist.car.bt_debug";
    // canbus串口打印
    public static final String PROP_CANBUS_DEBUG = "persist.car.canbus_debug";
    // 请求发送调试
    public static final String PROP_REQUEST_DEBUG = "persist.car.request_debug";
    // 视频播放是否在后台继续播放
    public static final String PROP_MP4_ALLOW_PLAY_IN_BG = "persist.car.mp4_play_in_bg";
    // 是否使用IJK播放器
    public static final String PROP_MP4_USE_IJKPLAYER = "persist.car.mp4_use_ijkplayer";
    // 设置IJK是否使用硬解码
    public static final String PROP_IJK_HW_DECODER_ENABLED = "persist.car.ijk_hw_enabled";

    // 是否显示活动信息列表
    public static final String PROP_ACTIVITY_DEBUG = "persist.car.activity_debug";

    // 心跳
    public static final String PROP_HEART_BEAT = "persist.car.heart_beat";
    // 截屏模式
    public static final String PROP_SCREENSHOT_MODE = "car.screenshot_mode";
}
