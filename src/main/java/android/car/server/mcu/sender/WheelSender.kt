/*
 * Declares a parameterless enter and exit pair for the dial mode.
 */
package android.car.server.mcu.sender

interface WheelSender {
    // 进入转盘模式
    fun enterWheel()

    // 退出转盘模式
    fun exitWheel()
}
