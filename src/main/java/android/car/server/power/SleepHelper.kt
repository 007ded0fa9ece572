/*
 * Drives the unit's sleep and wake cycle from ACC (ignition) state reported by the kernel. Two
 * UEventObservers, one for the GPIO-detection path and one for the MTK path, turn ACC events into
 * onAccOff/onAccOn. Those post messages to a private handler thread, and the handler runs the
 * check, enter and exit steps one at a time. On ACC off, a timestamp is stored and rechecked until
 * ACC has stayed off for twice the factory power-off delay; then doEnterSleep switches off radios,
 * USB, Bluetooth and GPS, force-stops apps, closes the MCU UART and puts the device to sleep.
 * init(context) must run before any event or message, because it sets the lateinit context,
 * PowerManager and wake lock that every path uses.
 */
package android.car.server.power

import android.app.ActivityManager
import android.app.WallpaperManager
import android.bluetooth.BluetoothAdapter
import android.car.define.CustomDefine
import android.car.define.DeviceDefine
import android.car.server.CarServiceMain
import android.car.server.app.AutoStartAppHelper
import android.car.server.bt.BtProxy
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventSender
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.phone_link.JlinkHelper
import android.car.server.phone_link.ZlinkHelper
import android.car.server.utils.HandlerThreadHelper
import android.car.server.utils.MtkHelper
import android.car.server.utils.StorageVolumeHelper
import android.car.server.utils.SystemHelper
import android.car.server.utils.TouchFloat
import android.car.system_patch.ConnectivityManagerPatch
import android.car.system_patch.IActivityManagerWrapper
import android.car.system_patch.PowerManagerPatch
import android.car.system_patch.StatusBarManagerWrapper
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.os.SystemProperties
import android.os.UEventObserver
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

/**
 * 睡眠逻辑
 */
class SleepHelper constructor(mCarPowerManager: CarPowerManager) {

    companion object {
        private const val TAG: String = "Car-SleepHelper"

        //acc状态文件
        private const val ACC_STATE_PATH = "/sys/class/gpio-detection/car-acc/status"

        //MTK acc状态文件
        private const val MTK_ACC_STATE_PATH = "/proc/acc_state"
        /**
         * Match string for the MTK observer; its events carry an "acc_detect" integer in place of
         * GPIO_STATE.
         */
        private const val MTK_ACC_UEVENT_MATCH = "DEVPATH=/acc_detect"

        /**
         * mSleepState gates the handlers: doEnterSleep proceeds from RUNNING, or from any state in
         * test mode, and doExitSleep proceeds from SLEPT or whenever isArmOff is set.
         */
        private const val RUNNING = 0
        private const val SLEEPING = 1
        private const val SLEPT = 2
        private const val WAKING = 3

        /**
         * Handled by MyHandler; enterSleep, enterSleepForTest and exitSleep remove pending enter,
         * exit and exit-broadcast messages before posting, so the latest request wins.
         */
        private const val MSG_ENTER_SLEEP = 1
        private const val MSG_EXIT_SLEEP = 2
        private const val MSG_CHECK_SLEEP = 3

        /**
         * Posted 5 s after a wake that found isArmOff set; it sends the exit-sleep event, intent
         * and app auto-start.
         */
        private const val MSG_BROADCAST_EXIT_SLEEP = 4

        /**
         * Match string for the GPIO-detection observer, whose events carry GPIO_STATE.
         */
        private const val ACC_UEVENT_MATCH = "DEVPATH=/devices/virtual/gpio-detection/car-acc"

        //通过PowerManager.reboot(reason)通知系统强制睡眠/唤醒
        private const val CAR_REBOOT_REASON_FORCE_SLEEP_ON = "car_force_sleep_on"
        private const val CAR_REBOOT_REASON_FORCE_SLEEP_OFF = "car_force_sleep_off"

        private const val PROP_SYS_PMS_SUPPORT_FORCE_SLEEP = "sys.pms_support_force_sleep"
        /**
         * Read once at class load; when true, acquiring the wake lock first sends the
         * force-sleep-off reason, and gotoSleep sends the force-sleep-on reason after goToSleep.
         */
        private val PM_SUPPORT_FORCE_SLEEP = SystemProperties.getBoolean(PROP_SYS_PMS_SUPPORT_FORCE_SLEEP, false)

        /**
         * Read in doExitSleep with default true; when set, a wake from arm-off forces the LCD on
         * for a while.
         */
        private const val PROP_WAKEUP_FORCE_LCD_ON = "persist.car.wakeup_force_lcd_on"
        /**
         * Milliseconds before the forced LCD-on flag is raised; doExitSleep defaults it to 700.
         */
        private const val PROP_WAKEUP_LCD_ON_CFG = "persist.car.wakeup_lcd_on_cfg"

        private const val PROP_SLEEP_UNMOUNT_VOL = "persist.car.sleep_unmount_vol"
        //默认只有RK平台在睡眠时卸载外设存储
        private val DEF_UNMOUNT_VOL: Boolean = DeviceDefine.isRkDevice()
        /**
         * Read once; both mountAllVolumes and unmountAllVolumes return at once when it is false,
         * so the two sides stay paired.
         */
        private val SLEEP_UNMOUNT_VOL: Boolean = SystemProperties.getBoolean(PROP_SLEEP_UNMOUNT_VOL, DEF_UNMOUNT_VOL)

        /**
         * getAllCustomApps consults this set only for non-system packages and skips them, so
         * standby does not force-stop them.
         */
        private val sSleepWhiteList = HashSet<String>(16)

        init {
            sSleepWhiteList.add("android.car.service.bt")
            sSleepWhiteList.add("com.iflytek.inputmethod")
            sSleepWhiteList.add("com.ksd.carcloud")

            sSleepWhiteList.add("com.auto.auto360hbf")
            sSleepWhiteList.add("fishnoodle.koipond_free")
            sSleepWhiteList.add("com.dualboot.apps.springzen")
            sSleepWhiteList.add("com.mapgoo.diruite")
            sSleepWhiteList.add("com.mapgoo.diruite:remote")

            sSleepWhiteList.add("com.android.launcher3")
            sSleepWhiteList.add("android.car.app.usbtvout")
        }

        /**
         * The "off" value depends on the platform version, while "on" is always HIGH_ACCURACY, the
         * only mode isGpsOn reports as on.
         */
        private fun setGpsOn(context: Context, on: Boolean) {
            val offMode = if (DeviceDefine.isAfter10()) Settings.Secure.LOCATION_MODE_OFF else Settings.Secure.LOCATION_MODE_BATTERY_SAVING
            val mode = (if (on) Settings.Secure.LOCATION_MODE_HIGH_ACCURACY else offMode)
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, mode)
        }
    }

    /**
     * Used here only to cancel a pending delayed arm-off when waking.
     */
    private val mCarPowerManager = mCarPowerManager
    private lateinit var mContext: Context
    private val mSleepHandlerThread: HandlerThread
    private val mObserver: UEventObserver
    private val mMtkObserver: UEventObserver

    /**
     * Written only inside doEnterSleep and doExitSleep, which both run on the sleep handler
     * thread.
     */
    private var mSleepState = RUNNING
    /**
     * Wall-clock time of the last ACC off; 0 means no pending off, and doCheckSleep does nothing
     * while it is 0.
     */
    private var mAccOffTime: Long = 0

    /**
     * Chooses how accOff/accOn cut networking: airplane mode when true, otherwise separate Wi-Fi
     * and AP toggles.
     */
    private var mNeedAirModeOn = true
    /**
     * Count of completed sleeps, persisted through MainConfig after each one and compared in
     * isSleepTimesReachMax.
     */
    private var mSleepTimes = MainConfig.CUR_SLEEP_TIMES
    /**
     * Lets one doEnterSleep bypass the state and MCU check; doEnterSleep clears it as soon as it
     * proceeds.
     */
    private var mInTestSleepMode = false

    /**
     * Snapshots taken by accOff so accOn re-enables only what was on before sleep.
     */
    private var mWifiOnInSleep = false
    private var mWifiApOnInSleep = false
    /**
     * Airplane state before sleep; accOn turns airplane mode off only if it was off before sleep.
     */
    private var mAirModeOnInSleep = false
    private val mHandler: MyHandler

    private lateinit var mPowerManager: PowerManager
    private lateinit var mSleepWakeLock: PowerManager.WakeLock

    init {
        Log.e(TAG, "SleepHelper() PM_SUPPORT_FORCE_SLEEP=$PM_SUPPORT_FORCE_SLEEP")

        // Every message and posted runnable runs on this one thread, including the Thread.sleep
        // calls in onPreEnterSleep, standby and doExitSleep, which block later messages until they
        // return.
        mSleepHandlerThread = HandlerThreadHelper.makeHandlerThread("CarSleepHandlerThread")
        mSleepHandlerThread.start()
        mHandler = MyHandler(mSleepHandlerThread.looper)

        // Runs on the UEventObserver thread. The wake lock is taken before onAccOn so the device
        // is awake while the exit message is queued.
        mObserver = object : UEventObserver() {
            override fun onUEvent(event: UEvent) {
                Log.e(TAG, "ACC UEVENT: $event")
                try {
                    // getState scans the event text, e.g. "...GPIO_STATE=on, ..." yields "on"; any
                    // other non-empty value is treated as ACC off.
                    val state = getState(event.toString(), "GPIO_STATE")
                    Log.i(TAG, "GPIO_STATE=$state")
                    // Empty means GPIO_STATE was absent, so the event is ignored.
                    if (TextUtils.isEmpty(state)) {
                        return
                    }

                    if ("on" == state) {
                        try {
                            setSleepWakeLockOn(true, "UEVENT_ACC_ON")
                        }catch (ignore: Exception) {
                            ignore.printStackTrace()
                        }
                        onAccOn()
                    } else {
                        onAccOff()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Could not parse switch state from event $event")
                }
            }
        }

        // MTK variant: a non-zero acc_detect means ACC on and 0 means off; a non-numeric value
        // throws inside parseInt and is only logged by the outer catch.
        mMtkObserver = object : UEventObserver() {
            override fun onUEvent(event: UEvent) {
                Log.e(TAG, "MTK ACC UEVENT: $event")
                try {
                    val state = event.get("acc_detect", null)
                    if (!TextUtils.isEmpty(state)) {
                        val acc: Int = Integer.parseInt(state)
                        if (acc != 0) {
                            try {
                                setSleepWakeLockOn(true, "UEVENT_ACC_ON")
                            }catch (ignore: Exception) {
                                ignore.printStackTrace()
                            }
                            onAccOn()
                        } else {
                            onAccOff()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Could not parse switch state from event $event")
                }
            }
        }
    }

    /**
     * Wake lock and PowerManager are set before observing starts, because both observers call
     * setSleepWakeLockOn.
     */
    fun init(context: Context) {
        mContext = context
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mPowerManager = pm
        mSleepWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "carserver:Sleep")
        // Not reference-counted, so a single release drops it however many times acquire was
        // called.
        mSleepWakeLock.setReferenceCounted(false)
        setSleepWakeLockOn(true, "init")

        mObserver.startObserving(ACC_UEVENT_MATCH)
        mMtkObserver.startObserving(MTK_ACC_UEVENT_MATCH)
    }

    /**
     * Synchronized because callers run on both the observer thread and the handler thread. Locking
     * also wakes the screen, and first clears forced sleep where supported; unlocking only
     * releases the partial wake lock.
     */
    private fun setSleepWakeLockOn(lock: Boolean, reason: String) {
        Log.e(TAG, "setSleepWakeLockOn reason=$reason, lock=$lock")
        synchronized(mSleepWakeLock) {
            if (lock) {
                //系统支持强制睡眠时, 先通知系统退出强制睡眠
                if (PM_SUPPORT_FORCE_SLEEP) {
                    mPowerManager.reboot(CAR_REBOOT_REASON_FORCE_SLEEP_OFF)
                }

                PowerManagerPatch.wakeUp(mPowerManager, SystemClock.uptimeMillis())
                mSleepWakeLock.acquire()
            } else {
                mSleepWakeLock.release()
            }
        }
    }

    /**
     * 测试休眠
     */
    fun enterSleepForTest() {
        // Same 2 s delayed enter as enterSleep, but the flag lets doEnterSleep run even if the
        // state is not RUNNING or the MCU is not initialised.
        Log.e(TAG, "enterSleepForTest...")
        mInTestSleepMode = true
        mHandler.removeMessages(MSG_ENTER_SLEEP)
        mHandler.removeMessages(MSG_EXIT_SLEEP)
        mHandler.removeMessages(MSG_BROADCAST_EXIT_SLEEP)
        mHandler.sendEmptyMessageDelayed(MSG_ENTER_SLEEP, 2000L)

        cancelJustGotoSleep()
    }

    /**
     * Enter is delayed 2 s on the handler thread; a pending plain goToSleep from doCheckSleep is
     * cancelled, since the full sequence ends in goToSleep anyway.
     */
    fun enterSleep() {
        Log.e(TAG, "enterSleep...")
        cancelJustGotoSleep()
        mHandler.removeMessages(MSG_ENTER_SLEEP)
        mHandler.removeMessages(MSG_EXIT_SLEEP)
        mHandler.removeMessages(MSG_BROADCAST_EXIT_SLEEP)
        mHandler.sendEmptyMessageDelayed(MSG_ENTER_SLEEP, 2000L)
    }

    /**
     * Unlike enter, exit is posted with no delay.
     */
    private fun exitSleep() {
        Log.e(TAG, "exitSleep...")
        cancelJustGotoSleep()
        mHandler.removeMessages(MSG_ENTER_SLEEP)
        mHandler.removeMessages(MSG_EXIT_SLEEP)
        mHandler.removeMessages(MSG_BROADCAST_EXIT_SLEEP)
        mHandler.sendEmptyMessage(MSG_EXIT_SLEEP)
    }

    /**
     * The sequence is ordered: OTG mode switch, sleep broadcast, MCU UART closed and MCU flags
     * cleared, wake lock released, then standby, which blocks for several seconds. The state is
     * SLEEPING throughout and becomes SLEPT only after standby returns, which doExitSleep requires
     * unless isArmOff is set.
     */
    private fun doEnterSleep() {
        Log.e(TAG, "doEnterSleep... mSleepState=$mSleepState, mInTestSleepMode=$mInTestSleepMode")
        val mainInfo = GlobalValue.mainInfo
        // Example: state RUNNING with isMcuInit false and no test flag, so nothing happens;
        // clearing isMcuInit below also blocks a repeat enter until the MCU initialises again.
        if ((mSleepState == RUNNING && mainInfo.isMcuInit) || mInTestSleepMode) {
            mSleepState = SLEEPING
            mInTestSleepMode = false

            //step 0
            onPreEnterSleep()

            //step 1:记录状态, 发送睡眠广播
            DataManager.instance.setBoolean("state.main.sleep", true, 0, "sleep")
            // Sends the sleep event and intent and tells the phone-link helpers to exit, before
            // the MCU link goes down.
            broadcastSleep(true)
            CarServiceMain.getAppManager().onEnterSleep() //睡觉前通知

            //step 2:断开MCU串口
            CarServiceMain.getMcuCore().closeUart()
            CarServiceMain.getMcuCore().clearSendQueue()
            mainInfo.isMcuReadThreadReady = false
            mainInfo.isMcuInit = false

            // Released before standby so that the final goToSleep can actually suspend the device.
            setSleepWakeLockOn(false, "doEnterSleep")
            TouchFloat.instance.setTouchFloatKeepScreenOn(false)

            // The exit-time property reads 0 while asleep; updateExitSleepTime sets it to uptime
            // on wake.
            clearExitSleepTime()
            CarServiceMain.getCarMainHandler().onSleepStateForPanelColor(true)
            //睡眠时隐藏飞行模式图标
            StatusBarManagerWrapper.addIconBlacklistSlot(mContext, "airplane")
            standby(mContext)
            mSleepTimes++
            MainConfig.setCurSleepTimes(mSleepTimes)
            Log.e(TAG, "doEnterSleep... already slept!!! mSleepTimes=$mSleepTimes")
            mSleepState = SLEPT
        }
    }

    /**
     * Writes current uptime in milliseconds to the car.exit_sleep.time system property.
     */
    fun updateExitSleepTime() {
        val time = SystemClock.uptimeMillis()
        setExitSleepTime(time)
    }

    private fun clearExitSleepTime() {
        setExitSleepTime(0L)
    }

    private fun setExitSleepTime(time: Long) {
        SystemProperties.set("car.exit_sleep.time", time.toString())
        Log.e(TAG, "setExitSleepTime time=$time")
    }

    /**
     * 退出睡眠
     */
    private fun doExitSleep() {
        // isArmOff is captured once, so the branch below follows the value seen at entry even
        // though mainInfo.isArmOff is reset inside it.
        val mainInfo = GlobalValue.mainInfo
        val isArmOff = mainInfo.isArmOff
        Log.e(TAG, "doExitSleep... mSleepState=$mSleepState, mainInfo.isArmOff()=" + mainInfo.isArmOff)
        if (mSleepState == SLEPT || isArmOff) {
            mSleepState = WAKING
            Log.e(TAG, "doExitSleep... step 1, mSleepState=" + mSleepState + ", isArmOff=" + isArmOff + ", mainInfo.isArmOff()=" + mainInfo.isArmOff)
            // Stops any delayed arm-off scheduled in CarPowerManager, which would otherwise cut
            // power right after waking.
            mCarPowerManager.cancelDelayArmOff()
            updateExitSleepTime()
            setSleepWakeLockOn(true, "doExitSleep")
            TouchFloat.instance.setTouchFloatKeepScreenOn(true)
            // Logo duration comes from DataManager, default 3500 ms; the hide runs on the handler
            // thread.
            if (isExitSleepShowBootLogo()) {
                val showTime = getExitSleepShowBootLogoTime()
                BootLogoFloat.get().show()
                mHandler.postDelayed(Runnable { BootLogoFloat.get().hide() }, showTime.toLong())
            }
            // accOn, remounting and the panel and status bar restore wait 2000 ms on 9008 boards,
            // 1000 ms otherwise, or the property value. Since they run on this thread, they also
            // wait for doExitSleep, including its UART delay, to return.
            val accOnDelayTime = SystemProperties.getInt("persist.car.sleep_on_delay", if (DeviceDefine.isCoreBoardMtk9008()) 2000 else 1000)
            mHandler.postDelayed(Runnable {
                accOn()
                mountAllVolumes()
                CarServiceMain.getCarMainHandler().onSleepStateForPanelColor(false)
                //恢复飞行模式图标
                StatusBarManagerWrapper.removeIconBlacklistSlot(mContext, "airplane")
            }, accOnDelayTime.toLong())
            //记录状态
            DataManager.instance.setBoolean("state.main.sleep", false, 0, "sleep")
            Log.e(TAG, "doExitSleep... step 2, isArmOff=" + isArmOff + ", mainInfo.isArmOff()=" + mainInfo.isArmOff)
            // Only a wake from arm-off resets MCU state and reopens the UART; otherwise the state
            // just returns to RUNNING.
            if (isArmOff) {
                //step 3:醒来
                //1.重置MCU相关状态
                //2.打开MCU串口
                //3.开始初始化MCU
                mainInfo.isSendArmOk = false
                mainInfo.isArmOff = false
                mainInfo.accState = GlobalValue.MainInfo.State.Init
                val lcdCfg = SystemProperties.getBoolean(PROP_WAKEUP_FORCE_LCD_ON, true)
                if (lcdCfg) {
                    //延时强制点亮LCD, 6秒后取消强制
                    val delay = SystemProperties.getInt(PROP_WAKEUP_LCD_ON_CFG, 700)
                    // Example: delay 700 raises the force-on flag at 700 ms and clears it at 6700
                    // ms.
                    val forceOnEndDelay = delay + 6000
                    Log.e(TAG, "doExitSleep... wakeUpScreenOnDelay=" + delay + ", wakeUpScreenForceOnTime=" + forceOnEndDelay)
                    EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_SLEEP_FORCE_ON, true, delay.toLong(), false)
                    EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_SLEEP_FORCE_ON, false, forceOnEndDelay.toLong(), false)
                }
                try {
                    // Blocks the handler thread for the configured delay before the UART is
                    // reopened.
                    if (MainConfig.WAKE_UP_OPEN_UART_DELAY > 0) Thread.sleep(MainConfig.WAKE_UP_OPEN_UART_DELAY.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                CarServiceMain.getMcuCore().openUart()
                CarServiceMain.getCarMainHandler().checkAndStartInitMcu(true)
                CarServiceMain.getAppManager().onExitSleep() //起来后通知
                mHandler.removeMessages(MSG_BROADCAST_EXIT_SLEEP)
                // The exit broadcast is sent only from this branch, 5 s later; removing the
                // pending one first keeps a single broadcast.
                mHandler.sendEmptyMessageDelayed(MSG_BROADCAST_EXIT_SLEEP, 5000L)
            }
            // Set while accOn is still pending in the delayed runnable above.
            mSleepState = RUNNING
        }
    }

    fun onCmdToService(intent: Intent) {}

    /**
     * Runs on the observer thread; with sleep disabled, ACC off is ignored and no check is
     * scheduled.
     */
    private fun onAccOff() {
        if (CarPowerManager.isEnableSleep()) {
            mAccOffTime = System.currentTimeMillis()
            startCheckSleep()
        }
    }

    /**
     * The timestamp and pending checks are cleared even with sleep disabled, but exit is requested
     * only when enabled.
     */
    private fun onAccOn() {
        mAccOffTime = 0L
        mHandler.removeMessages(MSG_CHECK_SLEEP)
        if (CarPowerManager.isEnableSleep()) {
            exitSleep()
        }
    }

    /**
     * Takes the text after the first occurrence of name up to the next ',' or '}', dropping '='
     * and spaces: "{GPIO_STATE=on, X=1}" gives "on". A missing name yields "".
     */
    private fun getState(strs: String, name: String): String {
        val cs: CharArray = strs.toCharArray()
        val sb = StringBuilder()
        if (strs.contains(name)) { //查找name出现的起始位置
            //取name之后到','之间的字符, 跳过'='
            var i = strs.indexOf(name) + name.length
            while (i < cs.size && cs[i] != ',' && cs[i] != '}') {
                if (cs[i] != '=') sb.append(cs[i])
                i++
            }
        }
        return sb.toString().replace(" ", "")
    }

    /**
     * 设置睡眠时是否打开飞行模式
     * @param needAirModeOn
     */
    fun setNeedAirModeOn(needAirModeOn: Boolean) {
        mNeedAirModeOn = needAirModeOn
    }

    /**
     * Replaces any scheduled check with an immediate one.
     */
    private fun startCheckSleep() {
        mHandler.removeMessages(MSG_CHECK_SLEEP)
        mHandler.sendEmptyMessage(MSG_CHECK_SLEEP)
    }

    /**
     * Threshold is max(power_off_delay, 10) s × 2. Example: delay 15 gives 30000 ms; after 12000
     * ms the next check comes in 30000 − 12000 + 1 = 18001 ms, just past the threshold. Once past
     * it with isArmOff clear, the timestamp is cleared and doEnterSleep runs. With isArmOff set,
     * there is no recheck; a plain goToSleep is rescheduled for 30 s instead.
     */
    private fun doCheckSleep() {
        Log.e(TAG, "doCheckSleep...")
        if (mAccOffTime != 0L) {
            val acc_off_time = System.currentTimeMillis() - mAccOffTime
            var powerOffDelay = DataManager.instance.getInt("data.factory.power_off_delay", 10)
            if (powerOffDelay < 10) {
                powerOffDelay = 10
            }

            val mainInfo = GlobalValue.mainInfo
            if (acc_off_time > powerOffDelay * 1000 * 2 && !mainInfo.isArmOff) {
                mAccOffTime = 0L
                Log.e(TAG, "Acc off to long & not in arm off, Try to sleep...")
                doEnterSleep()
            } else if (!mainInfo.isArmOff) {
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_SLEEP, powerOffDelay * 1000L * 2 - acc_off_time + 1)
            }

            //已ARM OFF时, 延时直接让系统睡眠
            if (mainInfo.isArmOff) {
                cancelJustGotoSleep()
                Log.e(TAG, "Delay to gotoSleep...")
                delayJustGotoSleep(30 * 1000L)
            }
        }
    }

    /**
     * Held in a field so removeCallbacks can match the same instance; it only puts the screen and
     * device to sleep, without the standby steps.
     */
    private val mJustGoToSleepAction: Runnable = Runnable {
        Log.e(TAG, "do just gotoSleep...")
        PowerManagerPatch.goToSleep(mPowerManager, SystemClock.uptimeMillis())
    }

    private fun cancelJustGotoSleep() {
        Log.e(TAG, "cancel Just gotoSleep...")
        mHandler.removeCallbacks(mJustGoToSleepAction)
    }

    private fun delayJustGotoSleep(delay: Long) {
        Log.e(TAG, "delay Just gotoSleep, delay=$delay")
        mHandler.postDelayed(mJustGoToSleepAction, delay)
    }

    /**
     * Any exception, including a missing adapter, reports Bluetooth as off.
     */
    private fun isBtOn(): Boolean {
        try {
            val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            return adapter.isEnabled
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * BtProxy is told first. The adapter is switched only if its state differs, returning the
     * adapter's result; no change or an exception returns true.
     */
    private fun enableBT(enable: Boolean): Boolean {
        Log.e(TAG, "enableBT enable=$enable, sendEvent...")
        BtProxy.get().setBtPower(enable)
        try {
            val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (enable) {
                if (!adapter.isEnabled) return adapter.enable()
            } else {
                if (adapter.isEnabled) return adapter.disable()
            }
        } catch (e: Exception) {
        }
        return true
    }

    private fun isWifiApOn(): Boolean {
        return false
    }

    private fun setWifiApOn(on: Boolean) {
    }

    private fun isGpsOn(context: Context): Boolean {
        val mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        return mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
    }

    fun getRunningActivityName(context: Context): String {
        val systemService: Any? = context.getSystemService(Context.ACTIVITY_SERVICE)
        val runningTaskInfo = systemService as ActivityManager
        return runningTaskInfo.getRunningTasks(1).get(0).topActivity!!.className
    }

    /**
     * Undoes accOff: airplane mode or Wi-Fi and AP as snapshotted, USB on with a 9008 recheck 2 s
     * later. Bluetooth and GPS are switched on whatever their state before sleep.
     */
    fun accOn() {
        Log.d(TAG, "accOn...")
        if (mNeedAirModeOn) {
            if (!mAirModeOnInSleep) setAirMode(false)
        } else {
            Log.d(TAG, "accOn.. mWifiOnInSleep=$mWifiOnInSleep")
            if (mWifiOnInSleep) setWifiOn(true)
            if (mWifiApOnInSleep) setWifiApOn(true)
        }
        //上电系统的USB
        MtkHelper.setEnableUsb(true)
        if (DeviceDefine.isCoreBoardMtk9008()) {
            delayCheckUsbFor9008()
        }

        enableBT(true)
        setGpsOn(mContext, true)
    }

    private fun delayCheckUsbFor9008() {
        mHandler.postDelayed(Runnable {
                MtkHelper.checkUsbFor9008()
        }, 2000L)
    }

    /**
     * The airplane snapshot is taken before any toggle, so accOn can tell whether the user already
     * had it on.
     */
    private fun accOff() {
        Log.d(TAG, "accOff...")
        //关闭所有网络
        mAirModeOnInSleep = isAirplaneModeOn()
        if (mNeedAirModeOn) {
            if (!mAirModeOnInSleep) setAirMode(true)
        } else {
            mWifiOnInSleep = isWifiOn()
            Log.d(TAG, "accOff.. mWifiOnInSleep=$mWifiOnInSleep")
            if (mWifiOnInSleep) setWifiOn(false)
            mWifiApOnInSleep = isWifiApOn()
            if (mWifiApOnInSleep) setWifiApOn(false)
        }
        //关闭系统的USB
        MtkHelper.setEnableUsb(false)
        enableBT(false)
        setGpsOn(mContext, false)
    }

    /**
     * Blocks the handler thread for 500 ms after sending the OTG command, before the sleep
     * broadcast.
     */
    private fun onPreEnterSleep() {
        Log.d(TAG, "onPreSleep...")
        Log.d(TAG, "Switch MCU OTG MODE to HOST")
        //0: HOST
        CarServiceMain.getMcuCore().cmdSender.setMcuIOSate_OtgMode(0)
        try {
            Thread.sleep(500L)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun onFirstMcuConnected() {
        Log.d(TAG, "onFirstMcuConnected...")
        if (DeviceDefine.isDeviceMtk6762_10() && !DeviceDefine.isCoreBoardMtk9008()) {
            MtkHelper.checkUsbFor9007()
        }
    }

    /**
     * Exceptions from either call are only logged, so doEnterSleep still completes and marks the
     * state SLEPT.
     */
    private fun gotoSleep(context: Context) {
        Log.e(TAG, "gotoSleep...")
        try {
            //休眠机子
            PowerManagerPatch.goToSleep(mPowerManager, SystemClock.uptimeMillis())
            if (PM_SUPPORT_FORCE_SLEEP) mPowerManager.reboot(CAR_REBOOT_REASON_FORCE_SLEEP_ON)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Blocking steps on the handler thread: radios off, wait (property, default 3000 ms),
     * force-stop apps, unmount volumes, then sleep.
     */
    private fun standby(context: Context) {
        Log.e(TAG, "standby...")
        //步骤1:关闭网络, USB, 蓝牙, GPS
        accOff()
        try {
            Thread.sleep(SystemProperties.getInt("persist.car.sleep_step_0_delay", 3000).toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        //步骤2:关闭所有非系统且不在白名单的应用
        val toastPkg = context.getPackageName()
        // Packages here are force-stopped whether system or not, except this service's own
        // package.
        val whiteListString = arrayOf<String>(
            "cn.kuwo.kwmusiccar",
        )
        for (pkgName in whiteListString) {
            if (pkgName != toastPkg) {
                killAppByPackage(context, pkgName)
            }
        }
        //动态壁纸不关闭
        var wallpaperPkgName: String? = null
        try {
            val wallpaperManager = mContext.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager?
            if (wallpaperManager != null) {
                val wallpaperInfo = wallpaperManager.getWallpaperInfo()
                if (wallpaperInfo != null) wallpaperPkgName = wallpaperInfo.packageName
            }
        } catch (ignore: Exception) {
        }

        //close app
        val canCloseAppList: List<PackageInfo> = getAllCustomApps(context)
        // Each non-system, non-whitelisted package is force-stopped, except this service's own and
        // the live wallpaper's.
        if (canCloseAppList.isNotEmpty()) {
            for (pkgInfo in canCloseAppList) {
                if (pkgInfo.packageName != toastPkg && !TextUtils.equals(pkgInfo.packageName, wallpaperPkgName)) {
                    val pkgName: String = pkgInfo.packageName
                    killAppByPackage(context, pkgName)
                }
            }
        }

        //步骤3:卸载外界设备
        unmountAllVolumes()

        //步骤4:休眠机子
        gotoSleep(context)
    }

    /**
     * mount all volumes
     */
    private fun mountAllVolumes() {
        // Remounts only public, non-emulated volumes that are currently unmounted, mirroring
        // unmountAllVolumes.
        if (!SLEEP_UNMOUNT_VOL) {
            return
        }
        Log.e(TAG, "mountAllVolumes...")
        val helper = StorageVolumeHelper(mContext)
        val volumeList = helper.getVolumeList()
        for (vol in volumeList) {
            if (vol.isPublic && vol.isUnmounted && !vol.isEmulated) {
                Log.e(TAG, "mount vol:$vol")
                helper.mountVolume(vol.id)
            }
        }
    }

    /**
     * unmount all volumes
     */
    private fun unmountAllVolumes() {
        // Unmounts only public, non-emulated volumes that are mounted readable; internal emulated
        // storage is untouched.
        if (!SLEEP_UNMOUNT_VOL) {
            return
        }
        val helper = StorageVolumeHelper(mContext)
        Log.e(TAG, "unmountAllVolumes...")
        val volumeList = helper.getVolumeList()
        for (vol in volumeList) {
            if (vol.isPublic && vol.isMountedReadable && !vol.isEmulated) {
                Log.e(TAG, "unmount vol:$vol")
                helper.unmountVolume(vol.id)
            }
        }
    }

    /**
     * A package counts as non-system when FLAG_SYSTEM is clear in its flags; whitelisted ones are
     * logged and skipped.
     */
    private fun getAllCustomApps(context: Context): List<PackageInfo> {
        val ret: MutableList<PackageInfo> = ArrayList()
        val pManager: PackageManager = context.getPackageManager()
        // Return all packages
        val allPackages: List<PackageInfo> = pManager.getInstalledPackages(0)
        for (pInfo in allPackages) {
            // 非系统应用
            if ((pInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) <= 0) {
                //IN sleep WHITE LIST
                if (sSleepWhiteList.contains(pInfo.packageName)) {
                    Log.e(TAG, "white list app:" + pInfo.packageName)
                    continue
                }
                ret.add(pInfo)
            }
        }
        return ret
    }

    /**
     * Failures are logged and swallowed, so one package that cannot be stopped does not stop the
     * rest of standby.
     */
    private fun killAppByPackage(context: Context, packageName: String) {
        Log.e(TAG, "require close $packageName")
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        try {
            IActivityManagerWrapper.invokeForceStopPackage(manager, packageName)
        } catch (ignore: Exception) {
            Log.e(TAG, "close $packageName error")
            ignore.printStackTrace()
        }
    }

    /**
     * Reads the global airplane setting; a missing value counts as off.
     */
    private fun isAirplaneModeOn(): Boolean {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1
    }

    /**
     * 设置飞行模式
     */
    private fun setAirMode(enabled: Boolean) {
        // Errors from the patched call are only printed, so accOff/accOn continue with USB,
        // Bluetooth and GPS.
        Log.e(TAG, "setAirMode enabled=$enabled")
        val cmg: ConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            ConnectivityManagerPatch.setAirplaneMode(cmg, enabled)
        }catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * An exception reports Wi-Fi as off, so accOff then records it as off and accOn will not
     * re-enable it.
     */
    private fun isWifiOn(): Boolean {
        return try {
            val wifiManager = mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun setWifiOn(on: Boolean) {
        try {
            val wifiManager = mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.setWifiEnabled(on)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the hub event with 1 for sleep and 0 for wake, then the matching intent, including
     * stopped packages. Sleep also ends phone-link sessions; wake starts the DVR service when
     * CustomDefine.isKsd() is true and auto-starts other apps.
     */
    private fun broadcastSleep(isSleep: Boolean) {
        Log.e(TAG, "broadcastSleep isSleep=$isSleep")
        EventHub.sendEvent(EventCode.EVENT_SLEEP_STATE, if (isSleep) 1 else 0, 0)
        val intent = Intent(if (isSleep) "android.car.action.ENTER_SLEEP" else "android.car.action.EXIT_SLEEP")
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        //Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND
        intent.addFlags(0x01000000)
        try {
            SystemHelper.sendBroadcast(mContext, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (isSleep) {
            ZlinkHelper.sendZlinkExit(mContext)
            JlinkHelper.sendJlinkExit(mContext)
        }

        if (!isSleep) {
            if (CustomDefine.isKsd()) {
                startDvrService()
            }
            AutoStartAppHelper.autoStartOtherApp(mContext)
        }
    }

    /**
     * Starts an explicit component; if the service is missing or start fails, it is only logged.
     */
    private fun startDvrService() {
        try {
            val intent = Intent()
            intent.setComponent(ComponentName("com.ankai.cardvr", "com.ankai.cardvr.service.ProxyService"))
            mContext.startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A maximum below 1 disables the limit; example: maximum 3 with mSleepTimes 3 returns true.
     */
    fun isSleepTimesReachMax(): Boolean {
        val maxSleepTimes = MainConfig.MAX_SLEEP_TIMES
        return 1 <= maxSleepTimes && mSleepTimes >= maxSleepTimes
    }

    /**
     * Factory flag, default false; when true, doExitSleep shows the boot logo on every wake.
     */
    private fun isExitSleepShowBootLogo(): Boolean {
        val showLogo: Boolean = DataManager.instance.getBoolean("data.factory.exit_sleep_show_boot_logo", false)
        Log.d(TAG, "isExitSleepShowBootLogo showLogo=$showLogo")
        return showLogo
    }

    private fun getExitSleepShowBootLogoTime(): Int {
        return DataManager.instance.getInt("data.factory.exit_sleep_show_boot_logo_time", 3500)
    }

    /**
     * Dispatch runs on the sleep handler thread; unknown message codes are ignored.
     */
    inner class MyHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_ENTER_SLEEP -> doEnterSleep()
                MSG_EXIT_SLEEP -> doExitSleep()
                MSG_CHECK_SLEEP -> doCheckSleep()
                MSG_BROADCAST_EXIT_SLEEP -> broadcastSleep(false)
            }
        }
    }
}
