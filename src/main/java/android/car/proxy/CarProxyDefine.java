/*
 * Holds the string keys shared by a proxy service and the car service. Request names start with
 * one of two prefixes that tell which side a request is aimed at: the framework or the car.
 * Argument keys name the Bundle entries sent with those requests. TRUE and FALSE give integer
 * encodings for boolean answers.
 */
package android.car.proxy;

/**
 * 代理模式 Service 和 Car Service 之间通信定义
 */
public class CarProxyDefine {

    /**
     * Every REQ_ constant below starts with exactly one of these two prefixes, so checking the
     * prefix alone separates framework-bound requests from car-bound ones.
     */
    public static final String REQ_TO_FRAMEWORK_PREFIX = "request.to_framework.";
    public static final String REQ_TO_CAR_PREFIX = "request.to_car.";
    public static final String ARG_EVENT = "event";
    public static final String ARG_SHORT_MSG = "short_msg";
    public static final String ARG_LONG_MSG = "long_msg";
    public static final String ARG_NAME = "name";
    /**
     * Integer flags for yes/no results carried as ints rather than booleans.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    public static final String ARG_STACK_TRACK = "stack_track";
    /**
     * Keys must be identical on both ends; CarActivityInfo uses these too.
     */
    public static final String ARG_PID = "arg_pid";
    /**
     * These values must stay equal to the literal keys CarActivityInfo uses for the same fields;
     * changing only one side means fromBundle no longer finds what toBundle wrote.
     */
    public static final String ARG_PROCESS_NAME = "process_name";
    public static final String ARG_UID = "arg_uid";
    public static final String ARG_ADJ = "adj";
    public static final String ARG_PKG_NAME = "pkg_name";
    public static final String ARG_TIME = "time";
    public static final String ARG_TASK_ID = "task_id";
    public static final String ARG_ANNOTATION = "annotation";
    /**
     * Each name is a compile-time concatenation, so this one becomes
     * "request.to_framework.get_status_bar_status".
     */
    public static final String REQ_GET_STATUS_BAR_STATUS = REQ_TO_FRAMEWORK_PREFIX + "get_status_bar_status";
    public static final String REQ_MOVE_TASK_TO_BACK = REQ_TO_FRAMEWORK_PREFIX + "move_task_to_back";
    public static final String REQ_SET_PACKAGE_ADJ_PATCH = REQ_TO_FRAMEWORK_PREFIX + "set_package_adj_patch";
    public static final String REQ_REMOVE_PACKAGE_ADJ_PATCH = REQ_TO_FRAMEWORK_PREFIX + "remove_package_adj_patch";
    /**
     * From here the car prefix is used, for example
     * "request.to_car.intercept_key_before_queueing".
     */
    public static final String REQ_INTERCEPT_KEY_BEFORE_QUEUEING = REQ_TO_CAR_PREFIX + "intercept_key_before_queueing";
    public static final String REQ_INTERCEPT_KEY_BEFORE_DISPATCHING = REQ_TO_CAR_PREFIX + "intercept_key_before_dispatching";
    public static final String REQ_REPORT_RESUMED_ACTIVITY = REQ_TO_CAR_PREFIX + "report_resumed_activity";
    public static final String REQ_ACTIVITY_RESUMING = REQ_TO_CAR_PREFIX + "activity_resuming";
    public static final String REQ_ACTIVITY_STARTING = REQ_TO_CAR_PREFIX + "activity_starting";
    /**
     * These argument keys sit among the requests they belong to rather than with the earlier
     * group.
     */
    public static final String ARG_EFFECT_TYPE = "effect_type";
    public static final String ARG_CLIENT_ID = "client_id";
    public static final String ARG_GAIN_REQUEST = "gain_request";
    public static final String REQ_PROCESS_DIED = REQ_TO_CAR_PREFIX + "process_died";
    public static final String REQ_CHECK_ALLOW_REQUEST_AUDIO_FOCUS = REQ_TO_CAR_PREFIX + "check_allow_req_af";
    public static final String REQ_PLAY_CAR_SOUND_EFFECT = REQ_TO_CAR_PREFIX + "play_car_sound_effect";
    public static final String REQ_APP_CRASHED = REQ_TO_CAR_PREFIX + "app_crashed";
    public static final String REQ_APP_EARLY_NOT_RESPONDING = REQ_TO_CAR_PREFIX + "early_anr";
    public static final String REQ_NOTIFY_AUDIO_FOCUS_CHANGED = REQ_TO_CAR_PREFIX + "notify_af_changed";
    public static final String ARG_POLICY_FLAGS = "policy_flags";
    public static final String ARG_INTENT = "intent";
}
