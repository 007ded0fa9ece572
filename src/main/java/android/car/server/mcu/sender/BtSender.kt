/*
 * Declares Bluetooth setters and notifications for phone state, A2DP and hands-free modes, and
 * playback, call and mute states. None of them returns a value.
 */
package android.car.server.mcu.sender

interface BtSender {
    // 设置蓝牙电话状态
    fun setBtTelState(bTel: Boolean)
    // 动态机设置蓝牙A2DP主动模式
    fun setBtA2dpIsArmOut(isArmMode: Boolean)
    // 动态机设置-蓝牙电话主动模式
    fun setBtHfpIsArmOut(isArmMode: Boolean)
    // 通知主机-蓝牙播放器播放或暂停状况
    fun notifyBTMState(isPlay: Boolean)
    // 通知MCU-蓝牙通话状态
    fun notifyBtHfpState(hfpState: Int)
    // 通知MCU-车机蓝牙A2DP静音状态
    fun notifyBtMuteState(muteState: Int)
}
