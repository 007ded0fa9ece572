/*
 * Shared keys and numbers for the request and callback protocol with the car service. Full keys
 * are built from nested prefixes, a kind such as request. or callback., then a module such as
 * main., pt. or dm., then a name. For example, MAIN_REQ_SET_MUTE begins with MAIN_REQ_PREFIX,
 * which begins with REQUEST_PREFIX. This means any full key can be matched either exactly or by
 * its family prefix.
 */
package android.car.base;

public class BaseDefine {
    /**
     * Version values start at zero, so CAR_PROTOCOL_VERSION_1 is 0 and CAR_PROTOCOL_VERSION_3 is
     * 2.
     */
    public static final int CAR_PROTOCOL_VERSION_1 = 0;
    public static final int CAR_PROTOCOL_VERSION_2 = 1;
    public static final int CAR_PROTOCOL_VERSION_3 = 2;
    /**
     * Plain argument names, unlike the dotted keys below.
     */
    public static final String ARG_ACTION = "action";
    public static final String ARG_X = "x";
    public static final String ARG_Y = "y";
    /**
     * The leading underscores keep this extra name apart from ordinary argument names in the same
     * Bundle.
     */
    public static final String EXTRA_REQUEST_WHAT = "__what";
    /**
     * Two intent actions: one for ordinary requests and a separate one for requests marked as
     * coming from the system.
     */
    public static final String CAR_ACTION_REQUEST_TO_CAR_SERVICE = "android.car.action.REQUEST_TO_CAR_SERVICE";
    public static final String CAR_ACTION_REQUEST_TO_CAR_SERVICE_FROM_SYSTEM = "android.car.action.REQUEST_TO_CAR_SERVICE_FROM_SYSTEM";
    /**
     * Top-level kind prefixes; each ends with a dot so that a module name can be appended
     * directly.
     */
    public static final String DATA_PREFIX = "data.";
    public static final String REQUEST_PREFIX = "request.";
    public static final String CALLBACK_PREFIX = "callback.";
    public static final String BROADCAST_PREFIX = "broadcast.";
    public static final String STATE_PREFIX = "state.";
    public static final String INFO_PREFIX = "info.";
    /**
     * State keys for the main module; each value is MAIN_STATE_PREFIX followed by a name, so all
     * of them also start with STATE_PREFIX.
     */
    public static final String MAIN_STATE_PREFIX = "state.main.";
    public static final String MAIN_STATE_POWER = "state.main.power";
    public static final String MAIN_STATE_ACC = "state.main.acc";
    public static final String MAIN_STATE_BRAKE = "state.main.brake";
    public static final String MAIN_STATE_SLEEP = "state.main.sleep";
    public static final String MAIN_STATE_ACC_AND_POWER = "state.main.acc_and_power";
    public static final String MAIN_STATE_HEADLIGHT_STATE = "state.main.headlight_state";
    public static final String MAIN_STATE_GPS_SOUND = "state.main.gps_sound";
    public static final String MAIN_STATE_MUTE = "state.main.mute";
    public static final String MAIN_STATE_MAIN_VOL = "state.main.vol";
    public static final String MAIN_STATE_UPDATE = "state.main.update";
    /**
     * Info and data prefixes for the main module; only one info key is defined and no data keys
     * are.
     */
    public static final String MAIN_INFO_PREFIX = "info.main.";
    public static final String MAIN_INFO_MCU_PROTOCOL_VERSION = "info.main.mcu_protocol_version";
    public static final String MAIN_DATA_PREFIX = "data.main.";
    /**
     * Request keys for the main module, all starting with "request.main.".
     */
    public static final String MAIN_REQ_PREFIX = "request.main.";
    public static final String MAIN_REQ_TURN_ON_SCREEN = "request.main.turn_on_screen";
    public static final String MAIN_REQ_TURN_OFF_SCREEN = "request.main.turn_off_screen";
    public static final String MAIN_REQ_EXIT_SCREEN_SAVER = "request.main.exit_screen_saver";
    public static final String MAIN_REQ_SWITCH_SCREEN_BACKLIGHT = "request.main.switch_screen_backlight";
    public static final String MAIN_REQ_SET_MUTE = "request.main.set_mute";
    public static final String MAIN_REQ_MCU_TEMP_MUTE = "request.main.temp_mute";
    public static final String MAIN_REQ_SHOW_VOLUME_ADJUST = "request.main.show_volume_adjust";
    public static final String MAIN_REQ_VOICE_ACTION = "request.main.voice_action";
    public static final String MAIN_REQ_VOICE_INPUT_CONTROL = "request.main.voice_input_control";
    public static final String MAIN_REQ_VOICE_NOTICE_MCU_SHOW = "request.main.voice_notice_mcu_show";
    public static final String MAIN_REQ_NOTIFY_MCU_ARM_STATE = "request.main.notify_mcu_arm_state";
    public static final String MAIN_REQ_SET_MCU_WORK_MODE = "request.main.set_mcu_work_mode";
    public static final String MAIN_REQ_SET_IN_UPDATING = "request.main.set_in_updating";
    public static final String MAIN_REQ_SEND_CAR_KEY = "request.main.send_car_key";
    public static final String MAIN_REQ_SEND_MCU_KEY = "request.main.send_mcu_key";
    public static final String MAIN_REQ_CLIENT_REQUEST = "request.main.client_request";
    public static final String MAIN_REQ_FORCE_STOP_PACKAGE = "request.main.force_stop_package";
    public static final String MAIN_REQ_GET_VERSION = "request.main.get_version";
    public static final String MAIN_REQ_SET_DISABLE_KEY = "request.main.set_disable_key";
    /**
     * Main-module callback keys. CarBaseCallback.dispatchCallback has its own case for each of
     * these except MAIN_CBK_INTERCEPT_TOUCH_EVENT, which falls through to onCallback.
     */
    public static final String MAIN_CBK_PREFIX = "callback.main.";
    public static final String MAIN_CBK_ON_ENTER_APP = "callback.main.on_enter_app";
    public static final String MAIN_CBK_ON_EXIT_APP = "callback.main.on_exit_app";
    public static final String MAIN_CBK_ON_SOURCE_CHANGED = "callback.main.on_source_changed";
    public static final String MAIN_CBK_ON_CAR_KEY = "callback.main.on_car_key";
    public static final String MAIN_CBK_ON_MCU_KEY = "callback.main.on_mcu_key";
    public static final String MAIN_CBK_ON_CLIENT_REQUEST = "callback.main.on_client_request";
    public static final String MAIN_CBK_ON_MCU_REQUEST = "callback.main.on_mcu_request";
    public static final String MAIN_CBK_ON_SYSTEM_STATE_CHANGED = "callback.main.on_system_state_changed";
    public static final String MAIN_CBK_INTERCEPT_TOUCH_EVENT = "callback.main.intercept_touch_event";
    /**
     * Request keys for the pt module; PT_REQ_IR_CMD has no matching callback key below, while the
     * other three do.
     */
    public static final String PT_REQ_PREFIX = "request.pt.";
    public static final String PT_REQ_UPDATE_CMD = "request.pt.update_cmd";
    public static final String PT_REQ_CANBUS_UPDATE_CMD = "request.pt.canbus_update_cmd";
    public static final String PT_REQ_CANBUS_CMD = "request.pt.canbus_cmd";
    public static final String PT_REQ_IR_CMD = "request.pt.ir_cmd";
    /**
     * Callback keys for the pt module; none has a case in CarBaseCallback.dispatchCallback, so all
     * reach onCallback.
     */
    public static final String PT_CBK_PREFIX = "callback.pt.";
    public static final String PT_CBK_UPDATE_CMD = "callback.pt.update_cmd";
    public static final String PT_CBK_CANBUS_UPDATE_CMD = "callback.pt.canbus_update_cmd";
    public static final String PT_CBK_CANBUS_CMD = "callback.pt.canbus_cmd";
    /**
     * Request keys for the dm module, covering set, get and remove operations, each by exact key,
     * filter or prefix.
     */
    public static final String DM_REQ_PREFIX = "request.dm.";
    public static final String DM_REQ_SET_VALUE = "request.dm.set_value";
    public static final String DM_REQ_GET_VALUE = "request.dm.get_value";
    public static final String DM_REQ_GET_VALUE_BY_FILTER = "request.dm.get_value_by_filter";
    public static final String DM_REQ_GET_VALUE_BY_PREFIX = "request.dm.get_value_by_prefix";
    public static final String DM_REQ_REMOVE_VALUE = "request.dm.remove_value";
    public static final String DM_REQ_REMOVE_VALUE_BY_FILTER = "request.dm.remove_value_by_filter";
    public static final String DM_REQ_REMOVE_VALUE_BY_PREFIX = "request.dm.remove_value_by_prefix";
    public static final String DM_REQ_GET_DEFAULT_VALUE = "request.dm.get_default_value";
    public static final String DM_REQ_GET_DATA_ITEM = "request.dm.get_data_item";
    public static final String DM_CBK_PREFIX = "callback.dm.";
    /**
     * The only dm callback; CarBaseCallback reads its "key" and "value" arguments and passes them
     * to onDataChange.
     */
    public static final String DM_CBK_DATA_CHANGED = "callback.dm.data_changed";

    public BaseDefine() {
    }
}
