/*
 * Holds persistent feature-switch property keys, all under the persist.car. prefix.
 */
package android.car.define.prop;

/**
 * px4属性集
 */

public class Px4Prop {
	/**
	 * This key has no comment of its own; its value survives reboots.
	 */
	public static final String PROP_CAR_DVR_ENABLE = "persist.car.dvr_enable";
	// 此app是否使用白名单
	public static final String PROP_CAR_WHITE_LIST_ENABLE = "persist.car.white_list_enable";
	// 是否显示wifi设置菜单
	public static final String PROP_SHOW_WIFI = "persist.car.settings_show_wifi";
	// 是否显示热点设置菜单
	public static final String PROP_SHOW_TETHER = "persist.car.settings_showtether";
}
