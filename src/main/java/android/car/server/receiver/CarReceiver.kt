/*
 * Receives system and car-specific broadcasts on a dedicated handler thread and turns each one
 * into an EventHub event, a call on a helper object, or a re-sent broadcast. Construction starts
 * the thread and registers the broadcast receiver at once. onCreate only adds the event listener
 * and writes the current Wi-Fi state into a system property, and onDestroy undoes both
 * registrations and stops the thread. Every incoming intent goes through one dispatch method,
 * which reads the shared "arg_int" extra once before branching on the action.
 */
package android.car.server.receiver

import android.car.app.AppDefine
import android.car.define.CarKeyDefine
import android.car.define.McuKeyDefine
import android.car.define.prop.MainProp
import android.car.server.CarServiceMain
import android.car.server.ServerBean
import android.car.server.activity.RebootActivity
import android.car.server.app.AppManager
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventReceiver
import android.car.server.eventhub.EventSender
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.power.CarPowerManager
import android.car.server.utils.AudioHelper
import android.car.server.utils.HandlerThreadHelper
import android.car.server.utils.NaviSoundConfig
import android.car.server.utils.SystemHelper
import android.car.system_patch.IntentPatch
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemProperties
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * Implements the ServerBean lifecycle, but the broadcast receiver is live from construction, so
 * broadcasts can arrive before onCreate has run.
 */
class CarReceiver(private val mContext: Context) : ServerBean {
    /**
     * Owns the looper that every broadcast callback runs on, keeping this work off the caller's
     * main thread.
     */
    private val mHandlerThread: HandlerThread
    private val mHandler: Handler
    private val mEventReceiver: EventReceiver
    /**
     * Nullable so onDestroy can unregister it once and then clear it; it is set only by
     * initReceiver.
     */
    private var mReceiver: BroadcastReceiver? = null

    /**
     * The thread must be started before its looper is read, and the handler must exist before
     * initReceiver, which passes it to registerReceiver.
     */
    init {
        Log.e(TAG, "Constructor...")
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("CarReceiver")
        mHandlerThread.start()
        mHandler = Handler(mHandlerThread.looper)
        initReceiver()
        // Only defers to the base class; it is registered with EventHub in onCreate and removed in
        // onDestroy.
        mEventReceiver = object : EventReceiver() {
            override fun onEvent(event: EventHub.Event) {
                super.onEvent(event)
            }
        }
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        EventHub.registerEventListener(mEventReceiver)
        // Writes the Wi-Fi property once at startup, so it has a value before any network-state
        // broadcast arrives.
        checkWifiState()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
        EventHub.unregisterEventListener(mEventReceiver)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the null check and the reset keep a second onDestroy from doing that.
        mReceiver?.let { mContext.unregisterReceiver(it) }
        mReceiver = null
        // quitSafely lets broadcasts already queued on the looper finish before the thread ends.
        mHandlerThread.quitSafely()
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
    }

    /**
     * Builds one filter covering platform actions and custom car actions, and sends all of them to
     * the same receiver.
     */
    private fun initReceiver() {
        Log.e(TAG, "initReceiver+++")
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIME_TICK)
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction("android.car.action.TEST_CMD")
        intentFilter.addAction("android.car.action.ENTER_EMPTY_SOURCE")
        intentFilter.addAction("android.car.action.ENTER_EMPTY_SOURCE_GENERAL")
        intentFilter.addAction("android.car.action.MCU_KEY")
        intentFilter.addAction("android.car.action.POWER_KEY")
        intentFilter.addAction("android.car.action.BEEP")
        intentFilter.addAction("android.car.action.CAR_KEY")
        intentFilter.addAction("android.car.action.TAKE_SCREENSHOT")
        intentFilter.addAction("android.car.action.BT_PICKUP")
        intentFilter.addAction("android.car.action.BT_HANGUP")
        intentFilter.addAction("android.car.action.SHOW_AUDIO_PANEL")
        intentFilter.addAction("android.car.action.TOGGLE_MUTE")
        intentFilter.addAction("android.car.action.SET_MUTE")
        intentFilter.addAction("android.car.action.TEMP_SET_HEART_BEAT")
        intentFilter.addAction("android.car.action.SET_SYSTEM_PROP")
        intentFilter.addAction("android.car.action.TURN_OFF_SCREEN")
        intentFilter.addAction("android.car.action.TURN_ON_SCREEN")
        intentFilter.addAction("android.car.action.RESTART_MEDIA_SERVER")
        intentFilter.addAction("android.car.action.RESTART_CAMERA_SERVER")
        intentFilter.addAction("android.car.action.REQUEST_REBOOT")
        intentFilter.addAction("android.car.action.REQUEST_EXIT_SCREEN_SAVER")
        intentFilter.addAction("android.car.action.PLAY_CAR_SOUND_EFFECT")
        intentFilter.addAction("com.android.intent.action.SHOW_BRIGHTNESS_DIALOG_USER")
        intentFilter.addAction("android.car.action.SHOW_AUDIO_PANEL_USER")
        intentFilter.addAction("android.car.action.SHOW_OR_HIDE_NAVI")
        intentFilter.addAction("android.car.action.PLAY_CAR_SOUND_EFFECT")
        intentFilter.addAction("android.car.action.service.SET_ACTIVITY_NAME")
        intentFilter.addAction("android.car.action.NOTIFY_ARM_STATE")
        intentFilter.addAction("android.car.action.ONE_KEY_CLEAN")
        intentFilter.addAction("android.car.action.SHOW_GPS_VOLUME_DIALOG")
        // ACTION_USER_UNLOCKED exists only from API 24, so older systems never deliver that action
        // here.
        if (Build.VERSION.SDK_INT >= 24) {
            intentFilter.addAction(Intent.ACTION_USER_UNLOCKED)
        }
        intentFilter.addAction("android.car.action.REQUEST_TO_CAR_SERVICE")
        intentFilter.addAction("android.car.action.REQUEST_TO_CAR_SERVICE_FROM_SYSTEM")
        intentFilter.addAction("android.car.action.CMD_TO_CAR_SERVICE")
        intentFilter.addAction("android.car.action.CMD_TO_CAR_SERVICE_FROM_SYSTEM")
        // A high filter priority puts this receiver ahead of lower-priority receivers when an
        // ordered broadcast is delivered.
        intentFilter.priority = 134217727
        // The wrapper drops callbacks whose context or intent is null, so the private onReceive
        // can take non-null parameters.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context != null && intent != null) {
                    this@CarReceiver.onReceive(context, intent)
                }
            }
        }
        // No broadcaster permission is required, and the handler makes onReceive run on
        // mHandlerThread.
        mContext.registerReceiver(mReceiver, intentFilter, null, mHandler)
    }

    /**
     * Dispatches one broadcast by action string, and actions with no matching branch are ignored.
     */
    private fun onReceive(context: Context, intent: Intent) {
        if (DebugConfig.MCU_DEBUG) {
            Log.i(TAG, "onReceive:$intent")
        }
        // An intent without an action is dropped before any extra is read.
        val action: String? = intent.action ?: return
        // Shared by the MCU_KEY, CAR_KEY and TEMP_SET_HEART_BEAT branches, and it is 0 when the
        // extra is missing.
        val intExtra = intent.getIntExtra("arg_int", 0)
        when (action) {
            Intent.ACTION_TIME_TICK -> {
                EventHub.sendEvent(EventCode.EVENT_ARM_TIME_TICK)
            }
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> {
                EventHub.sendEvent(EventCode.EVENT_ARM_TIME_CHANGED)
            }
            // On systems below API 24 this action is never registered, so this branch is never
            // reached there.
            Intent.ACTION_USER_UNLOCKED -> {
                EventHub.sendEvent(EventCode.EVENT_SYSTEM_USER_UNLOCKED)
            }
            Intent.ACTION_LOCALE_CHANGED -> {
                EventHub.sendEvent(EventCode.EVENT_LOCALE_CHANGED)
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                EventHub.sendEvent(EventCode.EVENT_BOOT_COMPLETED)

                // On a first boot, the property is written as the string "true".
                if (MainConfig.FIRST_BOOT) {
                    SystemProperties.set("persist.car.installed", true.toString())
                }
            }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                onPhoneStateChanged()
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                // A missing NetworkInfo leaves wifiConnected false.
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                var wifiConnected = false
                if (networkInfo != null) {
                    Log.i(TAG, "Wifi network info=" + networkInfo.state)
                    // Only CONNECTED gives true; a state such as CONNECTING is neither CONNECTED
                    // nor DISCONNECTED and still gives false.
                    wifiConnected = if (networkInfo.state == NetworkInfo.State.DISCONNECTED) {
                        false
                    } else {
                        networkInfo.state == NetworkInfo.State.CONNECTED
                    }
                }
                syncWifiConnectToProp(wifiConnected)
            }
            "android.car.action.ENTER_EMPTY_SOURCE" -> EventSender.sendEnterApp(AppDefine.APP_ID_EmptySource, AppManager.APP_START_AppRequest, "user")
            "android.car.action.ENTER_EMPTY_SOURCE_GENERAL" -> EventSender.sendEnterApp(AppDefine.APP_ID_EmptySource, AppManager.APP_START_AppRequest, "user")
            "android.car.action.MCU_KEY" -> {
                // The key code comes straight from "arg_int", so a missing extra sends key 0.
                EventSender.sendMcuKey(intExtra)
            }
            "android.car.action.CAR_KEY" -> {
                val keyAction = intent.getIntExtra("action", 0)
                val repeatCount = intent.getIntExtra("repeatCount", 0)
                // Bit 3 is always set on the flags, so a sender passing flags 1 produces 9, and
                // passing 8 leaves it at 8.
                val keyFlags = intent.getIntExtra("flags", 0) or 8
                EventSender.sendCarKey(CarKeyDefine.CarKeyEvent(intExtra, keyAction, repeatCount, keyFlags))
            }
            "android.car.action.service.SET_ACTIVITY_NAME" -> {
                // Rewrites the action on the received intent and broadcasts it again, so every
                // extra goes along unchanged.
                intent.action = "android.car.action.SET_ACTIVITY_NAME"
                SystemHelper.sendBroadcast(mContext, intent)
            }
            "com.android.intent.action.SHOW_BRIGHTNESS_DIALOG_USER" -> {
                // Uses the same re-broadcast pattern as above, switching only the action to the
                // IntentPatch brightness action.
                intent.action = IntentPatch.ACTION_SHOW_BRIGHTNESS_DIALOG
                SystemHelper.sendBroadcast(mContext, intent)
            }
            "android.car.action.TOGGLE_MUTE" -> AudioHelper.toggleMute(false)
            "android.car.action.SET_MUTE" -> {
                // Without "arg_boolean" the request is ignored, and "show_ui" defaults to false
                // when absent.
                if (intent.hasExtra("arg_boolean")) {
                    AudioHelper.setMute(
                        intent.getBooleanExtra("arg_boolean", false),
                        intent.getBooleanExtra("show_ui", false), false
                    )
                }
            }
            "android.car.action.SHOW_AUDIO_PANEL",
            "android.car.action.SHOW_AUDIO_PANEL_USER" -> AudioHelper.adjustVolumeSame(1)
            "android.car.action.BT_HANGUP" -> BtProxy.get().hangup()
            "android.car.action.BT_PICKUP" -> BtProxy.get().answer()
            "android.car.action.TAKE_SCREENSHOT" -> {
                EventHub.sendEvent(EventCode.EVENT_TAKE_SCREEN_SHOT)
            }
            "android.car.action.TURN_ON_SCREEN" -> {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true)
            }
            "android.car.action.TURN_OFF_SCREEN" -> {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER,false)
            }
            "android.car.action.BEEP" -> EventSender.sendBeep()
            "android.car.action.POWER_KEY" -> {
                EventSender.sendMcuKey(McuKeyDefine.C_KEY_POWER)
            }
            "android.car.action.TEST_CMD" -> {
                val arg = intent.getStringExtra("arg_string")
                if (arg != null) {
                    // A missing "arg_string" means no test command runs.
                    CarServiceMain.getTestCmd().onTestCmd(arg)
                }
            }
            "android.car.action.TEMP_SET_HEART_BEAT" -> EventHub.sendEvent(EventCode.EVENT_SET_HEART_BEAT, intExtra, 0)
            "android.car.action.SET_SYSTEM_PROP" -> {
                val key = intent.getStringExtra("key")
                val value = intent.getStringExtra("value")
                // The property is written only when both the key and the value extras are present.
                if (key != null && value != null) {
                    SystemProperties.set(key, value)
                }
            }
            "android.car.action.RESTART_MEDIA_SERVER" -> SystemHelper.restartInitService("media")
            "android.car.action.RESTART_CAMERA_SERVER" -> {
                // The services to restart depend on the API level: 26 and up restarts two
                // services, 25 restarts "camera", and anything older restarts "media".
                if (Build.VERSION.SDK_INT >= 26) {
                    SystemHelper.restartInitService("camera-provider-2-4")
                    SystemHelper.restartInitService("cameraserver")
                } else if (Build.VERSION.SDK_INT >= 25) {
                    SystemHelper.restartInitService("camera")
                } else {
                    SystemHelper.restartInitService("media")
                }
            }
            "android.car.action.REQUEST_REBOOT" -> {
                // A missing "arm_state" is passed on as -1. With "show_dialog" true the reboot
                // goes through RebootActivity's screen; otherwise startReboot is called directly.
                val showDialog = intent.getBooleanExtra("show_dialog", false)
                val armState = intent.getIntExtra("arm_state", -1)
                if (showDialog) {
                    val i = Intent(mContext, RebootActivity::class.java)
                    i.putExtra("arm_state", armState)
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
                    // not an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mContext.startActivity(i)
                } else {
                    RebootActivity.startReboot(armState)
                }
            }
            "android.car.action.NOTIFY_ARM_STATE" -> {
                val armState = intent.getIntExtra("arm_state", -1)
                Log.e(TAG, "onReceive CAR_ACTION_NOTIFY_ARM_STATE, armState=$armState")
                // -1 is the default for a missing extra, so only an explicitly supplied state is
                // forwarded.
                if (armState != -1) {
                    EventHub.sendEvent(EventCode.EVENT_NOTIFY_MCU_ARM_STATE, armState, 0)
                }
            }
            "android.car.action.PLAY_CAR_SOUND_EFFECT" -> {
                // The effect type only feeds the debug log; every value leads to the same sendBeep
                // call.
                val effectType = intent.getIntExtra("arg_int", 0)
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "PLAY_CAR_SOUND_EFFECT effectType=$effectType")
                }
                EventSender.sendBeep()
            }
            "android.car.action.ONE_KEY_CLEAN" -> {
                startAppAssistant(context)
            }
            "android.car.action.SHOW_GPS_VOLUME_DIALOG" -> {
                EventHub.sendEvent(EventCode.EVENT_CUSP_SHOW_GPS_VOLUME_DIALOG)
            }
            "android.car.action.SHOW_OR_HIDE_NAVI" -> {
                EventHub.sendEvent(EventCode.EVENT_SHOW_OR_HIDE_NAVI)
            }
            "android.car.action.REQUEST_EXIT_SCREEN_SAVER" -> {
                // This reads the same "arg_int" extra as intExtra, defaulting to 0.
                EventSender.requestWakeUp(intent.getIntExtra("arg_int", 0))
            }
            "android.car.action.REQUEST_TO_CAR_SERVICE",
            "android.car.action.REQUEST_TO_CAR_SERVICE_FROM_SYSTEM" -> {
                // Forward the remaining extras as a one-way request named by "__what"
                val what = intent.getStringExtra("__what")
                // TextUtils.isEmpty rejects both null and "", so the non-null assertion on what
                // below holds.
                if (!TextUtils.isEmpty(what)) {
                    val extras = intent.extras
                    if (extras != null) {
                        // "__what" is removed so that only the payload extras reach requestOneway.
                        extras.remove("__what")
                        CarServiceMain.getInstance().requestOneway(what!!, extras)
                    }
                }
            }
            "android.car.action.CMD_TO_CAR_SERVICE" -> {
                // Both command actions share one handler, so a command sent by an app and one sent
                // from the system are treated the same here.
                onCmdToCarService(intent)
            }
            "android.car.action.CMD_TO_CAR_SERVICE_FROM_SYSTEM" -> {
                onCmdToCarService(intent)
            }
        }
    }

    /**
     * The "__cmd" and "__ext_cmd" extras are read only for logging. The whole intent is attached
     * to the event with both integer arguments set to 0, so listeners read the command from it
     * themselves.
     */
    private fun onCmdToCarService(intent: Intent) {
        val cmd = intent.getStringExtra("__cmd")
        val extCmd = intent.getStringExtra("__ext_cmd")
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onCmdToCarService cmd=$cmd, extCmd=$extCmd, intent=$intent")
        }
        EventHub.sendEvent(EventCode.EVENT_CMD_TO_CAR_SERVICE, 0, 0, intent)
    }

    /**
     * When Wi-Fi is not enabled, connectivity is never queried and the result stays false. Any
     * exception, including the one the non-null assertion throws when there is no Wi-Fi
     * NetworkInfo, also leaves it false.
     */
    private fun checkWifiState() {
        var wifiConnected = false
        try {
            val wifiManager = mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                val connectivityManager = mContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!.isConnected
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        syncWifiConnectToProp(wifiConnected)
    }

    /**
     * The property is stored as the string "true" or "false", written by both the startup check
     * and the network-state broadcast.
     */
    private fun syncWifiConnectToProp(wifiConnected: Boolean) {
        SystemProperties.set(MainProp.PROP_WIFI_CONNECTED, wifiConnected.toString())
    }

    /**
     * Re-reads the call state from TelephonyManager instead of taking it from the broadcast. Any
     * exception skips all three updates below.
     */
    private fun onPhoneStateChanged() {
        try {
            val service: TelephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val callState = service.callState
            Log.d(TAG, "onPhoneStateChanged=$callState")

            // Only OFFHOOK counts as in a call, so RINGING and IDLE both give false.
            val inCall = callState == TelephonyManager.CALL_STATE_OFFHOOK
            GlobalValue.mainInfo.isPhoneTalking = inCall
            NaviSoundConfig.setPhoneOn(inCall)
            // The first argument is 1 during a call and 0 otherwise, and the second is always 1.
            EventHub.sendEvent(EventCode.EVENT_3G_PHONE_STATE, if (inCall) 1 else 0, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The context handed to a broadcast receiver is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * added before starting the activity.
     */
    private fun startAppAssistant(context: Context) {
        SystemHelper.startActivity(context, Intent("android.car.action.app.APP_ASSISTANT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private const val TAG = "Car-CarReceiver"
    }
}
