/*
 * Reads and writes kernel proc nodes for headlight state, microphone routing and LCD supply
 * voltage, from a stateless singleton object. Each method first checks that its node exists and
 * does nothing, or returns false, when the node is absent. Each catches every exception from the
 * file access and prints its stack trace instead of passing it on.
 */
package android.car.server.hw

import android.car.utils.FileUtils
import android.car.utils.NumberUtils
import java.io.File
import kotlin.jvm.JvmStatic

object GpioHelper {
    private const val PROC_HEADLIGHT_STATE_PATH = "/proc/carlight_state"
    private const val PROC_MIC_CONFIG = "/proc/mic_config"
    private const val PROC_ARM_MIC_CONFIG = "/proc/ziqi/arm_mic"
    private const val NODE_LCD_AVDD = "/proc/ziqi/avdd_config"

    @JvmStatic
    fun getHeadlightState(): Boolean {
        val f = File(PROC_HEADLIGHT_STATE_PATH)
        if (f.exists()) {
            try {
                val s = FileUtils.readTextFile(f, 0, null).trim()
                // The node's text is trimmed before parsing, so content such as "1\n" reads as on,
                // and any value other than zero counts as on.
                return NumberUtils.parseInt(s, 0) != 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    @JvmStatic
    fun setMicConfig(external: Boolean) {
        if (File(PROC_MIC_CONFIG).exists()) {
            try {
                // The encoding here is the inverse of the arm mic node below: external writes "0"
                // to this node but "1" to the arm mic node.
                FileUtils.stringToFile(PROC_MIC_CONFIG, if (external) "0" else "1")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun setArmMicConfig(external: Boolean) {
        if (File(PROC_ARM_MIC_CONFIG).exists()) {
            try {
                FileUtils.stringToFile(PROC_ARM_MIC_CONFIG, if (external) "1" else "0")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun setBtMicConfig(external: Boolean) {
        //TODO:带蓝牙设备
    }

    fun setLcdAvdd(value: Int) {
        if (FileUtils.fileIsExist(NODE_LCD_AVDD)) {
            try {
                FileUtils.stringToFile(NODE_LCD_AVDD, value.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
