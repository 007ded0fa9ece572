/*
 * Factory setting keys for canbus, each built from FACTORY_CANBUS_PREFIX, plus boolean defaults
 * for some of them. Keys and defaults are separate constants, such as CANBUS_DATA_ENABLE_CAR_AIR
 * with DEF_ENABLE_CAR_AIR. Keys with no DEF_ constant here, such as the type, door, radar and
 * hide-time keys, get no default from this class.
 */
package android.car.define.setting;

/**
 * canbus有关定义
 */
public class CanbusSettingDefine {

    /**
     * canbus的keys
     */
    public static final String FACTORY_CANBUS_PREFIX = "data.factory.canbus.";
    //设置canbus的类型
    public static final String CANBUS_TYPE = FACTORY_CANBUS_PREFIX + "canbus_type";
    //canbus完整类型
    public static final String CANBUS_TYPE_FULL = FACTORY_CANBUS_PREFIX + "canbus_type_full";

    //数据状态/设置
    public static final String CANBUS_DATA_ENABLE_CAR_AIR = FACTORY_CANBUS_PREFIX + "enable_car_air";
    /**
     * This key pairs with DEF_ENABLE_CAR_AIR_TEMP_REVISE, which is false.
     */
    public static final String CANBUS_DATA_ENABLE_CAR_AIR_TEMP_REVISE = FACTORY_CANBUS_PREFIX + "enable_car_air_temp_revise";
    /**
     * The air temperature setting has no default in this class.
     */
    public static final String CANBUS_DATA_AIR_TEMP_SETTING = FACTORY_CANBUS_PREFIX + "air_temp_setting";
    /**
     * This key pairs with DEF_ENABLE_CAR_CD, which is true.
     */
    public static final String CANBUS_DATA_ENABLE_CAR_CD = FACTORY_CANBUS_PREFIX + "enable_car_cd";
    /**
     * This key pairs with DEF_ENABLE_CAR_RADIO, which is true.
     */
    public static final String CANBUS_DATA_ENABLE_CAR_RADIO = FACTORY_CANBUS_PREFIX + "enable_car_radio";

    /**
     * The three disable_ keys are named opposite in sense to the enable_ keys above, and none of
     * them has a DEF_ default here.
     */
    public static final String CANBUS_DISABLE_DOOR = FACTORY_CANBUS_PREFIX + "disable_door";
    public static final String CANBUS_DISABLE_RADAR = FACTORY_CANBUS_PREFIX + "disable_radar";
    public static final String CANBUS_DISABLE_AIR_AUTO_SHOW = FACTORY_CANBUS_PREFIX + "disable_air_auto_show";

    /* 本车没有CD|Radio大页面的入口悬浮窗和菜单， 设为false;有的话，设置为true */
    public static final boolean DEF_SHOW_FULL_VIEW_FLOAT_ENTRY = true;
    /**
     * The key resolves to "data.factory.canbus.show_full_view_float_entry", and its default above
     * is true.
     */
    public static final String CANBUS_SHOW_FULL_VIEW_FLOAT_ENTRY = FACTORY_CANBUS_PREFIX + "show_full_view_float_entry";

    /* 空调、收音机、CD默认开关 */
    public static final boolean DEF_ENABLE_CAR_AIR = true;
    /**
     * These are the defaults for the radio key and the CD key, which keep those features on unless
     * set otherwise.
     */
    public static final boolean DEF_ENABLE_CAR_RADIO = true;
    public static final boolean DEF_ENABLE_CAR_CD = true;

    /** 空调温度是否需要校正 */
    public static final boolean DEF_ENABLE_CAR_AIR_TEMP_REVISE = false;

    //前门设置
    public static final String CANBUS_FRONT_DOOR_SETTING = FACTORY_CANBUS_PREFIX + "front_door_setting";
    //后门设置
    public static final String CANBUS_BACK_DOOR_SETTING = FACTORY_CANBUS_PREFIX + "back_door_setting";
    //右视图是否开启
    public static final String CANBUS_HAS_RIGHT_VIEW = FACTORY_CANBUS_PREFIX + "has_right_view";
    //空调页面自动隐藏时间
    public static final String CANBUS_AIR_AUTO_HIDE_TIME = FACTORY_CANBUS_PREFIX + "air_auto_hide_time";
    //雷达、车门页面自动隐藏时间
    public static final String CANBUS_RADAR_DOOR_AUTO_HIDE_TIME = FACTORY_CANBUS_PREFIX + "radar_door_auto_hide_time";
    //雷达配置
    public static final String CANBUS_RADAR_CFG = FACTORY_CANBUS_PREFIX + "radar_cfg";
    /**空调温度是否使用华氏度 */
    public static final String CANBUS_AIR_TEMP_USE_F = FACTORY_CANBUS_PREFIX + "air_temp_use_f";
    /**外部环境温度是否使用华氏度*/
    public static final String CANBUS_OUT_TEMP_USE_F = FACTORY_CANBUS_PREFIX + "out_temp_use_f";

}
