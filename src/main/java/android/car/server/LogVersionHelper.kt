/*
 * Writes a one-time snapshot of device version information to the log, in a fixed order: the first
 * line of /proc/version, the build fingerprint, a boot configuration dump, the text of
 * /system/ziqi/version, then each installed package's version. The static logAll entry point
 * creates a new helper for each call. Its constructor fills a set of package names, and
 * logAllAppVersion skips those packages unless the persist.car.log_sys_app_ver property is true.
 * The two file reads catch their own failures, so a missing file does not stop the later steps.
 */
package android.car.server

import android.car.utils.BootConfig
import android.car.utils.FileUtils
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.SystemProperties
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

/**
 * The constructor is private, so instances are only created through the static logAll, and the
 * package set is rebuilt on each call.
 */
class LogVersionHelper private constructor(context: Context) {
    private val mContext: Context

    /**
     * Names of packages whose version lines are suppressed; a HashSet gives constant-time lookups
     * and ignores duplicate adds.
     */
    private val mSysAppList = HashSet<String>()

    init {
        mContext = context
        // Filled during construction, so the set is complete before any logging method can run.
        initSysAppList()
    }

    private fun logAll() {
        logKernelVersion()
        logAndroidVersion()
        logBootcfg()
        logZiqiVersion()
        logAllAppVersion()
    }

    private fun logKernelVersion() {
        // Only the first line of the file is logged; on an IOException the stack trace is printed
        // and the kernel entry is omitted.
        try {
            Log.i(TAG, "---Kernel:" + readLine("/proc/version"))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun logAndroidVersion() {
        Log.i(TAG, "---Android:" + Build.FINGERPRINT)
    }

    private fun logZiqiVersion() {
        // Catches any Exception, not just IOException, so an unreadable file produces an error
        // line and the sequence continues.
        try {
            Log.i(TAG, "---ZiQi:" + FileUtils.readTextFile(File("/system/ziqi/version"), 0, null))
        } catch (e: Exception) {
            Log.e(TAG, "--ZiQi: exception e=" + e.message)
        }
    }

    private fun logBootcfg() {
        val cfg = BootConfig()
        // Everything is loaded before dump is called, so the dump covers the full configuration.
        cfg.loadAll()
        cfg.dump()
    }

    private fun logOneAppVersion(info: PackageInfo?) {
        // Returns without logging for a null PackageInfo; otherwise logs one line, where a null
        // versionName is printed as the text null.
        if (null == info) {
            return
        }
        Log.i(TAG, "---Package:" + info.packageName + ", versionCode=" 
                + info.versionCode + ", versionName=" + info.versionName)
    }

    private fun initSysAppList() {
        addSysApp("com.android.providers.telephony")
        addSysApp("com.android.providers.calendar")
        addSysApp("com.android.providers.media")
        addSysApp("com.android.wallpapercropper")
        addSysApp("com.android.documentsui")
        addSysApp("com.android.externalstorage")
        addSysApp("com.android.htmlviewer")
        addSysApp("com.android.quicksearchbox")
        addSysApp("com.android.mms.service")
        addSysApp("com.android.providers.downloads")
        addSysApp("com.android.browser")
        addSysApp("com.android.soundrecorder")
        addSysApp("com.android.defcontainer")
        addSysApp("com.android.providers.downloads.ui")
        addSysApp("com.android.pacprocessor")
        addSysApp("com.android.certinstaller")
        addSysApp("android")
        addSysApp("com.android.contacts")
        addSysApp("com.android.backupconfirm")
        addSysApp("com.android.provision")
        addSysApp("com.android.wallpaper.holospiral")
        addSysApp("com.android.calendar")
        addSysApp("com.android.providers.settings")
        addSysApp("com.android.sharedstoragebackup")
        addSysApp("com.android.inputdevices")
        addSysApp("com.android.onetimeinitializer")
        addSysApp("com.android.server.telecom")
        addSysApp("com.android.keychain")
        addSysApp("com.android.packageinstaller")
        addSysApp("com.android.proxyhandler")
        addSysApp("com.android.inputmethod.latin")
        addSysApp("com.android.managedprovisioning")
        addSysApp("com.android.smspush")
        addSysApp("com.android.wallpaper.livepicker")
        addSysApp("com.android.calculator2")
        addSysApp("com.android.wallpaper")
        addSysApp("com.android.vpndialogs")
        addSysApp("com.android.email")
        addSysApp("com.android.phone")
        addSysApp("com.android.shell")
        addSysApp("com.android.providers.userdictionary")
        addSysApp("com.android.location.fused")
        addSysApp("com.android.systemui")
        addSysApp("com.android.exchange")
        addSysApp("com.android.bluetoothmidiservice")
        addSysApp("com.android.bluetooth")
        addSysApp("com.android.providers.contacts")
        addSysApp("com.android.captiveportallogin")
    }

    private fun addSysApp(pkgName: String) {
        mSysAppList.add(pkgName)
    }

    private fun logAllAppVersion() {
        // Flag 0 requests PackageInfo without optional sections, which still includes the package
        // name and version fields used here.
        val packages = mContext.packageManager.getInstalledPackages(0)
        for (info in packages) {
            // Example: with the property unset the flag is false, so com.android.phone is skipped
            // while a package outside the set is logged; when the flag is true, every installed
            // package is logged.
            if (!LOG_SYS_APP_VERSION && mSysAppList.contains(info.packageName)) {
                continue
            }
            logOneAppVersion(info)
        }
    }

    companion object {
        private const val TAG = "Car-" + "LogVersionHelper"

        private fun readLine(filename: String): String {
            // Returns only the first line; use closes the reader whether the read succeeds or
            // throws.
            return BufferedReader(FileReader(filename), 256).use { reader -> reader.readLine() }
        }

        /**
         * Read once when the class is initialized, so a later change to the property takes effect
         * only in a new process.
         */
        val LOG_SYS_APP_VERSION = SystemProperties.getBoolean("persist.car.log_sys_app_ver", false)

        @JvmStatic
        fun logAll(context: Context) {
            LogVersionHelper(context).logAll()
        }
    }
}
