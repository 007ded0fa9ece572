/*
 * Defines the shared vocabulary of the Bluetooth layer: broadcast action and extra names, key
 * strings built by joining a prefix and a suffix, integer codes for module type, call and call-log
 * kinds and voice routing, and one enum per state machine. Each enum's fromInt maps a position
 * back to a constant and returns null outside the range, so a constant's integer meaning is its
 * declaration order and reordering or inserting constants changes it. The request keys are the
 * strings BtRequestHandler.dispatchRequest switches on.
 */
package android.car.bt;

public class BtDefine {
    /**
     * Action names are full literal strings and are not built from the prefixes below; the tel
     * enter and exit actions sit under android.car.bt. while the state actions sit under
     * android.car.action., so receivers must match each string exactly.
     */
    public final static String BT_ACTION_TEL_STATE = "android.car.action.BT_TEL_STATE";
    public final static String BT_ACTION_CONNECT_STATE = "android.car.action.BT_CONNECT_STATE";
    public final static String BT_ACTION_ENTER_TEL = "android.car.bt.ENTER_TEL";
    public final static String BT_ACTION_EXIT_TEL = "android.car.bt.EXIT_TEL";
    public static final String EXTRA_BT_ENABLED = "bt_enabled";
    public static final String EXTRA_BT_CONNECTED = "bt_connected";

    public final static String BT_ACTION_OBD_STATE = "android.car.action.OBD_STATE";
    public static final String EXTRA_OBD_STATE = "obd_state";
    /**
     * OBD states ascend from 0 to 2, none then paired then connected, so a test such as state >=
     * OBD_STATE_PAIRED is true for both paired and connected.
     */
    public static final int OBD_STATE_NONE = 0;
    public static final int OBD_STATE_PAIRED = 1;
    public static final int OBD_STATE_CONNECTED = 2;

    /**
     * Every key below is one of these four prefixes followed by a suffix, so keys under different
     * prefixes stay distinct even when their suffixes match, as local_name does under both
     * data.bt. and state.bt..
     */
    public static final String BT_DATA_PREFIX = "data.bt.";

    public static final String BT_STATE_PREFIX = "state.bt.";

    public static final String BT_CBK_PREFIX = "callback.bt.";

    public static final String BT_REQ_PREFIX = "request.bt.";

    /* bt module type */
    public static final int BT_TYPE_NONE = -1;
    /**
     * BT_TYPE_NONE is -1 so it stays apart from the type codes, which run from 0 to 16 without
     * gaps; the next free code is 17.
     */
    public static final int BT_TYPE_DEF = 0;
    public static final int BT_TYPE_BC6 = 1;
    public static final int BT_TYPE_BC8 = 2;
    public static final int BT_TYPE_BC6_ECAR = 3;
    public static final int BT_TYPE_BLINK_BT = 4;
    public static final int BT_TYPE_BLINK_BT_NO_HFP = 5;
    public static final int BT_TYPE_SD968 = 6;
    public static final int BT_TYPE_BC5_SDK = 7;
    public static final int BT_TYPE_BC5_HCT = 8;
    public static final int BT_TYPE_SD835 = 9;
    public static final int BT_TYPE_IVT_I145 = 10;
    public static final int BT_TYPE_WQ_RF210 = 11;
    public static final int BT_TYPE_BLINK_2161 = 12;
    public static final int BT_TYPE_BLINK_BT_PAN = 13;
    public static final int BT_TYPE_SD816 = 14;
    public static final int BT_TYPE_IVT_I1561 = 15;
    public static final int BT_TYPE_FYT_BT825EB = 16;

    public static final String BT_ALBUM_ART = BT_STATE_PREFIX + "album_art"; //"state.bt.album_art";

    public static final String BT_AVRCP_INFO = BT_STATE_PREFIX + "avrcp_info";
    /**
     * AVRCP_INFO_* are indexes from 0 to 4, and AVRCP_INFO_COUNT is 5, one past the last index, so
     * it serves as the array length or the loop bound when walking all fields.
     */
    public static final int AVRCP_INFO_TITLE = 0;
    public static final int AVRCP_INFO_ALBUM = 1;
    public static final int AVRCP_INFO_TOTAL_TIME = 2;
    public static final int AVRCP_INFO_CURR_MEDIA = 3;
    public static final int AVRCP_INFO_TOTAL_MEDIA = 4;
    public static final int AVRCP_INFO_COUNT = 5;

    public static final String BT_REMOTE_ADDR = BT_STATE_PREFIX
            + "remote_addr";  // "state.bt.remote_addr";

    /**
     * Differs from BT_LOCAL_NAME only in its prefix, so data.bt.local_name and state.bt.local_name
     * are two separate entries; likewise BT_DATA_LOCAL_PIN and BT_PIN are different keys.
     */
    public static final String BT_DATA_LOCAL_NAME = BT_DATA_PREFIX + "local_name";   //"data.bt.local_name";

    public static final String BT_DATA_LOCAL_PIN = BT_DATA_PREFIX + "local_pin";   // "data.bt.local_pin";

    public static final String BT_IS_MULTI_WINDOW_MODE = BT_STATE_PREFIX + "is_in_multi_window_mode";   // "state.bt.is_in_multi_window_mode";

    public static final String BT_POWER_STATE = BT_STATE_PREFIX
            + "power_state";   // "state.bt.power_state";
    public static final String BT_VOICE_STATE = BT_STATE_PREFIX
            + "voice_state";   // "state.bt.voice_state";
    public static final String BT_HFP_STATE = BT_STATE_PREFIX
            + "hfp_state";   // "state.bt.hfp_state";
    public static final String BT_HFP_OT_STATE = BT_STATE_PREFIX
            + "hfp_ot_state";   // "state.bt.hfp_ot_state";
    public static final String BT_CALL_NUMBER = BT_STATE_PREFIX
            + "call_number";   // "state.bt.call_number";
    public static final String BT_CALL_NAME = BT_STATE_PREFIX
            + "call_name";   // "state.bt.call_name";
    public static final String BT_CALL_OTHER_NUMBER = BT_STATE_PREFIX
            + "call_other_number";   // "state.bt.call_other_number";
    public static final String BT_CALL_OTHER_NAME = BT_STATE_PREFIX
            + "call_other_name";   // "state.bt.call_other_name";
    /**
     * The identifier is spelled BT_HOlD_NUMBER with a lowercase l, so references must use that
     * exact spelling; its string value is still state.bt.hold_number.
     */
    public static final String BT_HOlD_NUMBER = BT_STATE_PREFIX
            + "hold_number";   // "state.bt.hold_number";
    public static final String BT_HOLD_NAME = BT_STATE_PREFIX
            + "hold_name";   // "state.bt.hold_name";

    public static final String BT_A2DP_STATE = BT_STATE_PREFIX
            + "a2dp_state";   // "state.bt.a2dp_state";
    public static final String BT_REMOTE_NAME = BT_STATE_PREFIX
            + "remote_name";   // "state.bt.remote_name";
    public static final String BT_PIN = BT_STATE_PREFIX
            + "pin";   // "state.bt.pin";
    public static final String BT_VERSION_INFO = BT_STATE_PREFIX
            + "version_info";   // "state.bt.version_info";

    public static final String BT_PHONEBOOK_STATE = BT_STATE_PREFIX
            + "phonebook_state";   // "state.bt.phonebook_state";
    public static final String BT_UPDATE_PROGRESS = BT_STATE_PREFIX
            + "bt_update";   // "state.bt.bt_update";

    public static final String BT_PHONEBOOK_CURR_COUNT = BT_STATE_PREFIX
            + "phonebook_curr_count";   // "state.bt.phonebook_curr_count";

    public static final String BT_PHONEBOOK_COMM_LIST = BT_STATE_PREFIX
            + "phonebook_comm_list";   // "state.bt.phonebook_comm_list";
    public static final String BT_PHONEBOOK_COLLECT_LIST = BT_STATE_PREFIX
            + "phonebook_collect_list";   // "state.bt.phonebook_collect_list";
    public static final String BT_PHONEBOOK_SOS_LIST = BT_STATE_PREFIX
            + "phonebook_sos_list";   // "state.bt.phonebook_sos_list";

    public static final String BT_CALLLOG_STATE = BT_STATE_PREFIX
            + "calllog_state";   // "state.bt.calllog_state";

    public static final String BT_CALLLOG_DOWNLOADED = BT_STATE_PREFIX
            + "calllog_downloaded";  // "state.bt.calllog_downloaded";

    public static final String BT_AUTH_STATE = BT_STATE_PREFIX
            + "auth_state";  // "state.bt.auth_state";

    public static final String BT_LOCAL_ADDR = BT_STATE_PREFIX
            + "local_addr";  // "state.bt.local_addr";
    public static final String BT_LOCAL_NAME = BT_STATE_PREFIX
            + "local_name";  // "state.bt.local_name";

    /**
     * BT_DISABLE_STATUS_ENABLE is 0 and the three other codes are 1 to 3, so any value other than
     * BT_DISABLE_STATUS_ENABLE means a disabled state, whichever cause it names.
     */
    public static final String BT_DISABLE_STATUS = BT_STATE_PREFIX
            + "disable_status";  // "state.bt.disable_status";
    public static final int BT_DISABLE_STATUS_ENABLE = 0;
    public static final int BT_DISABLE_STATUS_CARPLAY_WIRELESS = 1;
    public static final int BT_DISABLE_STATUS_CARPLAY_WIRED = 2;
    public static final int BT_DISABLE_STATUS_CARPLAY_CONNECTED = 3;

    public static final String BT_SEARCH_STATE = BT_STATE_PREFIX
            + "search_state";  // "state.bt.search_state";
    public static final String BT_PAIR_LIST = BT_STATE_PREFIX
            + "pair_list";  // "state.bt.pair_list";
    public static final String BT_AUTO_CONNECT = BT_STATE_PREFIX
            + "auto_connect";  // "state.bt.auto_connect";
    public static final String BT_AUTO_ANSWER = BT_STATE_PREFIX
            + "auto_answer";  // "state.bt.auto_answer";
    public static final String BT_PAIR_DEVICE = BT_STATE_PREFIX
            + "pair_device";  // "state.bt.pair_device";
    public static final String BT_FIND_PHONE = BT_STATE_PREFIX
            + "find_phone";  // "state.bt.find_phone";

    public static final String BT_TALKING_HOLD_DURATION = BT_STATE_PREFIX
            + "talking_hold_duration";  // "state.bt.talking_hold_duration";

    public static final String BT_TALKING_BEGIN_MILLIS = BT_STATE_PREFIX
            + "talking_begin_millis";  // "state.bt.talking_begin_millis";

    /**
     * Callback keys use BT_CBK_PREFIX, so they never clash with state keys. The pairing key's
     * string ends in pair_paring, with that spelling, and any matching code must use the same
     * text.
     */
    public static final String BT_CBK_PHONEBOOK_ITEM = BT_CBK_PREFIX
            + "phonebook_item";  // "callback.bt.phonebook_item";
    public static final String BT_CBK_PAIR_PARING = BT_CBK_PREFIX
            + "pair_paring";  // "callback.bt.pair_paring";
    public static final String BT_CBK_PAIR_SUCCESS = BT_CBK_PREFIX
            + "pair_success";  // "callback.bt.pair_success";
    public static final String BT_CBK_PAIR_FAIL = BT_CBK_PREFIX
            + "pair_fail";  // "callback.bt.pair_fail";


    /**
     * These mirror BT_REMOTE_ADDR and BT_A2DP_STATE with a _before_sleep suffix, so they are
     * entries distinct from the live ones.
     */
    public static final String BT_REMOTE_ADDR_BEFORE_SLEEP = BT_STATE_PREFIX
            + "remote_addr_before_sleep";    //"state.bt.remote_addr_before_sleep";
    public static final String BT_A2DP_STATE_BEFORE_SLEEP = BT_STATE_PREFIX
            + "a2dp_state_before_sleep";   //"state.bt.a2dp_state_before_sleep";

    /**
     * Call-type and call-log codes both use 0 for unknown but number in and out the other way
     * round: BT_CALL_TYPE_IN is 1 while BT_CALL_LOG_IN is 2, and BT_CALL_TYPE_OUT is 2 while
     * BT_CALL_LOG_OUT is 1. The two sets are not interchangeable.
     */
    public static final int BT_CALL_TYPE_UNKOWN = 0;
    public static final int BT_CALL_TYPE_IN = 1;
    public static final int BT_CALL_TYPE_OUT = 2;

    public static final int BT_CALL_LOG_UNKOWN = 0;
    public static final int BT_CALL_LOG_OUT = 1;
    public static final int BT_CALL_LOG_IN = 2;
    public static final int BT_CALL_LOG_MISSED = 3;

    public static final int BT_ADDR_LENGTH = 12;

    /**
     * Each request key is a static final String built only from constants, so it is a compile-time
     * constant and BtRequestHandler can use it as a case label; two keys that resolve to the same
     * string would be duplicate labels and fail to compile.
     */
    public static final String BT_REQ_QUERY_PAIR_LIST = BT_REQ_PREFIX
            + "query_pair_list";   // ""request.bt.query_pair_list""
    public static final String BT_REQ_REMOVE_PAIR_DEVICE = BT_REQ_PREFIX
            + "remove_pair_device";   // ""request.bt.remove_pair_device""
    public static final String BT_REQ_SET_AUTO_CONNECT = BT_REQ_PREFIX
            + "set_auto_connect";   // ""request.bt.set_auto_connect""
    public static final String BT_REQ_SET_AUTO_ANSWER = BT_REQ_PREFIX
            + "set_auto_answer";   // ""request.bt.set_auto_answer""
    public static final String BT_REQ_A2DP_FORCE_PLAY = BT_REQ_PREFIX
            + "a2dp_force_play";   // ""request.bt.a2dp_force_play""
    public static final String BT_REQ_DOWNLOAD_CALLLOG_OUT = BT_REQ_PREFIX
            + "download_calllog_out";   // ""request.bt.download_calllog_out""
    public static final String BT_REQ_PHONEBOOK_START = BT_REQ_PREFIX
            + "phonebook_start";   // ""request.bt.phonebook_start""
    public static final String BT_REQ_PHONEBOOK_STOP = BT_REQ_PREFIX
            + "phonebook_stop";   // ""request.bt.phonebook_stop""
    public static final String BT_REQ_PHONEBOOK_REQUEST_IDLE = BT_REQ_PREFIX
            + "phonebook_request_idle";   // ""request.bt.phonebook_request_idle""
    public static final String BT_REQ_REQUEST_UPDATE_FIRMWARE = BT_REQ_PREFIX
            + "update_firmware";   // ""request.bt.update_firmware""

    public static final String BT_REQ_SET_MCU_MUTE = BT_REQ_PREFIX
            + "set_mcu_mute";
    public static final String BT_REQ_SET_BTM_MUTE = BT_REQ_PREFIX
            + "set_btm_mute";
    public static final String BT_REQ_GET_BTM_MUTE = BT_REQ_PREFIX
            + "get_btm_mute";
    public static final String BT_REQ_NOTIFY_BT_MUTE_STATE = BT_REQ_PREFIX
            + "notify_bt_mute_state";

    public static final String BT_REQ_REDIAL = BT_REQ_PREFIX
            + "redial";   // ""request.bt.redial""
    public static final String BT_REQ_ANSWER = BT_REQ_PREFIX
            + "answer";   // ""request.bt.answer""
    public static final String BT_REQ_REJECT = BT_REQ_PREFIX
            + "reject";   // ""request.bt.reject""
    public static final String BT_REQ_HANGUP = BT_REQ_PREFIX
            + "hangup";   // ""request.bt.hangup""
    public static final String BT_REQ_START_FIND_PHONE = BT_REQ_PREFIX
            + "start_find_phone";   // ""request.bt.start_find_phone""
    public static final String BT_REQ_STOP_FIND_PHONE = BT_REQ_PREFIX
            + "stop_find_phone";   // ""request.bt.stop_find_phone""
    public static final String BT_REQ_ACCEPT_WAIT_HOLD_CUR = BT_REQ_PREFIX
            + "accept_wait_hold_cur";   // ""request.bt.accept_wait_hold_cur""
    public static final String BT_REQ_HANGUP_CUR_ACCEPT_HOLD = BT_REQ_PREFIX
            + "hangup_cur_accept_hold";   // ""request.bt.hangup_cur_accept_hold""
    public static final String BT_REQ_HANGUP_WAIT = BT_REQ_PREFIX
            + "hangup_wait";   // ""request.bt.hangup_wait""
    public static final String BT_REQ_REJECT_OR_HANGUP = BT_REQ_PREFIX
            + "reject_or_hangup";   // ""request.bt.reject_or_hangup""
    public static final String BT_REQ_MERGE_TALKING = BT_REQ_PREFIX
            + "merge_talking";   // ""request.bt.merge_talking""
    public static final String BT_REQ_FORCE_HANGUP = BT_REQ_PREFIX
            + "force_hangup";   // ""request.bt.force_hangup""

    public static final String BT_REQ_CONNECT = BT_REQ_PREFIX
            + "connect";   // "request.bt.connect";
    public static final String BT_REQ_DISCONNECT = BT_REQ_PREFIX
            + "disconnect";   // "request.bt.disconnect";
    public static final String BT_REQ_A2DP_PLAY_PAUSE = BT_REQ_PREFIX
            + "a2dp_play_pause";   // "request.bt.a2dp_play_pause";
    public static final String BT_REQ_A2DP_PREV = BT_REQ_PREFIX
            + "a2dp_prev";   // "request.bt.a2dp_prev";
    public static final String BT_REQ_A2DP_NEXT = BT_REQ_PREFIX
            + "a2dp_next";   // "request.bt.a2dp_next";
    public static final String BT_REQ_A2DP_STOP = BT_REQ_PREFIX
            + "a2dp_stop";   // "request.bt.a2dp_stop";
    public static final String BT_REQ_DTMF = BT_REQ_PREFIX
            + "dtmf";   // "request.bt.dtmf";
    public static final String BT_REQ_CALL = BT_REQ_PREFIX
            + "call";   // "request.bt.call";
    public static final String BT_REQ_RESET = BT_REQ_PREFIX
            + "reset";   // "request.bt.reset";
    /**
     * The string ends in set_name, not set_local_name, so senders must use this constant rather
     * than build the string from the field name.
     */
    public static final String BT_REQ_SET_LOCAL_NAME = BT_REQ_PREFIX
            + "set_name";   // "request.bt.set_name";
    public static final String BT_REQ_SET_PIN = BT_REQ_PREFIX
            + "set_pin";   // "request.bt.set_pin";
    public static final String BT_REQ_VOICE_TO_PHONE = BT_REQ_PREFIX
            + "voice_to_phone";   // "request.bt.voice_to_phone";
    public static final String BT_REQ_VOICE_TO_BT = BT_REQ_PREFIX
            + "voice_to_bt";   // "request.bt.voice_to_bt";
    public static final String BT_REQ_VOICE_SWITCH = BT_REQ_PREFIX
            + "voice_switch";   // "request.bt.voice_switch";
    public static final String BT_REQ_VOICE_ASSISTANT = BT_REQ_PREFIX
            + "voice_assistant";   // "request.bt.voice_assistant";
    public static final String BT_REQ_POWER_ON = BT_REQ_PREFIX
            + "power_on";   // "request.bt.power_on";
    public static final String BT_REQ_POWER_OFF = BT_REQ_PREFIX
            + "power_off";   // "request.bt.power_off";

    public static final int VOICE_IN_CAR = 0;
    public static final int VOICE_IN_PHONE = 1;

    /**
     * Ordinals are 0 to 2: fromInt(2) gives UserPowerOff, while fromInt(3) or fromInt(-1) gives
     * null.
     */
    public enum BtPowerState {
        PowerOff,
        PowerOn,
        UserPowerOff,
        ;

        /**
         * The bounds check turns any index outside 0 to length-1 into null instead of an
         * ArrayIndexOutOfBoundsException, so callers must handle null.
         */
        public static BtPowerState fromInt(int afterSwitch) {
            if (afterSwitch < 0 || afterSwitch >= values().length) {
                return null;
            }

            return values()[afterSwitch];
        }
    }

    /**
     * The three checks nest: Talking passes all three, CallOut and CallIn pass isTelState and
     * isConnectedState, Connected passes only isConnectedState, and Init, Idle and Connecting pass
     * none. For example, fromInt(5) gives CallIn, which is a tel state but not a talking state.
     */
    public enum BtHfpState {
        Init,
        Idle,
        Connecting,
        Connected,
        CallOut,
        CallIn,
        Talking,
        ;

        public static BtHfpState fromInt(int afterSwitch) {
            if (afterSwitch < 0 || afterSwitch >= values().length) {
                return null;
            }

            return values()[afterSwitch];
        }

        // hfp本身连接的状态
        public boolean isConnectedState() {
            return this == Connected || this == CallOut || this == CallIn || this == Talking;
        }

        // hfp在通话中的状态
        public boolean isTelState() {
            return this == CallOut || this == CallIn || this == Talking;
        }

        // 通话已经连接通话中的状态
        public boolean isTalkingState() {
            return this == Talking;
        }
    }

    /**
     * Seven constants at ordinals 0 to 6, so fromInt(6) gives ConferenceCall and fromInt(7) gives
     * null.
     */
    public enum BtHfpOtState {
        None,
        CallInOt,
        HoldCur,
        HangupCurAcHold,
        HangupHold,
        CallOutOt,
        ConferenceCall,
        ;

        public static BtHfpOtState fromInt(int index) {
            if (index < 0 || index >= values().length) {
                return null;
            }
            return values()[index];
        }
    }

    /**
     * Five constants at ordinals 0 to 4, with None at 0; fromInt(5) returns null.
     */
    public enum BtUserHfpState {
        None,
        UserConnect,
        UserDisconnect,
        UserCallOut,
        UserHangup,
        ;
        public static BtUserHfpState fromInt(int index) {
            if (index < 0 || index >= values().length) {
                return null;
            }

            return values()[index];
        }
    }

    /**
     * isPlaying is true only for Playing; Idle, Pause and Stop all count as not playing.
     */
    public enum BtA2dpState {
        Idle,
        Playing,
        Pause,
        Stop,
        ;

        public static BtA2dpState fromInt(int index) {
            if (index < 0 || index >= values().length) {
                return null;
            }
            return values()[index];
        }

        public boolean isPlaying() {
            return this == Playing;
        }
    }

    /**
     * Only ordinals 0 and 1 are valid, giving Idle and Connected.
     */
    public enum BtVoiceState {
        Idle,
        Connected,
        ;

        public static BtVoiceState fromInt(int index) {
            if (index < 0 || index >= values().length) {
                return null;
            }
            return values()[index];
        }
    }

    public enum BtPhonebookState {
        Idle,
        UserRequest,
        Request,
        Downloading,
        NotSupport,
        UserStop,
        ;

        public boolean isNotSupport() {
            return this == NotSupport;
        }

        /**
         * Counts Request and Downloading as downloading but not UserRequest, even though
         * UserRequest precedes Request in declaration order.
         */
        public boolean isDownloadState() {
            return this == Downloading || this == Request;
        }

        public static BtPhonebookState fromInt(int index) {
            if (index < 0 || index >= values().length) {
                return null;
            }
            return values()[index];
        }
    }


    /**
     * Twelve constants: the digits take ordinals 0 to 9, DTMF_STAR is 10 and DTMF_POUND is 11.
     */
    public enum BtDTMF {
        DTMF_0,
        DTMF_1,
        DTMF_2,
        DTMF_3,
        DTMF_4,
        DTMF_5,
        DTMF_6,
        DTMF_7,
        DTMF_8,
        DTMF_9,
        DTMF_STAR,
        DTMF_POUND,
        ;

        /**
         * Parallel to the constants by ordinal, so its length and order must match the
         * declaration. A constant added without a matching char here would make toChar throw
         * ArrayIndexOutOfBoundsException for that constant.
         */
        static final char mCharArray[] = {
                '0','1','2','3','4','5','6','7','8','9','*','#'
        };

        /**
         * Indexes by ordinal; for example DTMF_POUND has ordinal 11 and yields '#'.
         */
        public char toChar() {
            return mCharArray[ordinal()];
        }

        /**
         * The index is the ordinal, not the digit character, so fromInt(10) gives DTMF_STAR and
         * fromInt(12) gives null.
         */
        public static BtDTMF fromInt(int dtmf) {
            if (dtmf < 0 || dtmf >= values().length) {
                return null;
            }
            return values()[dtmf];
        }
    }
}
