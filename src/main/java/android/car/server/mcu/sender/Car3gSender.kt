/*
 * Declares one setter that takes a talking flag and an ARM-channel flag.
 */
package android.car.server.mcu.sender

interface Car3gSender {
    // 设置Car3gMode
    fun setCar3GState(inTalking: Boolean, isArmChannel: Boolean)
}
