package android.car.server.mcu.sender

/**
 * One setting per call, except setModeSoundGains, which passes several gains as bytes.
 */
interface AudioSetSender {
    // 设置DSP EQ类型
    fun setDspEqType(type: Int)
    // 设置DSP EQ数值
    fun setDspEqValue(index: Int, value: Int)

    // 设置EQ模式
    fun setEqMode(mode: Int)
    // 设置低音
    fun setEqBass(value: Int)
    // 设置高音
    fun setEqTreb(value: Int)
    // 设置声音增益
    fun setModeSoundGain(mode: Int, value: Int)
    // 设置多个声音增益
    fun setModeSoundGains(soundGains: ByteArray)

    // 设置声音前后平衡
    fun setSoundFrontBack(value: Int)
    // 设置声音左右平衡
    fun setSoundLeftRight(value: Int)

    // 设置重低音
    fun setAudioSubwoofer(value: Int)
}
