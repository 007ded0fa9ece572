/*
 * Declares toggles for RDS, loudness, key beep, screen and mute. RDS takes an Int, while the
 * others take a Boolean.
 */
package android.car.server.mcu.sender

interface MainFlagSender {
    // 设置RDS使能情况
    fun setEnableRDS(value: Int)
    // 设置响度开启/关闭
    fun setEnableLoud(enable: Boolean)
    // 设置按键提示音开启/关闭
    fun setEnableBeep(enable: Boolean)
    // 设置TFT屏幕开启/关闭
    fun setEnableTFT(enable: Boolean)
    // 设置静音开启/关闭
    fun setMute(mute: Boolean)
}
