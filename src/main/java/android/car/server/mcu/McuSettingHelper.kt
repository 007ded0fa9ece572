/*
 * Turns one setting key and its value into the matching MCU command. The single cmdSender is used
 * as five sender types (factory, audio, system, GPS and main flag), and the key selects which
 * method runs. Before dispatch the value is reduced once to an integer and an on/off flag. Two
 * keys take raw arrays, one key re-reads DataManager, and the AVDD key also drives GPIO and boot
 * config.
 */
package android.car.server.mcu

import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.hw.GpioHelper
import android.car.server.mcu.sender.AudioSetSender
import android.car.server.mcu.sender.FactorySender
import android.car.server.mcu.sender.GpsSender
import android.car.server.mcu.sender.MainFlagSender
import android.car.server.mcu.sender.SysSetSender
import android.car.utils.BootConfig
import android.util.Log

import kotlin.jvm.JvmStatic

object McuSettingHelper {

    const val TAG = "Car-McuSettingHelper"

    @JvmStatic
    fun setMcuSetting(
        key: String,
        value: Any?,
        cmdSender: AbstractMcuCmdSender,
        dm: DataManager
    ): Boolean {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "setMcuSetting:$key=$value")
        }

        // cmdSender must implement all five sender types. Every cast runs before the key is
        // checked, so a sender that lacks any one of them throws ClassCastException, even for a
        // key that needs a different type.
        val sysSetSender = cmdSender as SysSetSender
        val audioSetSender = cmdSender as AudioSetSender
        val factorySender = cmdSender as FactorySender
        val gpsSender = cmdSender as GpsSender
        val mainFlagSender = cmdSender as MainFlagSender

        // Any non-Int value, including null, a Boolean or an array, becomes 0; for example, value
        // = true gives valueInt 0 and onOff false.
        val valueInt: Int = if (value is Int) value else 0
        // Any nonzero Int switches on, so 2 and -1 both give true.
        val onOff: Boolean = value is Int && value != 0

        when (key) {
            // FactorySender
            "data.factory.radio_area" -> {
                factorySender.setFactoryRadioArea(valueInt)
            }

            "data.factory.rds_enable" -> {
                factorySender.setFactoryRdsEnable(valueInt)
            }

            "data.factory.tft_avdd" -> {
                // AVDD is applied in three steps, in this order: the GPIO line directly, then the
                // saved boot config value, then the MCU.
                GpioHelper.setLcdAvdd(valueInt)
                // toByte keeps only the low 8 bits, so 300 is stored as 44 and 200 as -56.
                BootConfig.writeByte("lcd_avdd", valueInt.toByte())
                factorySender.setFactoryTftAvdd(valueInt)
            }

            "data.factory.tft_vcon" -> {
                factorySender.setFactoryTftVcon(valueInt)
            }

            "data.factory.bplus_off_memory" -> {
                factorySender.setBplusOffMemory(onOff)
            }

            "data.factory.auto_power_on" -> {
                factorySender.setFactoryAutoPowerOn(valueInt)
            }

            "data.factory.acc_on_force_enter_source" -> {
                factorySender.setAccOnForceEnterSource(valueInt)
            }

            "data.factory.bt_mute" -> {
                factorySender.setFactoryBtMute(valueInt)
            }

            "data.factory.dab_uart_audio_channel" -> {
                factorySender.setDabUartAudioChannel(valueInt)
            }

            "data.factory.radio_auto_antenna" -> {
                factorySender.setFactoryRadioAutoAntenna(onOff)
            }

            "data.factory.radio_rew_ff_func" -> {
                factorySender.setRadioRewFfFunc(valueInt)
            }

            "data.factory.radio_prev_next_func" -> {
                factorySender.setRadioPrevNextFunc(valueInt)
            }

            "data.factory.coder_type" -> {
                factorySender.setFactoryCoderType(valueInt)
            }

            "data.factory.coder0_func" -> {
                // Both coder keys share one sender method; the first argument picks coder 0 or
                // coder 1.
                factorySender.setFactoryCoderFunc(0, valueInt)
            }

            "data.factory.coder1_func" -> {
                factorySender.setFactoryCoderFunc(1, valueInt)
            }

            "data.factory.power_amplifier" -> {
                factorySender.setFactoryPowerAmplifier(valueInt)
            }

            "data.factory.tv_type" -> {
                factorySender.setFactoryTvType(valueInt)
            }

            "data.factory.car_camera_type" -> {
                factorySender.setFactoryCarCameraType(valueInt)
            }

            "data.factory.canbus.has_right_view" -> {
                factorySender.setFactoryHasRightView(valueInt)
            }

            "data.factory.dvd_mode_arrow_keys_func" -> {
                factorySender.setDvdModeArrowKeysFunc(valueInt)
            }

            "data.factory.panel_key_factory_table" -> {
                // Array payloads skip valueInt; a value of any other type sends nothing.
                if (value is ByteArray) {
                    factorySender.setPanelKeyFactoryTable(value)
                }
            }

            "data.factory.canbus.canbus_type" -> {
                factorySender.setFactoryCanbusId(valueInt)
            }

            "data.factory.audio.audio_ic_type" -> {
                factorySender.setAudioICType(valueInt)
            }

            "data.factory.audio.bu37033_eq_band_number" -> {
                factorySender.setEqBandNumber(valueInt)
            }

            // AudioSetSender
            "data.set.audio.eq" -> {
                audioSetSender.setEqMode(valueInt)
            }

            "data.set.audio.eq_bass" -> {
                audioSetSender.setEqBass(valueInt)
            }

            "data.set.audio.eq_treb" -> {
                audioSetSender.setEqTreb(valueInt)
            }

            "data.set.audio.front_back" -> {
                audioSetSender.setSoundFrontBack(valueInt)
            }

            "data.set.audio.left_right" -> {
                audioSetSender.setSoundLeftRight(valueInt)
            }

            "data.set.audio.subwoofer" -> {
                audioSetSender.setAudioSubwoofer(valueInt)
            }

            "data.set.audio.dsp_eq_type" -> {
                audioSetSender.setDspEqType(valueInt)
            }

            // SysSetSender
            "data.set.backcar_enable" -> {
                sysSetSender.setBackcarEnable(onOff)
            }

            "data.set.system.break_warning" -> {
                sysSetSender.setEnableBreakWarning(onOff)
            }

            "data.set.system.backcar_cvbs_out" -> {
                sysSetSender.setBackcarCvbsOut(valueInt)
            }

            "data.set.fmout_value" -> {
                sysSetSender.setFmOutValue(valueInt)
            }

            "data.factory.delay_backcar" -> {
                // A factory key, but it is sent through SysSetSender.
                sysSetSender.setDelayBackCar(valueInt)
            }

            "data.set.gps_mix_level" -> {
                sysSetSender.setNaviMixLevel(valueInt)
            }

            "data.set.system.wheel_info2" -> {
                if (value is IntArray) {
                    sysSetSender.sendWheelInfosToMcu(value)
                }
            }

            "data.set.system.vol_memory_enable" -> {
                sysSetSender.setVolMemoryEnable(onOff)
            }

            "data.factory.panel_study" -> {
                // The passed value is ignored; the key array is read back from DataManager, and
                // nothing is sent when it is absent.
                val keys = dm.getIntArray("data.factory.panel_study")
                if (keys != null) {
                    sysSetSender.sendPanelKeysHasStudiedToMCU(keys)
                }
            }

            "data.set.system.backcar_mute" -> {
                sysSetSender.setBackcarMute(valueInt)
            }

            // GpsSender
            "data.set.gps_sound_mode" -> {
                gpsSender.setGpsSoundMode(valueInt)
            }

            // MainFlagSender
            "data.set.system.rds" -> {
                mainFlagSender.setEnableRDS(valueInt)
            }

            "data.set.system.loud" -> {
                mainFlagSender.setEnableLoud(onOff)
            }

            "data.set.system.beep" -> {
                mainFlagSender.setEnableBeep(onOff)
            }

        }
        // Reached for every key, matched or not, so true does not mean a command was sent.
        return true
    }
}
