/*
 * Declares system-level calls to the MCU: heartbeat, ARM ok, off and sleep signals, UI and mode
 * notifications, source entry, temporary mute, ID3 playback info and total run time. The three
 * sleep methods share the same four timing parameters, and armSleepWithMode adds a leading mode.
 */
package android.car.server.mcu.sender

/**
 * 此接口主要存放关于系统主状态、ARM状态、信号源等逻辑
 */
interface SysMainSender {
    // 心跳开关
    fun heartBeat(enable: Boolean)

    // 通知MCU-车机启动Arm OK
    fun armOk()

    // 通知MCU-车机关闭Arm OFF
    fun armOff()

    // 通知MCU-ARM进入休眠模式
    fun armSleep(sleepMaxTimeMinute: Int, sleepHwOffTimeoutSecond: Int, sleepAccOnSwArmOkTimeoutSecond: Int, armErrorWakeupTimeAsNormal: Int)

    // 通知MCU-ARM以指定模式进入休眠模式
    fun armSleepWithMode(mode: Int, sleepMaxTimeMinute: Int, sleepHwOffTimeoutSecond: Int, sleepAccOnSwArmOkTimeoutSecond: Int, armErrorWakeupTimeAsNormal: Int)

    // 通知MCU-ARM进入网络休眠
    fun armNetSleep(sleepMaxTimeMinute: Int, sleepHwOffTimeoutSecond: Int, sleepAccOnSwArmOkTimeoutSecond: Int, armErrorWakeupTimeAsNormal: Int)

    // 通知MCU当前ARM界面
    fun notifyArmUI(mcuAppID: Int)

    /**
     * Takes a restart delay in minutes along with the high-temperature notice.
     */
    fun notifyMcuArmHighTemperature(restartMinutes: Int)

    /**
     * Reports an ARM state as a plain Int code.
     */
    fun notifyMcuArmState(state: Int)

    // 通知MCU被禁用的模式列表
    fun notifyMcuDisabledMode(modeList: IntArray)

    // 通知MCU-可以切换视频
    fun notifyCanSwitchVideo(mcuAppID: Int)

    // 通知Mcu-车机进入模式状况
    fun notifyEnterMode(isInVideo: Boolean, mcuAppID: Int)

    // 进入第三方应用模式
    fun enterThirdSource(appId: Int)

    // 进入空信号源
    fun enterEmptySource()

    /**
     * Selects the temporary mute by a type code and has no duration parameter, unlike
     * setMcuMuteDuration.
     */
    fun setMcuTempMute(type: Int)

    // ID3-发送设备类型(MP3/MP4)
    fun sendId3DeviceType(mp3OrMp4: Int, type: Int)
    // ID3-播放MP3/MP4信息
    fun sendId3Info(mp3OrMp4: Int, isPlaying: Boolean, curr: Int, total: Int, currTime: Int, totalTime: Int)

    /**
     * Takes the total run time as three separate Int parts, b2, b1 and b0, rather than as one
     * value.
     */
    fun setTotalRunTime(b2: Int, b1: Int, b0: Int)
}
