/*
 * Holds constants and mutable state for the bu32107 DSP path: input configuration values, physical
 * channel numbers, change codes and a fixed input selection table, plus classes for equalizer,
 * surround, bass boost and sound field settings gathered under DspData. Band and Equalizer
 * exchange values through Bundles keyed by band_index, band_q and gain, reading missing values as
 * 0 and 2.0. Most setters update in place and report whether a value changed, by Boolean or, for
 * bass boost, by an int change code, so callers can skip redundant work.
 */
package android.car.server.dsp.bu32107

import android.car.define.DeviceDefine
import android.car.define.dsp.DspDefine
import android.car.utils.NumberUtils
import android.os.Bundle
import kotlin.jvm.JvmStatic

/**
 * AUDIO相关的常量定义
 */
object DspAudioDefine {

    // 物理通道
    const val ACTUAL_CHANNEL_D1 = 10

    /**
     * How to input audio signal to DSP
     */
    const val ARM_INPUT_CONFIG_SPDIF_B3 = 0
    const val ARM_INPUT_CONFIG_SPDIF_B4 = 1
    const val ARM_INPUT_CONFIG_ANALOG_3 = 2
    const val ARM_INPUT_CONFIG_I2S_B3 = 3
    const val ARM_INPUT_CONFIG_I2S_B1 = 4

    /**
     * Physical analog channel numbers 0 to 4 used by ActualChannel A1 to A5; the digital D1 uses
     * 10.
     */
    private const val ACTUAL_CHANNEL_A1 = 0
    private const val ACTUAL_CHANNEL_A2 = 1
    private const val ACTUAL_CHANNEL_A3 = 2
    private const val ACTUAL_CHANNEL_A4 = 3
    private const val ACTUAL_CHANNEL_A5 = 4


    /**
     * Return codes of BassBoost.setBassBoost; a range change outranks a gain-only change.
     */
    const val BASS_RANGE_CHANGED = 0x02
    const val VALUE_CHANGED = 0x01
    const val NO_CHANGED = 0x00

    /**
     * DEFAULT_BOOST is what DspConfig.armDigitDvolBoost returns on matching devices.
     */
    const val DEFAULT_BOOST = 5
    const val LOUDNESS_BOOST = 3

    /**
     * Marker placed in the high byte of the analog entry of the selection list, where the other
     * entries carry an input gain.
     */
    const val FLAG_ANALOG_INPUT = 0x80


    /**
     * 输入通道选择
     * 两字节 ： 一个高字节一个低字节
     * 高字节：input gain
     * 低字节：data input
     */
    private val FACTORY_SETTINGS_AUDIO_INPUT_SELECTION_LIST = intArrayOf(
            // LEFT SOURCE ARM
            NumberUtils.makeShortAsInt(0x0C.toByte(), 0x44.toByte()),
            // RIGHT SOURCE ARM
            NumberUtils.makeShortAsInt(0x0C.toByte(), 0x55.toByte()),
            // 模拟输入
            NumberUtils.makeShortAsInt(DspAudioDefine.FLAG_ANALOG_INPUT, ARM_INPUT_CONFIG_ANALOG_3),
            NumberUtils.makeShortAsInt(0x0.toByte(), 0x44.toByte()),
            NumberUtils.makeShortAsInt(0x0.toByte(), 0x22.toByte())
    )

    @JvmStatic
    fun getAudioInputSelectionSize(): Int {
        return FACTORY_SETTINGS_AUDIO_INPUT_SELECTION_LIST.size
    }

    /**
     * The size and item accessors expose the list read-only; an index outside 0 until the size
     * throws ArrayIndexOutOfBoundsException.
     */
    @JvmStatic
    fun getAudioInputSelectionItem(index: Int): Int {
        return FACTORY_SETTINGS_AUDIO_INPUT_SELECTION_LIST[index]
    }

    @JvmStatic
    fun getDefaultArmInputConfig(): Int {
        // Devices matching isDeviceMtk8321_90 default to the analog input; all others default to
        // SPDIF_B3.
        return if (DeviceDefine.isDeviceMtk8321_90()) ARM_INPUT_CONFIG_ANALOG_3 else ARM_INPUT_CONFIG_SPDIF_B3
    }

    @JvmStatic
    fun isInvalidEqType(eqType: Int): Boolean {
        // Valid types are indices into DspDefine.EQ_TYPES, 0 up to its size minus one;
        // usePresetEqType relies on this before it indexes the table.
        return eqType < 0 || eqType >= DspDefine.EQ_TYPES.size
    }

    @JvmStatic
    fun isInvalidBandIndex(index: Int): Boolean {
        // Band indices run from 0 to EQ_BAND_NUMBER minus one.
        return index < 0 || index >= DspProtocol.EQ_BAND_NUMBER
    }

    /**
     * logic channel definition
     */
    enum class LogicChannel {
        /**
         * Source categories as callers see them; InputConfig pairs one of them with a physical
         * ActualChannel.
         */
        ARM, AUX, DVD, RADIO, TV, BT
    }

    /**
     * actual channel definition
     */
    enum class ActualChannel(val channel: Int, val isAnalog: Boolean = true) {
        /**
         * Every member is analog except D1, which uses channel 10 with isAnalog false.
         */
        A1(ACTUAL_CHANNEL_A1), A2(ACTUAL_CHANNEL_A2), A3(ACTUAL_CHANNEL_A3), A4(ACTUAL_CHANNEL_A4), A5(
                ACTUAL_CHANNEL_A5), D1(ACTUAL_CHANNEL_D1, false)
    }

    /**
     * Input configuration for DSP
     */
    class InputConfig @JvmOverloads constructor(var logicChannel: LogicChannel? = null,
                                                var actualChannel: ActualChannel? = null,
                                                var mixChannel: Int = 0,
                                                var inputGain: Int = 0)

    /**
     * DSP output volume
     */
    class Volume @JvmOverloads constructor(
            var vol: Int = 0, var mute: Boolean = false,
            var volFL: Int = 0, // volume
            var volFR: Int = 0, // volume
            var volBL: Int = 0, // volume
            var volBR: Int = 0, // volume
            var volSL: Int = 0, // volume
            var volSR: Int = 0 // volume
    )

    /**
     * A band's identity is its bandIndex alone, so list lookups such as indexOf or contains still
     * match a band after its gain or q changes.
     */
    class Band {
        var gain: Int = 0           //  增益
        var q: Float = 2.0f           //  Q值
        val bandIndex: Int          // band index

        @JvmOverloads
        constructor(bandIndex: Int, q: Float = 2.0f, gain: Int = 0) {
            this.bandIndex = bandIndex
            this.q = q
            this.gain = gain
        }

        override fun equals(other: Any?): Boolean {
            // Gain and q are ignored, so two bands with the same index are equal whatever their
            // values.
            return other is Band && this.bandIndex == other.bandIndex
        }

        /**
         * Writes the same three keys that getBandByBundle and the Equalizer readers read back.
         */
        fun toBundle(): Bundle {
            return Bundle().apply {
                putInt("band_index", this@Band.bandIndex)
                putFloat("band_q", q)
                putInt("gain", gain)
            }
        }

        companion object {
            @JvmStatic
            fun getBandByBundle(data: Bundle): Band {
                val bandIndex = data.getInt("band_index")
                // A missing q falls back to 2.0 and a missing gain to 0; a missing index reads as
                // 0 and so addresses the first band.
                val q: Float = data.getFloat("band_q", 2.0f)
                val gain: Int = data.getInt("gain", 0)
                return Band(bandIndex, q, gain)
            }

            @JvmStatic
            fun copyBundle(src: Bundle): Bundle {
                return Bundle().apply {
                    // 保存频段
                    putInt("band_index", src.getInt("band_index"))
                    // 保存增益
                    putInt("gain", src.getInt("gain"))
                    // Q值
                    putFloat("band_q", src.getFloat("band_q"))
                }
            }
        }
    }

    /**
     * EQ(Equalizer) data
     */
    class Equalizer {
        /**
         * Starts at type 1, while isUserEqType treats 0 as user mode.
         */
        private var eqType = 1        //  0——用户模式
        private var loudness = false
        /**
         * Each Equalizer builds its own EQ_BAND_NUMBER bands, so instances never share Band
         * objects.
         */
        private var mBands: List<Band> = getDefaultBandList()
        var bands: List<Band>
            get() = mBands
            set(value) {
                // reset and usePresetEqType index this list up to EQ_BAND_NUMBER, so a replacement
                // list must hold at least that many bands.
                this.mBands = value
            }
        private var eqSplitType = 0

        fun getEqType(): Int {
            return eqType
        }

        fun getLoudness(): Boolean {
            return loudness
        }

        fun getEqSplitType(): Int {
            return eqSplitType
        }

        fun setBandItem(data: Bundle?): Boolean {
            // Null data returns false without touching any band.
            return data?.let { setBandItem(Equalizer.getBandIndexByBundle(it), Equalizer.getGainByBundle(it), Equalizer.getQByBundle(it)) } ?: false
        }

        fun setBandItem(index: Int, gain: Int, q: Float): Boolean {
            val band = mBands.getOrNull(index)
            // The band must exist in the list and its index must be below EQ_BAND_NUMBER. True
            // comes back only when q or gain really differs: setting band 2 to gain 3 twice
            // returns true and then false.
            if (band != null && !isInvalidBandIndex(index) && (band.q != q || band.gain != gain)) {
                band.q = q
                band.gain = gain
                return true
            }
            return false
        }

        fun setEqType(eqType: Int): Boolean {
            // Out-of-range types are rejected with false; otherwise true only on a real change.
            if (isInvalidEqType(eqType)) {
                return false
            }
            if (this.eqType != eqType) {
                this.eqType = eqType
                return true
            }
            return false
        }

        fun setEqSplitType(type: Int): Boolean {
            // Any value is accepted without a range check; true only when it differs.
            if (eqSplitType != type) {
                eqSplitType = type
                return true
            }
            return false
        }

        fun setLoudness(on: Boolean): Boolean {
            if (loudness != on) {
                loudness = on
                return true
            }
            return false
        }

        /**
         * Rebuilds band values from a preset: every band returns to gain 0 and q 2.0, then each
         * gain is copied from EQ_TYPES[eqType]. The eqType field is left as it was, true is
         * returned even when nothing changed, and each preset row must hold at least
         * EQ_BAND_NUMBER gains.
         */
        fun usePresetEqType(eqType: Int): Boolean {
            if (isInvalidEqType(eqType)) {
                return false
            }
            reset()
            val eqTypeGains = DspDefine.EQ_TYPES[eqType]
            for (bandIndex in 0 until DspProtocol.EQ_BAND_NUMBER) {
                mBands[bandIndex].gain = eqTypeGains[bandIndex]
            }
            return true
        }

        /**
         * Flattens every band in place and keeps the same Band objects.
         */
        fun reset() {
            for (bandIndex in 0 until DspProtocol.EQ_BAND_NUMBER) {
                val b = mBands[bandIndex]
                b.gain = 0
                b.q = 2.0f
            }
        }

        companion object {
            @JvmStatic
            fun getDefaultBandList(): List<Band> {
                val list = ArrayList<Band>()
                for (bandIndex in 0 until DspProtocol.EQ_BAND_NUMBER) {
                    val band = Band(bandIndex)
                    list.add(band)
                }
                return list
            }

            @JvmStatic
            fun getEqSplitTypeByBundle(data: Bundle): Int {
                // A missing split type reads as 0; the q and gain readers below default to 2.0 and
                // 0, matching Band's defaults.
                return data.getInt("eq_split_type", 0)
            }

            @JvmStatic
            fun getBandIndexByBundle(data: Bundle): Int {
                return data.getInt("band_index")
            }

            @JvmStatic
            fun getGainByBundle(data: Bundle): Int {
                return data.getInt("gain", 0)
            }

            @JvmStatic
            fun getQByBundle(data: Bundle): Float {
                return data.getFloat("band_q", 2.0f)
            }

            @JvmStatic
            fun isUserEqType(eqType: Int): Boolean {
                return eqType == 0
            }
        }
    }

    /**
     * SurroundSound data
     */
    class SurroundSound {

        /**
         * Only setRearSurroundBoost changes this value, and it reports true only on a real change.
         */
        var rearSurroundBoost: Int = -2   // 环绕增益强度
            private set
        private var rearLeft = 12       // 后左
        private var rearRight = 0       // 后右
        private var frontLeft = 25      // 前左
        private var frontRight = 12     // 前右
        var surroundOn = true           // 环绕启动
            private set

        // position: 3 前左, 4 前右, 5 后左, 6 后右
        fun getSurroundSoundByPosition(position: Int): Int {
            // Unknown positions read as 0, which cannot be told apart from a stored 0 such as the
            // default rearRight.
            return when (position) {
                3 -> frontLeft
                4 -> frontRight
                5 -> rearLeft
                6 -> rearRight
                else -> 0
            }
        }

        fun setSurroundSoundOn(on: Boolean): Boolean {
            if (this.surroundOn != on) {
                this.surroundOn = on
                return true
            }
            return false
        }

        /**
         * Stores any strength without a range check and returns true for positions 3 to 6 even
         * when the value is unchanged; any other position returns false.
         */
        fun setSurroundSound(position: Int, strength: Int): Boolean {
            when (position) {
                3 ->
                    frontLeft = strength
                4 ->
                    frontRight = strength
                5 ->
                    rearLeft = strength
                6 ->
                    rearRight = strength
                else -> return false
            }
            return true
        }

        fun setRearSurroundBoost(rearSurroundBoost: Int): Boolean {
            if (this.rearSurroundBoost != rearSurroundBoost) {
                this.rearSurroundBoost = rearSurroundBoost
                return true
            }
            return false
        }
    }


    /**
     * BassBoost
     */
    class BassBoost {
        /**
         * Both fields stay 0 until changed; gain has a public setter that bypasses change
         * reporting.
         */
        var bassRange: Int = 0          // 低音范围
            private set
        var gain: Int = 0               // 低音增益

        fun setBassBoost(data: Bundle): Int {
            // Missing keys read as 0.
            return setBassBoost(data.getInt("bass_range", 0), data.getInt("gain", 0))
        }

        /**
         * A range change outranks a gain change. Gain 0 to 4 together with range 0 to 1 returns
         * BASS_RANGE_CHANGED, a gain change alone returns VALUE_CHANGED, and no change returns
         * NO_CHANGED.
         */
        fun setBassBoost(bassRange: Int, gain: Int): Int {
            var changed = NO_CHANGED
            if (this.gain != gain) {
                this.gain = gain
                changed = VALUE_CHANGED
            }
            if (this.bassRange != bassRange) {
                this.bassRange = bassRange
                changed = BASS_RANGE_CHANGED
            }
            return changed
        }
    }

    /**
     * SoundField DEFAULT 7
     */
    class SoundField {
        /**
         * Both axes start centred at 7 on a 0 to 14 scale.
         */
        var x = 7 // 0-14
        var y = 7

        // direction: 1 X, 2 Y
        fun setSoundField(direction: Int, value0: Int): Boolean {
            // Values are clamped before the compare, so -3 stores 0 and 20 stores 14; a direction
            // other than 1 or 2 returns false.
            var value = value0
            value = if (value < 0) 0 else value
            value = if (value > 14) 14 else value
            if (direction == 1) {
                if (x != value) {
                    x = value
                    return true
                }
            } else if (direction == 2) {
                if (y != value) {
                    y = value
                    return true
                }
            }
            return false
        }
    }

    /**
     * dsp data
     */
    class DspData {
        /**
         * One instance of each effect's state; front and rear bass boosts are separate BassBoost
         * objects.
         */
        val equalizer = Equalizer()
        val surroundSound = SurroundSound()
        val bassBoostFront = BassBoost()
        val bassBoostRear = BassBoost()
        val soundField = SoundField()
        var bassFilterRangeFront: Int = 0
        var bassFilterRangeRear: Int = 0


        // position: 1 前, 2 后
        fun setBassFilter(position: Int, range: Int): Boolean {
            // Positions other than 1 and 2 change nothing and return false.
            when (position) {
                1 -> {
                    if (bassFilterRangeFront != range) {
                        bassFilterRangeFront = range
                        return true
                    }
                }
                2 -> {
                    if (bassFilterRangeRear != range) {
                        bassFilterRangeRear = range
                        return true
                    }
                }
            }
            return false
        }

        fun setBassBoost(position: Int, bassRange: Int, gain: Int): Int {
            var changed = NO_CHANGED
            // Positions other than 1 and 2 return NO_CHANGED; otherwise the chosen BassBoost's
            // change code is passed through.
            when (position) {
                1 -> changed = bassBoostFront.setBassBoost(bassRange, gain)
                2 -> changed = bassBoostRear.setBassBoost(bassRange, gain)
            }
            return changed
        }
    }
}
