/*
 * Declares system setting calls: resistance, volume memory, steering wheel keys, panel key study,
 * brake warning, language, navigation mix, reversing options and FM output.
 */
package android.car.server.mcu.sender

interface SysSetSender {
    // 设置电阻大小
    fun setResistanceSize(value: Int)

    // 设置音量记忆开关
    fun setVolMemoryEnable(enable: Boolean)

    // 设置记忆音量
    fun setVolMemoryValue(value: Int)

    // 设置方向盘类型
    fun setWheelType(value: Int)

    // 设置方向盘按键码
    fun setWheelKey(value: Int)

    // 设置方向盘按键信息
    fun setWheelInfo(keyValue: Int, info: Int)

    /**
     * An alternate wheel info setter with the same parameters as setWheelInfo.
     */
    fun setWheelInfo1(keyValue: Int, info: Int)

    /**
     * A single-Int variant of the wheel info setter.
     */
    fun setWheelInfoNew(argInt: Int)

    /**
     * Sends a whole list of wheel infos in one IntArray.
     */
    fun sendWheelInfosToMcu(list: IntArray)

    fun sendPanelKeyStudy(argInt: Int)

    fun sendPanelKeysHasStudiedToMCU(intArray: IntArray)

    // 设置刹车警告开关
    fun setEnableBreakWarning(enable: Boolean)

    // 设置语言
    fun setLanguage(value: Int)

    fun setNaviMixLevel(level: Int)

    fun setBackcarEnable(enable: Boolean)

    fun setBackcarMute(value: Int)

    fun setBackcarCvbsOut(value: Int)

    // 设置倒车延时
    fun setDelayBackCar(value: Int)

    fun setFmOutValue(value: Int)
}
