/*
 * Declares one call that sends an infrared command as a type code plus bytes.
 */
package android.car.server.mcu.sender

interface IrCmdSender {
    // 发送红外命令
    fun sendIrCmd(type: Int, data: ByteArray)
}
