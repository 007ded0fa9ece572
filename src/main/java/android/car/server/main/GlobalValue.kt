/*
 * Keeps one shared MainInfo record of runtime state flags, MCU clock fields, sound settings and
 * MCU protocol version, reached through GlobalValue.mainInfo, with dump printing it as name=value
 * lines. Most writable properties take the MainInfo lock only in their setters, so one write is
 * serialized with reset, setTime, setModeAbleBits and setGpsSoundConfig, while plain reads take no
 * lock. Several values change only through methods that compare old and new values and report what
 * changed: setTime and setModeAbleBits return bit masks and setGpsSoundConfig returns a flag. A
 * new MainInfo runs reset from its init block, so for every field reset touches, its values rather
 * than the declarations are the starting state.
 */
package android.car.server.main

import android.car.server.mcu.ProtocolVersion
import android.util.Log
import java.io.FileDescriptor
import java.io.PrintWriter

object GlobalValue {
    private const val TAG = "Car-GlobalValue"

    @JvmStatic
    fun dump(fd: FileDescriptor?, pw: PrintWriter, args: Array<String>?) {
        mainInfo.dump(fd, pw, args)
    }

    /**
     * All synchronized members lock on the MainInfo instance itself, so reset cannot interleave
     * with a single synchronized write.
     */
    class MainInfo {

        /**
         * Three-valued state where Init means no value has been reported yet; toInt and fromInt
         * round-trip Init=-1, Off=0, On=1.
         */
        enum class State {
            Init, Off, On;

            /**
             * Maps Off to 0 and On to 1; Init keeps the starting value -1.
             */
            fun toInt(): Int {
                var intVal = -1
                when (this) {
                    Off -> {
                        intVal = 0
                    }
                    On -> {
                        intVal = 1
                    }
                    else -> {}
                }
                return intVal
            }

            /**
             * Only On gives true, so Init reads as false just like Off.
             */
            fun toBoolean(): Boolean {
                var bVal = false
                when (this) {
                    On -> {
                        bVal = true
                    }
                    else -> {}
                }
                return bVal
            }

            companion object {
                @JvmStatic
                fun fromInt(intVal: Int): State {
                    return when (intVal) {
                        -1 -> Init
                        0 -> Off
                        1 -> On
                        else -> Init
                    }
                }

                @JvmStatic
                fun fromBoolean(bOn: Boolean): State {
                    return if (bOn) On else Off
                }
            }
        }

        @set:Synchronized
        var isArmOff: Boolean = false
        @set:Synchronized
        var isMcuInit: Boolean = false
        @set:Synchronized
        var isMcuDataInitComplete: Boolean = false

        @set:Synchronized
        var isSendArmOk: Boolean = false

        @set:Synchronized
        var accState: State = State.Init

        @set:Synchronized
        var powerState: State = State.Init

        @set:Synchronized
        var lcdState: State = State.Init

        @set:Synchronized
        var isMute: Boolean = false

        @set:Synchronized
        var isInBackCar: Boolean = false

        @set:Synchronized
        var isInCalibration: Boolean = false

        @set:Synchronized
        var isInBtTel: Boolean = false

        @set:Synchronized
        var isInFrontView: Boolean = false

        @set:Synchronized
        var isInBackView: Boolean = false

        /**
         * Tracks whether setModeAbleBits has run since the last reset; it drives the -1 first-call
         * result.
         */
        private var modeAbleInit = false
            private set
        /**
         * Readable from outside but changed only through setModeAbleBits or reset.
         */
        var modeAbleBits: Int = 0
            private set

        @set:Synchronized
        var mainVol: Int = 0
        /**
         * The clock fields are written only by setTime and reset, which keeps them in step with
         * the changed-field mask setTime returns.
         */
        var mcuYear: Int = 0
            private set

        var mcuMonth: Int = 0
            private set
        var mcuDay: Int = 0
            private set
        var mcuHour: Int = 0
            private set
        var mcuMinute: Int = 0
            private set
        var mcuSecond: Int = 0
            private set

        @set:Synchronized
        var isMcuReadThreadReady: Boolean = false
        @set:Synchronized
        var isMainHandlerReady: Boolean = false

        /**
         * gpsBackSound and gpsSoundMode change only through setGpsSoundConfig or reset.
         */
        var gpsBackSound: Int = 0
            private set

        var gpsSoundMode: Int = 0
            private set

        @set:Synchronized
        var gpsSoundCount: Int = 0

        @set:Synchronized
        var normalSoundCount: Int = 0

        @set:Synchronized
        var gpsSoundOn: Boolean = false

        /**
         * Starts at -1 and, like gpsSoundOn, isInBackView and isBtDisconnectByPowerOff, is not
         * touched by reset, so it keeps its value across resets.
         */
        @set:Synchronized
        var gpsSoundState: Int = -1
        @set:Synchronized
        var isUpdating: Boolean = false
            set(value) {
                // Logs every assignment, including the one reset makes, so each change of the
                // updating flag appears in the log.
                Log.d(
                    TAG,
                    "setUpdating = $value"
                )
                field = value
            }

        @set:Synchronized
        var isDisableKey: Boolean = false
        @set:Synchronized
        var isInFastback: Boolean=false
        /**
         * Declared false, but reset sets it to true and init calls reset, so a new MainInfo starts
         * with true.
         */
        @set:Synchronized
        var isBoardIdValid: Boolean=false
        @set:Synchronized
        var audioGain: Int = 0

        /**
         * True only when audioGain is exactly 1; 0, 2 or -1 all read as not gained.
         */
        val isAudioGained: Boolean
            get() = audioGain == 1

        @set:Synchronized
        var isPhoneTalking: Boolean = false

        @set:Synchronized
        var isBootCompleted: Boolean = false
            public get() = field

        /**
         * Unlike the other properties, both the read and the write take the MainInfo lock.
         */
        @get:Synchronized
        @set:Synchronized
        var isBtDisconnectByPowerOff: Boolean = false
            public get() = field

        @set:Synchronized
        var mcuHeadlightOn: Boolean = false

        @set:Synchronized
        var armHeadlightOn: Boolean = false

        @set:Synchronized
        var micConfigState: Boolean = false

        /**
         * Kept private; it is set by setMcuProtocolVersion and reset and compared by
         * checkMcuProtocolEquals, and neither dump nor mcuProtocolString shows it.
         */
        private var mcuProtocolType: Int=0

        var mucProtocolMain: Int = 0
            private set

        var mucProtocolSub: Int = 0
            private set

        @set:Synchronized
        var audioIcType: Int = 0

        /**
         * Runs after every property initializer above it, so reset overwrites the declared
         * defaults, e.g. isBoardIdValid ends up true.
         */
        init {
            reset()
        }

        /**
         * Init counts as not on, the same as Off.
         */
        val isAccOn: Boolean
            get() = accState == State.On

        val isPowerOn: Boolean
            get() = powerState == State.On

        /**
         * Packs ACC into bit 0 and power into bit 1: ACC On with power Off or Init gives 1, both
         * On gives 3, neither gives 0.
         */
        val accAndPowerStateInt: Int
            get() = ((if (isAccOn) 0x1 else 0x0)
                    or (if (isPowerOn) 0x2 else 0x0))

        val isLcdOn: Boolean
            get() = lcdState == State.On

        /**
         * Restores the start-up values under the instance lock; each synchronized setter it calls
         * re-enters the same lock, and isUpdating's setter logs the reset.
         */
        @Synchronized
        fun reset() {
            isArmOff = false
            isMcuInit = false
            isMcuDataInitComplete = false
            isSendArmOk = false
            accState = State.Init
            powerState = State.Init
            lcdState = State.Init
            isMute = false
            isInBackCar = false
            isInCalibration = false
            isInBtTel = false
            isInFrontView = false

            // Clearing modeAbleInit makes the next setModeAbleBits call return -1 again.
            modeAbleInit = false
            modeAbleBits = 0

            mainVol = 0

            mcuYear = 0
            mcuMonth = 0
            mcuDay = 0
            mcuHour = 0
            mcuMinute = 0
            mcuSecond = 0

            isMcuReadThreadReady = false
            isMainHandlerReady = false

            gpsBackSound = 0
            gpsSoundMode = 0

            gpsSoundCount = 0
            normalSoundCount = 0

            isUpdating = false
            isDisableKey = false
            isInFastback = false
            // Reset sets this to true, not to the declared false.
            isBoardIdValid = true

            audioGain = 0

            isPhoneTalking = false

            isBootCompleted = false

            mcuHeadlightOn = false
            armHeadlightOn = false

            micConfigState = false

            mcuProtocolType = 0
            mucProtocolMain = 0
            mucProtocolSub= 0

            audioIcType = 0
        }

        /**
         * Writes one name=value line per field to pw without taking the lock, so the values come
         * from separate reads made one after another; the protocol version is printed through
         * mcuProtocolString.
         */
        fun dump(fd: FileDescriptor?, pw: PrintWriter, args: Array<String>?) {
            pw.println("MainInfo---------------------")
            pw.println("armOff=$isArmOff")
            pw.println("mcuInit=$isMcuInit")
            pw.println("mcuDataInitComplete=$isMcuDataInitComplete")
            pw.println("mcuProtocolVersion=$mcuProtocolString")
            pw.println("sendArmOk=$isSendArmOk")
            pw.println("accState=$accState")
            pw.println("powerState=$powerState")
            pw.println("lcdState=$lcdState")
            pw.println("mute=$isMute")
            pw.println("inBackCar=$isInBackCar")
            pw.println("inCalibration=$isInCalibration")
            pw.println("inBtTel=$isInBtTel")
            pw.println("inFrontView=$isInFrontView")
            pw.println("inBackView=$isInBackView")

            pw.println("modeAbleInit=$modeAbleInit")
            pw.println("modeAbleBits=$modeAbleBits")

            pw.println("mainVol=$mainVol")

            pw.println("mcuYear=$mcuYear")
            pw.println("mcuMonth=$mcuMonth")
            pw.println("mcuDay=$mcuDay")
            pw.println("mcuHour=$mcuHour")
            pw.println("mcuMinute=$mcuMinute")
            pw.println("mcuSecond=$mcuSecond")

            pw.println("mcuReadThreadReady=$isMcuReadThreadReady")
            pw.println("mainHandlerReady=$isMainHandlerReady")
            pw.println("gpsBackSound=$gpsBackSound")
            pw.println("gpsSoundMode=$gpsSoundMode")
            pw.println("gpsSoundCount=$gpsSoundCount")
            pw.println("normalSoundCount=$normalSoundCount")
            pw.println("gpsSoundOn=$gpsSoundOn")
            pw.println("gpsSoundState=$gpsSoundState")
            pw.println("isUpdating=$isUpdating")
            pw.println("isDisableKey=$isDisableKey")
            pw.println("isInFastBack=$isInFastback")
            pw.println("boardIdValid=$isBoardIdValid")
            pw.println("audioGain=$audioGain")
            pw.println("phoneTalking=$isPhoneTalking")
            pw.println("bootCompleted=$isBootCompleted")
            pw.println("btDisconnectByPowerOff=$isBtDisconnectByPowerOff")
            pw.println("mcuHeadlightOn=$mcuHeadlightOn")
            pw.println("armHeadlightOn=$armHeadlightOn")
            pw.println("micConfigState=$micConfigState")
            pw.println("audioIcType=$audioIcType")
        }

        /**
         * Stores each clock field that differs and ORs its mask into the result: stored 12:30:15,
         * new 12:31:00 on the same date returns TIME_MASK_MINUTE or TIME_MASK_SECOND = 0x03;
         * identical input returns 0.
         */
        @Synchronized
        fun setTime(
            year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int
        ): Int {
            var ret = 0

            if (mcuYear != year) {
                mcuYear = year
                ret = ret or TIME_MASK_YEAR
            }
            if (mcuMonth != month) {
                mcuMonth = month
                ret = ret or TIME_MASK_MONTH
            }
            if (mcuDay != day) {
                mcuDay = day
                ret = ret or TIME_MASK_DAY
            }
            if (mcuHour != hour) {
                mcuHour = hour
                ret = ret or TIME_MASK_HOUR
            }
            if (mcuMinute != minute) {
                mcuMinute = minute
                ret = ret or TIME_MASK_MINUTE
            }
            if (mcuSecond != second) {
                mcuSecond = second
                ret = ret or TIME_MASK_SECOND
            }
            return ret
        }

        /**
         * Uses the same masks as setTime but stores nothing, so it reports what a setTime call
         * with these values would return if no write happens in between.
         */
        @Synchronized
        fun timeCompare(
            year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int
        ): Int {
            var ret = 0

            if (mcuYear != year) {
                ret = ret or TIME_MASK_YEAR
            }
            if (mcuMonth != month) {
                ret = ret or TIME_MASK_MONTH
            }
            if (mcuDay != day) {
                ret = ret or TIME_MASK_DAY
            }
            if (mcuHour != hour) {
                ret = ret or TIME_MASK_HOUR
            }
            if (mcuMinute != minute) {
                ret = ret or TIME_MASK_MINUTE
            }
            if (mcuSecond != second) {
                ret = ret or TIME_MASK_SECOND
            }
            return ret
        }

        // Returns the changed bits, or -1 (all changed) on the first call.
        @Synchronized
        fun setModeAbleBits(bits: Int): Int {
            // XOR marks each bit that differs: stored 0b0101 and new 0b0110 give 0b0011.
            var diff = modeAbleBits xor bits
            if (!modeAbleInit) {
                modeAbleInit = true
                // -1 has all 32 bits set, so every bit reads as changed whatever the old value
                // was.
                diff = -1
            }

            modeAbleBits = bits

            return diff
        }

        /**
         * Returns true if either value differed; each value is compared and updated on its own, so
         * one can change while the other stays.
         */
        @Synchronized
        fun setGpsSoundConfig(gpsBackSound: Int, gpsSoundMode: Int): Boolean {
            var flag = false

            if (this.gpsBackSound != gpsBackSound) {
                this.gpsBackSound = gpsBackSound
                flag = true
            }
            if (this.gpsSoundMode != gpsSoundMode) {
                this.gpsSoundMode = gpsSoundMode
                flag = true
            }
            return flag
        }

        /**
         * Not synchronized, unlike the other setters; the three fields are written one after
         * another.
         */
        fun setMcuProtocolVersion(type:Int, main: Int, sub: Int) {
            mcuProtocolType=type
            mucProtocolMain = main
            mucProtocolSub = sub
        }

        /**
         * True only when type, main and sub all match the stored values.
         */
        fun checkMcuProtocolEquals(type: Int, main: Int, sub: Int): Boolean {
            return (mcuProtocolType==type)&&(mucProtocolMain == main) && (mucProtocolSub == sub)
        }

        /**
         * True for version 1.1 or later: main 1 sub 0 gives false, main 1 sub 1 gives true, main 2
         * with any sub gives true.
         */
        val isProtocolAfter11: Boolean
            get() = mucProtocolMain > 1 || (mucProtocolMain == 1 && mucProtocolSub >= 1)

        /**
         * Formats only main and sub; the protocol type is not part of the string.
         */
        val mcuProtocolString: String
            get() = ProtocolVersion.formatProtocolString(mucProtocolMain, mucProtocolSub)

        companion object {
            // Each mask is a single bit, so setTime and timeCompare can OR several of them into
            // one result.
            const val TIME_MASK_SECOND: Int = 0x01
            const val TIME_MASK_MINUTE: Int = 0x02
            const val TIME_MASK_HOUR: Int = 0x04
            const val TIME_MASK_DAY: Int = 0x08
            const val TIME_MASK_MONTH: Int = 0x10
            const val TIME_MASK_YEAR: Int = 0x20
            // Equals 0x3E, every field mask except TIME_MASK_SECOND; ANDing a result with it drops
            // the seconds bit, e.g. 0x03 and 0x3E gives 0x02.
            const val TIME_MASK_WITHOUT_SECOND: Int = TIME_MASK_YEAR or TIME_MASK_MONTH or
                    TIME_MASK_DAY or TIME_MASK_HOUR or TIME_MASK_MINUTE
        }
    }

    /**
     * Created once when GlobalValue is first initialized, before the init block below runs.
     */
    @JvmStatic
    val mainInfo: MainInfo = MainInfo()

    /**
     * Logs at error level once, when the GlobalValue object is first initialized.
     */
    init {
        Log.e(TAG, "Constructor...")
    }
}
