package android.car.server.define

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
     * One past MODE_DAB_UART, i.e. 16.
     */
    const val MODE_MAX = MODE_DAB_UART + 1

    const val MODE_UNKNOWN = -1

    @JvmStatic
    fun mcuModeToArmAppId(mcuAppId: Int): Int {
        return when (mcuAppId) {
            MODE_UNKNOWN -> 0
            MODE_RADIO -> 0x10000
            MODE_CAR_CD -> 0
            MODE_DVD -> 0x1000A
            MODE_AUX -> 0x1000D
            MODE_TV -> 0x1000E
            MODE_BT -> if (BtConfig.BT_AND_BTM_SPLIT) 0x20006 else 0x10001
            MODE_BT_MUSIC -> 0x10001
            MODE_GPS -> 0x40000
            MODE_MUSIC -> 0x10013
            MODE_MP4 -> 0x10015
            MODE_EMPTY -> 0x10003
            MODE_CAR_USB -> 0x10014
            MODE_CAR_ONSTAR -> 0x10017
            MODE_SYNC -> 0x10032
            MODE_CAR_ORIGINAL -> 0x10016
            MODE_DAB_UART -> 0x1001B
            MODE_MAX -> 0
            else -> 0
        }
    }

    fun armAppIdToMcuMode(appId: Int): Int {
        // This is not a strict inverse. 0x10010 also gives tv, and 0x10001 gives bt_music only
        // when BT_AND_BTM_SPLIT is on. Branches are tried in order, and the ranges catch ids not
        // listed above them.
        return when (appId) {
            0x10000 -> MODE_RADIO
            0x1000A -> MODE_DVD
            0x1000D -> MODE_AUX
            0x1000E, 0x10010 -> MODE_TV
            0x10001 -> if (BtConfig.BT_AND_BTM_SPLIT) MODE_BT_MUSIC else MODE_BT
            0x20006 -> MODE_BT
            0x10013 -> MODE_MUSIC
            0x10015 -> MODE_MP4
            0x10003 -> MODE_EMPTY
            0x10014 -> MODE_CAR_USB
            0x10017 -> MODE_CAR_ONSTAR
            0x10032 -> MODE_SYNC
            0x100C8 -> MODE_EMPTY
            0x10016 -> MODE_CAR_ORIGINAL
            0x1001B -> MODE_DAB_UART
            in 0x10032..0x1003B -> MODE_SYNC
            in 0x100C8..0x1012C -> MODE_EMPTY
            else -> MODE_UNKNOWN
        }
    }

    /**
     * Index is the mode number. dab_uart (15) has no entry, so it has no name.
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

    fun getModeName(mode: Int): String {
        return if (mode in 0 until NAMES.size) {
            NAMES[mode]
        } else {
            ""
        }
    }

    /**
     * Returns the first matching index, or MODE_UNKNOWN when nothing matches.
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
