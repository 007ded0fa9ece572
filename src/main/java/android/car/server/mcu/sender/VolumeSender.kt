/*
 * Declares one setter for the main volume as an Int.
 */
package android.car.server.mcu.sender

interface VolumeSender {
    // 设置音量
    fun setMainVolume(volume: Int)
}
