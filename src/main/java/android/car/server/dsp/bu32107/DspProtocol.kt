/*
 * Holds the DSP's register addresses as Int values, most of them two bytes wide, together with the
 * byte values written into those registers. Many byte values occupy separate bits of one register,
 * so callers can combine them with or. Constants of 0x80 or more turn negative through toByte; for
 * example 0xD4 becomes -44 and 0x80 becomes -128, while the bits sent stay the same. The arrays
 * list per-channel addresses or field values by index. getBassBoostIndexByFreq maps a frequency to
 * its position in DspDefine's list.
 */
package android.car.server.dsp.bu32107

import android.car.define.dsp.DspDefine

import kotlin.jvm.JvmStatic

object DspProtocol {

    const val ON : Byte = 0x01
    const val OFF : Byte = 0x00

    const val DEFAULT_SETUP1_VALUE = 0xD4.toByte()

    const val AUDIO_SAMPLE_RATE_48K = 48000
    const val AUDIO_SAMPLE_RATE_44K = 44100

    const val FRONT_HPF_B = 1.toByte()
    const val IIR_SURROUND_B = 7.toByte()
    const val REAR_HPF_B = 3.toByte()

    /**
     * DspUtil.splitShortToByteArray turns two-byte addresses like this one into high byte then low
     * byte, here 0xFE, 0xFE.
     */
    const val ADDR_DSP_RESET = 0xFEFE

    const val ADDR_INITIAL_SETUP1 = 0x01

    // Bypass selector
    const val ADDR_BYPASS_SELECTOR = 0x02
    /**
     * These are distinct bits, so bypassing all three gives 0x08 or 0x10 or 0x40 = 0x58.
     */
    const val FLAG_BYPASS_LOUDNESS = 0x08.toByte()
    const val FLAG_BYPASS_MULTI_IIR = 0x10.toByte()
    const val FLAG_BYPASS_P2BASS = 0x40.toByte()

    // Digital I/O setting
    const val ADDR_DIGITAL_IO_DIRECTION = 0x10
    /**
     * Each channel has its own input bit and output is 0, so A and C as inputs with B and D as
     * outputs gives 0x01 or 0x04 = 0x05.
     */
    const val DIGITAL_IO_DIRECTION_A_OUTPUT = 0x00.toByte()
    const val DIGITAL_IO_DIRECTION_A_INPUT = 0x01.toByte()
    const val DIGITAL_IO_DIRECTION_B_OUTPUT = 0x00.toByte()
    const val DIGITAL_IO_DIRECTION_B_INPUT = 0x02.toByte()
    const val DIGITAL_IO_DIRECTION_C_OUTPUT = 0x00.toByte()
    const val DIGITAL_IO_DIRECTION_C_INPUT = 0x04.toByte()
    const val DIGITAL_IO_DIRECTION_D_OUTPUT = 0x00.toByte()
    const val DIGITAL_IO_DIRECTION_D_INPUT = 0x08.toByte()
    const val ADDR_DIGITAL_IO_FORMAT_INPUT1 = 0x11
    const val ADDR_DIGITAL_IO_FORMAT_INPUT3 = 0x12
    /**
     * Format sits in bits 2 and 3 and bit width in bits 0 and 1, so left-justified 16-bit is 0x04
     * or 0x02 = 0x06. The width values are field values from 0 to 3, not separate flags.
     */
    const val DIGITAL_IO_FORMAT_I2S = 0x00.toByte()
    const val DIGITAL_IO_FORMAT_LEFT_JUSTIFIED = 0x04.toByte()
    const val DIGITAL_IO_FORMAT_RIGHT_JUSTIFIED = 0x08.toByte()
    const val DIGITAL_IO_FORMAT_S_PDIF = 0x0C.toByte()
    const val DIGITAL_IO_BIT_WIDTH_24B = 0x00.toByte()
    const val DIGITAL_IO_BIT_WIDTH_20B = 0x01.toByte()
    const val DIGITAL_IO_BIT_WIDTH_16B = 0x02.toByte()
    const val DIGITAL_IO_BIT_WIDTH_24B_2 = 0x03.toByte()

    /**
     * Indices 0 to 5 hold the same addresses as ADDR_FADER_VOLUME_FL through ADDR_FADER_VOLUME_SR.
     */
    @JvmField
    val ADDR_FADER_VOLUMES = intArrayOf(0x0A00, 0x0A01, 0x0A02, 0x0A03, 0x0A04, 0x0A05)

    // Analog Input Selector control
    const val ADDR_ANALOG_INPUT_SELECTOR = 0x0103
    /**
     * These are plain Int selector values from 0 to 4, not bit flags.
     */
    const val ANALOG_INPUT_SINGLE_1 = 0
    const val ANALOG_INPUT_SINGLE_2 = 1
    const val ANALOG_INPUT_SINGLE_3 = 2
    const val ANALOG_INPUT_SINGLE_4 = 3
    const val ANALOG_INPUT_SINGLE_5 = 4

    // Digital Input Selector control
    const val ADDR_DIGITAL_INPUT_IO_SELECTOR = 0x0202

    // DSP Input/Output Signal Selector control
    const val ADDR_DSP_SELECTOR1 = 0x0203
    const val ADDR_DIGITAL_OUTPUT_SELECTOR = 0x0201
    const val ADDR_DSP_SELECTOR4 = 0x0206
    /**
     * DC_CUT_HPF_INPUT1 sets bit 7, and ADC is 0, so ADC is chosen by leaving that bit clear.
     */
    const val FLAG_DSP_SELECTOR1_DC_CUT_HPF_INPUT1 = 0x80.toByte()
    const val FLAG_DSP_SELECTOR1_ADC = 0x00.toByte()

    // Digital Output Selector control
    const val FLAG_DIGITAL_OUTPUT_1_NC = 0
    const val FLAG_DIGITAL_OUTPUT_1_A1 = 1
    const val FLAG_DIGITAL_OUTPUT_1_B1 = 2
    const val FLAG_DIGITAL_OUTPUT_1_C1 = 3
    const val FLAG_DIGITAL_OUTPUT_1_D1 = 4
    const val FLAG_DIGITAL_OUTPUT_1_B2 = 5
    const val FLAG_DIGITAL_OUTPUT_1_C2 = 6
    const val FLAG_DIGITAL_OUTPUT_1_C3 = 7

    /**
     * These are values for one field, not one-bit flags: 0x05 sets two bits.
     */
    const val FLAG_DIGITAL_INPUT1_DIN1_A_1 = 0x01.toByte()
    const val FLAG_DIGITAL_INPUT1_DIN1_B_1 = 0x02.toByte()
    const val FLAG_DIGITAL_INPUT1_DIN1_B_3 = 0x04.toByte()
    const val FLAG_DIGITAL_INPUT1_DIN1_B_4 = 0x05.toByte()

    /**
     * These are the INPUT1 values moved up four bits, so one INPUT1 value and one INPUT3 value can
     * share a byte, e.g. 0x02 or 0x40 = 0x42.
     */
    const val FLAG_DIGITAL_INPUT3_DIN1_A_1 = 0x10.toByte()
    const val FLAG_DIGITAL_INPUT3_DIN1_B_1 = 0x20.toByte()
    const val FLAG_DIGITAL_INPUT3_DIN1_B_3 = 0x40.toByte()
    const val FLAG_DIGITAL_INPUT3_DIN1_B_4 = 0x50.toByte()

    const val FLAG_DSP_SELECTOR4_SR_VOLUME_SL_X_OVER = 0x00.toByte()
    const val FLAG_DSP_SELECTOR4_SR_VOLUME_DIGITAL_MIXING = 0x30.toByte()

    // Fader Input Selector setting
    const val ADDR_FADER_INPUT_SELECTOR = 0x0102
    /**
     * The rear choice takes bits 0 and 1 and the sub choice below takes bits 4 and 5, so SL_SR
     * rear with RL_RR sub is 0x01 or 0x10 = 0x11.
     */
    const val FADER_INPUT_REAR_SELECTOR_RL_RR = 0x00.toByte()
    const val FADER_INPUT_REAR_SELECTOR_SL_SR = 0x01.toByte()
    const val FADER_INPUT_REAR_SELECTOR_SL_SL = 0x02.toByte()
    const val FADER_INPUT_REAR_SELECTOR_PROHIBITED = 0x03.toByte()

    const val FADER_INPUT_SUB_SELECTOR_SL_SR = 0x00.toByte()
    const val FADER_INPUT_SUB_SELECTOR_RL_RR = 0x10.toByte()
    const val FADER_INPUT_SUB_SELECTOR_SL_SL = 0x20.toByte()
    const val FADER_INPUT_SUB_SELECTOR_PROHIBITED = 0x30.toByte()

    const val ADDR_FADER_VOLUME_FL = 0x0A00
    const val ADDR_FADER_VOLUME_FR = 0x0A01
    const val ADDR_FADER_VOLUME_RL = 0x0A02
    const val ADDR_FADER_VOLUME_RR = 0x0A03
    const val ADDR_FADER_VOLUME_SL = 0x0A04
    const val ADDR_FADER_VOLUME_SR = 0x0A05

    /**
     *  -63 ~ +6
     */
    const val AVOL_AMIX_MIN = -63
    const val AVOL_AMIX_MAX = 6

    // Analog Mixing Selector setting
    const val ADDR_ANALOG_MIX_SELECTOR = 0x0106
    /**
     * There is one bit per channel, with FR at 0x10 below FL at 0x20; all six channels together
     * give 0x3F.
     */
    const val ANALOG_MIX_FLAG_SR = 0x01
    const val ANALOG_MIX_FLAG_SL = 0x02
    const val ANALOG_MIX_FLAG_RR = 0x04
    const val ANALOG_MIX_FLAG_RL = 0x08
    const val ANALOG_MIX_FLAG_FL = 0x20
    const val ANALOG_MIX_FLAG_FR = 0x10

    const val ADDR_AVOL_AMIX_LCH = 0x0107
    const val ADDR_AVOL_AMIX_RCH = 0x0108

    // Digital Mixing Selector setting
    const val ADDR_DIGITAL_MIX_SELECTOR = 0x0109
    /**
     * These use the same channel bits as the analog mix flags; adding the DAC mixing mode bit to
     * all six gives 0x7F.
     */
    const val DIGITAL_MIX_FLAG_SR = 0x01
    const val DIGITAL_MIX_FLAG_SL = 0x02
    const val DIGITAL_MIX_FLAG_RR = 0x04
    const val DIGITAL_MIX_FLAG_RL = 0x08
    const val DIGITAL_MIX_FLAG_FL = 0x20
    const val DIGITAL_MIX_FLAG_FR = 0x10
    const val DIGITAL_MIX_FLAG_DAC_DIGITAL_MIXING_MODE = 0x40

    const val ADDR_AVOL_DMIX = 0x010A

    // Character Signal Blend
    const val ADDR_ANALOG_INPUT_GAIN = 0x0101

    // Digital Volume setting
    @JvmField
    val ADDR_DIGITAL_VOLUME_ATTS = intArrayOf(0x0900, 0x0901, 0x0902, 0x0903, 0x0904)

    /**
     * Likewise, this holds the FL to SL boost addresses, 0x0906 to 0x090A, without
     * ADDR_DIGITAL_VOLUME_BOOST_SR.
     */
    @JvmField
    val ADDR_DIGITAL_VOLUME_BOOSTS = intArrayOf(0x0906, 0x0907, 0x0908, 0x0909, 0x090A)

    const val ADDR_DIGITAL_VOLUME_ATT_FL = 0x0900
    const val ADDR_DIGITAL_VOLUME_ATT_FR = 0x0901
    const val ADDR_DIGITAL_VOLUME_ATT_RL = 0x0902
    const val ADDR_DIGITAL_VOLUME_ATT_RR = 0x0903
    const val ADDR_DIGITAL_VOLUME_ATT_SL = 0x0904
    const val ADDR_DIGITAL_VOLUME_ATT_SR = 0x0905

    const val ADDR_DIGITAL_VOLUME_BOOST_FL = 0x0906
    const val ADDR_DIGITAL_VOLUME_BOOST_FR = 0x0907
    const val ADDR_DIGITAL_VOLUME_BOOST_RL = 0x0908
    const val ADDR_DIGITAL_VOLUME_BOOST_RR = 0x0909
    const val ADDR_DIGITAL_VOLUME_BOOST_SL = 0x090A
    const val ADDR_DIGITAL_VOLUME_BOOST_SR = 0x090B
    const val DIGITAL_VOLUME_BOOST_MAX = 0x24

    // Time Alignment setting
    const val ADDR_TIME_ALIGNMENT_FRONT_LEFT = 0x0400
    const val ADDR_TIME_ALIGNMENT_FRONT_RIGHT = 0x0402
    const val ADDR_TIME_ALIGNMENT_REAR_LEFT = 0x0404
    const val ADDR_TIME_ALIGNMENT_REAR_RIGHT = 0x0406
    const val ADDR_TIME_ALIGNMENT_SUB = 0x0408
    const val ADDR_TIME_ALIGNMENT_REAR_LEFT2 = 0x040A
    const val ADDR_TIME_ALIGNMENT_REAR_RIGHT2 = 0x040C
    const val TIME_ALIGNMENT_MAX_VALUE = 21.31F

    // EQ and HPF setting
    const val ADDR_COEF_SET_EQ_BAND = 0x1001
    const val ADDR_COEF_SET_HPF_IIR = 0x1101

    // EQ Group setting
    const val FLAG_EQ_CH_FRONT = 0x00.toByte()
    const val FLAG_EQ_CH_REAR = 0x10.toByte()
    const val FLAG_EQ_CH_FRONT_REAR = 0x20.toByte()

    /**
     * This matches the size of BAND_FREQS and the 16 addresses from ADDR_EQ_BAND_START to
     * ADDR_EQ_BAND_END inclusive.
     */
    const val EQ_BAND_NUMBER = 16
    @JvmField
    val BAND_FREQS = intArrayOf(30, 50, 80, 125, 200, 300, 500, 800, 1_000, 1_250, 2_000, 3_000, 5_000, 8_000, 12_000, 16_000)
    /**
     * A linear search returns the first matching index in DspDefine.DSP_BASS_BOOST_FREQ_LIST, or
     * -1 when the frequency is absent or the list is empty. A repeated frequency maps to its first
     * position.
     */
    @JvmStatic
    fun getBassBoostIndexByFreq(freq: Int): Int {
        for (i in DspDefine.DSP_BASS_BOOST_FREQ_LIST.indices) {
            if (freq == DspDefine.DSP_BASS_BOOST_FREQ_LIST[i]) {
                return i
            }
        }
        return -1
    }
    const val ADDR_EQ_BAND_START = 0x0610
    const val ADDR_EQ_BAND_END = 0x061F

    const val BEEP_DURATION_TIME = 50 // ms

    const val ADDR_BEEP_LEVEL = 0x0800
    const val ADDR_BEEP_SETTING = 0x0801

    /**
     * This is the same bit as FLAG_BEEP_MODE_MANUAL.
     */
    const val ADVANCED_SWITCH = 0x80.toByte()
    /**
     * Mode, wave, fade and enable each take their own bit above the frequency value in bits 0 and
     * 1, so manual, enabled and fading at 2 kHz is 0x80 or 0x20 or 0x04 or 0x03 = 0xA7.
     */
    const val FLAG_BEEP_MODE_MANUAL = 0x80.toByte()
    const val FLAG_BEEP_MODE_AUTO = 0x00.toByte()

    const val FLAG_BEEP_RECTANGULAR_WAVE = 0x08.toByte()

    const val FLAG_BEEP_FADE_OUT = 0x04.toByte()

    const val FLAG_BEEP_FREQ_2K = 0x03.toByte()

    const val FLAG_BEEP_ENABLE = 0x20.toByte()

    const val ADDR_BEEP_EFFECT = 0x0803

    const val ADDR_FRONT_HPF = 0x0703
    const val ADDR_SUB_LPF = 0x0707
    const val ADDR_SUB_HPF = 0x0708

    const val ADDR_DIRECT_COEF_SET_BAND_SELECTOR = 0x1000
    const val ADDR_DIRECT_COEF_SET_HPF_IIR_SELECTOR = 0x1100
    const val ADDR_DIRECT_COEF_SET_IIR = 0x0709

    /**
     * FLAG_DIRECT_COEF_SET and FLAG_DIRECT_COEF_SET_IIR_A_B share bit 7; through mode is that bit
     * left clear.
     */
    const val FLAG_DIRECT_COEF_SET_THROUGH = 0x00.toByte()
    const val FLAG_DIRECT_COEF_SET = 0x80.toByte()
    const val FLAG_DIRECT_COEF_SET_IIR_A_B = 0x80.toByte()

    /**
     * Cutoff choices sit in the high nibble, each 0x10 above the last.
     */
    const val P2BASS_PASS = 0x00.toByte()
    const val P2BASS_FC_54HZ = 0x10.toByte()
    const val P2BASS_FC_68HZ = 0x20.toByte()
    const val P2BASS_FC_86HZ = 0x30.toByte()
    const val P2BASS_FC_108HZ = 0x40.toByte()
    const val P2BASS_FC_134HZ = 0x50.toByte()
    const val P2BASS_FC_172HZ = 0x60.toByte()
    const val P2BASS_FC_214HZ = 0x70.toByte()

    /**
     * Entry i equals i shl 4, so index 0 is pass and index 3 gives 0x30, the 86 Hz choice.
     */
    @JvmField
    val P2BASS_FC_LIST = byteArrayOf(P2BASS_PASS, P2BASS_FC_54HZ, P2BASS_FC_68HZ, P2BASS_FC_86HZ, P2BASS_FC_108HZ, P2BASS_FC_134HZ, P2BASS_FC_172HZ, P2BASS_FC_214HZ)

    const val ADDR_P2BASS_INPUT_SELECTOR_REAR = 0x0205
    /**
     * These are distinct bits, so both together give 0x25.
     */
    const val FLAG_P2BASS_INPUT_SELECTOR_SURROUND = 0x20.toByte()
    const val FLAG_P2BASS_INPUT_SELECTOR_FIXED_VALUE = 0x05.toByte()

    const val ADDR_P2BASS_FRONT = 0x0705
    const val ADDR_P2BASS_REAR = 0x0706

}
