/*
 * Holds key strings and codes for data exchanged with CUSP: car-original field keys are built by
 * appending a name to data.car_original., and the UI-type key is data.cusp.ui_type.
 */
package android.car.define.car_original;

/**
 * 用于定义CUSP与AndroidX交互过程中需要的常量，数据字段等
 */
public class CuspDefine {
    public static final String CUSP_DATA_PREFIXE = "data.cusp.";

    //用于从CUSP处接收到车机系统相关的数据字段
    public static final String CAR_ORIGINAL_DATA_PREFIXE = "data.car_original.";
    public static final String CANBUS_CUSP_ORIGINAL_GPS_VOLUME_DATA        = CAR_ORIGINAL_DATA_PREFIXE + "gps_volume";
    public static final String CANBUS_CUSP_ORIGINAL_LANGUAGE_SETTING_DATA  = CAR_ORIGINAL_DATA_PREFIXE + "language_setting";
    public static final String CANBUS_CUSP_ORIGINAL_CURR_STATE_DATA        = CAR_ORIGINAL_DATA_PREFIXE + "curr_state";
    public static final String CANBUS_CUSP_ORIGINAL_BACK_CAR_STATE_DATA    = CAR_ORIGINAL_DATA_PREFIXE + "back_car_state";

    //区分不同的CUSP机制，
    public static final String CUSP_DATA_UI_TYPE = CUSP_DATA_PREFIXE + "ui_type";
    /**
     * Values for CUSP_DATA_UI_TYPE; only 1 and 2 are defined.
     */
    public static final int CUSP_UI_TYPE_U503 = 1;
    public static final int CUSP_UI_TYPE_U577 = 2;
}
