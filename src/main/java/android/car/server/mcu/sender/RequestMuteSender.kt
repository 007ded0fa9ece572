package android.car.server.mcu.sender

/**
 * The mute type and its duration go in the same call.
 */
interface RequestMuteSender {
    // 设置MCU端静音时间
    fun setMcuMuteDuration(type: Int, timeFor10ms: Int)
}
