/*
 * Defines request.set.audio. keys; DSP_EQ_VALUE here differs from the AudioSetData key of the same
 * name only in prefix.
 */
package android.car.define.setting

/**
 * 数据绑定设置
 */
object AudioSetRequest {

    const val AUDIO_SET_REQUEST_PREFIX = "request.set.audio."

    /**
     * 复合音效设置
     */
    const val SWITCH_EQ_TYPE = AUDIO_SET_REQUEST_PREFIX + "switch_eq_type"

    const val DSP_EQ_VALUE = AUDIO_SET_REQUEST_PREFIX + "dsp_eq_value"

}
