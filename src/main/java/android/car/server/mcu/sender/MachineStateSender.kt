/*
 * Declares machine-level requests: reporting a protocol version as type, main and sub numbers,
 * entering or leaving an app with two arguments, resetting, and an OTG mode.
 */
package android.car.server.mcu.sender

interface MachineStateSender {
    // 向MCU发送协议版本
    fun sendProtocolVersion(type: Int, main: Int, sub: Int)

    // 向MCU端请求进入App
    fun requestEnterApp(appId: Int, arg1: Int, arg2: Int)

    // 向MCU端请求退出App
    fun requestExitApp(appId: Int, arg1: Int, arg2: Int)

    // 通知MCU进行重启
    fun requestResetArm()

    // 设置MCU端IO状态-OTG模式
    fun setMcuIOSate_OtgMode(mode: Int)
}
