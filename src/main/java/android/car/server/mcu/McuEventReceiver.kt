/*
 * Turns event hub events into MCU commands, all sent through one command sender object that is
 * cast to each sender interface it must implement. onEvent dispatches on the event code and then
 * passes every event to the base receiver. On the first MCU connection it pushes the protocol
 * version, Bluetooth routing, language, time format and disabled modes. When the MCU reports data
 * init, it runs a full settings sync between init-state flags on McuCore and the data-state
 * sender. The keys of mDefaultDataMap decide which settings are synced, and its Int values serve
 * as fallbacks for DataManager reads.
 */
package android.car.server.mcu

import android.car.define.DeviceDefine
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.define.McuMode
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventReceiver
import android.car.server.main.Global
import android.car.server.main.GlobalValue
import android.car.server.mcu.sender.AudioSetSender
import android.car.server.mcu.sender.BtSender
import android.car.server.mcu.sender.Car3gSender
import android.car.server.mcu.sender.DataStateSender
import android.car.server.mcu.sender.FactorySender
import android.car.server.mcu.sender.FrontBackViewSender
import android.car.server.mcu.sender.GpsSender
import android.car.server.mcu.sender.KeySender
import android.car.server.mcu.sender.MachineStateSender
import android.car.server.mcu.sender.MainFlagSender
import android.car.server.mcu.sender.SysMainSender
import android.car.server.mcu.sender.SysSetSender
import android.car.server.mcu.sender.TimeSender
import android.car.server.mcu.sender.VolumeSender
import android.car.utils.NumberUtils
import android.os.SystemProperties
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import java.util.Calendar
import java.util.Locale

/**
 * 事件接收器
 */
class McuEventReceiver(
    private val mMcuCore: McuCore,
    private val mCmdSender: AbstractMcuCmdSender) : EventReceiver() {
    /**
     * Each cast runs at construction, so a sender that does not implement all fourteen interfaces
     * makes the constructor throw ClassCastException.
     */
    private val mVolumeSender: VolumeSender = mCmdSender as VolumeSender
    private val mMainFlagSender: MainFlagSender = mCmdSender as MainFlagSender
    private val mMachineStateSender: MachineStateSender = mCmdSender as MachineStateSender
    private val mKeySender: KeySender = mCmdSender as KeySender
    private val mSysMainSender: SysMainSender = mCmdSender as SysMainSender
    private val mTimeSender: TimeSender = mCmdSender as TimeSender
    private val mDataStateSender: DataStateSender = mCmdSender as DataStateSender
    private val mSysSetSender: SysSetSender = mCmdSender as SysSetSender
    private val mAudioSetSender: AudioSetSender = mCmdSender as AudioSetSender
    private val mBtSender: BtSender = mCmdSender as BtSender
    private val mFrontBackViewSender: FrontBackViewSender = mCmdSender as FrontBackViewSender
    private val mFactorySender: FactorySender = mCmdSender as FactorySender
    private val mGpsSender: GpsSender = mCmdSender as GpsSender
    private val mCar3gSender: Car3gSender = mCmdSender as Car3gSender
    /**
     * Holds the time last set for the MCU; onArmTimeChanged compares against it and updates it
     * before sending a new time.
     */
    private val mMainInfo: GlobalValue.MainInfo = GlobalValue.mainInfo
    /**
     * Keys are the settings sent by sendSettingsData and values their defaults; as a HashMap, its
     * iteration order and so the send order are unspecified.
     */
    private val mDefaultDataMap: MutableMap<String, Any> = HashMap()

    /**
     * Runs after the property initializers above, so mDefaultDataMap already exists when it is
     * filled.
     */
    init {
        initDefaultDataMap()
    }

    private fun initDefaultDataMap() {
        val isRkDevice: Boolean = DeviceDefine.isRkDevice()
        mDefaultDataMap["data.set.gps_mix_level"] = 5
        mDefaultDataMap["data.factory.audio.sound_gain"] = 0
        mDefaultDataMap["data.set.audio.subwoofer"] = 8
        mDefaultDataMap["data.set.system.break_warning"] = 1
        mDefaultDataMap["data.set.gps_back_sound"] = 0
        mDefaultDataMap["data.set.gps_sound_mode"] = 0
        mDefaultDataMap["data.set.system.vol_memory_enable"] = 1
        mDefaultDataMap["data.set.system.wheel_info2"] = 0
        mDefaultDataMap["data.set.system.beep"] = 1
        mDefaultDataMap["data.set.system.backcar_mute"] = 0
        mDefaultDataMap["data.set.video.backcar_mirror"] = 0
        mDefaultDataMap["data.set.backcar_enable"] = 1
        mDefaultDataMap["data.set.fmout_value"] = 0
        mDefaultDataMap["data.factory.radio_area"] = 1
        mDefaultDataMap["data.factory.rds_enable"] = 0
        mDefaultDataMap["data.factory.tv_type"] = 0
        mDefaultDataMap["data.factory.coder_type"] = 0
        mDefaultDataMap["data.factory.power_amplifier"] = 0
        mDefaultDataMap["data.factory.delay_backcar"] = 0
        mDefaultDataMap["data.factory.radio_auto_antenna"] = 0
        // The only default that depends on the device: 24 on Rk devices, 48 otherwise.
        mDefaultDataMap["data.factory.tft_vcon"] = if (isRkDevice) 24 else 48
        mDefaultDataMap["data.factory.tft_avdd"] = 0
        mDefaultDataMap["data.factory.panel_study"] = 0
        mDefaultDataMap["data.factory.audio.audio_ic_type"] = 0
        mDefaultDataMap["data.factory.audio.bu37033_eq_band_number"] = 0
        mDefaultDataMap["data.factory.bplus_off_memory"] = 0
        mDefaultDataMap["data.factory.dab_uart_audio_channel"] = 0
        mDefaultDataMap["data.factory.radio_prev_next_func"] = 0
        mDefaultDataMap["data.factory.dvd_mode_arrow_keys_func"] = 0
        mDefaultDataMap["data.factory.radio_rew_ff_func"] = 0
        mDefaultDataMap["data.factory.coder0_func"] = 0
        mDefaultDataMap["data.factory.coder1_func"] = 0
        mDefaultDataMap["data.factory.acc_on_force_enter_source"] = 0
        mDefaultDataMap["data.factory.canbus.canbus_type"] = 0
        mDefaultDataMap["data.factory.canbus.has_right_view"] = 0
        // sendSettingsData handles this key, wheel_info2, panel_study and sound_gain in their own
        // branches, so their values here only put them on the sync list and are never used as
        // fallbacks.
        mDefaultDataMap["data.factory.panel_key_factory_table"] = ByteArray(0)
    }

    override fun onEvent(event: EventHub.Event) {
        // Events with a null code skip dispatch but still reach super.onEvent.
        if (event.what != null) {
            when (event.what) {
                EventCode.EVENT_FIRST_MCU_CONNECTED -> onFirstMcuConnected()
                EventCode.EVENT_VOLUME_CHANGED -> mVolumeSender.setMainVolume(event.arg1)
                EventCode.EVENT_MUTE_CHANGED -> mMainFlagSender.setMute(event.arg1 != 0)
                EventCode.EVENT_SEND_MCU_KEY -> mKeySender.sendKey(event.arg1)
                EventCode.EVENT_SEND_MCU_BEEP -> mKeySender.beep()
                EventCode.EVENT_TO_MCU_ARM_SOUND_STATE -> {
                    // Two flags are packed into arg2 and read via getByteValue at positions 0 and
                    // 1; any nonzero value counts as true.
                    val gpsSound: Boolean = NumberUtils.getByteValue(event.arg2, 0) != 0
                    val ctrlBySystem: Boolean = NumberUtils.getByteValue(event.arg2, 1) != 0
                    mGpsSender.setGpsSoundState(event.arg1, gpsSound, ctrlBySystem)
                }
                EventCode.EVENT_TO_MCU_GPS_SOUND_STATE -> mGpsSender.setGpsSoundStateSingleton(event.arg1 != 0)
                EventCode.EVENT_APPLY_FACTORY_SETTING -> {
                    // True is sent and then false at once, so the MCU sees the factory-set state
                    // raised and then cleared within a single event.
                    mFactorySender.notifyFactorySetState(true)
                    mFactorySender.notifyFactorySetState(false)
                }
                EventCode.EVENT_ARM_TIME_CHANGED -> onArmTimeChanged()
                EventCode.EVENT_LOCALE_CHANGED -> notifyMcuLocaleChanged()
                EventCode.EVENT_3G_PHONE_STATE -> mCar3gSender.setCar3GState(event.arg1 != 0, event.arg2 != 0)
                EventCode.EVENT_TFT_STATE -> mMainFlagSender.setEnableTFT(event.arg1 != 0)
                EventCode.EVENT_REQUEST_EXIT_FRONT_VIEW -> mFrontBackViewSender.requestExitFrontView()
                EventCode.EVENT_REQUEST_EXIT_BACK_VIEW -> mFrontBackViewSender.requestExitBackView()
                EventCode.EVENT_BT_TEL_STATE -> {
                    // BT_STATE_TO_MCU is read once, when the class loads, so this event is dropped
                    // for the life of the process if the property was false.
                    if (BT_STATE_TO_MCU) {
                        mBtSender.setBtTelState(event.arg1 != 0)
                    }
                }
                EventCode.EVENT_MCU_DATA_INIT_STATE -> {
                    // Only a nonzero arg1 starts the sync; zero is ignored.
                    if (event.arg1 != 0) {
                        syncDataToMcu()
                    }
                }
                else -> {}
            }
        }
        super.onEvent(event)
    }

    private fun onFirstMcuConnected() {
        // The protocol version goes out first, ahead of Bluetooth routing, language, time format
        // and disabled modes.
        notifyMcuArmProtocolVersion()
        mBtSender.setBtHfpIsArmOut(BtProxy.isHfpArmOut())
        mBtSender.setBtA2dpIsArmOut(BtProxy.isArmBTM())
        notifyMcuLocaleChanged()
        notifyMcuTimeShowMode()
        notifyMcuDisableMode()
    }

    private fun onArmTimeChanged() {
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based; it is stored zero-based in mMainInfo but sent one-based
        // below, so March is stored as 2 and sent as 3.
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val second = calendar[Calendar.SECOND]
        // Any set bit from 1 to 5 (mask 0x3e) makes the time be stored and sent; a mask of 0x01
        // sends nothing, while 0x04 sends.
        val mask: Int = mMainInfo.timeCompare(year, month, day, hour, minute, second)
        if (DebugConfig.MCU_DEBUG) {
            // Logs the time mMainInfo holds from its last update, before any change made below.
            Log.d(TAG, String.format(
                    Locale.ROOT,
                    "onArmTimeChanged main: %04d-%02d-%02d %02d:%02d:%02d",
                    mMainInfo.mcuYear,
                    mMainInfo.mcuMonth,
                    mMainInfo.mcuDay,
                    mMainInfo.mcuHour,
                    mMainInfo.mcuMinute,
                    mMainInfo.mcuSecond
            ))
            // The month here is still zero-based, one less than the value sent to the MCU.
            Log.d(
                TAG, String.format(
                    Locale.ROOT,
                    "onArmTimeChanged %04d-%02d-%02d %02d:%02d:%02d, mask=0x%x",
                    year,
                    month,
                    day,
                    hour,
                    minute,
                    second,
                    mask
                )
            )
        }
        // Runs even when the time is not resent, so every time-change event refreshes the
        // 12/24-hour mode.
        if (mask and 0x3e != 0) {
            mMainInfo.setTime(year, month, day, hour, minute, second)
            mTimeSender.setDataTime(year, month + 1, day, hour, minute, second)
        }

        // 设置显示时间格式（24小时制）
        notifyMcuTimeShowMode()
    }

    /**
     * 语言变更
     */
    private fun notifyMcuLocaleChanged() {
        val sysLocale = Locale.getDefault()
        // A non-empty persist.sys.locale wins over the JVM default locale; propLocale is parsed in
        // every case but only logged when the property is empty.
        val propLang: String = SystemProperties.get("persist.sys.locale")
        val propLocale = Locale.forLanguageTag(propLang)
        val locale: Locale = if (TextUtils.isEmpty(propLang)) {
            sysLocale
        } else {
            propLocale
        }
        // McuDefine maps the chosen locale to the numeric language id the MCU uses.
        val mcuLanguageId: Int = McuDefine.getMcuLanguageId(locale)
        Log.d(
            TAG,
            "notifyMcuLocaleChanged: sysLocale=$sysLocale, propLocale=$propLocale, usedLocale=$locale, mcuId=$mcuLanguageId"
        )
        mSysSetSender.setLanguage(mcuLanguageId)
    }

    /**
     * 时间显示模式变更
     */
    private fun notifyMcuTimeShowMode() {
        // Reads the user's 12/24-hour setting through Global.context; true means 24-hour.
        val _24Hours: Boolean = DateFormat.is24HourFormat(Global.context)
        mTimeSender.setTimeShowMode(_24Hours)
    }

    /**
     * MCU关闭的模式
     */
    private fun notifyMcuDisableMode() {
        // The property holds a comma-separated list of mode names; when it is empty or unset,
        // nothing at all is sent, not even an empty list.
        val value: String = SystemProperties.get("persist.car.mcu_disabled_mode", "")
        if (!TextUtils.isEmpty(value)) {
            // Names are not trimmed, so a space after a comma stays part of the next name and is
            // passed as is to getModeFromName.
            val nameList = value.split(",")
            val modeList: MutableList<Int> = ArrayList()
            for (name in nameList) {
                val mode: Int = McuMode.getModeFromName(name)
                // getModeFromName returns -1 for unknown names; those are logged and dropped, so
                // with "a,b" where only a is known, a one-element array is sent.
                if (mode != -1) {
                    modeList.add(mode)
                } else {
                    Log.d(TAG, "notifyMcuDisableMode unknown mode name [$name]")
                }
            }
            // Copies the list into the IntArray that notifyMcuDisabledMode takes, logging each
            // mode's name.
            val modes = IntArray(modeList.size)
            for (i in modes.indices) {
                modes[i] = modeList[i]
                Log.d(TAG, "notifyMcuDisableMode " + McuMode.getModeName(modes[i]))
            }
            mSysMainSender.notifyMcuDisabledMode(modes)
        }
    }

    private fun notifyMcuArmProtocolVersion() {
        // The version sent is fixed at 0, 1, 1.
        mMachineStateSender.sendProtocolVersion(0, 1, 1)
    }

    private fun syncDataToMcu() {
        Log.d(TAG, "syncDataToMcu")
        // Both flags are set before any setting is sent and cleared in reverse order after the
        // last one, so the whole batch is framed by the init state.
        mMcuCore.setInitArmDataState(true)
        mDataStateSender.setArmDataInitState(true)
        sendSettingsData()
        mDataStateSender.setArmDataInitState(false)
        mMcuCore.setInitArmDataState(false)
    }

    private fun sendSettingsData() {
        val dm: DataManager = DataManager.instance
        for (k in mDefaultDataMap.keys) {
            // Empty keys are skipped; none of the keys put in the map by initDefaultDataMap is
            // empty.
            if (TextUtils.isEmpty(k)) continue
            when (k) {
                "data.set.system.wheel_info2", "data.factory.panel_study" -> {
                    // Array settings are sent only when DataManager has a stored value; a null
                    // read sends nothing for that key.
                    val intValues = dm.getIntArray(k)
                    if (intValues != null) {
                        McuSettingHelper.setMcuSetting(k, intValues, mCmdSender, dm)
                    }
                }
                "data.factory.panel_key_factory_table" -> {
                    // Unlike the int arrays, this table is always sent, as an empty array when
                    // nothing is stored.
                    val byteValues = dm.getByteArray(k) ?: ByteArray(0)
                    McuSettingHelper.setMcuSetting(k, byteValues, mCmdSender, dm)
                }
                "data.factory.audio.sound_gain" -> {
                    // With no stored gains, nine bytes of 5 are sent; this key goes straight to
                    // AudioSetSender instead of McuSettingHelper.
                    val gainValues: ByteArray = dm.getByteArray(k) ?: byteArrayOf(5, 5, 5, 5, 5, 5, 5, 5, 5)
                    mAudioSetSender.setModeSoundGains(gainValues)
                }
                else -> {
                    // Only Int defaults are sent here, with the stored int or the default, so an
                    // unset gps_mix_level sends 5.
                    val defValue = mDefaultDataMap[k]
                    if (defValue is Int) {
                        McuSettingHelper.setMcuSetting(k, dm.getInt(k, defValue), mCmdSender, dm)
                    }
                }
            }
        }
    }
    companion object {
        const val TAG = "Car-McuEventReceiver"
        /**
         * The property is read once, when the class loads, and defaults to true; later changes
         * take effect only in a new process.
         */
        @JvmField
        val BT_STATE_TO_MCU: Boolean = SystemProperties.getBoolean("persist.car.bt_state_to_mcu", true)
    }
}
