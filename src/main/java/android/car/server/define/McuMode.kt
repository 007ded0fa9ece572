/*
 * Numbers the source modes used on the MCU side and converts them to and from AppDefine app ids
 * and short text names. Valid modes run from 0 to MODE_DAB_UART, and MODE_UNKNOWN (-1) stands for
 * anything unmatched. The two conversions are not exact inverses, because several app ids collapse
 * onto one mode and the Bluetooth cases depend on BtConfig.BT_AND_BTM_SPLIT.
 */
package android.car.server.define

import android.car.app.AppDefine
import android.car.server.config.BtConfig
import android.text.TextUtils

object McuMode {
    // Mode numbers also index NAMES
    const val MODE_RADIO = 0
    const val MODE_CAR_CD = 1
    const val MODE_DVD = 2
    const val MODE_AUX = 3
    const val MODE_TV = 4
    const val MODE_BT = 5
    const val MODE_BT_MUSIC = 6
    const val MODE_GPS = 7
    const val MODE_MUSIC = 8
    const val MODE_MP4 = 9
    const val MODE_EMPTY = 10
    const val MODE_CAR_USB = 11
    const val MODE_CAR_ONSTAR = 12
    const val MODE_SYNC = 13
    const val MODE_CAR_ORIGINAL = 14
    const val MODE_DAB_UART = 15
    /**
     * Evaluates to 16, one past the last mode.
     */
    const val MODE_MAX = MODE_DAB_UART + 1

    const val MODE_UNKNOWN = -1

    /**
     * MODE_UNKNOWN, MODE_CAR_CD, MODE_MAX and any other unlisted value all give 0. With the split
     * flag on, MODE_BT goes to APP_ID_BT_Phone and MODE_BT_MUSIC goes to APP_ID_BT, and each maps
     * back to itself. With the flag off, both go to APP_ID_BT, which comes back as MODE_BT.
     */
    @JvmStatic
    fun mcuModeToArmAppId(mcuAppId: Int): Int {
        return when (mcuAppId) {
            MODE_UNKNOWN -> 0
            MODE_RADIO -> AppDefine.APP_ID_Radio
            MODE_CAR_CD -> 0
            MODE_DVD -> AppDefine.APP_ID_DVD
            MODE_AUX -> AppDefine.APP_ID_AUX
            MODE_TV -> AppDefine.APP_ID_TV
            MODE_BT -> if (BtConfig.BT_AND_BTM_SPLIT) AppDefine.APP_ID_BT_Phone else AppDefine.APP_ID_BT
            MODE_BT_MUSIC -> AppDefine.APP_ID_BT
            MODE_GPS -> AppDefine.APP_ID_GPS
            MODE_MUSIC -> AppDefine.APP_ID_MUSIC
            MODE_MP4 -> AppDefine.APP_ID_MP4
            MODE_EMPTY -> AppDefine.APP_ID_EmptySource
            MODE_CAR_USB -> AppDefine.APP_ID_CarUsb
            MODE_CAR_ONSTAR -> AppDefine.APP_ID_OnStar
            MODE_SYNC -> AppDefine.APP_ID_SYNC_BEGIN
            MODE_CAR_ORIGINAL -> AppDefine.APP_ID_CarOriginal
            MODE_DAB_UART -> AppDefine.APP_ID_DAB_UART
            MODE_MAX -> 0
            else -> 0
        }
    }

    fun armAppIdToMcuMode(appId: Int): Int {
        return when (appId) {
            AppDefine.APP_ID_Radio -> MODE_RADIO
            AppDefine.APP_ID_DVD -> MODE_DVD
            AppDefine.APP_ID_AUX -> MODE_AUX
            AppDefine.APP_ID_TV, AppDefine.APP_ID_CMMB -> MODE_TV
            AppDefine.APP_ID_BT -> if (BtConfig.BT_AND_BTM_SPLIT) MODE_BT_MUSIC else MODE_BT
            AppDefine.APP_ID_BT_Phone -> MODE_BT
            AppDefine.APP_ID_MUSIC -> MODE_MUSIC
            AppDefine.APP_ID_MP4 -> MODE_MP4
            AppDefine.APP_ID_EmptySource -> MODE_EMPTY
            AppDefine.APP_ID_CarUsb -> MODE_CAR_USB
            AppDefine.APP_ID_OnStar -> MODE_CAR_ONSTAR
            AppDefine.APP_ID_SYNC_BEGIN -> MODE_SYNC
            AppDefine.APP_ID_THIRD_SOURCE_BEGIN -> MODE_EMPTY
            AppDefine.APP_ID_CarOriginal -> MODE_CAR_ORIGINAL
            AppDefine.APP_ID_DAB_UART -> MODE_DAB_UART
            in AppDefine.APP_ID_SYNC_BEGIN..AppDefine.APP_ID_SYNC_END -> MODE_SYNC
            in AppDefine.APP_ID_THIRD_SOURCE_BEGIN..AppDefine.APP_ID_THIRD_SOURCE_END -> MODE_EMPTY
            else -> MODE_UNKNOWN
        }
    }

    /**
     * Holds 15 names, radio to car_original, at indices 0 to 14.
     */
    val NAMES = arrayOf(
            "radio",
            "car_cd",
            "dvd",
            "aux",
            "tv",
            "bt",
            "bt_music",
            "gps",
            "music",
            "mp4",
            "empty",
            "car_usb",
            "car_onstar",
            "sync",
            "car_original"
    )

    /**
     * Any mode outside 0..14, such as MODE_UNKNOWN, gives an empty string.
     */
    fun getModeName(mode: Int): String {
        return if (mode in 0 until NAMES.size) {
            NAMES[mode]
        } else {
            ""
        }
    }

    /**
     * Returns the first matching index, so "bt" gives 5. Any name not in NAMES, including an empty
     * one, gives MODE_UNKNOWN.
     */
    fun getModeFromName( name : String) : Int{
        for(i in NAMES.indices){
            if(TextUtils.equals(NAMES[i], name)){
                return i
            }
        }

        return MODE_UNKNOWN
    }

}
