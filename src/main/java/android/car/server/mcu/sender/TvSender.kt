/*
 * Declares a TV signal-presence notice and a call to leave TV search.
 */
package android.car.server.mcu.sender

interface TvSender {
    // 通知电视是否有信号
    fun sendTvHasSignal(hasSignal: Boolean)

    // 退出电视搜索
    fun exitTvSearch()
}
