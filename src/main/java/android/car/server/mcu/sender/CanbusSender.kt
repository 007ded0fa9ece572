/*
 * Declares two operations that each take a raw CAN bus command array.
 */
package android.car.server.mcu.sender

interface CanbusSender {
    // 设置Canbus ARM功能类型
    fun setCanbusArmFuncType(cmd: ByteArray)

    // 动态机基础命令下发CANBUS数据包
    fun sendCanbusDataCmd(cmd: ByteArray)
}
