/*
 * Declares a single Boolean setter for the data initialisation state.
 */
package android.car.server.mcu.sender

interface DataStateSender {
    // 设置动态机数据初始化状态
    fun setArmDataInitState(init: Boolean)
}
