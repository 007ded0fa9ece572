/*
 * Declares a closed set of event identifiers as a plain enum with no fields, constructors or
 * methods, so each entry carries only its name and its declaration-order ordinal. The entries
 * cover screen and TFT state, volume and mute, MCU power, keys and touch, boot and sleep, phone
 * state, audio focus and callback registration, as their own doc comments describe. Code that uses
 * these values compares or switches on the constants themselves.
 */
package android.car.server.eventhub

/**
 * Kotlin numbers the entries by their position here, so inserting an entry in the middle shifts
 * the ordinal of every entry after it, while adding one at the end keeps all existing ordinals;
 * values() returns the entries in this same order.
 */
enum class EventCode {
    /**
     * TFT工作状态改变
     */
    EVENT_TFT_STATE,

    /**
     * 仪表盘当前显示的App切换
     */
    EVENT_SOURCE_CHANGED,

    /**
     * 请求改变App音量
     */
    EVENT_VOLUME_CHANGED,

    /**
     * 收到MCU发过来的音量调节结果
     */
    EVENT_MCU_VOLUME_CHANGED,

    /**
     * mute状态改变
     */
    EVENT_MUTE_CHANGED,

    /**
     * 系统休眠状态改变
     */
    EVENT_SLEEP_STATE,

    /**
     * 仪表button声状态改变
     */
    EVENT_ARM_SOUND_STATE_CHANGED,

    /**
     * 发送仪表button声给MCU
     */
    EVENT_TO_MCU_ARM_SOUND_STATE,

    /**
     * 发送GPS音量等级给MCU
     */
    EVENT_TO_MCU_GPS_SOUND_STATE,

    /**
     * 仪表GPS声状态改变
     */
    EVENT_GPS_SOUND_MODE_CHANGED,

    /**
     * 请求切临时音源
     */
    EVENT_REQUEST_TEMP_ARM_CHANNEL,

    /**
     * 鼠标插进来了
     */
    EVENT_MOUSE_DEVICE_ADD,

    /**
     * 恢复仪表默认图
     */
    EVENT_APPLY_FACTORY_SETTING,

    /**
     * 工厂测试相关的
     */
    EVENT_TEST_CMD,

    /**
     * 多指触摸个数更新
     */
    EVENT_MULTI_TOUCH_COUNT,
    /**
     * 系统属性变化了
     */
    EVENT_SYSTEM_PROP_CHANGED,

    /**
     * 发送虚拟按键给MCU
     */
    EVENT_SEND_MCU_KEY,

    /**
     * 发送Beep给DSP
     */
    EVENT_SEND_MCU_BEEP,

    /**
     * 是否开启检测多指操作
     */
    EVENT_DETECT_TOUCH_ENABLE,

    /**
     * 加载触摸按键
     */
    EVENT_LOAD_TOUCH_KEY_CONFIG,

    /**
     * 要求退出前置仪表
     */
    EVENT_REQUEST_EXIT_FRONT_VIEW,

    /**
     * 要求退出倒车
     */
    EVENT_REQUEST_EXIT_BACK_VIEW,

    /**
     * 准备切换屏幕亮灭
     */
    EVENT_SWITCH_SCREEN_LIGHT,

    /**
     * 修改powerEventFlag
     */
    EVENT_SET_POWER_FLAG,

    /**
     * mcu 发出第一次链接成功的消息
     */
    EVENT_FIRST_MCU_CONNECTED,

    /**
     * 把车键发给其它地方
     */
    EVENT_SEND_CAR_KEY,

    /**
     * 仪表ARM时间更改
     */
    EVENT_ARM_TIME_CHANGED,

    /**
     * 系统时间心跳
     */
    EVENT_ARM_TIME_TICK,

    /**
     * 修改语言
     */
    EVENT_LOCALE_CHANGED,

    /**
     * 电话状态
     */
    EVENT_3G_PHONE_STATE,

    /**
     * 显示或隐藏地图
     */
    EVENT_SHOW_OR_HIDE_NAVI,

    /**
     * 系统启动完成
     */
    EVENT_BOOT_COMPLETED,

    /**
     * 其它service很快启动的消息
     */
    EVENT_PROP_BOOT_COMPLETED,

    /**
     * 准备重启
     */
    EVENT_REBOOT,

    /**
     * 请求进APP
     */
    EVENT_REQUEST_ENTER_APP,

    /**
     * 请求退出APP
     */
    EVENT_REQUEST_EXIT_APP,

    /**
     * Mcu上电状态
     */
    EVENT_MCU_POWER_STATE,

    /**
     * MCU ACC信号状态更改
     */
    EVENT_MCU_ACC_STATE,

    /**
     * mcu 更改允许跳转到APP
     */
    EVENT_MCU_APP_MODE_ABLE,

    /**
     * MCU 要求切换模式
     */
    EVENT_MCU_APP_CHANGED,

    /**
     * MCU 要求切换视频
     */
    EVENT_MCU_SWITCH_VIDEO,

    /**
     * MCU 要求切换DSP静音状态
     */
    EVENT_MCU_REQUEST_DSP_MUTE,

    /**
     * MCU 要求DSP发声
     */
    EVENT_MCU_REQUEST_DSP_BEEP,

    /**
     * MCU 发给我的车键
     */
    EVENT_MCU_KEY,

    /**
     * MCU 发给我的触摸事件
     */
    EVENT_MCU_TOUCH,

    /**
     * DSP 处理车键功能
     */
    EVENT_DSP_HANDLE_CAR_KEY,

    /**
     * 所有Server,创建完成
     */
    EVENT_ALL_SERVER_BEAN_CREATED,

    /**
     * 前大灯状态改变
     */
    EVENT_HEAD_LIGHT_CHANGED,

    /**
     * 不能进APP
     */
    EVENT_CANNOT_ENTER_APP,

    /**
     * 请求开机后开始升级MCU
     */
    EVENT_REQUEST_START_MCU_UPDATE,

    /**
     * 请求开机后开始升级CANBUS
     */
    EVENT_REQUEST_START_CANBUS_UPDATE,

    /**
     * 回到getResume的APP发生改变
     */
    EVENT_RESUMED_APP_CHANGED,

    /**
     * 设置心跳包
     */
    EVENT_SET_HEART_BEAT,

    /**
     * 截屏
     */
    EVENT_TAKE_SCREEN_SHOT,

    /**
     * 蓝牙电话状态
     */
    EVENT_BT_TEL_STATE,

    /**
     * BT 电话ON_OFF状态
     */
    EVENT_BT_PHONE_ON_STATE_CHANGED,

    /**
     * carplay 电话ON_OFF状态
     */
    EVENT_CARPLAY_PHONE_ON_STATE_CHANGED,

    /**
     * 音频声音大小改变
     */
    EVENT_AUDIO_GAIN_CHANGED,

    /**
     * 测试睡眠
     */
    EVENT_TEST_SLEEP,

    /**
     * 倒车状态Signal
     */
    EVENT_BACK_CAR_STATE,

    /**
     * 系统亮度改变
     */
    EVENT_SYSTEM_BRIGHTNESS_CHANGED,

    /**
     * 请求唤醒系统
     */
    EVENT_REQUEST_WAKE_UP,

    /**
     * 蓝牙请求DSP Mute
     */
    EVENT_BT_REQUEST_MCU_MUTE,

    /**
     * This entry has no doc comment, so its name is all it states; name() and valueOf use the
     * identifier exactly as spelled, so renaming it changes the string form that those calls
     * produce and accept.
     */
    EVENT_SWITCH_SCREEN_BRIGHTNES,

    /**
     * 系统用户解锁
     */
    EVENT_SYSTEM_USER_UNLOCKED,
    /**
     * 仪表头灯状态改变
     */
    EVENT_ARM_HEADLIGHT_STATE_CHANGED,

    /**
     * 高温关机
     */
    EVENT_HIGH_TEMP_POWER_OFF,

    /**
     * 模块第一次开机
     */
    EVENT_MCU_FIRST_POWER_ON,

    /**
     * This entry and the next have no doc comment; their ordinals follow from sitting between the
     * first-power-on entry and the callback entries.
     */
    EVENT_MCU_ARM_OK_ACK,

    EVENT_MCU_DATA_INIT_STATE,

    /**
     * 回调死掉了
     */
    EVENT_ON_CALLBACK_DIED,

    /**
     * EVENT_SYSTEM_AUDIO_FOCUS_CHANGED
     */
    EVENT_SYSTEM_AUDIO_FOCUS_CHANGED,

    /**
     * EVENT_ON_CALLBACK_REGISTER
     */
    EVENT_ON_CALLBACK_REGISTER,

    /**
     * EVENT_ON_CALLBACK_UNREGISTER
     */
    EVENT_ON_CALLBACK_UNREGISTER,

    /**
     * EVENT_BOARD_REGISTER_STATE
     */
    EVENT_BOARD_REGISTER_STATE,
    /**
     * The last three entries have no doc comment and follow the board-registration entry; new
     * codes appended after them leave every earlier ordinal unchanged.
     */
    EVENT_NOTIFY_MCU_ARM_STATE,
    EVENT_CMD_TO_CAR_SERVICE,
    /**
     * As the final entry it carries no trailing comma, so adding an entry after it needs a comma
     * inserted here.
     */
    EVENT_CUSP_SHOW_GPS_VOLUME_DIALOG
}
