/*
 * Builds the per-band EQ setting keys and splits values into the two bytes sent for DSP addresses.
 */
package android.car.server.dsp.bu32107

import java.util.Locale

object DspUtil {

    const val REASON_DSP = "dsp"

    @JvmStatic
    fun getBandKey(eqSplitType: Int, index: Int): String {
        // 1: front, 2: rear, otherwise linked
        val prefix = when(eqSplitType) {
            1 -> {
                "data.set.dsp.eq_band_item_front_"
            }
            2 -> {
                "data.set.dsp.eq_band_item_rear_"
            }
            else -> "data.set.dsp.eq_band_item_"
        }
        // The index is zero-padded to two digits, e.g. type 2 with index 3 gives
        // data.set.dsp.eq_band_item_rear_03; an index of 100 stays three digits.
        return prefix + String.format(Locale.ROOT, "%02d", index)
    }

    @JvmStatic
    fun splitShortToByteArray(value: Int): ByteArray {
        // Only the low 16 bits are kept, high byte first: 0x12345 gives 0x23, 0x45.
        val highByte = ((value and 0xFFFF) shr 8) and 0xFF
        val lowByte = (value and 0xFFFF) and 0xFF
        return byteArrayOf(highByte.toByte(), lowByte.toByte())
    }

}
