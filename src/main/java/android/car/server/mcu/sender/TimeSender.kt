/*
 * Declares date and time setting from six Int fields, plus a 12/24-hour display toggle.
 */
package android.car.server.mcu.sender

interface TimeSender {
    // 设置日期时间
    fun setDataTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int)

    // 设置时间显示模式
    fun setTimeShowMode(is24mode: Boolean)
}
