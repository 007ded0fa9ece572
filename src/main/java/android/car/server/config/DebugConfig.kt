/*
 * Holds debug and screenshot switches, each read from its system property when the object is first
 * loaded and defaulting to false. onPropChanged lets a caller pass a changed property key and its
 * new text so the matching var is updated in place. It reports whether the key was one of the
 * eight properties handled here.
 */
package android.car.server.config

import android.car.utils.NumberUtils
import android.os.SystemProperties

import kotlin.jvm.JvmStatic

object DebugConfig {
    @JvmField
    var MCU_DEBUG = SystemProperties.getBoolean("persist.car.mcu_debug", false)

    @JvmField
    var MCU_CMD_DEBUG = SystemProperties.getBoolean("persist.car.mcu_cmd_debug", false)

    @JvmField
    var MCU_RAW_CMD_DEBUG = SystemProperties.getBoolean("persist.car.mcu_raw_cmd_debug", false)

    @JvmField
    var BT_DEBUG = SystemProperties.getBoolean("persist.car.bt_debug", false)

    @JvmField
    var AUDIO_DEBUG = SystemProperties.getBoolean("persist.car.audio_debug", false)

    @JvmField
    var ACTIVITY_DEBUG = SystemProperties.getBoolean("persist.car.activity_debug", false)

    @JvmField
    var REQUEST_DEBUG = SystemProperties.getBoolean("persist.car.request_debug", false)

    /**
     * Unlike the other switches, this key has no persist. prefix.
     */
    @JvmField
    var SCREENSHOT_MODE = SystemProperties.getBoolean("car.screenshot_mode", false)

    @JvmStatic
    fun onPropChanged(key: String?, value: String?): Boolean {
        if (key == null) {
            // A null key changes nothing.
            return false
        }
        when (key) {
            "persist.car.mcu_debug" -> {
                // The field's current value is passed as parseBoolean's second argument, alongside
                // the new text.
                MCU_DEBUG = NumberUtils.parseBoolean(value, MCU_DEBUG)
                return true
            }

            "persist.car.mcu_cmd_debug" -> {
                MCU_CMD_DEBUG = NumberUtils.parseBoolean(value, MCU_CMD_DEBUG)
                return true
            }

            "persist.car.mcu_raw_cmd_debug" -> {
                MCU_RAW_CMD_DEBUG = NumberUtils.parseBoolean(value, MCU_RAW_CMD_DEBUG)
                return true
            }

            "persist.car.bt_debug" -> {
                BT_DEBUG = NumberUtils.parseBoolean(value, BT_DEBUG)
                return true
            }

            "persist.car.audio_debug" -> {
                AUDIO_DEBUG = NumberUtils.parseBoolean(value, AUDIO_DEBUG)
                return true
            }

            "persist.car.activity_debug" -> {
                ACTIVITY_DEBUG = NumberUtils.parseBoolean(value, ACTIVITY_DEBUG)
                return true
            }

            "persist.car.request_debug" -> {
                REQUEST_DEBUG = NumberUtils.parseBoolean(value, REQUEST_DEBUG)
                return true
            }

            "car.screenshot_mode" -> {
                SCREENSHOT_MODE = NumberUtils.parseBoolean(value, SCREENSHOT_MODE)
                return true
            }

            else -> {
                // Unmatched keys leave every field unchanged.
                return false
            }
        }
    }
}
