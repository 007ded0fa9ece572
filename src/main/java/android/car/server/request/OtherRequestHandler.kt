/*
 * Routes each request name by prefix to one of four handlers: factory, CAN bus, debug and
 * audio-set requests. Each handler matches exact names and acts through MCU sender types, EventHub
 * or helpers. The four sender fields cast the MCU core's single cmdSender to different sender
 * types, so that object must be all of them or construction fails. Every path returns 0, including
 * names that match no prefix, which are only logged along with their data.
 */
package android.car.server.request

import android.car.define.DeviceDefine
import android.car.server.CarServiceMain
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.mcu.sender.AudioSetSender
import android.car.server.mcu.sender.CanbusSender
import android.car.server.mcu.sender.MachineStateSender
import android.car.server.mcu.sender.SysMainSender
import android.car.server.utils.MtkHelper
import android.os.Bundle
import android.util.Log

class OtherRequestHandler : RequestManager.ReqHandler {
    private val TAG = "Car-OtherRequestHandler"

    private val mDataManager = DataManager.instance
    private val mSysMainSender = CarServiceMain.getMcuCore().cmdSender as SysMainSender
    private val mCanbusSender = CarServiceMain.getMcuCore().cmdSender as CanbusSender
    private val mMachineStateSender = CarServiceMain.getMcuCore().cmdSender as MachineStateSender
    private val mAudioSetSender = CarServiceMain.getMcuCore().cmdSender as AudioSetSender

    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        // The prefixes are checked in order and the first match wins; the sync and data arguments
        // pass through unchanged.
        when {
            what.startsWith("request.factory.") -> {
                return handleFactoryRequest(sync, what, data)
            }
            what.startsWith("request.canbus.") -> {
                return handleCanbusRequest(sync, what, data)
            }
            what.startsWith("request.debug.") -> {
                return handleDebugRequest(sync, what, data)
            }
            what.startsWith("request.set.audio.") -> {
                return handleAudioSetRequest(sync, what, data)
            }
            else -> {
                Log.w(TAG, "Request not handled what=$what, data=$data")
            }
        }
        return 0
    }

    private fun cleanTotalRunTime() {
        // Clears the total run time by sending three zeros to the MCU.
        mSysMainSender.setTotalRunTime(0, 0, 0)
    }

    private fun handleFactoryRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.factory.apply_factory_setting" -> {
                EventHub.sendEvent(EventCode.EVENT_APPLY_FACTORY_SETTING)
            }
            "request.factory.clear_total_run_time" -> {
                cleanTotalRunTime()
            }
        }
        return 0
    }

    private fun handleCanbusRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.canbus.notify_arm_func_type" -> {
                data?.let {
                    // A missing "arg_byte_array" means nothing is sent.
                    val value = it.getByteArray("arg_byte_array")
                    value?.also {
                        mCanbusSender.setCanbusArmFuncType(it)
                    }
                }
            }
            "request.canbus.common_cmd" -> {
                data?.let {
                    // A missing cmd becomes an empty string, which matches no case, so nothing
                    // happens.
                    val cmd = it.getString("cmd", "")
                    handleCanbusCommonCmd(cmd, it)
                }
            }
        }
        return 0
    }

    /**
     * Reaches the same sender call as the notify_arm_func_type request, but selected by the "cmd"
     * entry inside the common_cmd Bundle.
     */
    private fun handleCanbusCommonCmd(cmd: String, data: Bundle?) {
        when (cmd) {
            "notify_arm_func_type" -> {
                data?.let {
                    val value = it.getByteArray("arg_byte_array")
                    value?.also {
                        mCanbusSender.setCanbusArmFuncType(it)
                    }
                }
            }
        }
    }

    private fun handleDebugRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.debug.otg_mode_host" -> {
                // On the MTK9008 core board, USB is switched through MtkHelper before the MCU is
                // told the OTG mode. Host mode enables USB and sends mode 0; device mode disables
                // it and sends mode 1.
                if (DeviceDefine.isCoreBoardMtk9008()) {
                    MtkHelper.setEnableUsb(true)
                }
                mMachineStateSender.setMcuIOSate_OtgMode(0)
            }
            "request.debug.otg_mode_device" -> {
                if (DeviceDefine.isCoreBoardMtk9008()) {
                    MtkHelper.setEnableUsb(false)
                }
                mMachineStateSender.setMcuIOSate_OtgMode(1)
            }
            "request.debug.mcu_reset_arm" -> {
                mMachineStateSender.requestResetArm()
            }
            "request.debug.show_debug_tool" -> {
                CarServiceMain.getTestCmd().showDebugTool()
            }
        }
        return 0
    }

    private fun handleAudioSetRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.set.audio.dsp_eq_value" -> {
                data?.let {
                    // Missing "index" and "value" are read as 0, so a bare request sets entry 0 to
                    // 0.
                    val index = it.getInt("index")
                    val value = it.getInt("value")
                    var dspValue = mDataManager.getByteArray("data.set.audio.dsp_eq_value")
                    if (dspValue == null || dspValue.isEmpty()) {
                        // Uses the same twelve-entry default of 8 as MainRequestHandler's client
                        // path, so both paths edit one shared stored array.
                        val defaultArray = byteArrayOf(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8)
                        dspValue = defaultArray
                    }

                    if (dspValue.size > index) {
                        // toByte keeps only the low 8 bits in the stored array, while the full int
                        // goes to the MCU; for example, a value of 300 stores 44 but sends 300.
                        dspValue[index] = value.toByte()
                        mDataManager.setByteArray("data.set.audio.dsp_eq_value", dspValue,
                            DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_CLIENT)
                        mAudioSetSender.setDspEqValue(index, value)
                    }
                }
            }
        }
        return 0
    }
}
