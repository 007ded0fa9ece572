/*
 * Defines one key under the info.set.audio. prefix for a composite sound-effect setting.
 */
package android.car.define.setting

/**
 * 值保存用的设置
 */
object AudioSetInfo {

    const val AUDIO_SET_INFO_PREFIX = "info.set.audio."

    /**
     * 复合音效设置
     */
    const val COMPOSITE_EQ_TYPE = AUDIO_SET_INFO_PREFIX + "composite_eq_type"

}
