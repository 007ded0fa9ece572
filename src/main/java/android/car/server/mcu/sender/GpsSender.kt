/*
 * Declares GPS sound controls: a state with immediacy and third-party mix flags, a singleton flag,
 * a temporary channel switch and a mode.
 */
package android.car.server.mcu.sender

interface GpsSender {
    // 设置GPS声音状态
    fun setGpsSoundState(state: Int, immediately: Boolean, thirdMix: Boolean)

    // 设置GPS声音单例模式
    fun setGpsSoundStateSingleton(hasGpsSound: Boolean)

    // 临时切换到ARM声音通道
    fun setTempToArmSoundChannel(on: Boolean)

    // 设置Gps声音模式
    fun setGpsSoundMode(gpsSoundMode: Int)
}
