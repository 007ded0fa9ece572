/*
 * Reads thermal and CPU-core tuning values from persist.car.* system properties, with each getter
 * falling back to a default. For most getters the caller supplies that default, while the mini-CPU
 * boot count and its enable flag fall back to the constants here. The two CPU table getters may
 * read a table split across two properties and joined into one string.
 */
package android.car.server.thermal

import android.os.SystemProperties
import android.text.TextUtils
import kotlin.jvm.JvmStatic

object ThermalConfig {

    /**
     * mini cpu boot
     */
    private const val DEF_MINI_CORE_BOOT_COUNT = 4
    @JvmStatic
    fun getMiniCpuBootCount(): Int{
        // Falls back to 4 when the property is unset.
        return SystemProperties.getInt("persist.car.mini_cpu_boot_count", DEF_MINI_CORE_BOOT_COUNT)
    }

    @JvmStatic
    fun getHighTempCfg(def: Int): Int{
        return SystemProperties.getInt("persist.car.cpu_high_temp", def)
    }

    private const val ENABLE_MINI_CPU_CORE = true
    @JvmStatic
    fun isEnableMiniCpuBoot(): Boolean{
        // Enabled unless the property says otherwise.
        return SystemProperties.getBoolean("persist.car.en_mini_cpu_boot", ENABLE_MINI_CPU_CORE)
    }

    @JvmStatic
    fun getOpenCpuCoreDelay(def: Int): Int{
        return SystemProperties.getInt("persist.car.open_cpu_core_dly", def)
    }

    @JvmStatic
    fun getCloseCpuCoreDelay(def: Int): Int{
        return SystemProperties.getInt("persist.car.close_cpu_core_dly", def)
    }

    @JvmStatic
    fun getStartOpenCpuDelay(def: Int): Int{
        return SystemProperties.getInt("persist.car.start_open_cpu_dly", def)
    }

    @JvmStatic
    fun getStartCloseCpuDelay(def: Int): Int{
        return SystemProperties.getInt("persist.car.start_close_cpu_dly", def)
    }

    // "110000=1,1,1,0,0,0; 105000=1,1,1,1,0,0; 90000=1,1,1,1,1,0; 0=1,1,1,1,1,1"
    private fun getPropThermalCfg(prop0: String, prop1: String, def: String): String{
        // Joins the two properties, adding ";" after the first if it lacks one. For example,
        // "110000=1,1,1,0,0,0" and "0=1,1,1,1,1,1" give "110000=1,1,1,0,0,0;0=1,1,1,1,1,1". If
        // only the second is set it is returned alone, and def is used only when both are empty.
        val cfg0 = SystemProperties.get(prop0, null)
        val cfg1 = SystemProperties.get(prop1, null)
        if (TextUtils.isEmpty(cfg0) && TextUtils.isEmpty(cfg1)){
            return  def
        }

        val cfg: StringBuilder = StringBuilder()
        if (!TextUtils.isEmpty(cfg0)){
            cfg.append(cfg0)
            if (!cfg0.endsWith(";")){
                cfg.append(";")
            }
        }

        if (!TextUtils.isEmpty(cfg1)){
            cfg.append(cfg1)
        }

        return cfg.toString()
    }

    @JvmStatic
    fun getThermalCpuCfg(def: String): String{
        return getPropThermalCfg("persist.car.thermal_cpu_cfg", "persist.car.thermal_cpu_cfg1", def)
    }

    @JvmStatic
    fun getPerformanceThermalCpuCfg(def: String): String{
        // Reads its own pair of properties, kept apart from the plain CPU table above.
        return getPropThermalCfg("persist.car.thermal_pref_cfg", "persist.car.thermal_pref_cfg1", def)
    }
}
