/*
 * Per-device DVOL boosts, computed on each read: ARM digital input gets DEFAULT_BOOST (5) on
 * devices matching either isDeviceMtk6762 check and 0 elsewhere, and BT talking is always 0.
 */
package android.car.server.dsp.bu32107

import android.car.define.DeviceDefine

/**
 * ARM端数字输入音量增益
 */
object DspConfig {

    @JvmStatic
    val armDigitDvolBoost: Int
        get() = when {
            DeviceDefine.isDeviceMtk6762_90() -> DspAudioDefine.DEFAULT_BOOST
            DeviceDefine.isDeviceMtk6762_10() -> DspAudioDefine.DEFAULT_BOOST
            else -> 0
        }

    @JvmStatic
    val btTalkingDvolBoost: Int
        get() = when {
            DeviceDefine.isDeviceMtk8321_90() -> 0
            else -> 0
        }

}
