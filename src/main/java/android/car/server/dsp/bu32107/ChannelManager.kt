/*
 * Groups two enums: analog input sources, each tied to the data key holding its factory gain, and
 * the categories that take a DVOL boost.
 */
package android.car.server.dsp.bu32107

class ChannelManager {

    /**
     * 模拟输入源音量增益（DVD，TV，AUX，RADIO，BT）
     */
    enum class AnalogInputGainType(val dataKey: String) {
        AUX("data.factory.dsp.audio_gain_aux"),
        DVD("data.factory.dsp.audio_gain_dvd"),
        BT("data.factory.dsp.audio_gain_bt"),
        TV("data.factory.dsp.audio_gain_tv"),
        RADIO("data.factory.dsp.audio_gain_radio")
    }

    /**
     * DVOL增益类型
     */
    enum class DVolBoostType {
        ARM_DIGIT, ARM_ANALOG, AUX, DVD, RADIO, TV, BT, ARM_BT_TALKING
    }
}
