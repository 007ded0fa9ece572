package android.car.server.mcu.sender

/**
 * Most calls take a raw Int code. setBplusOffMemory, notifyFactorySetState,
 * setFactoryCanbusKeyTransVoiceKey and setFactoryRadioAutoAntenna take Boolean.
 * setPanelKeyFactoryTable takes a byte table, and setFactoryCoderFunc pairs an encoder id with its
 * function.
 */
interface FactorySender {
    // 设置BPLUS OFF Memory
    fun setBplusOffMemory(memory: Boolean)

    // 通知MCU进入或离开工厂设置
    fun notifyFactorySetState(bEnter: Boolean)
    // 设置面板按键工厂表
    fun setPanelKeyFactoryTable(value: ByteArray)

    // 工厂设置-编码器类型
    fun setFactoryCoderType(value: Int)
    // 工厂设置-功放
    fun setFactoryPowerAmplifier(value: Int)
    // 工厂设置-编码器功能
    fun setFactoryCoderFunc(id: Int, func: Int)
    // 工厂设置-收音上一台/下一台功能
    fun setRadioPrevNextFunc(value: Int)
    // 工厂设置-收音快退/快进功能
    fun setRadioRewFfFunc(value: Int)
    // 工厂设置-开机上电强制进入第一信号源
    fun setAccOnForceEnterSource(value: Int)

    // 工厂设置-TFT AVDD
    fun setFactoryTftAvdd(value: Int)
    // 工厂设置-TFT VCON
    fun setFactoryTftVcon(value: Int)

    // 工厂设置-设置音频IC类型
    fun setAudioICType(value: Int)

    // 工厂设置-Canbus按键转语音按键
    fun setFactoryCanbusKeyTransVoiceKey(enable: Boolean)
    // 工厂设置-是否有右视
    fun setFactoryHasRightView(has: Int)
    // 工厂设置-倒车摄像头类型
    fun setFactoryCarCameraType(type: Int)

    // 工厂设置-上电自动开机状态
    fun setFactoryAutoPowerOn(powerOn: Int)
    // 工厂设置-电视类型
    fun setFactoryTvType(value: Int)
    // 工厂设置-CANBUS ID
    fun setFactoryCanbusId(id: Int)
    // 工厂设置-设置DAB串口音频通道
    fun setDabUartAudioChannel(value: Int)
    // 工厂设置-设置EQ Band数目
    fun setEqBandNumber(value: Int)
    // 工厂设置-设置收音区域
    fun setFactoryRadioArea(value: Int)
    // 工厂设置-设置IPod设置
    fun setFactoryIPodEnable(value: Int)
    // 工厂设置-设置收音机类型
    fun setFactoryRadioType(value: Int)
    // 工厂设置-设置DVD方向键的调节
    fun setDvdModeArrowKeysFunc(value: Int)
    // 工厂设置-RDS接口使能
    fun setFactoryRdsEnable(value: Int)
    // 工厂设置-蓝牙静音
    fun setFactoryBtMute(value: Int)
    // 工厂设置-设置自动天线
    fun setFactoryRadioAutoAntenna(enable: Boolean)
}
