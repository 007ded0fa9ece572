/*
 * Declares one Int setter for the original-car navigation volume.
 */
package android.car.server.mcu.sender

interface OriginalSender {
    // 设置原车导航音量-原车GPS音量设置功能函数
    fun setCuspOriginalGpsVolume(value: Int)
}
