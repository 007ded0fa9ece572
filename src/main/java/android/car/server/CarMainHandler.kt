/*
 * Coordinates the car service's main side: it applies stored settings to hardware, properties and
 * broadcasts, and drives the startup handshake with the MCU. Data changes reach the observer,
 * which passes client-flagged ones to McuSettingHelper and every change to the id3 helper, then
 * dispatches by key in setArmSetting. EventHub events reach the receiver, which routes them to
 * boot, property, touch, mic and reset handlers. Handler H runs on the main misc looper and owns
 * the timed work. It polls until the MCU read thread is ready, sends armOk, then resends it every
 * 2000 ms until the MCU reports init. onCreate must run before any of this, since it fills the
 * lateinit MCU sender and app manager and only then registers the callbacks.
 */
package android.car.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.car.base.CarDataManager
import android.car.define.DeviceDefine
import android.car.define.McuKeyDefine
import android.car.define.PropDefine
import android.car.hw.PanelColorManager
import android.car.server.app.AppManager
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.custom.KyPatch
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventReceiver
import android.car.server.eventhub.EventSender
import android.car.server.hw.FmOutHelper
import android.car.server.hw.GpioHelper
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.mcu.AbstractMcuCmdSender
import android.car.server.mcu.McuSettingHelper
import android.car.server.mcu.ProtocolVersion
import android.car.server.power.CarPowerManager
import android.car.server.thread.ThreadFactory
import android.car.server.utils.NaviSoundConfig
import android.car.server.utils.SystemHelper
import android.car.server.utils.TvOutHelper
import android.car.utils.FileUtils
import android.car.utils.NetworkUtils
import android.car.utils.NumberUtils
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * The constructor only builds the handler, event receiver and data observer; nothing is registered
 * until onCreate, so no callback can reach the lateinit fields before they are assigned.
 */
class CarMainHandler(context: Context) : ServerBean {

    private val mContext: Context
    private val mDataManager: DataManager
    private val mMainInfo: GlobalValue.MainInfo
    private val mHandler: Handler
    /**
     * Assigned in onCreate; the public methods sendMcuKey and checkAndStartInitMcu throw
     * UninitializedPropertyAccessException if called before then.
     */
    private lateinit var mMcuCmdSender: AbstractMcuCmdSender
    private lateinit var mAppManager: AppManager
    private val mEventReceiver: EventReceiver
    private val mDataObserver: DataManager.IDataObserver
    /**
     * True only while syncArmConfig replays stored values, so observer callbacks fired by that
     * replay skip setArmSetting; the MCU and id3 forwarding in the observer still run.
     */
    private var mInSyncArmConfig = false

    // on API 28+ the first-boot broadcast is deferred until the user is unlocked
    private var mNeedSendFirstBoot = false

    init {
        mContext = context
        mDataManager = DataManager.instance
        mMainInfo = GlobalValue.mainInfo
        // Every message and runnable posted through mHandler runs on the main misc looper thread,
        // not on the thread that posted it.
        mHandler = H(ThreadFactory.getMainMisc().looper)
        mEventReceiver = object : EventReceiver() {
            override fun onEvent(event: EventHub.Event) {
                when (event.what) {
                    EventCode.EVENT_BOOT_COMPLETED -> onSystemBootCompleted()
                    EventCode.EVENT_SYSTEM_PROP_CHANGED -> {
                        val obj = event.obj
                        // The payload must be a String array with at least two items, key first
                        // and value second; any other shape is dropped without logging.
                        if (obj is Array<*> && obj.size >= 2 && obj.isArrayOf<String>()) {
                            onSystemPropChanged(obj[0] as String?, obj[1] as String?)
                        }
                    }
                    EventCode.EVENT_SYSTEM_USER_UNLOCKED -> onSystemUserUnlocked()
                    EventCode.EVENT_TEST_CMD -> CarServiceMain.getTestCmd().onTestCmd(event.obj as String)
                    EventCode.EVENT_MULTI_TOUCH_COUNT -> onMultiCount(event.arg1)
                    EventCode.EVENT_BT_TEL_STATE -> refreshMicConfigState(false)
                    EventCode.EVENT_TAKE_SCREEN_SHOT -> CarServiceMain.getScreenshotHelper().takeScreenshot()
                    EventCode.EVENT_NOTIFY_MCU_ARM_STATE -> {
                        val state = event.arg1
                        // The MCU is told the state before the local reset runs, so the reset
                        // happens after the notification is queued.
                        mMcuCmdSender.notifyMcuArmState(state)
                        // state 3 requests an arm factory reset
                        if (state == 3) {
                            onArmFactoryReset()
                        }
                    }
                    EventCode.EVENT_FIRST_MCU_CONNECTED -> CarServiceMain.getMcuCore().id3Helper.onMcuConnected()
                    else -> {}
                }
                // Forwarded to the base receiver for every event, handled or not.
                super.onEvent(event)
            }
        }
        mDataObserver = object : DataManager.IDataObserver {
            override fun onDataChange(key: String, value: Any?, reason: String?, flag: Int) {
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "onDataChange key=$key, value=$value, reason=$reason")
                }
                // Only changes whose flag carries the from-client bit are written to the MCU;
                // changes with other flags are not sent back to it.
                if (DataManager.flagHasFromClient(flag)) {
                    McuSettingHelper.setMcuSetting(key, value, mMcuCmdSender, mDataManager)
                }
                // The id3 helper sees every change, whatever the flag or the sync state.
                CarServiceMain.getMcuCore().id3Helper.onDataChanged(key, value)

                if (!mInSyncArmConfig) {
                    setArmSetting(key, value, reason)
                } else {
                    Log.w(TAG, "onDataChange mInSyncArmConfig, ignore for key=$key")
                }
            }
        }
        Log.e(TAG, "Constructor...")
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        mMcuCmdSender = CarServiceMain.getMcuCore().cmdSender
        mAppManager = CarServiceMain.getAppManager()

        // Registered before the event listener. From here on, data changes reach setArmSetting
        // through mDataObserver.
        mDataManager.addDataObserver("CarMainHandler", mDataObserver, null,

                1)
        EventHub.registerEventListener(mEventReceiver)

        Log.i(TAG, "onCreate: FIRST_BOOT=" + MainConfig.FIRST_BOOT)
        // first boot
        if (MainConfig.FIRST_BOOT) {
            // Below API 28 the broadcast goes out at once; otherwise it waits for
            // EVENT_SYSTEM_USER_UNLOCKED.
            if (Build.VERSION.SDK_INT < 28) {
                broadcastFirstBoot()
            } else {
                mNeedSendFirstBoot = true
            }
        }
        KyPatch.patch()

        onBtTypeChanged()

        // Marked ready before the MCU init check starts, so it is already set when the handshake
        // begins.
        mMainInfo.isMainHandlerReady = true

        // maybe the mcu was started before main_handler init, then we need to
        // check the mcu_init
        checkAndStartInitMcu(false)
        // Passing true forces the GPIO mic lines to be written even when the cached state already
        // matches.
        refreshMicConfigState(true)

        // init arm config
        syncArmConfig()
        // Runs last, after settings are replayed; its failures are swallowed inside setPermission.
        createThirdFactoryDir()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
        // Unregistering stops new callbacks, but messages already queued on mHandler stay queued.
        mDataManager.removeDataObserver(mDataObserver)
        EventHub.unregisterEventListener(mEventReceiver)
    }

    /**
     * Applies one setting to the ARM side. A non-Int value turns into intValue 0 and a non-String
     * value into strValue "". For example, a String sent for a backcar key still writes 0 to the
     * boot config, while the tvout keys check value is Int and skip it. Unknown keys fall through
     * with no effect.
     */
    private fun setArmSetting(key: String, value: Any?, reason: String?) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "setArmSetting key=$key, value=$value, reason=$reason")
        }
        var intValue = 0
        if (value is Int) {
            intValue = value
        }
        val strValue = if (value is String) value else ""
        when (key) {
            "data.set.gps_sound_mode" -> {
                // The current back-sound setting is kept and only the mode changes; the event
                // fires only when setGpsSoundConfig returns true.
                if (mMainInfo.setGpsSoundConfig(mMainInfo.gpsBackSound, intValue)) {
                    EventHub.sendEvent(EventCode.EVENT_GPS_SOUND_MODE_CHANGED, mMainInfo.gpsSoundMode, 0)
                }
            }
            "data.set.system.loud" -> {
                // Skipped when no source is active or when the change was tagged with the MCU-init
                // reason, so only live edits are broadcast.
                if (!mAppManager.currentSourceIsNone() && reason != DataManager.VALUE_REASON_MCU_INIT) {
                    val intent = Intent("android.car.action.LOUD_SETTING_CHANGED")
                    intent.putExtra(key, intValue)
                    SystemHelper.sendBroadcast(mContext, intent)
                }
            }
            "data.set.audio.eq" -> {
                if (!mAppManager.currentSourceIsNone() && reason != DataManager.VALUE_REASON_MCU_INIT) {
                    val intent = Intent("android.car.action.EQ_SETTING_CHANGED")
                    intent.putExtra(key, intValue)
                    SystemHelper.sendBroadcast(mContext, intent)
                }
            }
            "data.set.tvout_x_offset" -> {
                if (value is Int) {
                    TvOutHelper.setXOffset(value)
                }
            }
            "data.set.tvout_y_offset" -> {
                if (value is Int) {
                    TvOutHelper.setYOffset(value)
                }
            }
            "data.set.tvout_x_scale" -> {
                if (value is Int) {
                    TvOutHelper.setXScale(value)
                }
            }
            "data.set.tvout_y_scale" -> {
                if (value is Int) {
                    TvOutHelper.setYScale(value)
                }
            }
            "data.set.video.backcar_mirror" -> SystemHelper.setByteBootConfig("data.set.video.backcar_mirror", intValue)
            "data.set.video.backcar_bri" -> SystemHelper.setByteBootConfig("data.set.video.backcar_bri", intValue)
            "data.set.video.backcar_con" -> SystemHelper.setByteBootConfig("data.set.video.backcar_con", intValue)
            "data.set.video.backcar_sat" -> SystemHelper.setByteBootConfig("data.set.video.backcar_sat", intValue)
            "data.set.video.backcar_sys" -> SystemHelper.setByteBootConfig("data.set.video.backcar_sys", intValue)
            "info.video.dvd_version" -> SystemProperties.set("car.dvd_version", strValue)
            "info.set.mcu_version" -> SystemProperties.set("car.mcu_version", strValue)
            "data.set.gps_mix_level" -> NaviSoundConfig.setNaviMixLevel(intValue)
            "data.factory.brake_skip_third_video" -> syncBrakeSkipThirdVideo()
            "info.video.servo_version" -> SystemProperties.set("car.servo_version", strValue)
            "state.main.brake" -> {
                // Sent sticky so receivers that register later still get the last brake state; the
                // skip-video property is then recomputed from the stored values.
                Log.d(TAG, "sendBroadCast brakeState=$intValue")
                val intent = Intent("android.car.action.BRAKE_STATE")
                intent.putExtra(key, intValue)
                SystemHelper.sendStickyBroadcast(mContext, intent)
                syncBrakeSkipThirdVideo()
            }
            "data.factory.touch_key_cfg" -> EventHub.sendEvent(EventCode.EVENT_LOAD_TOUCH_KEY_CONFIG)
            "data.factory.panel_color_cfg" -> {
                try {
                    // Parse errors from a malformed config are caught here, so a bad string cannot
                    // abort the observer callback.
                    onPanelColorConfigChanged(strValue)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "data.factory.panel_color_type" -> {
                try {
                    PanelColorManager.getInstance().setPanelType(intValue)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "data.factory.panel_color_power_mode" -> {
                try {
                    PanelColorManager.getInstance().setPowerMode(intValue)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "data.factory.ext_mic_io_cfg" -> refreshMicConfigState(false)
            "data.factory.audio.audio_ic_type" -> mMainInfo.audioIcType = intValue
            "data.set.fmout_value" -> if (value is Int) {
                // The packed int splits into two halves: a nonzero high short enables FM out, and
                // the low short is the channel index. The channel is set before enabling.
                val enable = NumberUtils.getHighShort(intValue) != 0
                val fmOutIndex = NumberUtils.getLowShort(intValue)
                FmOutHelper.get().setChannel(fmOutIndex)
                FmOutHelper.get().setEnable(enable)
            }
            "data.factory.mtk_switch_2g" -> {
                // A nonzero value passes network type 2 and zero passes 0, both with 1000. The
                // call is posted so it runs on the handler thread rather than inside the data
                // callback.
                val onlyWCDMA = intValue != 0
                mHandler.post(object : Runnable {
                    override fun run() {
                        if (onlyWCDMA) {
                            NetworkUtils.setPreferredNetworkType(mContext,
                                    2, 1000)
                        } else {

                            NetworkUtils.setPreferredNetworkType(mContext,
                                    0, 1000)
                        }
                    }
                })
            }
        }
    }

    /**
     * Reads both values from DataManager, so the result is the same whether a brake change or a
     * flag change triggered it. For example, brake 0 with the flag unset (default true) gives "1",
     * while brake 1 gives "0" whatever the flag is.
     */
    private fun syncBrakeSkipThirdVideo() {
        val brake = mDataManager.getInt("state.main.brake", 0)
        val on = brake == 0
        val skipThirdVideo = mDataManager.getBoolean("data.factory.brake_skip_third_video", true)
        SystemProperties.set("sys.skip.video", if (on && skipThirdVideo) "1" else "0")
    }

    /**
     * Parses "gamma,r,g,b". Items past the fourth are ignored, missing ones stay 0, and a
     * non-number throws NumberFormatException to the caller. For example, "2,255,128,0" gives
     * gamma 2 and color makeIntByByte(0, 255, 128, 0). A null or empty config does nothing, not
     * even the service restart.
     */
    private fun onPanelColorConfigChanged(config: String?) {
        var gamma = 0
        var r = 0
        var g = 0
        var b = 0
        if (!TextUtils.isEmpty(config)) {
            // Non-null here because TextUtils.isEmpty returns true for null.
            val parts = config!!.split(Regex(","))
            for (i in parts.indices) {
                if (i > 3) {
                    break
                }
                when (i) {
                    0 -> gamma = Integer.parseInt(parts[i])
                    1 -> r = Integer.parseInt(parts[i])
                    2 -> g = Integer.parseInt(parts[i])
                    3 -> b = Integer.parseInt(parts[i])
                }
            }
            // When the service check fails, the config is not applied; only the restart is
            // scheduled, and nothing here reapplies the values afterwards.
            if (PanelColorManager.getInstance().checkService()) {
                PanelColorManager.getInstance().setConfig(gamma,
                        NumberUtils.makeIntByByte(0, r, g, b))
            } else {
                // panel_color service not available, restart it
                mHandler.postDelayed({ SystemHelper.restartInitService("panel_color") }, 500)
            }
        }
    }

    /**
     * Replays stored values into setArmSetting in list order with reason "init", reading each with
     * its default (0 unless given). The flag keeps observer callbacks raised during the replay
     * from applying settings a second time. An exception stops the remaining items, and finally
     * always clears the flag.
     */
    private fun syncArmConfig() {
        Log.d(TAG, "syncArmConfig...")
        val initConfig = InitConfig()
        val armConfigList = arrayOf<String>(
                "data.set.video.backcar_mirror",
                "data.set.video.backcar_sys",
                "data.set.video.backcar_bri",
                "data.set.video.backcar_con",
                "data.set.video.backcar_sat",
                "data.set.gps_sound_mode",
                "data.factory.canbus.canbus_type",
                "data.factory.audio.audio_ic_type",
                "data.factory.panel_color_type",
                "data.factory.panel_color_power_mode",
                "data.set.tvout_x_offset",
                "data.set.tvout_y_offset",
                "data.set.tvout_x_scale",
                "data.set.tvout_y_scale",
                "data.set.fmout_value"
        )
        for (key in armConfigList) {
            // putInt with no value stores default 0.
            initConfig.putInt(key)
        }
        // On other devices this key is left out of the replay, so the network type is applied only
        // when the value changes later.
        if (DeviceDefine.isDeviceMtk8321()) {
            // for mtk 2/3/4g switch
            initConfig.putInt("data.factory.mtk_switch_2g", 0)
        }
        initConfig.putInt("data.set.gps_mix_level", 5)
        initConfig.putString("data.factory.panel_color_cfg", "")
        try {
            mInSyncArmConfig = true
            for (item in initConfig.list) {
                val key = item.key
                // Only INT and STRING items are applied; the cast to the default's type matches
                // the type put() stored with it.
                if (item.type === CarDataManager.DataType.INT) {
                    val def = item.value as Int
                    val value = mDataManager.getInt(key, def)
                    setArmSetting(key, value, "init")
                } else if (item.type === CarDataManager.DataType.STRING) {
                    val def = item.value as String
                    val value = mDataManager.getString(key, def)
                    setArmSetting(key, value, "init")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mInSyncArmConfig = false
        }
    }

    /**
     * Starts the auth service first, then checks the protocol, which may post a warning
     * notification.
     */
    private fun onSystemBootCompleted() {
        Log.e(TAG, "Recv BOOT_COMPLETED...")
        startAuthService()
        checkMcuProtocolVersion()
    }

    private fun onSystemUserUnlocked() {
        // The flag is cleared after sending, so later unlock events send nothing.
        if (mNeedSendFirstBoot) {
            broadcastFirstBoot()
            mNeedSendFirstBoot = false
        }
    }

    /**
     * If the MCU read thread is not ready, this retries through MSG_MAIN_CHECK_INIT_MCU every 200
     * ms until it is. Each call posts its own message.
     */
    fun checkAndStartInitMcu(sleepWakeUp: Boolean) {
        if (mMainInfo.isMcuReadThreadReady) {
            startInitMcu(sleepWakeUp)
        } else {
            delayCheckInitMcu(sleepWakeUp)
        }
    }

    private fun delayCheckInitMcu(isSleepWakeUp: Boolean) {
        // The boolean travels in arg1 as 1 or 0, and H converts it back.
        val msg = mHandler.obtainMessage(MSG_MAIN_CHECK_INIT_MCU, if (isSleepWakeUp) 1 else 0, 0)
        mHandler.sendMessageDelayed(msg, 200)
    }

    private fun startInitMcu(isSleepWakeUp: Boolean) {
        Log.e(TAG, "startInitMcu...")
        // MCU_INIT_DELAY is 0, so MSG_FUN_INIT runs on the handler's next turn.
        mHandler.sendEmptyMessageDelayed(MSG_FUN_INIT, MCU_INIT_DELAY.toLong())
    }

    private fun startMcu() {
        // The send queue is cleared first so older commands do not go out ahead of armOk.
        mMcuCmdSender.clearSendQueue()
        mMcuCmdSender.armOk()
        mMainInfo.isSendArmOk = true
        Log.e(TAG, "setSendArmOk = " + mMainInfo.isSendArmOk)
        SystemHelper.setLcdPowerControlMode(false)
        // Starts the armOk resend loop that H keeps alive until the MCU reports init.
        mHandler.sendEmptyMessageDelayed(MSG_FUN_ARM_OK, 2000)
        // set power flag
        EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_FORCE_ONCE, SystemHelper.getLcdPower())
    }

    /**
     * Starts the auth service in this package by explicit class name, with a start_register
     * command and the AUTH_OK flag; any exception from startService is printed and ignored.
     */
    private fun startAuthService() {
        Log.e(TAG, "startAuthService")
        try {
            val intent = Intent()
            intent.setClassName("android.car.server", "android.car.server.auth.AuthService")
            intent.putExtra("service_cmd", "start_register")
            intent.putExtra("arg_boolean", MainConfig.AUTH_OK)
            mContext.startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dispatches the timed work. Each message code maps to one step of the MCU handshake or to
     * touch calibration.
     */
    inner class H(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_MAIN_CHECK_INIT_MCU -> checkAndStartInitMcu(msg.arg1 != 0)
                MSG_FUN_INIT -> startMcu()
                // If the unit is off, a power key is sent to the MCU before calibration starts.
                MSG_START_TOUCH_CALIBRATION -> {
                    if (!mMainInfo.isPowerOn) {
                        sendMcuKey(McuKeyDefine.C_KEY_POWER)
                    }
                    mAppManager.startTouchCalibration()
                }
                // Resends armOk every 2000 ms until isMcuInit becomes true; after that nothing is
                // rescheduled and the loop ends.
                MSG_FUN_ARM_OK -> if (!mMainInfo.isMcuInit) {
                    mMcuCmdSender.armOk()
                    mHandler.sendEmptyMessageDelayed(MSG_FUN_ARM_OK, 2000)
                }
            }
        }
    }

    /**
     * A count of 4 or more queues calibration after LONG_MULTI_TOUCH_TIMEOUT. Any lower count
     * removes every queued request, so the touches must last the whole timeout. Each qualifying
     * event queues one more message.
     */
    private fun onMultiCount(count: Int) {
        if (count >= 4) {
            mHandler.sendEmptyMessageDelayed(MSG_START_TOUCH_CALIBRATION, MainConfig.LONG_MULTI_TOUCH_TIMEOUT.toLong())
        } else {
            mHandler.removeMessages(MSG_START_TOUCH_CALIBRATION)
        }
    }

    fun sendMcuKey(key: Int) {
        mMcuCmdSender.sendKey(key)
    }

    private fun onSystemPropChanged(key: String?, value: String?) {
        if (key == null) return
        // MainConfig is updated first so HEART_BEAT already holds the new value when the event is
        // built; a null value is passed through.
        MainConfig.onSystemPropChange(key, value)
        when (key) {
            "persist.car.heart_beat" -> {
                EventHub.sendEvent(EventCode.EVENT_SET_HEART_BEAT, if (MainConfig.HEART_BEAT) 1 else 0, 0)
            }
        }
    }

    /**
     * @param init apply the state even when it has not changed
     */
    fun refreshMicConfigState(init: Boolean) {
        // Config 1 turns the mic on. Config 2 follows the HFP call state and drives the BT mic
        // line. Config 0 or any other value turns it off on the ARM line. For example, with config
        // 2, a call starting and old false, setBtMicConfig(true) and setMicConfig(true) both run.
        val old = mMainInfo.micConfigState
        var newState = false
        var useBtConfig = false
        val config = mDataManager.getInt("data.factory.ext_mic_io_cfg", 0)
        when (config) {
            0 -> {
            }
            1 -> newState = true
            2 -> {
                val hfpState = BtProxy.get().hfpState
                newState = hfpState.isTelState

                useBtConfig = true
            }
        }
        if (old != newState || init) {
            Log.d(TAG, "refreshMicConfigState config=$config, init=$init, old=$old, new=$newState")
            if (useBtConfig) {
                GpioHelper.setBtMicConfig(newState)
            } else {
                GpioHelper.setArmMicConfig(newState)
            }
            // The cached state is updated before the shared mic line is written; the next call
            // compares against this value.
            mMainInfo.micConfigState = newState
            GpioHelper.setMicConfig(newState)
        }
    }

    private fun onBtTypeChanged() {
        // Sent once from onCreate with no extras.
        val intent = Intent("android.car.action.BT_TYPE_CHANGED")
        SystemHelper.sendBroadcast(mContext, intent)
    }

    private fun checkMcuProtocolVersion() {
        Log.d(TAG, "checkMcuProtocolVersion mcuVersion=" + mMainInfo.mcuProtocolString
                + ", armVersion=" + ProtocolVersion.armProtocolVersionString)
        // Nothing happens when checkMcuProtocolEquals(0, 1, 1) holds or when the reported main
        // number is 0. Any other version raises the notification.
        if (mMainInfo.checkMcuProtocolEquals(0, 1, 1)) {
            // mcu protocol ok
        } else {
            val mainVersion = mMainInfo.mucProtocolMain
            if (mainVersion == 0) { // not reported version
                // 0.0.xx
            } else {
                try {
                    val notMgr = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    if (notMgr != null) {
                        val mcuVersionString = mMainInfo.mcuProtocolString
                        val armVersionString = ProtocolVersion.armProtocolVersionString
                        val builder = Notification.Builder(mContext)
                        // The channel exists only on API 26+. Creating it again with the same id
                        // on later boots reuses the existing channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val channel = NotificationChannel("mcu_protocol_notify",
                                    "warning", NotificationManager.IMPORTANCE_HIGH)
                            notMgr.createNotificationChannel(channel)
                            builder.setChannelId(channel.id)
                        }
                        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                                .setContentTitle(mContext.getString(R.string.mcu_protocol_notify_title))
                                .setContentText(mContext.getString(R.string.mcu_protocol_notify_text,
                                        mcuVersionString, armVersionString))
                                .setOngoing(true)
                        val notification = builder.build()
                        // With ongoing and FLAG_NO_CLEAR the user cannot dismiss the warning. The
                        // fixed ID makes a repeat notify replace it instead of stacking.
                        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
                        notMgr.notify(PROTOCOL_NOTIFICATION_ID, notification)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

    }

    private fun broadcastFirstBoot() {
        Log.e(TAG, "FIRST_BOOT send broadcast!")
        val intent = Intent("android.car.action.SYSTEM_FIRST_BOOTED")
        SystemHelper.sendBroadcast(mContext, intent)
    }

    // func for power
    fun onSleepStateForPanelColor(sleep: Boolean) {
        if (sleep) {
            PanelColorManager.getInstance().setConfig(0, 0)
        } else {
            val config = mDataManager.getString("data.factory.panel_color_cfg", "")
            onPanelColorConfigChanged(config)
        }
    }

    private fun onArmFactoryReset() {
        // The file lists one data key per line. If it is missing, nothing is removed.
        val armRemoveList = File("/system/ziqi/factory_reset_delete_keys")
        if (armRemoveList.exists()) {
            try {
                val content = FileUtils.readTextFile(armRemoveList, 0, null)
                val keys = content.split(Regex("\n"))
                for (key in keys) {
                    // trim also drops a trailing carriage return, and blank lines are skipped.
                    val trimKey = key.trim()
                    if (!TextUtils.isEmpty(trimKey)) {
                        Log.e(TAG, "onArmFactoryReset remove data key=[$trimKey]")
                        mDataManager.removeValue(trimKey)
                    }
                }
                // Persist properties are synced once, after all keys are removed. An exception
                // earlier leaves the remaining keys and the sync undone.
                PropDefine.syncPersistProp()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Ordered list of keys with types and defaults that syncArmConfig replays in insertion order.
     * The put methods return this so calls can be chained.
     */
    private class InitConfig {

        /**
         * 20 is only the starting capacity; the list grows past it.
         */
        val list = ArrayList<Item>(20)

        class Item(var key: String, var type: CarDataManager.DataType,
                var value: Any)

        fun put(key: String, type: CarDataManager.DataType, value: Any): InitConfig {
            list.add(Item(key, type, value))
            return this
        }

        /**
         * Also gives Java callers a putInt(key) form that uses default 0.
         */
        @JvmOverloads
        fun putInt(key: String, value: Int = 0): InitConfig {
            return put(key, CarDataManager.DataType.INT, value)
        }

        fun putString(key: String, value: String): InitConfig {
            return put(key, CarDataManager.DataType.STRING, value)
        }
    }

    /**
     * Creates the cvc_license directory under ZQ_FACTORY_DIR, then opens read, write and execute
     * to all users.
     */
    private fun createThirdFactoryDir() {
        val zq_lic_dir = File(ZQ_FACTORY_DIR, "cvc_license")
        // create dir
        FileUtils.ensureDirCreated(zq_lic_dir)
        // set permission for dir
        setPermission(zq_lic_dir, true, true, true)
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {

    }

    companion object {

        private const val TAG = "Car-CarMainHandler"

        /**
         * The message codes must stay distinct, since H dispatches on msg.what alone.
         */
        private const val MCU_INIT_DELAY = 0
        private const val MSG_MAIN_CHECK_INIT_MCU = 12
        private const val MSG_FUN_INIT = 100
        private const val MSG_FUN_ARM_OK = 101
        private const val MSG_START_TOUCH_CALIBRATION = 129
        private const val PROTOCOL_NOTIFICATION_ID = 1001

        private const val ZQ_FACTORY_DIR = "/data/zq_factory"

        /**
         * With ownerOnly false, each File call applies to all users. Nothing changes if the file
         * does not exist; the boolean results and any exception are ignored.
         */
        private fun setPermission(file: File, readable: Boolean, writeable: Boolean, executable: Boolean) {
            try {
                if (file.exists()) {
                    file.setReadable(readable, false)
                    file.setWritable(writeable, false)
                    file.setExecutable(executable, false)
                }
            } catch (e: Exception) {

            }

        }
    }
}
