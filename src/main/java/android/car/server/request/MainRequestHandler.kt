/*
 * Handles main-system requests by mapping each request name to EventSender, EventHub, AudioHelper,
 * GlobalValue flags, the app manager or MCU command senders. These cover screen power, keys, mute,
 * the update state and force-stop. All six sender fields come from the same cmdSender object of
 * the MCU core, cast to different sender types, so construction throws ClassCastException unless
 * that object is every one of those types. The "request.main.client_request" branch unpacks a key,
 * an int and a nested Bundle for onClientRequest, which handles known keys itself and forwards the
 * others to the callback manager. Most branches return 0; send_mcu_key returns 1 and get_version
 * returns 2.
 */
package android.car.server.request

import android.car.define.CarKeyDefine
import android.car.define.McuKeyDefine
import android.car.server.CarServiceMain
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventSender
import android.car.server.main.Global
import android.car.server.main.GlobalValue
import android.car.server.mcu.sender.AudioSetSender
import android.car.server.mcu.sender.DvdSender
import android.car.server.mcu.sender.SysMainSender
import android.car.server.mcu.sender.SysSetSender
import android.car.server.mcu.sender.TvSender
import android.car.server.mcu.sender.VideoSender
import android.car.server.power.CarPowerManager
import android.car.server.utils.AudioHelper
import android.car.utils.NumberUtils
import android.os.Binder
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

class MainRequestHandler : RequestManager.ReqHandler {
    private val TAG = "Car-MainRequestHandler"

    /**
     * Each field names one sender type over the same object, so commands from different sender
     * groups can be called without casting at each call site.
     */
    private val mSysMainSender = CarServiceMain.getMcuCore().cmdSender as SysMainSender
    private val mSysSetSender = CarServiceMain.getMcuCore().cmdSender as SysSetSender
    private val mAudioSetSender = CarServiceMain.getMcuCore().cmdSender as AudioSetSender
    private val mTvSender = CarServiceMain.getMcuCore().cmdSender as TvSender
    private val mVideoSender = CarServiceMain.getMcuCore().cmdSender as VideoSender
    private val mDvdSender = CarServiceMain.getMcuCore().cmdSender as DvdSender

    private val mDataManager = DataManager.instance

    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.main.exit_screen_saver" -> {
                // A missing "arg_int" is read as 0 and passed to requestWakeUp.
                data?.let { EventSender.requestWakeUp(it.getInt("arg_int")) }
            }
            "request.main.turn_on_screen" -> {
                // Turning the screen on and off only sets or clears the user power flag; the power
                // manager side is reached through EventSender.
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true)
            }
            "request.main.turn_off_screen" -> {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, false)
            }
            "request.main.switch_screen_backlight" -> {
                EventHub.sendEvent(EventCode.EVENT_SWITCH_SCREEN_LIGHT)
            }
            "request.main.send_car_key" -> {
                data?.let {
                    val keyCode = it.getInt("arg_int")
                    val keyAction = it.getInt("arg_int1")
                    val repeatCount = it.getInt("repeat_count")
                    // FLAG_FROM_SYSTEM is ORed into the caller's flags, so every injected key
                    // carries it; with "flags" absent the value is just FLAG_FROM_SYSTEM. Missing
                    // code, action and repeat values become 0.
                    val flags = it.getInt("flags") or KeyEvent.FLAG_FROM_SYSTEM
                    EventSender.sendCarKey(
                        CarKeyDefine.CarKeyEvent(
                            keyCode,
                            keyAction,
                            repeatCount,
                            flags
                        )
                    )
                }
                // Always returns 0, whether or not a key was sent.
                return 0
            }
            "request.main.send_mcu_key" -> {
                data?.let {
                    val keyCode = it.getInt("arg_int")
                    if (DebugConfig.REQUEST_DEBUG) {
                        Log.d(TAG, "onRequestMcuKey:" + McuKeyDefine.getKeyName(keyCode))
                    }
                    EventSender.sendMcuKey(keyCode)
                }
                // Always returns 1, even when data is null and no key is sent.
                return 1
            }
            "request.main.show_volume_adjust" -> {
                AudioHelper.adjustVolumeSame(1)
            }
            "request.main.temp_mute" -> {
                val muteArg = data?.getInt("arg_int")
                mSysMainSender.setMcuTempMute(muteArg!!)
            }
            "request.main.get_version" -> {
                // The version is the constant 2, independent of data.
                return 2
            }
            "request.main.set_mute" -> {
                data?.let {
                    // The containsKey check matters because getBoolean returns false for a missing
                    // key, which would otherwise unmute.
                    if (it.containsKey("arg_boolean")) {
                        val mute = it.getBoolean("arg_boolean")
                        AudioHelper.setMute(mute, false, false)
                    }
                }
            }
            "request.main.set_disable_key" -> {
                data?.let {
                    // Without this check an absent argument would read as false and re-enable
                    // keys.
                    if (it.containsKey("arg_boolean")) {
                        val disable = it.getBoolean("arg_boolean")
                        GlobalValue.mainInfo.isDisableKey = disable
                    }
                }
            }
            "request.main.set_in_updating" -> {
                data?.let {
                    // Only exactly 1 marks updating; 0, a missing value or any other int clears
                    // the flag.
                    val updating = it.getInt("arg_int") == 1
                    GlobalValue.mainInfo.isUpdating = updating
                }
            }
            "request.main.notify_mcu_arm_state" -> {
                data?.let {
                    val state = it.getInt("arg_int")
                    // The state goes out as the first event argument, with the second fixed at 0.
                    EventHub.sendEvent(EventCode.EVENT_NOTIFY_MCU_ARM_STATE, state, 0)
                }
            }
            "request.main.force_stop_package" -> {
                data?.let {
                    val packageName = it.getString("package_name")
                    if (packageName != null) {
                        // not allow stop CarService self.
                        if (packageName == Global.context.packageName) {
                            // return@let leaves only this block, so a request to stop this
                            // service's own package is ignored and the dispatch still returns 0.
                            return@let
                        }
                        // Clearing the binder identity makes the kill run as this service rather
                        // than as the calling client; the saved token restores the caller's
                        // identity afterwards.
                        val ident = Binder.clearCallingIdentity()
                        CarServiceMain.getAppManagerPatch().killAppByPackage(packageName)
                        Binder.restoreCallingIdentity(ident)
                    }
                }
            }
            "request.main.client_request" -> {
                data?.let {
                    val key = it.getString("key")
                    val argInt = it.getInt("arg_int")
                    val bundle = it.getBundle("bundle")
                    // A null key skips the request; "arg_int" defaults to 0, and the nested bundle
                    // may be null.
                    key?.let { clientKey -> onClientRequest(clientKey, argInt, bundle) }
                }
            }
            "request.main.voice_action" -> {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true)
            }
        }
        return 0
    }

    /**
     * Always returns 0, and dispatchRequest ignores the result.
     */
    private fun onClientRequest(key: String, argInt: Int, data: Bundle?): Int {
        if (DebugConfig.MCU_DEBUG) {
            Log.e(TAG, "onClientRequest key=$key, argInt=$argInt")
        }
        when (key) {
            "request.main.temp_mute" -> {
                mSysMainSender.setMcuTempMute(argInt)
            }
            "request.main.exit_screen_saver" -> {
                EventSender.requestWakeUp(argInt)
            }
            "data.factory.panel_study" -> {
                mSysSetSender.sendPanelKeyStudy(argInt)
            }
            "state.main.update" -> {
                // Any nonzero argInt marks updating, which is looser than set_in_updating's check
                // for exactly 1.
                GlobalValue.mainInfo.isUpdating = argInt != 0
            }
            "data.set.system.wheel_info" -> {
                // argInt packs two 16-bit halves; for example, 0x00030005 sends 3 and 5. The shr
                // is arithmetic, so a negative argInt yields a negative high half.
                mSysSetSender.setWheelInfo(argInt shr 16, argInt and 0xFFFF)
            }
            "data.set.system.wheel_info1" -> {
                mSysSetSender.setWheelInfo1(argInt shr 16, argInt and 0xFFFF)
            }
            "data.set.system.wheel_info2" -> {
                mSysSetSender.setWheelInfoNew(argInt)
            }
            "request.factory.audio.sound_gain" -> {
                val mode = NumberUtils.getByteValue(argInt, 1)
                val gain = NumberUtils.getByteValue(argInt, 0)
                var gainArray = mDataManager.getByteArray("data.factory.audio.sound_gain")
                // With no stored array, a default of nine entries of 5 is used, so the first write
                // stores the whole default array with one entry changed.
                if (gainArray == null || gainArray.isEmpty()) {
                    val defaultArray = byteArrayOf(5, 5, 5, 5, 5, 5, 5, 5, 5)
                    gainArray = defaultArray
                }

                // A mode at or beyond the array size changes nothing, and nothing is sent to the
                // MCU.
                if (gainArray.size > mode) {
                    gainArray[mode] = gain.toByte()
                    // The array is stored with FLAG_FORCE_NOTIFY before the MCU command, so
                    // listeners are notified even if the stored bytes are unchanged.
                    mDataManager.setByteArray(
                        "data.factory.audio.sound_gain",
                        gainArray,
                        DataManager.FLAG_FORCE_NOTIFY,
                        DataManager.VALUE_REASON_CLIENT
                    )
                    mAudioSetSender.setModeSoundGain(mode, gain)
                }
            }
            "request.set.audio.dsp_eq_value" -> {
                val index = NumberUtils.getByteValue(argInt, 1)
                val value = NumberUtils.getByteValue(argInt, 0)
                var dspValue = mDataManager.getByteArray("data.set.audio.dsp_eq_value")
                if (dspValue == null || dspValue.isEmpty()) {
                    // The default here is twelve entries of 8.
                    val defaultArray = byteArrayOf(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8)
                    dspValue = defaultArray
                }

                // Follows the same store-then-send pattern as sound gain; OtherRequestHandler's
                // dsp_eq_value branch does the same with index and value read as two separate
                // Bundle ints.
                if (dspValue.size > index) {
                    dspValue[index] = value.toByte()
                    mDataManager.setByteArray(
                        "data.set.audio.dsp_eq_value",
                        dspValue,
                        DataManager.FLAG_FORCE_NOTIFY,
                        DataManager.VALUE_REASON_CLIENT
                    )
                    mAudioSetSender.setDspEqValue(index, value)
                }
            }
            "request.video_arm_request.exit_back_view" -> {
                EventHub.sendEvent(EventCode.EVENT_REQUEST_EXIT_BACK_VIEW)
            }
            "request.video_arm_request.exit_front_view" -> {
                EventHub.sendEvent(EventCode.EVENT_REQUEST_EXIT_FRONT_VIEW)
            }
            "request.video_arm_request.switch_video_channel" -> {
                mVideoSender.requestSwitchVideoChannel(argInt)
            }
            "request.video_arm_request.dvd_start_update" -> {
                Log.i(TAG, "onClientRequest:   dvd_update_start")
                mDvdSender.sendDvdUpdateStart()
            }
            "request.tv.request.exit_search" -> {
                mTvSender.exitTvSearch()
            }
            "request.main.voice_action" -> {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true)
            }
            else -> {
                // Any key not listed above is forwarded unchanged, with its nested bundle, to the
                // callback manager.
                CarServiceMain.getCallbackManager().callbackClientRequest(key, argInt, data)
            }
        }
        return 0
    }
}
