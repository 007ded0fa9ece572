/*
 * Declares two parameterless requests, one to leave the front view and one to leave the back view.
 */
package android.car.server.mcu.sender

interface FrontBackViewSender {
    // 请求退出前视
    fun requestExitFrontView()

    // 请求退出后视
    fun requestExitBackView()
}
