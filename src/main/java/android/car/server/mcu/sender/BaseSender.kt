/*
 * Declares the basic send contract: commands as Int or Byte varargs or as a ByteArray, raw data, a
 * counter and queue clearing.
 */
package android.car.server.mcu.sender

interface BaseSender {
    // 发送多个数据指令
    fun sendCmd(vararg ins: Int)

    // 发送多个数据指令
    fun sendCmd(vararg bs: Byte)

    // 以数组形式发送指令
    fun sendCmdByArray(bs: ByteArray)

    // 获取发送计数
    val counter: Int

    // 发送透传数据
    fun sendRawData(data: ByteArray)

    // 清空发送队列数据
    fun clearSendQueue()
}
