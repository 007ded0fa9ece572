/*
 * Wraps PackageManager to switch a whole package or a single activity on or off. It reads the
 * current state first and writes only when that state differs from the requested one. Missing
 * packages and other failures are caught and ignored or printed rather than thrown to the caller.
 */
package android.car.server.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

object AppEnableHelper {

    private const val TAG = "AppEnableHelper"

    private fun doComponentEnable(pm: PackageManager, cmpName: ComponentName, enable: Boolean) {
        // Passes flags 0, so DONT_KILL_APP is not requested for the change.
        pm.setComponentEnabledSetting(cmpName, if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
    }

    private fun doPackageEnable(pm: PackageManager, pkg: String, enable: Boolean) {
        pm.setApplicationEnabledSetting(pkg, if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
    }

    fun setPackageEnable(context: Context, pkg: String, enable: Boolean) {
        val packageManager = context.packageManager
        if (!TextUtils.isEmpty(pkg)) {
            try {
                val packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_DISABLED_COMPONENTS)
                // The write happens only when applicationInfo.enabled differs from the request. An
                // uninstalled package raises NameNotFoundException and is skipped silently.
                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo!!.enabled != enable) {
                    doPackageEnable(packageManager, pkg, enable)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // 没安装该 Package
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun setComponentEnable(context: Context, compName: String, enable: Boolean) {
        try {
            val cmpName = ComponentName.unflattenFromString(compName)
            if (cmpName != null) {
                val packageManager = context.packageManager
                val compInfo = packageManager.getActivityInfo(cmpName, PackageManager.GET_DISABLED_COMPONENTS)
                val state = packageManager.getComponentEnabledSetting(cmpName)
                // An explicit ENABLED or DISABLED setting wins, and other states fall back to the
                // manifest's enabled flag. Example: DEFAULT with a manifest-disabled activity
                // counts as off, so enable=true triggers a write.
                val actualEnable = componentStateToEnabled(state, compInfo.enabled)

                Log.i(TAG, "setComponentEnable compName=$compName, state=$state, actualEnable=$actualEnable, toEnable=$enable")
                if (actualEnable != enable) {
                    doComponentEnable(packageManager, cmpName, enable)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun componentStateToEnabled(state: Int, enabled: Boolean): Boolean {
        return when (state) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> false
            else -> enabled
        }
    }
}
