/*
 * Names the register app's package and service, and defines the action and extra keys for talking
 * to it. Requests go to the service, and responses come back as broadcasts.
 */
package android.car.define.register;

/**
 * 注册相关宏定义
 */
public class RegisterDefine {
    /**
     * The package name and the fully qualified service class together identify one component.
     */
    static public final String CAR_REGISTER_PKG_NAME = "android.car.app.register";
    static public final String CAR_REGISTER_SERVICE_NAME = "android.car.app.register.CarRegisterService";

    /**
     * 向Register Service发送的Action
     */
    static public final String START_REGISTER = "start_register";
    static public final String REQUEST_REGIST_COREBOARD = "request_regist_COREBOARD";
    static public final String REQUEST_REGIST_BT = "request_regist_BT";
    static public final String REQUEST_REGIST_TEST = "request_regist_TEST";
    /**
     * These are the keys for the command extra and the JSON payload extra.
     */
    static public final String EXTRA_SERVICE_CMD = "service_cmd";
    static public final String EXTRA_SERVICE_JSON = "service_json";

    /**
     * 接收RegisterService的广播
     */
    static public final String RESPONSE_REGIST_COREBOARD = "response_regist_COREBOARD";
    static public final String RESPONSE_REGIST_BT = "response_regist_BT";
}
