/*
 * Drives three proc nodes (ARM mute, ARM/AUX input select and a panel LED) from car state taken
 * from DataManager keys, EventHub events and Bluetooth ACL broadcasts. Each callback updates
 * cached fields on its own thread and then posts a runnable to a private handler thread, where the
 * node values are recomputed from those fields and written through IO. Volume, sound and power
 * requests first remove any pending copy of the same runnable, so a burst of changes ends in one
 * write. onCreate must run before any callback can arrive, because it creates the handler and
 * seeds the cache; onDestroy unregisters every source and quits the looper.
 */
package android.car.server.custom

import android.bluetooth.BluetoothDevice
import android.car.app.AppDefine
import android.car.server.CarServiceMain
import android.car.server.R
import android.car.server.ServerBean
import android.car.server.app.AppManager
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.main.Global
import android.car.server.main.GlobalValue
import android.car.server.utils.HandlerThreadHelper
import android.car.system_patch.StatusBarManagerWrapper
import android.car.utils.FileUtils
import android.car.utils.NumberUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.SystemProperties
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.io.PrintWriter
import kotlin.jvm.JvmStatic

/**
 * Singleton reached through get(); the private constructor only logs, and all setup waits for
 * onCreate.
 */
class HaoqidaManager private constructor() : ServerBean {

    private lateinit var mMainInfo: GlobalValue.MainInfo
    private lateinit var mWorkHandler: Handler

    private lateinit var mAppManager: AppManager
    private var mAccState: GlobalValue.MainInfo.State? = null
    private var mPowerState: GlobalValue.MainInfo.State? = null
    private var mVolume: Int = 0
    private var mGpsSoundOn: Boolean = false
    private var mThirdSoundOn: Boolean = false
    private var mFmOutOn: Boolean = false
    private var mCurrSource: Int = 0

    private lateinit var mBluetoothReceiver: BluetoothMonitorReceiver
    /**
     * Holds device addresses rather than a counter, so a repeated connect for one device is
     * counted once and a disconnect for an unknown address changes nothing.
     */
    private val mConnectedBtDevices = mutableSetOf<String>()

    init {
        Log.d(TAG, "Constructor...")
    }

    override fun onCreate() {

        Log.d(TAG, "onCreate...")

        // Every node write happens on this thread, so the runnables below never overlap with each
        // other.
        val ht = HandlerThreadHelper.makeHandlerThread("hqd_manager")
        ht.start()
        mWorkHandler = Handler(ht.looper)

        // Snapshot of the current state, taken before the listeners are registered, so the first
        // recomputation already has values to work with.
        mMainInfo = GlobalValue.mainInfo
        mAppManager = CarServiceMain.Companion.getAppManager()
        mAccState = mMainInfo.accState
        mPowerState = mMainInfo.powerState
        mVolume = mMainInfo.mainVol
        mCurrSource = mAppManager.getCurrentSource()
        val gpsSoundCount = mMainInfo.gpsSoundCount
        mGpsSoundOn = gpsSoundCount > 0
        val normalSoundCount = mMainInfo.normalSoundCount
        mThirdSoundOn = normalSoundCount > 0
        // The stored fmout value defaults to 0 when it is absent, which getFmOutOn reads as off.
        mFmOutOn = getFmOutOn(DataManager.instance.getInt("data.set.fmout_value", 0))

        mBluetoothReceiver = BluetoothMonitorReceiver()
        val filter = IntentFilter()
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED") // 设备被连接
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED") // 设备会话结束
        val context = Global.context
        context.registerReceiver(mBluetoothReceiver, filter) // 注册广播

        EventHub.registerEventListener(mEventListener)
        DataManager.instance.addDataObserver("hqd_manager", mDataObserver, sDataFilter)

        // Pushes the seeded state to the nodes once at startup, since no change callback fires for
        // values that already hold.
        updateVolumeState()
        updateSoundState()
        updatePowerState()
        updateFmOutIcon()
    }

    override fun onDestroy() {

        Log.d(TAG, "onDestroy...")

        EventHub.unregisterEventListener(mEventListener)
        DataManager.instance.removeDataObserver(mDataObserver)
        val context = Global.context
        context.unregisterReceiver(mBluetoothReceiver)
        // Drops queued runnables before quitting, so no node write runs after teardown.
        mWorkHandler.removeCallbacksAndMessages(null)
        mWorkHandler.looper.quit()
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter?, args: Array<String>?) {
    }

    private val mDataObserver = object : DataManager.IDataObserver {
        override fun onDataChange(key: String, data: Any?, reason: String?, flags: Int) {
            // Non-Int data is treated as 0; for the volume key the data is not read at all, and
            // the cached level is used instead.
            val intData = if (data is Int) data else 0
            when (key) {
                State.MAIN_ACC -> onAccState(intData)
                State.MAIN_POWER -> onPowerState(intData)
                State.MAIN_VOL -> updateVolumeState()
                State.APP_CUR_SOURCE -> onSourceChanged(intData)
                "data.set.fmout_value" -> onFmOutValueChanged(intData)
                else -> {}
            }
        }
    }

    private val mEventListener = object : EventHub.EventListener {
        override fun onEvent(event: EventHub.Event) {
            // Events without a code are ignored.
            val code = event.what ?: return

            when(code) {
                EventCode.EVENT_VOLUME_CHANGED,
                EventCode.EVENT_MCU_VOLUME_CHANGED -> {
                    onVolumeChanged(event.arg1)
                }

                EventCode.EVENT_ARM_SOUND_STATE_CHANGED -> onArmSoundStateChanged(event.arg1, event.arg2)

                // On the first power-on the fmout value is reset to 0, which the data observer
                // sees as a change of the fmout key.
                EventCode.EVENT_MCU_FIRST_POWER_ON -> DataManager.instance.setInt("data.set.fmout_value", 0, 0, "first_power_on")

                EventCode.EVENT_SYSTEM_USER_UNLOCKED -> {
                    Log.d(TAG, "onEvent: EVENT_SYSTEM_USER_UNLOCKED")
                    // Re-applies the status bar icon once the user is unlocked, as the earlier
                    // post from onCreate may have run too early to take effect.
                    updateFmOutIcon()
                }

                else -> {}
            }
        }
    }

    /**
     * A null device or address skips the set update, but the sound state is still recomputed.
     */
    inner class BluetoothMonitorReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                // Bluetooth counts as connected while any device is still connected.
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address?.let { mConnectedBtDevices.add(it) }
                    updateSoundState()
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address?.let { mConnectedBtDevices.remove(it) }
                    updateSoundState()
                }
            }
        }
    }

    /**
     * FM out counts as on when the high short of the stored value, as returned by
     * NumberUtils.getHighShort, is nonzero; the low part is ignored.
     */
    private fun getFmOutOn(fmoutValue: Int): Boolean {
        val value = NumberUtils.getHighShort(fmoutValue).toInt()
        return value != 0
    }

    /**
     * Only a real change of level triggers a mute recomputation; the runnable logs the level but
     * the mute decision does not depend on it.
     */
    private fun onVolumeChanged(volume: Int) {
        if (mVolume != volume) {
            mVolume = volume
            updateVolumeState()
        }
    }

    private fun updateVolumeState() {
        mWorkHandler.removeCallbacks(mHandleVolumeChanged)
        mWorkHandler.post(mHandleVolumeChanged)
    }

    /**
     * Only the counts being zero or nonzero matters, so a change from 1 to 3 active streams causes
     * no work.
     */
    private fun onArmSoundStateChanged(normalSoundCount: Int, gpsSoundCount: Int) {
        val isGpsOn = gpsSoundCount > 0
        val isNormalOn = normalSoundCount > 0

        if (mGpsSoundOn != isGpsOn || mThirdSoundOn != isNormalOn) {
            mGpsSoundOn = isGpsOn
            mThirdSoundOn = isNormalOn

            updateSoundState()
        }
    }

    private fun onSourceChanged(source: Int) {
        if (source != mCurrSource) {
            mCurrSource = source
            updateSoundState()
        }
    }

    /**
     * Raw ints are mapped through State.fromInt, and an unchanged state is ignored.
     */
    private fun onAccState(stateValue: Int) {
        val newState = GlobalValue.MainInfo.State.fromInt(stateValue)
        if (mAccState != newState) {
            mAccState = newState
            updateSoundState()
        }
    }

    /**
     * Power feeds both the input selection and the LED, so both are rescheduled.
     */
    private fun onPowerState(stateValue: Int) {
        val newState = GlobalValue.MainInfo.State.fromInt(stateValue)
        if (mPowerState != newState) {
            mPowerState = newState
            updateSoundState()
            updatePowerState()
        }
    }

    /**
     * FM out affects the mute decision and the icon, so both are refreshed, but only when the
     * on/off result flips.
     */
    private fun onFmOutValueChanged(value: Int) {
        val fmOutOn = getFmOutOn(value)
        if (mFmOutOn != fmOutOn) {
            mFmOutOn = fmOutOn
            updateVolumeState()
            updateFmOutIcon()
        }
    }

    /**
     * Unlike the other update methods, this does not remove a pending copy first, so each call
     * queues its own icon update.
     */
    private fun updateFmOutIcon() {
        mWorkHandler.post(mHandleUpdateFmOutIcon)
    }

    private val mHandleUpdateFmOutIcon = Runnable {
        val context = Global.context
        try {
            if (mFmOutOn) {
                // The icon is set only when turning on; turning off just hides the existing slot.
                StatusBarManagerWrapper.setIcon(context, "mute", R.drawable.fm_out_icon, 0, "fmout")
            }
            Log.d(TAG, "mHandleUpdateFmOutIcon: mFmOutOn=$mFmOutOn")
            StatusBarManagerWrapper.setIconVisibility(context, "mute", mFmOutOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updatePowerState() {
        mWorkHandler.removeCallbacks(mHandlePowerStateChanged)
        mWorkHandler.post(mHandlePowerStateChanged)
    }

    private val mHandlePowerStateChanged = Runnable {
        // The LED is lit when the power state's toBoolean() is false and dark when it is true.
        val isBoardLightOn = !mPowerState!!.toBoolean()
        IO.setPanelLedOn(isBoardLightOn)
    }

    private fun updateSoundState() {
        mWorkHandler.removeCallbacks(mHandleSoundStateChanged)
        mWorkHandler.post(mHandleSoundStateChanged)
    }

    private val mHandleSoundStateChanged = Runnable {
        // ARM mode means any source other than AUX.
        val isArmMode = mCurrSource != AppDefine.APP_ID_AUX
        val isThirdSoundOn = mThirdSoundOn
        val isGpsSoundOn = mGpsSoundOn
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "mHandleSoundStateChanged: mCurSource=$mCurrSource," +
                " isArmMode=$isArmMode, isThirdSoundOn=$isThirdSoundOn, isGpsSoundOn=$isGpsSoundOn");

        // 是 Arm 模式或着非 Arm 模式 但有第三方声音时，切成 Arm
        val isNeedSwitch2Arm = isArmMode || isThirdSoundOn || isGpsSoundOn
        // ARM is selected unless the source is AUX and neither third-party nor GPS sound is
        // active; for example, AUX with one GPS stream still switches to ARM.
        IO.setArmOrAux(isNeedSwitch2Arm)

        // The mute decision depends on the same fields, so it is recomputed after every source
        // switch.
        updateVolumeState()
    }

    /**
     * The level is clamped to the table's 41 entries before lookup; level 5 gives 255 - 12 = 243,
     * level 100 clamps to index 40 and gives 255 - 248 = 7, and level -3 gives 255.
     */
    private fun volumeLevelToActual(volume: Int): Int {
        val index = volume.coerceIn(0, VOLUME_TABLE.lastIndex)
        return 255 - VOLUME_TABLE[index]
    }

    private val mHandleVolumeChanged = Runnable {
        val isArmMode = mCurrSource != AppDefine.APP_ID_AUX
        val isThirdSoundOn = mThirdSoundOn
        val isGpsSoundOn = mGpsSoundOn
        // Example: source not AUX and no third-party or GPS stream gives armMute true, so the
        // output is muted.
        val armMute = isArmMode && !isThirdSoundOn && !isGpsSoundOn // 在Arm模式下，并且没有第三方声音播放，可以静音
        // Muted unless both power and ACC report true through toBoolean().
        val powerMute = !(mPowerState!!.toBoolean() && mAccState!!.toBoolean()) // 未通电或未上Acc
        val fmOutMute = mFmOutOn
        // Any connected Bluetooth device mutes the ARM output.
        val isBtConnect = mConnectedBtDevices.isNotEmpty()

        val volume = mVolume
        mMainInfo.isMute
        // Any single reason mutes; for example, AUX source with power and ACC on, FM out off and
        // no Bluetooth device leaves the output unmuted.
        val actualMute = armMute || powerMute || fmOutMute || isBtConnect

        if (DebugConfig.AUDIO_DEBUG) {
            Log.d(TAG, "mHandleVolumeChanged: isArmMode=$isArmMode, isThirdSoundOn=$isThirdSoundOn, isGpsSoundOn=$isGpsSoundOn, armMute=$armMute," +
                " mPowerState=$mPowerState, mAccState=$mAccState, powerMute=$powerMute," +
                " fmOutMute=$fmOutMute, volume=$volume, actualMute=$actualMute, isBtConnect=$isBtConnect")
        }

        IO.setArmMute(actualMute)
    }

    /**
     * Each setter writes one character to its node; an IOException is printed and dropped, with no
     * retry, so the node keeps its previous value.
     */
    object IO {
        fun setArmMute(mute: Boolean) {
            try {
                FileUtils.stringToFile(NODE_ARM_MUTE, if (mute) "1" else "0")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * The encoding is inverted here: "0" selects ARM and "1" selects AUX.
         */
        fun setArmOrAux(arm: Boolean) {
            try {
                FileUtils.stringToFile(NODE_ARM_AUX_SEL, if (arm) "0" else "1")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        fun setPanelLedOn(on: Boolean) {
            try {
                FileUtils.stringToFile(NODE_BOARD_LED, if (on) "1" else "0")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keys matched in the data observer; any key in the filter without a matching branch is
     * ignored there.
     */
    private object State {
        const val MAIN_ACC = "state.main.acc"
        const val MAIN_POWER = "state.main.power"
        const val MAIN_VOL = "state.main.mute"
        const val APP_CUR_SOURCE = "state.app.cur_source"
        const val SYSTEM_BACKCAR_MUTE = "data.set.system.backcar_mute"
    }

    companion object {

        private const val TAG = "Car-HaoqidaManager"

        /**
         * Read once when the companion initializes, so the property must already be set at that
         * point.
         */
        private val ENABLE_HQD_HEADREST = SystemProperties.getBoolean("car.enable_hqd_headrest", false)
        private val NODE_ARM_MUTE = File("/proc/ziqi/arm_mute")
        private val NODE_BOARD_LED = File("/proc/ziqi/board_led")
        private val NODE_ARM_AUX_SEL = File("/proc/ziqi/arm_aux_sel")
        /**
         * Checked once at companion initialization; nodes that appear later are not seen by
         * isEnable.
         */
        private val HAS_HQD_NODE = NODE_ARM_MUTE.exists() && NODE_BOARD_LED.exists() && NODE_ARM_AUX_SEL.exists()

        private val sInstance by lazy { HaoqidaManager() }

        /**
         * Limits which DataManager keys reach mDataObserver.
         */
        private val sDataFilter = arrayOf(
            State.MAIN_ACC, State.MAIN_POWER, State.MAIN_VOL, State.APP_CUR_SOURCE,
            State.SYSTEM_BACKCAR_MUTE,
            "data.set.fmout_value"
        )

        // 音量等级对应的值，实际输出为 255 减去该值
        private val VOLUME_TABLE = intArrayOf(0, 2, 4, 6, 8, 12, 16, 20, 28, 36, 44, 52, 60, 68, 76, 84, 92, 100, 108, 116, 124, 132, 140, 148, 156, 164, 172, 180, 188, 196, 204, 212, 220, 228, 236, 238, 240, 242, 244, 246, 248)

        /**
         * Enabled only when the system property is true and all three nodes existed when the
         * companion initialized.
         */
        @JvmStatic
        val isEnable: Boolean
            get() = ENABLE_HQD_HEADREST && HAS_HQD_NODE

        @JvmStatic
        fun get(): HaoqidaManager = sInstance
    }
}
