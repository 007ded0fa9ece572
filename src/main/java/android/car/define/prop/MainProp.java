package android.car.define.prop;

/**
 * main主要值
 */
public class MainProp {
    // 电源状态
    public static final String PROP_POWER_STATE = "car.power_state";
    // acc状态
    public static final String PROP_ACC_STATE = "car.acc_state";
    // wifi是否连接
    public static final String PROP_WIFI_CONNECTED = "car.wifi_connected";
}
