package android.car.define.prop;

/**
 * canbus相关系统属性
 */
public class CanbusProp {
    /**
     * 本地调试can输入口
     */
    public static final String PROP_CANBUS_DBG_PORT = "persist.car.canbus_dbg_port";
    /**
     * 可监听属性，是否打开can通信校验
     */
    public static final String PROP_CANBUS_CHECKSUM = "persist.car.canbus_checksum";
}
