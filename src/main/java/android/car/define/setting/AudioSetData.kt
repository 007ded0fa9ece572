/*
 * Holds string keys, each formed by appending a name to the shared data.set.audio. prefix,
 * together with integer defaults and range bounds for audio settings; nothing here reads or stores
 * a value.
 */
package android.car.define.setting

/**
 * 数据绑定设置
 */
object AudioSetData {

    /**
     * Every key below is concatenated from this prefix at compile time, so changing it renames
     * them all.
     */
    const val AUDIO_SET_DATA_PREFIX = "data.set.audio."


    const val EQ = AUDIO_SET_DATA_PREFIX + "eq"
    const val EQ_BASS = AUDIO_SET_DATA_PREFIX + "eq_bass"

    const val EQ_TREB = AUDIO_SET_DATA_PREFIX + "eq_treb"

    /**
     * 低音
     */
    const val SUBWOOFER = AUDIO_SET_DATA_PREFIX + "subwoofer"
    const val DEF_SUBWOOFER = 8

    /**
     * 左右平衡
     */
    const val LEFT_RIGHT = AUDIO_SET_DATA_PREFIX + "left_right"
    const val DEF_LEFT_RIGHT = 7

    /**
     * 前后平衡
     */
    const val FRONT_BACK = AUDIO_SET_DATA_PREFIX + "front_back"
    const val DEF_FRONT_BACK = 7

    /**
     * DSP音效选择
     */
    const val DSP_TYPE = AUDIO_SET_DATA_PREFIX + "dsp_type"


    /**
     *  音效类型选择
     */
    const val DSP_EQ_TYPE = AUDIO_SET_DATA_PREFIX + "dsp_eq_type" //DSP模式
    /**
     * This key and the next are strings, not numeric limits; the numeric DSP bounds are DSP_EQ_MIN
     * and DSP_EQ_MAX below.
     */
    const val DSP_EQ_VALUE = AUDIO_SET_DATA_PREFIX + "dsp_eq_value" //DSP模式
    const val DSP_EQ_VALUE_MAX = AUDIO_SET_DATA_PREFIX + "dsp_eq_value_max" //DSP模式


    /**
     * EQ音效选择
     */
    const val EQ_MIN = 1
    /**
     * EQ codes start at 1, so EQ_MIN shares 1 with EQ_NORMAL and EQ_MAX shares 6 with EQ_FLAT; the
     * inclusive range covers all six codes.
     */
    const val EQ_NORMAL = 1
    const val EQ_JAZZ = 2 //Jazz
    const val EQ_CLASSIS = 3 //Classis
    const val EQ_ROCK = 4 //Rock
    const val EQ_POP = 5 //Pop
    const val EQ_FLAT = 6 //Flat
    const val EQ_MAX = 6

    const val DEF_BASS = 7
    const val DEF_TREB = 7

    /**
     * DSP音效选择
     */
    const val DSP_EQ_NORMAL = 0 //Normal
    /**
     * DSP codes start at 0, so same-named styles differ by one between the two sets, e.g. EQ_JAZZ
     * is 2 but DSP_EQ_JAZZ is 1; only this set has Custom.
     */
    const val DSP_EQ_JAZZ = 1 //Jazz
    const val DSP_EQ_CLASSIC = 2 //Classic
    const val DSP_EQ_ROCK = 3 //Rock
    const val DSP_EQ_POP = 4 //Pop
    const val DSP_EQ_FLAT = 5 //Flat
    const val DSP_EQ_CUSTOM = 6 //Custom

    /**
     * Both bounds refer to the first and last codes, giving the inclusive range 0..6.
     */
    const val DSP_EQ_MIN = DSP_EQ_NORMAL
    const val DSP_EQ_MAX = DSP_EQ_CUSTOM

}
