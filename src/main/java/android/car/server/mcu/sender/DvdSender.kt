/*
 * Declares one parameterless call announcing that a DVD data update is starting.
 */
package android.car.server.mcu.sender

interface DvdSender {
    // 车机端向MCU端发送DVD数据更新将要开始的指令
    fun sendDvdUpdateStart()
}
