/*
 * Defines the app id space and the string keys used for app requests, states and data, and maps
 * ids to names. Each id packs a category in its high 16 bits and a number in its low 16 bits, so
 * the category tests just mask the id. A static initializer scans this class's own APP_ID_ int
 * constants by reflection to fill the lookup tables, so adding such a constant is enough to make
 * it resolvable by name.
 */
package android.car.app;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.HashMap;

public class AppDefine {

	/**
	 * Selects the high 16 bits; for example, APP_ID_GpsLoader 0x00040001 masks to 0x00040000, the
	 * GPS type.
	 */
	public final static int APP_TYPE_MASK = 0xFFFF0000;
	public final static int APP_TYPE_NONE = 0x00000000;
	public final static int APP_TYPE_SOURCE = 0x00010000;
	public final static int APP_TYPE_GPS = 0x00040000;
	public final static int APP_TYPE_NORMAL = 0x00020000;
	public final static int APP_TYPE_SPECIAL = 0x00080000;

	/**
	 * These small ids carry no type bits, so isNone is true for APP_ID_None and APP_ID_PowerOff.
	 * Meanwhile -1 masks to 0xFFFF0000 and matches no type at all.
	 */
	public final static int APP_ID_Unknown = -1;
	public final static int APP_ID_None = 0;
	public final static int APP_ID_PowerOff = 2;

	// Source appIds.
	public final static int APP_ID_Radio = APP_TYPE_SOURCE | 0x0;
	public final static int APP_ID_BT = APP_TYPE_SOURCE | 0x1;
	public final static int APP_ID_EmptySource = APP_TYPE_SOURCE | 0x3;
	public final static int APP_ID_AUX = APP_TYPE_SOURCE | 0xD;
	public final static int APP_ID_DVD = APP_TYPE_SOURCE | 0xA;
	@Deprecated
	public final static int APP_ID_USB = APP_TYPE_SOURCE | 0xB;
	@Deprecated
	public final static int APP_ID_SD = APP_TYPE_SOURCE | 0xC;
	public final static int APP_ID_DVBT = APP_TYPE_SOURCE | 0xF;
	public final static int APP_ID_TV = APP_TYPE_SOURCE | 0xE;
	public final static int APP_ID_CMMB = APP_TYPE_SOURCE | 0x10;
	public final static int APP_ID_MUSIC = APP_TYPE_SOURCE | 0x13;
	public final static int APP_ID_MP4 = APP_TYPE_SOURCE | 0x15;
	public final static int APP_ID_CarUsb = APP_TYPE_SOURCE | 0x14;
	public final static int APP_ID_DVR= APP_TYPE_SOURCE | 0x18;
	public final static int APP_ID_OnStar = APP_TYPE_SOURCE | 0x17;
	public final static int APP_ID_CarOriginal = APP_TYPE_SOURCE | 0x16;
	public final static int APP_ID_Virtual_Aux = APP_TYPE_SOURCE | 0x1A;
	public final static int APP_ID_DAB_UART = APP_TYPE_SOURCE | 0x1B;
	/**
	 * Ids from here through APP_ID_THIRD_SOURCE_END, both ends included, count as third-party
	 * sources in isThirdSource; APP_ID_DAB_USB and APP_ID_DAB_Z fall inside.
	 */
	public final static int APP_ID_THIRD_SOURCE_BEGIN =  APP_TYPE_SOURCE | 0x00C8;
	public final static int APP_ID_DAB_USB = APP_TYPE_SOURCE | 0x00C9;
	public final static int APP_ID_DAB_Z = APP_TYPE_SOURCE | 0x00CA;
	public final static int APP_ID_THIRD_SOURCE_END =  APP_TYPE_SOURCE | 0x012C;
	/**
	 * Ids from here through APP_ID_SYNC_END inclusive are sync apps for isSyncApp. This covers
	 * every sync entry declared below, whose low values run from 0x35 to 0x3A.
	 */
	public final static int APP_ID_SYNC_BEGIN = APP_TYPE_SOURCE | 0x0032;
	public final static int APP_ID_SYNC_WELINK = APP_TYPE_SOURCE | 0x0037;
	public final static int APP_ID_SYNC_ZLINK = APP_TYPE_SOURCE | 0x0038;
	public final static int APP_ID_SYNC_AUTOPLAY = APP_TYPE_SOURCE | 0x0039;
	public final static int APP_ID_SYNC_EC_ANDROID = APP_TYPE_SOURCE | 0x0035;
	public final static int APP_ID_SYNC_JLINK = APP_TYPE_SOURCE | 0x003A;
	public final static int APP_ID_SYNC_END = APP_TYPE_SOURCE | 0x003B;

	// Normal appIds.
	public final static int APP_ID_Home = APP_TYPE_NORMAL | 0x0;
	public final static int APP_ID_Other = APP_TYPE_NORMAL | 0x1;
	public final static int APP_ID_Setting = APP_TYPE_NORMAL | 0x2;
	public final static int APP_ID_AudioSetting = APP_TYPE_NORMAL | 0x3;
	public final static int APP_ID_Update = APP_TYPE_NORMAL | 0x4;
	public final static int APP_ID_SystemShutdown = APP_TYPE_NORMAL | 0x5;
	public final static int APP_ID_BT_Phone = APP_TYPE_NORMAL | 0x6;
	public final static int APP_ID_Virtual_Wheel = APP_TYPE_NORMAL | 0x7;
	public final static int APP_ID_Virtual_Eq = APP_TYPE_NORMAL | 0x8;
	public final static int APP_ID_Virtual_Rgb = APP_TYPE_NORMAL | 0x9;
	public final static int APP_ID_Virtual_Dvd = APP_TYPE_NORMAL | 0xA;

	// Special appIds.
	public final static int APP_ID_Calibration = APP_TYPE_SPECIAL | 0x1;
	public final static int APP_ID_BackCar = APP_TYPE_SPECIAL | 0xA;
	public final static int APP_ID_FrontView = APP_TYPE_SPECIAL | 0xC;
	public final static int APP_ID_Wheel = APP_TYPE_SPECIAL | 0x2;
	public final static int APP_ID_BackView = APP_TYPE_SPECIAL | 0xB;
	public final static int APP_ID_BtTalking = APP_TYPE_SPECIAL | 0xD;

	// GPS appIds.
	public final static int APP_ID_GPS = APP_TYPE_GPS | 0x0;
	public final static int APP_ID_GpsLoader = APP_TYPE_GPS | 0x1;

	// Apps launch type.
	public final static String APP_REQ_ENTER_APP = "request.app.enter_app";
	public final static String APP_REQ_EXIT_APP = "request.app.exit_app";

	public final static String ENTER_SELF = "self";

	// App special states.
	public final static String APP_STATE_LAST_SOURCE = "state.app.last_source";
	public final static String APP_STATE_PREFIX = "state.app.";
	public final static String APP_STATE_CURR_SOURCE = "state.app.cur_source";
	public final static String APP_STATE_LATEST_HOME_PACKAGE = "state.app.latest_home_package";
	public final static String APP_STATE_LAUNCH_COUNT = "state.app.app_launch_count";
	
	public final static String APP_STATE_IN_FRONT_VIEW = "state.app.in_front_view";
	public final static String APP_STATE_IN_BACK_VIEW = "state.app.in_back_view";
	public final static String APP_STATE_IN_BACK_CAR = "state.app.in_backcar";

	// App callback 
	public final static String APP_CBK_PREFIX = "callback.app.";
	
	// App data.
	public final static String APP_DATA_PREFIX = "data.app.";
	public final static String APP_DATA_MEMORY_SOURCE_APP = "data.app.memory_source_app";

	public final static String APP_REQ_PREFIX = "request.app.";

	// App id string prefix.
	static final String _APP_ID_PREFIX = "APP_ID_";

	public static final int SYNC_AUDIO_CHANNEL_BT = 0;
	public static final int SYNC_AUDIO_CHANNEL_ARM_BT = 1;
	public static final int SYNC_AUDIO_CHANNEL_ARM = 2;
	//////////////////////////////////////////////////////////////////////////////
	private static SparseArray<String> sAppNameTable = new SparseArray<String>(50);

	/**
	 * Maps the name without the APP_ID_ prefix, such as "BT", to its id.
	 */
	private static HashMap<String, Integer> sAppNameToIdTable = new HashMap<String, Integer>(50);

	/**
	 * Maps the full constant name, such as "APP_ID_BT", to its id; this is the table idStringToId
	 * reads.
	 */
	private static HashMap<String, Integer> sAppIdStringToIdTable = new HashMap<String, Integer>(50);

	private static boolean sNameMapInit = false;
	static {
		// This block must stay after the three table declarations and sNameMapInit. Static
		// initializers run in text order, so if it were placed earlier it would find the tables
		// still null.
		initAppIdNameMap();
	}

	private static void initAppIdNameMap() {
		if (sNameMapInit) {
			return;
		}

		// The flag is set before scanning, so a second call returns at once even if this one fails
		// partway.
		sNameMapInit = true;

		Field[] fields = AppDefine.class.getDeclaredFields();

		if (fields == null) {
			return;
		}

		for (Field field : fields) {
			String name = field.getName();
			// Filtering on int type skips any non-int field that shares the prefix; the APP_TYPE_
			// and string constants never match the prefix.
			if (!name.startsWith(_APP_ID_PREFIX) || field.getType() != int.class) {
				continue;
			}

			try {
				// The null receiver works because every matched field is static.
				int value = field.getInt(null);

				String idName = name.substring(_APP_ID_PREFIX.length());

				// If two constants shared a value, the name kept here would be whichever field
				// came last in reflection order.
				sAppNameTable.put(value, idName);
				sAppNameToIdTable.put(idName, value);
				sAppIdStringToIdTable.put(name, value);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregistered ids give the default ""; for example, getAppName(0x00010001) is "BT".
	 */
	public static String getAppName(int id) {
		return sAppNameTable.get(id, "");
	}

	public static int getAppType(int id) {
		return id & APP_TYPE_MASK;
	}

	public static boolean isNone(int id) {
		return getAppType(id) == APP_TYPE_NONE;
	}

	public static boolean isSource(int id) {
		return getAppType(id) == APP_TYPE_SOURCE;
	}

	public static boolean isNormal(int id) {
		return getAppType(id) == APP_TYPE_NORMAL;
	}

	public static boolean isGps(int id) {
		return getAppType(id) == APP_TYPE_GPS;
	}

	public static boolean isSpecial(int id) {
		return getAppType(id) == APP_TYPE_SPECIAL;
	}

	/**
	 * Expects the full name: "APP_ID_BT" gives 0x00010001, while "BT" or any unknown string gives
	 * -1.
	 */
	public static int idStringToId(String idString) {
		Integer value = sAppIdStringToIdTable.get(idString);
		return value == null ? -1 : value;
	}

	/**
	 * Takes a type, not an id, so pass getAppType(id). A raw id such as APP_ID_BT matches no case
	 * and falls to "None", as does the 0xFFFF0000 type of -1.
	 */
	public static String getTypeName(int type) {
		switch (type) {
		case AppDefine.APP_TYPE_SOURCE:
			return "Source";
		case AppDefine.APP_TYPE_GPS:
			return "GPS";
		case AppDefine.APP_TYPE_NORMAL:
			return "Normal";
		case AppDefine.APP_TYPE_SPECIAL:
			return "Special";
		case AppDefine.APP_TYPE_NONE:
		default:
			return "None";
		}
	}
	
	/**
	 * Inclusive range test on the raw id, so with APP_ID_SYNC_BEGIN at 0x00010032, any id from
	 * 0x00010032 to 0x0001003B counts, declared or not.
	 */
	public static boolean isSyncApp(int id){
		if(id >= APP_ID_SYNC_BEGIN && id <= APP_ID_SYNC_END){
			return true;
		}
		
		return false;
	}
	
	public static boolean isThirdSource(int id){
		return (id >= APP_ID_THIRD_SOURCE_BEGIN && id <= APP_ID_THIRD_SOURCE_END);
	}
	
	
}
