/*
 * Collects the integer codes of an MCU command protocol, plus two lookups built on them: an
 * index-to-name table for the app enter states and a locale-to-language-code map. The map is
 * filled once in the object's init block, so getMcuLanguageId only ever reads a fixed table.
 * Chinese is resolved outside the map, by script. Unknown input falls back rather than failing:
 * getEnterName returns "Unknown" and getMcuLanguageId returns LANG_English.
 */
package android.car.server.mcu

import java.util.HashMap
import java.util.Locale

object McuDefine {
    const val MCU_TOUCH_DOWN = 0
    const val MCU_TOUCH_UP = 1
    const val MCU_TOUCH_MOVE = 2

    const val LANG_English = 0x00
    const val LANG_S_Chinese = 0x01
    const val LANG_T_Chinese = 0x02
    const val LANG_Arabia = 0x03
    const val LANG_Russia = 0x04
    const val LANG_Portugal = 0x05
    const val LANG_Iranian = 0x06
    const val LANG_Hebrew = 0x07
    const val LANG_Spanish = 0x08
    const val LANG_Turkish = 0x09
    const val LANG_French = 0x0a
    const val LANG_Thai = 0x0b
    const val LANG_German = 0x0c
    const val LANG_Italian = 0x0d
    const val LANG_Japanese = 0x0e
    const val LANG_Korean = 0x0f

    const val APP_EXIT = 0
    const val APP_ENTER = 1
    const val APP_ENTER_STATE = 2
    const val APP_ENTER_BY_EXIT = 3
    const val APP_ENTER_STATE_BY_EXIT = 4

    /**
     * The order must match APP_EXIT through APP_ENTER_STATE_BY_EXIT (0 to 4), because getEnterName
     * uses the code directly as the array index.
     */
    private val APP_ENTER_NAME = arrayOf("Exit", "Enter", "EnterState", "EnterByExit", "EnterStateByExit")

    @JvmStatic
    fun getEnterName(enter: Int): String {
        // The range check keeps out-of-table codes from throwing: for example, 2 gives
        // "EnterState", while 5 or -1 give "Unknown".
        return if (enter in 0 until APP_ENTER_NAME.size) APP_ENTER_NAME[enter] else "Unknown"
    }

    /**
     * These are indexes into the command content. There, fun and fun_sub sit at 0 and 1, and the
     * data starts at 2.
     */
    const val CMD_POS_FUN = 0
    const val CMD_POS_FUN_SUB = 1
    const val CMD_POS_DATA0 = 2
    const val CMD_POS_DATA1 = 3

    /**
     * Equals the two leading bytes, fun and fun_sub, which is also why CMD_POS_DATA0 is 2.
     */
    const val CMD_CONTENT_BASE_LEN = 2

    /**
     * These are indexes into the raw frame. Head, length and counter come first, so fun and
     * fun_sub sit three places later than in the CMD_POS layout.
     */
    const val CMD_RAW_POS_HEAD = 0
    const val CMD_RAW_POS_LEN = 1
    const val CMD_RAW_POS_COUNTER = 2
    const val CMD_RAW_POS_FUN = 3
    const val CMD_RAW_POS_FUN_SUB = 4

    const val CMD_MAIN_MCU_TYPE = 0x0e
    const val CMD_MAIN_SYS = 0x01
    const val CMD_MAIN_KEY = 0x03
    const val CMD_MAIN_VOL = 0x02
    const val CMD_MAIN_FLAG = 4

    const val CMD_MAIN_TIME = 5
    const val CMD_MAIN_CAR_STATE = 6

    const val CMD_MAIN_WHEEL = 8
    const val CMD_MAIN_TOUCH = 11
    const val CMD_MAIN_REQUEST_MCU_MUTE = 12
    const val CMD_MAIN_HEAD_LIGHT = 13

    const val CMD_MAIN_DATA_STATE = 33

    const val CMD_MAIN_RADIO = 48
    const val CMD_MAIN_GPS = 49
    const val CMD_MAIN_VIDEO = 50
    const val CMD_MAIN_DVD = 51
    const val CMD_MAIN_USB = 52
    const val CMD_MAIN_SD = 53
    const val CMD_MAIN_AUX = 54
    const val CMD_MAIN_BACK_VIEW = 55
    const val CMD_MAIN_REAR = 56
    const val CMD_MAIN_TV = 57
    const val CMD_MAIN_DVBT = 58
    const val CMD_MAIN_CMMB = 59
    const val CMD_MAIN_FRONT_VIEW = 62
    const val CMD_MAIN_BT = 66
    const val CMD_MAIN_BT_PHONE = 67
    const val CMD_MAIN_BTM = 68
    const val CMD_MAIN_MP4 = 70
    const val CMD_MAIN_EMPTY_SOURCE = 145

    const val CMD_MAIN_MACHINE_STATE = 17
    const val CMD_MAIN_USER_INPUT = 19
    const val CMD_MAIN_AUDIO_OUTPUT = 20

    const val CMD_MAIN_SET_AUDIO = 73
    const val CMD_MAIN_SET_SYS = 75
    const val CMD_MAIN_SET_TIME = 76
    const val CMD_MAIN_SET_UPDATE = 79
    const val CMD_MAIN_SET_FACTORY = 80

    const val CMD_MAIN_SET_CANBUS_UPDATE = 82
    const val CMD_MAIN_ELUXIANG = 97
    const val CMD_MAIN_IR_CMD = 98
    const val CMD_MAIN_CANBUS_ARM_FUNC = 99
    const val CMD_MAIN_CANBUS = 96

    const val CMD_MAIN_GAIZHUANG = 241

    const val CMD_MAIN_LONG = 240
    const val CMD_MAIN_VIRTUAL_DISC = 128
    const val CMD_MAIN_CAR_USB = 130
    const val CMD_MAIN_ONSTAR = 131
    const val CMD_MAIN_CAR_3G = 134
    const val CMD_MAIN_CAR_ORIGINAL = 135

    const val CMD_MAIN_SYNC = 144

    const val CMD_MAIN_AUTO_TEST = 242

    const val CMD_SUB_CANNOT_ENTER_APP = 0x0f

    const val CANNOT_ENTER_APP_NONE = 0

    const val CANBUS_DATA = 0
    const val CANBUS_DATA_ARM2MCU = 1
    const val CANBUS_MOD_ARM2MCU = 0x97
    const val CANBUS_MOD_MCU2ARM = 0x96
    const val CANBUS_CAR_TYPE = 0xf0

    const val TPMS_DATA = 20
    const val TPMS_DATA_TO_MCU = 21
    const val DSP_DATA = 10
    const val DSP_DATA_TO_MCU = 11

    /**
     * Keyed only by language code, with no script. Chinese is left out because its simplified and
     * traditional codes depend on the script, which getMcuLanguageId checks separately.
     */
    private val sLocaleToLangIds = HashMap<String, Int>()

    init {
        sLocaleToLangIds[Locale.ENGLISH.language] = McuDefine.LANG_English
        sLocaleToLangIds["ar"] = McuDefine.LANG_Arabia
        sLocaleToLangIds["ru"] = McuDefine.LANG_Russia
        sLocaleToLangIds["pt"] = McuDefine.LANG_Portugal
        sLocaleToLangIds["fa"] = McuDefine.LANG_Iranian
        // Hebrew is keyed as "iw", so a Locale whose language reports "he" misses this entry and
        // ends up as LANG_English.
        sLocaleToLangIds["iw"] = McuDefine.LANG_Hebrew
        sLocaleToLangIds["es"] = McuDefine.LANG_Spanish
        sLocaleToLangIds["tr"] = McuDefine.LANG_Turkish
        sLocaleToLangIds[Locale.FRENCH.language] = McuDefine.LANG_French
        sLocaleToLangIds["th"] = McuDefine.LANG_Thai
        sLocaleToLangIds["de"] = McuDefine.LANG_German
        sLocaleToLangIds["it"] = McuDefine.LANG_Italian
        sLocaleToLangIds["ja"] = McuDefine.LANG_Japanese
        sLocaleToLangIds["ko"] = McuDefine.LANG_Korean
    }

    /**
     * A null locale maps straight to LANG_English, without any lookup.
     */
    fun getMcuLanguageId(l: Locale?): Int {
        if (l == null) return LANG_English
        var langId = sLocaleToLangIds[l.language]
        if (langId == null) {
            // special cases
            if ("zh" == l.language) {
                if ("Hans" == l.script) {
                    langId = LANG_S_Chinese
                } else if ("Hant" == l.script) {
                    langId = LANG_T_Chinese
                }
            }
            // Covers both languages absent from the map and zh without a recognised script, so the
            // result is never null.
            if (langId == null) {
                langId = LANG_English
            }
        }
        return langId
    }
}
