/*
 * Runs the car service as one in-process binder object: makeInstance creates it, and onCreate
 * builds every subsystem and registers each under a string name in an ordered list. It then calls
 * each registered bean's onCreate in that order. Binder callback and request calls go to
 * CallbackManager and RequestManager, and dump routes by its first argument to the config, the
 * global values or one named bean. The companion's static helpers reach the subsystems through
 * getInstance, so makeInstance and then onCreate must run before any of them is used; otherwise
 * the !! or an unassigned lateinit field throws.
 */
package android.car.server

import android.car.server.app.AppManager
import android.car.server.app.patch.AppManagerPatch
import android.car.server.audio.CarAudioManager
import android.car.server.bt.BtProxy
import android.car.server.callback.CallbackManager
import android.car.server.car_original.zhtd.OsuZhtdService
import android.car.server.custom.HaoqidaManager
import android.car.server.data.DataManager
import android.car.server.debug.TestCmd
import android.car.server.dsp.DspProxy
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.framework.FrameworkManager
import android.car.server.input.CarInputManager
import android.car.server.main.Global
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.mcu.McuCore
import android.car.server.phone_link.PhoneLinkHelper
import android.car.server.power.CarPowerManager
import android.car.server.radio.RadioCore
import android.car.server.receiver.CarReceiver
import android.car.server.request.RequestManager
import android.car.server.socket.CarSocketServer
import android.car.server.thermal.ThermalService
import android.car.server.uevent.UeventManager
import android.car.server.utils.AudioHelper
import android.car.server.utils.ScreenshotHelper
import android.car.server.utils.SystemHelper
import android.car.server.video_in.VideoInService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.os.ResultReceiver
import android.os.ShellCallback
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.Arrays

import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so the only way to get an instance is through makeInstance in the
 * companion.
 */
class CarServiceMain private constructor() : ICarService.Stub() {

    /**
     * Ordered registry of named beans; its order sets the order of bean onCreate, onDestroy and
     * the full dump. Adding, creating and destroying all synchronize on this list.
     */
    private val mServerBeans = ArrayList<ServerBeanItem>()

    init {
        Log.e(TAG, "Constructor...")
    }

    /**
     * Duplicate names are not rejected; because findServerBean stops at the first match, a later
     * bean with the same name cannot be reached by name from dump.
     */
    private fun addServerBean(name: String, bean: ServerBean) {
        synchronized(mServerBeans) {
            val item = ServerBeanItem(name, bean)
            mServerBeans.add(item)
        }
    }

    /**
     * Construction order and registration order differ: each object is built first, then the
     * registration block decides the order in which beans are started. Bean onCreate runs only
     * after registration, config loading and the provisioning checks have finished.
     */
    fun onCreate() {
        Log.e(TAG, "onCreate...")
        val context = Global.context
        SystemHelper.setContext(context)
        AudioHelper.init(context)
        // Must be assigned before any companion helper that queries packages is called, or the
        // lateinit access throws.
        mPackageManager = context.packageManager
        val dataManager = DataManager.instance
        mCallbackManager = CallbackManager()
        val ueventManager = UeventManager.getInstance()
        mFrameworkManager = FrameworkManager(context)
        mRequestManager = RequestManager()
        mMcuCore = McuCore()
        val btCore = BtProxy.get()
        mAppManager = AppManager()
        mAppManagerPatch = AppManagerPatch()
        val carAudioManager = CarAudioManager()
        val carPowerManager = CarPowerManager()
        mCarInputManager = CarInputManager()
        mVideoInService = VideoInService()
        mSocketServer = CarSocketServer()
        val carReceiver = CarReceiver(context)
        val gpsTimeAutoUpdate = GpsTimeAutoUpdate(context)
        mTestCmd = TestCmd()
        mScreenshotHelper = ScreenshotHelper(context)
        mCarMainHandler = CarMainHandler(context)
        mDspProxy = DspProxy()
        val radioCore = RadioCore.getInstance()
        // EventHub is registered first, so its onCreate runs before any other bean's onCreate.
        addServerBean("event_hub", EventHub.getInstance())
        addServerBean("data_manager", dataManager)
        addServerBean("uevent_manager", ueventManager)
        addServerBean("framework_manager", mFrameworkManager)
        addServerBean("thermal", ThermalService())
        addServerBean("callback_manager", mCallbackManager)
        addServerBean("request_manager", mRequestManager)
        addServerBean("mcu_core", mMcuCore)
        addServerBean("bt_core", btCore)
        addServerBean("app_manager", mAppManager)
        addServerBean("audio_manager", carAudioManager)
        addServerBean("power_manager", carPowerManager)
        addServerBean("input_manager", mCarInputManager)
        addServerBean("video_in", mVideoInService)
        addServerBean("socket_server", mSocketServer)
        addServerBean("receiver", carReceiver)
        addServerBean("gps_time_auto_update", gpsTimeAutoUpdate)
        addServerBean("test_cmd", mTestCmd)
        addServerBean("screen_shot", mScreenshotHelper)
        addServerBean("main_handler", mCarMainHandler)
        addServerBean("radio", radioCore)
        addServerBean("phone_link_helper", PhoneLinkHelper.getInstance())
        addServerBean("dsp_proxy", mDspProxy)
        // Optional beans are added last, after dsp_proxy, and only when their enable check passes,
        // so they exist on some builds and not on others.
        if (HaoqidaManager.isEnable) {
            addServerBean("hqd_manager", HaoqidaManager.get())
        }
        if (OsuZhtdService.isEnable()) {
            val osuZhtdService = OsuZhtdService.instance
            // This bean is registered under whatever name it reports, not under a fixed string.
            addServerBean(osuZhtdService.name(), osuZhtdService)
        }
        // The config is loaded after registration but before any bean's onCreate, so beans can
        // read it while starting.
        MainConfig.loadConfig()
        SystemHelper.detectAndFixDeviceProvisioned(context.contentResolver)
        SystemHelper.detectAndFixUserSetup(context.contentResolver)

        // A bean that throws is only logged, and the loop goes on to the next bean; the list lock
        // is held for the whole loop, including the calls into each bean.
        synchronized(mServerBeans) {
            for (item in mServerBeans) {
                try {
                    item.bean.onCreate()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        // Runs only after every bean's onCreate has returned or failed, and the event then tells
        // listeners that this stage is over.
        mAppManager.startCanbusService()
        EventHub.sendEvent(EventCode.EVENT_ALL_SERVER_BEAN_CREATED)

        Log.d(TAG, "Set led time to 200")
        SystemHelper.setLedFlashTime(200)
        SystemHelper.setLcdPowerControlMode(false)
        // The system property is set to "1" so that other processes reading it can tell startup
        // has reached this point.
        SystemProperties.set("car.service_started", "1")
        // Posted on mHandler, so after 1000 ms the property is logged and the BT service is
        // started on the thread that owns the handler's looper.
        mHandler.postDelayed({
            Log.d(TAG, "run: car.service_started = ${SystemProperties.get("car.service_started")}")
            mAppManager.startBtService()
        }, 1000L)
        LogVersionHelper.logAll(context)
    }

    /**
     * Beans are destroyed in registration order, not in reverse order; an exception from one bean
     * is logged and the rest still run.
     */
    fun onDestroy() {
        Log.e(TAG, "onDestroy...")

        synchronized(mServerBeans) {
            for (item in mServerBeans) {
                try {
                    item.bean.onDestroy()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Returns false when registration throws, the same result as a refused registration.
     */
    override fun registerCallback(info: Bundle, callback: ICarCallback): Boolean {
        try {
            return mCallbackManager.register(info, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    override fun unregisterCallback(callback: ICarCallback): Boolean {
        try {
            return mCallbackManager.unregister(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Uses the V1 dispatch path; -1 is returned when dispatch throws.
     */
    override fun request(type: Int, what: Int, data: Bundle): Int {
        try {
            return mRequestManager.dispatchRequestV1(type, what, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return -1
    }

    /**
     * Only what and data reach the dispatcher, with the sync flag set to true; arg1, arg2, argStr
     * and flags are ignored. Unlike request, exceptions are not caught here and go back to the
     * caller.
     */
    @Throws(RemoteException::class)
    override fun requestSync(what: String, arg1: Int, arg2: Int, argStr: String?, data: Bundle?, flags: Int): Int {
        return mRequestManager.dispatchRequestV2(true, what, data)
    }

    /**
     * Same dispatch as requestSync with the sync flag false, so the result is discarded.
     */
    @Throws(RemoteException::class)
    override fun requestOneway(what: String, arg1: Int, arg2: Int, argStr: String?, data: Bundle?, flags: Int) {
        mRequestManager.dispatchRequestV2(false, what, data)
    }

    @Deprecated("")
    override fun getService(name: String, extraData: Bundle?): IBinder? {
        return null
    }

    /**
     * Ignores args and the input stream: it writes one fixed line to err, or to out when err is
     * null, and always reports result code 0.
     */
    @Throws(RemoteException::class)
    override fun onShellCommand(`in`: FileDescriptor?, out: FileDescriptor?, err: FileDescriptor?,
                                args: Array<String>, shellCallback: ShellCallback?, resultReceiver: ResultReceiver) {

        val fos = FileOutputStream(err ?: out)
        val pw = PrintWriter(fos)

        pw.println("Hello cmd.")

        pw.flush()
        resultReceiver.send(0, null)
    }

    /**
     * Example: "dumpsys car mcu_core" gives args ["mcu_core"], which finds that bean and prints
     * its heading with "-" as the number. "dumpsys car mcu_core x" has two args, so no heading is
     * printed, and the bean receives the full array with its own name still at index 0.
     */
    override fun dump(fd: FileDescriptor, pw: PrintWriter, args: Array<String>?) {
        if (args == null || args.isEmpty()) {
            dumpAll(fd, pw, args)
            return
        }

        val type = args[0]
        if ("main_config" == type) {
            dumpMainConfig(fd, pw, args)
        } else if ("global_value" == type) {
            dumpGlobalValue(fd, pw, args)
        } else {
            val item = findServerBean(type)
            if (item != null) {
                dumpOne(item, -1, fd, pw, args)
            } else {
                pw.println("Not found server bean type: $type")
            }
        }
    }

    /**
     * Linear scan comparing names with TextUtils.equals; returns the first match or null.
     */
    private fun findServerBean(type: String): ServerBeanItem? {
        for (item in mServerBeans) {
            if (TextUtils.equals(type, item.name)) {
                return item
            }
        }

        return null
    }

    private fun dumpSplitLine(pw: PrintWriter) {
        pw.println("------------------------------------------------------------------------")
    }

    /**
     * A number is printed only for seq greater than 0; any other value prints "-".
     */
    private fun dumpBeanName(pw: PrintWriter, seq: Int, name: String) {
        pw.println("SERVER BEAN[" + (if (seq > 0) seq else "-") + "] " + name + " (dumpsys car "
                + name + ")")
    }

    /**
     * The heading is printed only when there are no args or exactly one (the bean name); with
     * sub-arguments, the bean's own output comes alone.
     */
    private fun dumpOne(item: ServerBeanItem?, seq: Int, fd: FileDescriptor, pw: PrintWriter, args: Array<String>?) {
        if (item == null) {
            return
        }

        if (args == null || args.size <= 1) {
            dumpBeanName(pw, seq, item.name)
        }

        item.bean.dump(fd, pw, args)
    }

    /**
     * Because seq starts at 0, the first registered bean (event_hub) is headed "SERVER BEAN[-]"
     * and the second bean "SERVER BEAN[1]".
     */
    private fun dumpAll(fd: FileDescriptor, pw: PrintWriter, args: Array<String>?) {
        pw.print("CarServiceMain dump" +
                " args=" + Arrays.toString(args) +
                "\n")

        dumpSplitLine(pw)
        dumpMainConfig(fd, pw, args)

        dumpSplitLine(pw)
        dumpGlobalValue(fd, pw, args)

        var seq = 0
        for (item in mServerBeans) {
            dumpSplitLine(pw)
            dumpOne(item, seq, fd, pw, args)
            seq++
        }
    }

    private fun dumpMainConfig(fd: FileDescriptor, pw: PrintWriter, args: Array<String>?) {
        dumpBeanName(pw, -1, "main_config")
        MainConfig.dump(fd, pw, args)
    }

    private fun dumpGlobalValue(fd: FileDescriptor, pw: PrintWriter, args: Array<String>?) {
        dumpBeanName(pw, -1, "global_value")
        GlobalValue.dump(fd, pw, args)
    }

    /**
     * Overload for callers in the same process: it makes the same non-sync V2 dispatch without the
     * binder-only arguments.
     */
    fun requestOneway(what: String, data: Bundle?) {
        mRequestManager.dispatchRequestV2(false, what, data)
    }

    /**
     * These fields are assigned only in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPackageManager: PackageManager
    private lateinit var mCallbackManager: CallbackManager
    private lateinit var mRequestManager: RequestManager
    private lateinit var mMcuCore: McuCore
    private lateinit var mAppManager: AppManager
    private lateinit var mFrameworkManager: FrameworkManager
    private lateinit var mTestCmd: TestCmd
    private lateinit var mVideoInService: VideoInService
    private lateinit var mCarInputManager: CarInputManager
    private lateinit var mAppManagerPatch: AppManagerPatch
    private lateinit var mDspProxy: DspProxy
    private lateinit var mSocketServer: CarSocketServer
    lateinit var mScreenshotHelper: ScreenshotHelper
    private lateinit var mCarMainHandler: CarMainHandler
    /**
     * Handler() binds to the looper of the thread that constructs the instance, so that thread
     * must already have a looper, and the delayed work in onCreate runs there.
     */
    private val mHandler = Handler()

    /**
     * Pairs a bean with the name used to find it from dump and to label it in the output.
     */
    private class ServerBeanItem(val name: String, val bean: ServerBean)

    companion object {
        private val TAG = "Car-CarServiceMain"

        // Readable from anywhere but set only inside makeInstance; it stays null until the first
        // makeInstance call.
        var _instance: CarServiceMain? = null
            private set

        // Throws NullPointerException when called before makeInstance.
        fun getInstance(): CarServiceMain {
            return _instance!!
        }

        // Later calls return the object created by the first call.
        fun makeInstance(): CarServiceMain {
            if (_instance == null) {
                // There is only one instance in the process.
                // 如果有多个实例， 这里需要精心处理， 复杂度不是很高。
                _instance = CarServiceMain()
            }

            return _instance!!
        }

        // Queries with flags 0; any failure, including a component that does not exist, is logged
        // and turned into null.
        @JvmStatic
        fun getActivityInfo(componentName: ComponentName): ActivityInfo? {
            try {
                val pm = getInstance().mPackageManager
                return pm.getActivityInfo(componentName, 0)
            } catch (ex: Exception) {
                Log.d(TAG, "getActivityInfo componentName("
                        + componentName.flattenToShortString() + ") fail!, ex=" + ex.toString())
            }

            return null
        }

        // Same pattern as getActivityInfo, but for a service component.
        @JvmStatic
        fun getServiceInfo(componentName: ComponentName): ServiceInfo? {
            try {
                val pm = getInstance().mPackageManager
                return pm.getServiceInfo(componentName, 0)
            } catch (ex: Exception) {
                Log.d(TAG, "getServiceInfo componentName("
                        + componentName.flattenToShortString() + ") fail!, ex=" + ex.toString())
            }

            return null
        }

        // Returns the best match from the package manager, or null when the query throws.
        @JvmStatic
        fun resolveActivity(intent: Intent): ResolveInfo? {
            try {
                val pm = getInstance().mPackageManager
                return pm.resolveActivity(intent, 0)
            } catch (ex: Exception) {
                Log.d(TAG, "resolveActivity intent=(" + intent + ") fail!, ex=" + ex)
            }

            return null
        }

        // With a null packageName, setPackage(null) removes the package restriction, so any
        // launcher activity on the device may be resolved.
        @JvmStatic
        fun getPackageMainActivity(packageName: String?): ResolveInfo? {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(packageName)
            return resolveActivity(intent)
        }

        // Returns 0 when the package is not installed, and also for any other failure, such as a
        // null name hitting the !!, so callers cannot tell a failure from a real uid of 0.
        @JvmStatic
        fun getPackageUid(packageName: String?): Int {
            try {
                val pm = getInstance().mPackageManager
                val ai = pm.getApplicationInfo(packageName!!, 0)
                return ai.uid
            } catch (e: PackageManager.NameNotFoundException) {
                // Package not installed: fall through and report uid 0 without logging.
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

        // Like every getter below, this throws if makeInstance or onCreate has not run yet,
        // because getInstance uses !! and the fields are lateinit.
        @JvmStatic
        fun getAppManager(): AppManager {
            return getInstance().mAppManager
        }

        @JvmStatic
        fun getCallbackManager(): CallbackManager {
            return getInstance().mCallbackManager
        }

        fun getDspProxy(): DspProxy {
            return getInstance().mDspProxy
        }

        @JvmStatic
        fun getMcuCore(): McuCore {
            return getInstance().mMcuCore
        }

        fun getCarMainHandler(): CarMainHandler {
            return getInstance().mCarMainHandler
        }

        @JvmStatic
        fun getTestCmd(): TestCmd {
            return getInstance().mTestCmd
        }

        @JvmStatic
        fun getAppManagerPatch(): AppManagerPatch {
            return getInstance().mAppManagerPatch
        }

        @JvmStatic
        fun getFrameworkManager(): FrameworkManager {
            return getInstance().mFrameworkManager
        }

        @JvmStatic
        fun getSocketServer(): CarSocketServer {
            return getInstance().mSocketServer
        }

        @JvmStatic
        fun getVideoInService(): VideoInService {
            return getInstance().mVideoInService
        }

        @JvmStatic
        fun getScreenshotHelper(): ScreenshotHelper {
            return getInstance().mScreenshotHelper
        }

        @JvmStatic
        fun getCarInputManager(): CarInputManager {
            return getInstance().mCarInputManager
        }
    }
}
