/*
 * Keeps the DSP sound-effect settings in step across three places: the in-memory mDspData, the DSP
 * reached through mDspHelper, and DataManager storage under data.set.dsp keys. Requests arrive
 * through dispatchRequest or the EQ and loudness key handlers. Most handlers first update
 * mDspData, and only when that update is accepted do they push the change to the DSP (or ask
 * mDspManager to refresh volume state) and then store it. readDspData rebuilds mDspData from
 * storage, and initData sends what mDspData holds to the DSP. The companion computes biquad
 * coefficients and packs them into fixed-point bytes.
 */
package android.car.server.dsp.bu32107

import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.utils.SystemHelper
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * 调节音效管理类
 */
class EffectManager(
    private val mDspManager: CarDspManager,
    private val mDspHelper: DspHelper,
    private val mDataManager: DataManager
) {
    /**
     * The filter math and byte packing use no instance state, so they can be called without an
     * EffectManager.
     */
    companion object {
        private const val TAG: String = "EffectManager"


        /**
         * Computes a peaking biquad for one EQ band at sample rate fs and centre fc. All terms are
         * divided by a0 so the leading denominator term is 1, and a1 and a2 hold the negated
         * normalized denominator terms. With gain 0, A = As = 1, so numerator and denominator
         * match and the band is flat. For fs = 48000 and fc = 1000, w ≈ 0.1309 rad.
         */
        @JvmStatic
        fun calcEqBandCoef(fs: Int, fc: Int, dBgain: Float, fQValue: Float): Coef {
            // Logs at error level only when AUDIO_DEBUG is set; otherwise the message string is
            // never built.
            if (DebugConfig.AUDIO_DEBUG) {
                Log.e(
                    TAG,
                    "calcEqBandCoef: fs=" + fs + ", fc=" + fc + ", gain=" + dBgain + ", q=" + fQValue
                )
            }
            val coef = Coef()
            val A = 10.0.pow((dBgain / 40).toDouble())
            // As uses |gain|, so alpha = sin(w)·As/(2Q) grows with the size of the gain for both
            // boost and cut. For dBgain = -6, A ≈ 0.708 while As ≈ 1.413.
            val As = 10.0.pow((abs(dBgain) / 40).toDouble())
            val w = 2.0 * Math.PI * fc / fs
            val cosw = cos(w)
            val sinw = sin(w)
            val alpha = sinw / (2.0 * fQValue / As)
            val a0 = 1.0 + alpha / A
            coef.b0 = (1.0 + alpha * A) / a0
            coef.b1 = (-2.0 * cosw) / a0
            coef.b2 = (1.0 - alpha * A) / a0
            coef.a1 = (2.0 * cosw) / a0
            coef.a2 = -(1.0 - alpha / A) / a0
            return coef
        }

        /**
         * Computes a second-order section whose numerator (1+cos w)/2, -(1+cos w), (1+cos w)/2
         * sums to zero, so DC is blocked. It is normalized by a0 = 1 + alpha with alpha =
         * sin(w)/(2Q). In the fallback branch, every coefficient except b0 stays 0.
         */
        @JvmStatic
        fun calcBassFilterCoef(fs: Int, fc: Int, dBgain: Float, fQValue: Float): Coef {
            if (DebugConfig.AUDIO_DEBUG) {
                Log.e(
                    TAG,
                    "calcBassFilterCoef: fs=" + fs + ", fc=" + fc + ", gain=" + dBgain + ", q=" + fQValue
                )
            }
            var coef: Coef
            val w = 2.0 * Math.PI * fc / fs
            val cosw = cos(w)
            val sinw = sin(w)
            val alpha = sinw / (2.0 * fQValue)
            val a0 = 1.0 + alpha
            var a1 = 2.0 * cosw
            val a2 = -(1.0 - alpha)

            // 频率超出 (20, 250] 时使用单位增益
            if (fc <= 20 || fc > 250) {
                coef = calcRearSurroundBoost(0)
            } else {
                coef = Coef()
                coef.b0 = (1.0 + cosw) / 2.0 / a0
                coef.b1 = -(1.0 + cosw) / a0
                coef.b2 = (1.0 + cosw) / 2.0 / a0
                coef.a1 = a1 / a0
                coef.a2 = a2 / a0
            }
            return coef
        }

        /**
         * Builds a pure gain: b0 = 10^(gain/20) and every other coefficient stays 0, so output is
         * input times b0. Gain 0 gives 1.0, gain 6 gives ≈ 1.995, and gain -2 gives ≈ 0.794.
         */
        @JvmStatic
        fun calcRearSurroundBoost(gain: Int): EffectManager.Companion.Coef {
            var coef: Coef = Coef()
            coef.b0 = 10.0.pow((gain / 20.0f).toDouble())
            return coef
        }

        class Coef() {
            @JvmField
            var b0: Double = 0.0
            @JvmField
            var b1: Double = 0.0
            @JvmField
            var b2: Double = 0.0
            @JvmField
            var a1: Double = 0.0
            @JvmField
            var a2: Double = 0.0
            @JvmField
            var a0: Double = 0.0

            /**
             * Packs b0, b1, b2, a1 and a2, in that order, into 20 bytes. Each is a 4-byte
             * big-endian fixed-point word at offsets 0, 4, 8, 12 and 16. a0 is not included.
             */
            fun toBytes(): ByteArray {
                val b0Bytes = doubleToBytes(b0)
                val b1Bytes = doubleToBytes(b1)
                val b2Bytes = doubleToBytes(b2)
                val a1Bytes = doubleToBytes(a1)
                val a2Bytes = doubleToBytes(a2)

                // Five words of four bytes each; the offsets below must keep the same field order.
                val data = ByteArray(4 * 5)
                System.arraycopy(b0Bytes, 0, data, 0, b0Bytes.size)
                System.arraycopy(b1Bytes, 0, data, 4, b1Bytes.size)
                System.arraycopy(b2Bytes, 0, data, 8, b2Bytes.size)
                System.arraycopy(a1Bytes, 0, data, 12, a1Bytes.size)
                System.arraycopy(a2Bytes, 0, data, 16, a2Bytes.size)
                return data
            }

            override fun toString(): String {
                return "b0=" + b0 + ", b1=" + b1 + ", b2=" + b2 + ", a1=" + a1 + ", a2=" + a2
            }


            // 定点数转换 (x * 2^27),大端序
            fun doubleToBytes(doubleVal: Double): ByteArray {
                val data = ByteArray(4)
                val c: Int = (doubleVal * 0x08000000).toInt()
                data[0] = (c shr 24 and 0xFF).toByte()
                data[1] = (c shr 16 and 0xFF).toByte()
                data[2] = (c shr 8 and 0xFF).toByte()
                data[3] = (c and 0xFF).toByte()
                return data
            }
        }
    }

    /**
     * Context taken from the DSP manager; used here only to send the key-change broadcasts.
     */
    private val mContent: Context = mDspManager.context

    /**
     * In-memory copy of the effect settings. The boolean or Int results of its setters decide
     * whether a request goes on to the DSP and storage.
     */
    internal val mDspData: DspAudioDefine.DspData = DspAudioDefine.DspData()

    /**
     * Audio setting receiver;
     */
    private val mAudioSettingReceiverComponent: ComponentName

    /**
     * The EQ and loudness broadcasts set this explicit component, so they are delivered to that
     * receiver directly.
     */
    init {
        mAudioSettingReceiverComponent = ComponentName(
            "android.car.app.dspsetting",
            "android.car.app.dspsetting.SettingMainReceiver"
        )
    }

    /**
     * 调度执行请求
     *
     * @param sync 是否同步调度执行
     * @param what 调度请求码
     * @param data 请求码数据
     * @return 调度返回码
     */
    fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        if (DebugConfig.AUDIO_DEBUG) {
            Log.e(TAG, "dispatchRequest: what=" + what)
        }
        // Unknown request codes fall through with no effect. Every handler except the reset
        // dereferences data with !!, so a null Bundle throws NullPointerException out of this
        // call.
        when (what) {
            "request.dsp.set_loudness" -> requestSetLoudness(data)
            "request.dsp.set_bass_boost" -> requestSetBassBoost(data)
            "request.dsp.reset_eq_user_mode" -> requestResetEqUserMode()
            "request.dsp.set_surround_sound" -> requestSetSurroundSound(data)
            "request.dsp.set_bass_filter" -> requestSetBassFilter(data)
            "request.dsp.set_rear_surround_boost" -> requestSetRearSurroundBoost(data)
            "request.dsp.set_eq_type" -> requestSetEqType(data)
            "request.dsp.set_eq_band_item" -> requestSetBandItem(data)
            "request.dsp.set_sound_field" -> requestSetSoundField(data)
            "request.dsp.set_eq_split_type" -> requestSetEqSplitType(data)
            "request.dsp.set_surround_sound_on" -> requestSetSurroundSoundOn(data)
        }
        // Returns 0 whatever the request did, so callers cannot learn from it whether a setting
        // changed.
        return 0
    }


    /**
     * Switches the EQ to another split type; 1 and 2 map to the front and rear keys in saveEqType.
     * The new side's curve comes from storage: its saved eq type, then either its stored user
     * bands or the preset loaded by usePresetEqType. If the type is neither, bands stays null and
     * null is sent. Nothing happens when setEqSplitType rejects the value.
     */
    private fun requestSetEqSplitType(data: Bundle?) {
        val splitType: Int = data!!.getInt("eq_split_type", 0)
        val equalizer: DspAudioDefine.Equalizer = mDspData.equalizer
        if (equalizer.setEqSplitType(splitType)) {
            var bands: List<DspAudioDefine.Band>? = null
            val eqType = readEqType(splitType)
            if (DspAudioDefine.Equalizer.isUserEqType(eqType)) {
                bands = readEqBandList(splitType)
                equalizer.bands = bands
            } else if (equalizer.usePresetEqType(eqType)) {
                bands = equalizer.bands
            }

            // Switching to one side re-sends the other side's saved curve: its stored bands in
            // user mode, else its preset's. It then plays that again rather than the one last active.
            if (splitType == 1) {//前馈
                val oldDspBands: List<DspAudioDefine.Band> = readSavedEqBands(2)
                mDspHelper.setEqBandList(2, oldDspBands)//还原后馈效果
            } else if (splitType == 2) {//后馈
                val oldDspBands: List<DspAudioDefine.Band> = readSavedEqBands(1)
                mDspHelper.setEqBandList(1, oldDspBands)//还原前馈效果
            }

            // setEqType runs only after the bands are chosen, with the type read for the new split
            // type, so mDspData's type matches the curve just sent.
            mDspHelper.setEqBandList(splitType, bands)
            equalizer.setEqType(eqType)

            // The stored value comes from getEqSplitTypeByBundle(data), not from splitType above,
            // so both readings of the bundle must agree.
            saveEqSplitType(DspAudioDefine.Equalizer.getEqSplitTypeByBundle(data))
        }
    }

    /**
     * 请求设置音场
     */
    private fun requestSetSoundField(data: Bundle?) {
        // Direction 1 maps to the left-right key and 2 to the front-rear key. A missing value
        // defaults to 7, the same fallback readSoundFieldByDirection uses.
        val direction: Int = data!!.getInt("arg_int", 0)
        val value: Int = data.getInt("arg_int1", 7)
        val soundField: DspAudioDefine.SoundField = mDspData.soundField
        if (soundField.setSoundField(direction, value)) {
            // No mDspHelper call is made here; the change is handed on only through
            // mDspManager.updateVolumeState().
            mDspManager.updateVolumeState()
            saveSoundField(direction, value)
        }
    }

    /**
     * 请求设置体感低音范围
     */
    private fun requestSetBassFilter(data: Bundle?) {
        val loudspeakerPosition: Int = data!!.getInt("loudspeaker_position", -1)
        val range: Int = data.getInt("bass_range", -1)
        if (mDspData.setBassFilter(loudspeakerPosition, range)) {
            mDspHelper.setBassFilter(loudspeakerPosition, range)

            saveBassFilter(data)
        }
    }

    /**
     * 请求设置体感低音效果
     */
    private fun requestSetBassBoost(data: Bundle?) {
        // setBassBoost returns an Int. Any value of 0 or less stops here; 2 passes true as the
        // helper's last argument, and any other positive value passes false. The whole bundle is
        // stored so readBassBoost can hand it back to the front or rear setBassBoost.
        val loudspeakerPosition: Int = data!!.getInt("loudspeaker_position", -1)
        val range: Int = data.getInt("bass_range", -1)
        val gain: Int = data.getInt("gain", 0)
        val ret = mDspData.setBassBoost(loudspeakerPosition, range, gain)
        if (ret > 0) {
            mDspHelper.setBassBoost(loudspeakerPosition, range, gain, ret == 2)

            saveBassBoost(data)
        }
    }

    /**
     * 请求设置后环绕增强
     */
    private fun requestSetRearSurroundBoost(data: Bundle?) {
        // A missing gain defaults to -2, the same default readRearSurroundBoost uses.
        val gain: Int = data!!.getInt("gain", -2)
        val surroundSound: DspAudioDefine.SurroundSound = mDspData.surroundSound
        if (surroundSound.setRearSurroundBoost(gain)) {
            mDspHelper.setRearSurroundBoost(gain)

            setValueToDataManager("data.set.dsp.rear_surround_boost", gain)
        }
    }

    /**
     * 请求设置环绕音效
     */
    private fun requestSetSurroundSound(data: Bundle?) {
        // Only positions 3 to 6 have storage keys in saveSurroundSound. Another position that
        // setSurroundSound accepts still reaches the DSP but is not stored.
        val position: Int = data!!.getInt("loudspeaker_position", -1)
        val value: Int = data.getInt("arg_int", 0)
        val surroundSound: DspAudioDefine.SurroundSound = mDspData.surroundSound
        if (surroundSound.setSurroundSound(position, value)) {
            mDspHelper.setSurroundSound(position, value)

            saveSurroundSound(position, value)
        }
    }

    /**
     * Pushes the state in mDspData to the DSP in one pass: the EQ curve for the current split
     * type, loudness, surround state, then bass boost and bass filter for positions 1 and 2. It
     * reads no storage, so stored settings are sent only if readDspData has already filled
     * mDspData.
     */
    fun initData() {
        try {
            val equalizer: DspAudioDefine.Equalizer = mDspData.equalizer

            mDspHelper.setEqBandList(equalizer.getEqSplitType(), equalizer.bands)

            mDspHelper.setLoudness(equalizer.getLoudness())

            mDspHelper.onSurroundSoundStateChanged(mDspData.surroundSound)

            // false is the flag that requestSetBassBoost sets true only when setBassBoost returns
            // 2.
            mDspHelper.setBassBoost(
                1,
                mDspData.bassBoostFront.bassRange,
                mDspData.bassBoostFront.gain,
                false
            )
            mDspHelper.setBassBoost(
                2,
                mDspData.bassBoostRear.bassRange,
                mDspData.bassBoostRear.gain,
                false
            )
            mDspHelper.setBassFilter(
                1,
                mDspData.bassFilterRangeFront
            )
            mDspHelper.setBassFilter(
                2,
                mDspData.bassFilterRangeRear
            )
        } catch (e: java.lang.Exception) {
            // An exception skips every later step in the sequence, so those settings are not sent;
            // it is only logged.
            Log.e(TAG, "setDspData: Exception=" + e.message)
        }
    }


    /**
     * Bundle.getInt without a default yields 0 when arg_int is missing. A user type reloads that
     * split type's stored bands into mDspData. A preset takes the bands usePresetEqType loads, and
     * any other type sends null. The type is stored under the split-specific key.
     */
    private fun requestSetEqType(data: Bundle?) {
        val eqType: Int = data!!.getInt("arg_int")
        val splitType: Int = data.getInt("eq_split_type")
        if (!DspAudioDefine.isInvalidEqType(eqType)) {
            // The request is ignored unless its split type equals the current one. A missing
            // eq_split_type reads as 0, and onEqKey passes the current split type.
            if (mDspData.equalizer.getEqSplitType() == splitType && mDspData.equalizer.setEqType(eqType)) {
                var bands: List<DspAudioDefine.Band>? = null
                if (DspAudioDefine.Equalizer.isUserEqType(eqType)) {
                    bands = readEqBandList(splitType)
                    mDspData.equalizer.bands = bands
                } else if (mDspData.equalizer.usePresetEqType(eqType)) {
                    bands = mDspData.equalizer.bands
                }
                mDspHelper.setEqBandList(splitType, bands)
                saveEqType(eqType, splitType)
            }
        }
    }


    /**
     * Writes the default bands to split slots 0, 1 and 2 and stores eq type 1 for each. Only
     * storage changes; mDspData and the DSP stay as they are. The reset shows once those values
     * are next read, for example by readDspData or by requestSetEqType entering a user type.
     */
    private fun requestResetEqUserMode() {
        var bands = DspAudioDefine.Equalizer.getDefaultBandList()
        saveBands(bands, 0)
        saveBands(bands, 1)
        saveBands(bands, 2)

        //eq默认EQ模式
        saveEqType(1, 0)
        saveEqType(1, 1)
        saveEqType(1, 2)
    }


    /**
     * A missing arg_boolean reads as false. Loudness is sent to the DSP before the volume state is
     * refreshed, and is then stored.
     */
    private fun requestSetLoudness(data: Bundle?) {
        val loudness: Boolean = data!!.getBoolean("arg_boolean", false)
        if (mDspData.equalizer.setLoudness(loudness)) {
            mDspHelper.setLoudness(loudness)
            mDspManager.updateVolumeState()
            saveLoudnessState(loudness)
        }
    }

    /**
     * Rebuilds mDspData from DataManager; each reader supplies its own default when a key is
     * absent. Nothing is sent to the DSP here.
     */
    internal fun readDspData() {
        val equalizer: DspAudioDefine.Equalizer = mDspData.equalizer
        val type = readEqType(readEqSplitType())

        equalizer.setEqType(type)
        equalizer.setLoudness(readLoudnessState())
        equalizer.setEqSplitType(readEqSplitType())

        // The type is read back from the equalizer rather than reusing type, so whatever setEqType
        // kept decides between stored user bands and a preset.
        val eqType = equalizer.getEqType()
        if (DspAudioDefine.Equalizer.isUserEqType(eqType)) {
            equalizer.bands = readEqBandList(equalizer.getEqSplitType())
        } else {
            equalizer.usePresetEqType(eqType)
        }

        // Surround positions 3 to 6 load one by one, each with its own default from
        // readSurroundSoundByPosition.
        mDspData.surroundSound
            .setSurroundSoundOn(readSurroundOn())
        mDspData.surroundSound
            .setSurroundSound(
                3,
                readSurroundSoundByPosition(3)
            )
        mDspData.surroundSound
            .setSurroundSound(
                4,
                readSurroundSoundByPosition(4)
            )
        mDspData.surroundSound
            .setSurroundSound(
                5,
                readSurroundSoundByPosition(5)
            )
        mDspData.surroundSound
            .setSurroundSound(
                6,
                readSurroundSoundByPosition(6)
            )
        mDspData.surroundSound
            .setRearSurroundBoost(readRearSurroundBoost())

        mDspData.bassBoostFront.setBassBoost(readBassBoost(1))
        mDspData.bassBoostRear.setBassBoost(readBassBoost(2))

        // Bass filter ranges and sound field values are assigned directly, without a setter
        // deciding whether to accept them.
        mDspData.bassFilterRangeFront = readBassFilterRangeByPosition(1)
        mDspData.bassFilterRangeRear = readBassFilterRangeByPosition(2)

        // Direction 1 (left-right key) fills x, and direction 2 (front-rear key) fills y.
        mDspData.soundField.x = readSoundFieldByDirection(1)
        mDspData.soundField.y = readSoundFieldByDirection(2)
    }

    /**
     * A missing arg_boolean defaults to true, matching readSurroundOn. The helper receives the
     * whole surroundSound object, not just the flag.
     */
    private fun requestSetSurroundSoundOn(data: Bundle?) {
        val on: Boolean = data!!.getBoolean("arg_boolean", true)
        if (mDspData.surroundSound.setSurroundSoundOn(on)) {
            mDspHelper.onSurroundSoundStateChanged(mDspData.surroundSound)
            saveSurroundSoundState(on)
        }
    }

    /**
     * Edits one band of the current split type and drops requests with an invalid band index or
     * another split type. In a preset type, the preset curve is reloaded, the edit is applied on
     * top, the full list is sent and stored, and the eq type becomes 0. In a user type, only the
     * edited band is sent and saved, and only if setBandItem accepts it.
     */
    private fun requestSetBandItem(data: Bundle?) {
        val bandIndex = DspAudioDefine.Equalizer.getBandIndexByBundle(data!!)
        val splitType = DspAudioDefine.Equalizer.getEqSplitTypeByBundle(data)
        if (DspAudioDefine.isInvalidBandIndex(bandIndex) || mDspData.equalizer.getEqSplitType() != splitType) {
            return
        }
        val type = mDspData.equalizer.getEqType()
        if (!DspAudioDefine.Equalizer.isUserEqType(type)) {
            // 预设模式下修改频段时切换为自定义模式
            if (mDspData.equalizer.usePresetEqType(type)) {
                mDspData.equalizer
                    .setBandItem(data)
                mDspHelper.setEqBandList(
                    splitType,
                    mDspData.equalizer.bands
                )
                saveBands(mDspData.equalizer.bands, splitType)

                mDspData.equalizer
                    .setEqType(0)
                saveEqType(
                    0,
                    splitType
                )
            }
        } else if (mDspData.equalizer
                .setBandItem(data)
        ) {
            mDspHelper.setEqBandItem( data)
            // The stored bundle is the copy made by Band.copyBundle, not the request's own bundle.
            saveBandItem(
                splitType,
                DspAudioDefine.Band.copyBundle(data)
            )
        }
    }

    /**
     * Routes a value to the DataManager setter for its runtime type, tags each write with "dsp",
     * and uses flag 0 by default. Null, or any type other than Int, Boolean and Bundle, is dropped
     * without a write or error.
     */
    private fun setValueToDataManager(key: String, value: Any?, flag: Int = 0) {
        if (value is Int) {
            mDataManager.setInt(key, value, flag, "dsp")
        } else if (value is Boolean) {
            mDataManager.setBoolean(key, value, flag, "dsp")
        } else if (value is Bundle) {
            mDataManager.setBundle(key, value, flag, "dsp")
        }
    }

    /**
     * One storage write per band, each under the key built from splitType and that band's own
     * index.
     */
    private fun saveBands(bands: List<DspAudioDefine.Band>, splitType: Int) {
        for (band in bands) {
            saveBandItem(splitType, band.toBundle())
        }
    }

    private fun saveBandItem(splitType: Int, data: Bundle) {
        setValueToDataManager(
            DspUtil.getBandKey(
                splitType,
                DspAudioDefine.Equalizer.getBandIndexByBundle(data)
            ), data
        )
    }

    /**
     * Invalid types are not stored. Split 1 writes the front key and 2 the rear key; any other
     * value, including 0, writes the shared eq_type key. readEqType reads with the same mapping.
     */
    private fun saveEqType(eqType: Int, splitType: Int) {
        if (DspAudioDefine.isInvalidEqType(eqType)) {
            return
        }
        setValueToDataManager(
            when (splitType) {
                1 -> "data.set.dsp.eq_type_front"
                2 -> "data.set.dsp.eq_type_rear"
                else -> "data.set.dsp.eq_type"
            }, eqType
        )
    }

    private fun saveEqSplitType(splitType: Int) {
        setValueToDataManager(
            "data.set.dsp.eq_split_type", splitType
        )
    }

    private fun saveLoudnessState(loudness: Boolean) {
        setValueToDataManager(
            "data.set.dsp.eq_loudness", loudness
        )
    }

    private fun saveSurroundSoundState(on: Boolean) {
        setValueToDataManager(
            "data.set.dsp.surround_sound_on", on
        )
    }

    /**
     * Any position other than 3 to 6 writes nothing.
     */
    private fun saveSurroundSound(position: Int, value: Int) {
        val key: String? = when (position) {
            3 -> "data.set.dsp.surround_sound_front_left"
            4 -> "data.set.dsp.surround_sound_front_right"
            5 -> "data.set.dsp.surround_sound_rear_left"
            6 -> "data.set.dsp.surround_sound_rear_right"
            else -> null
        }
        if (key != null) {
            setValueToDataManager(key, value)
        }
    }

    /**
     * Stores the whole request bundle, not only gain and range, so readBassBoost returns the same
     * fields. Positions other than 1 and 2 are not stored.
     */
    private fun saveBassBoost(data: Bundle?) {
        val position: Int = data!!.getInt("loudspeaker_position", -1)
        val key: String? = when (position) {
            1 -> "data.set.dsp.bass_boost_front"
            2 -> "data.set.dsp.bass_boost_rear"
            else -> null
        }
        if (key != null) {
            setValueToDataManager(key, data)
        }
    }

    /**
     * Only the range is stored; a missing bass_range is stored as 20, the fallback
     * readBassFilterRangeByPosition uses.
     */
    private fun saveBassFilter(data: Bundle?) {
        val position: Int = data!!.getInt("loudspeaker_position", -1)
        val range: Int = data.getInt("bass_range", 20)
        val key: String? = when (position) {
            1 -> "data.set.dsp.bass_filter_front"
            2 -> "data.set.dsp.bass_filter_rear"
            else -> null
        }
        if (key != null) {
            setValueToDataManager(key, range)
        }
    }

    /**
     * Directions other than 1 and 2 write nothing.
     */
    private fun saveSoundField(direction: Int, value: Int) {
        val key: String? = when (direction) {
            1 -> "data.set.dsp.sound_field_left_right"
            2 -> "data.set.dsp.sound_field_front_rear"
            else -> null
        }
        if (key != null) {
            setValueToDataManager(key, value)
        }
    }

    /**
     * Builds exactly EQ_BAND_NUMBER bands in index order. A slot with no stored bundle gets a
     * fresh Band(i), so the list has no gaps.
     */
    private fun readEqBandList(splitType: Int): MutableList<DspAudioDefine.Band> {
        val bands: MutableList<DspAudioDefine.Band> = ArrayList<DspAudioDefine.Band>()
        for (i in 0..<DspProtocol.EQ_BAND_NUMBER) {
            val band: Bundle? = mDataManager.getBundle(DspUtil.getBandKey(splitType, i))
            bands.add(
                if (band != null) DspAudioDefine.Band.getBandByBundle(band) else DspAudioDefine.Band(
                    i
                )
            )
        }
        return bands
    }

    /**
     * The curve saved for a split type: its stored bands in user mode, else its saved preset's.
     */
    private fun readSavedEqBands(splitType: Int): List<DspAudioDefine.Band> {
        val eqType = readEqType(splitType)
        if (DspAudioDefine.Equalizer.isUserEqType(eqType)) {
            return readEqBandList(splitType)
        }
        // The preset curve comes from a temporary Equalizer, so mDspData is left untouched while
        // the other side is restored.
        return DspAudioDefine.Equalizer().apply { usePresetEqType(eqType) }.bands
    }

    /**
     * Every split type defaults to eq type 1, the type requestResetEqUserMode stores.
     */
    private fun readEqType(splitType: Int): Int {
        return when (splitType) {
            1 -> mDataManager.getInt(
                "data.set.dsp.eq_type_front",
                1
            )
            2 -> mDataManager.getInt(
                "data.set.dsp.eq_type_rear",
                1
            )
            else -> mDataManager.getInt(
                "data.set.dsp.eq_type",
                1
            )
        }
    }

    private fun readEqSplitType(): Int {
        return mDataManager.getInt(
            "data.set.dsp.eq_split_type",
            0
        )
    }

    private fun readLoudnessState(): Boolean {
        return mDataManager.getBoolean("data.set.dsp.eq_loudness", false)
    }

    /**
     * Returns an empty Bundle when the position has no key or nothing is stored, so setBassBoost
     * always receives a non-null bundle.
     */
    private fun readBassBoost(position: Int): Bundle {
        val key: String? = when (position) {
            1 -> "data.set.dsp.bass_boost_front"
            2 -> "data.set.dsp.bass_boost_rear"
            else -> null
        }
        return key?.let { mDataManager.getBundle(it) } ?: Bundle()
    }

    private fun readSurroundOn(): Boolean {
        return mDataManager.getBoolean(
            "data.set.dsp.surround_sound_on",
            true
        )
    }

    /**
     * Per-position defaults apply when nothing is stored; unknown positions read 0.
     */
    private fun readSurroundSoundByPosition(position: Int): Int {
        return when (position) {
            3 -> mDataManager.getInt(
                "data.set.dsp.surround_sound_front_left",
                25
            )
            4 -> mDataManager.getInt(
                "data.set.dsp.surround_sound_front_right",
                12
            )
            5 -> mDataManager.getInt(
                "data.set.dsp.surround_sound_rear_left",
                12
            )
            6 -> mDataManager.getInt(
                "data.set.dsp.surround_sound_rear_right",
                0
            )
            else -> 0
        }
    }

    private fun readRearSurroundBoost(): Int {
        return mDataManager.getInt("data.set.dsp.rear_surround_boost", -2)
    }

    /**
     * Returns 20 both for unknown positions and for missing values, the same fallback
     * saveBassFilter uses.
     */
    private fun readBassFilterRangeByPosition(position: Int): Int {
        val key: String? = when (position) {
            1 -> "data.set.dsp.bass_filter_front"
            2 -> "data.set.dsp.bass_filter_rear"
            else -> null
        }
        return key?.let { mDataManager.getInt(it, 20) } ?: 20
    }

    /**
     * Returns 7 both for unknown directions and for missing values, matching
     * requestSetSoundField's default.
     */
    private fun readSoundFieldByDirection(direction: Int): Int {
        val key: String? = when (direction) {
            1 -> "data.set.dsp.sound_field_left_right"
            2 -> "data.set.dsp.sound_field_front_rear"
            else -> null
        }
        return key?.let { mDataManager.getInt(it, 7) } ?: 7
    }


    /**
     * Steps the eq type by one and wraps past 8 back to 0: type 3 gives 4, and type 8 gives 0. The
     * request carries the current split type, so it passes the split-type check in
     * requestSetEqType. The broadcast is sent afterwards whatever that call decided, with eqType
     * under the data.set.dsp.eq_type name for every split type.
     */
    fun onEqKey() {
        var eqType = mDspData.equalizer.getEqType() + 1

        if (eqType > 8) {
            eqType = 0
        }

        val bundle = Bundle()
        bundle.putInt("arg_int", eqType)
        bundle.putInt("eq_split_type", mDspData.equalizer.getEqSplitType())
        requestSetEqType(bundle)

        val intent = Intent("android.car.action.EQ_SETTING_CHANGED")
        intent.putExtra("data.set.dsp.eq_type", eqType)
        intent.setComponent(mAudioSettingReceiverComponent)
        SystemHelper.sendBroadcast(mContent, intent)
    }

    /**
     * Toggles loudness from mDspData, applies it through requestSetLoudness, then sends the new
     * value to the settings receiver whatever the request decided.
     */
    fun onLoudKey() {
        val loudness = !mDspData.equalizer.getLoudness()

        val bundle = Bundle()
        bundle.putBoolean("arg_boolean", loudness)
        requestSetLoudness(bundle)

        val intent = Intent("android.car.action.LOUD_SETTING_CHANGED")
        intent.putExtra("data.set.dsp.eq_loudness", loudness)
        intent.setComponent(mAudioSettingReceiverComponent)
        SystemHelper.sendBroadcast(mContent, intent)
    }
}
