/*
 * Constants for communicating with the weather service: its component name, intent actions, extra
 * keys, result codes, preference names and data keys. No logic runs here except building the
 * component name once when the class loads.
 */
package android.car.weather;

import android.content.ComponentName;

public class WeatherDefine {
    /**
     * Uses constants declared below it. That works because they are compile-time String constants,
     * which Java inlines, so neither argument is null at class initialization.
     */
    public static final ComponentName WEATHER_COMPONENT_NAME = new ComponentName(WeatherDefine.WEATHER_PACKAGE_NAME, WeatherDefine.WEATHER_CLASS_NAME);
    public static final String WEATHER_PACKAGE_NAME = "android.car.server.weather";
    public static final String WEATHER_CLASS_NAME = "android.car.server.weather.WeatherService";

    public static final int CMD_DEF = 0;
    public static final int CMD_UPDATE_WEATHER = 1;

    public final static String EXTRA_KEY_TYPE = "type";
    public final static String EXTRA_KEY_DATA = "data";
    public final static String EXTRA_KEY_CACHE_DATA = "cache_data";
    public final static String EXTRA_KEY_RESULT = "result";
    public final static String EXTRA_KEY_NEED_DATA = "need_data";
    public final static String EXTRA_KEY_NEED_CACHE_DATA = "need_cache_data";
    public static final String EXTRA_KEY_LOCATION_SDK = "location_sdk";


    /**
     * The forecast and live search actions each have a matching finish action, as does
     * startLocation; the plain searchWeather action has none.
     */
    public final static String ACTION_SEARCHER_WEATHER = "android.car.action.searchWeather";

    public final static String ACTION_SEARCHER_FORECAST_WEATHER = "android.car.action.searchForecastWeather";
    public final static String ACTION_SEARCHER_FORECAST_WEATHER_FINISH = "android.car.action.searchForecastWeatherFinish";
    public final static String ACTION_SEARCHER_LIVE_WEATHER = "android.car.action.searchLiveWeather";

    public final static String ACTION_SEARCHER_LIVE_WEATHER_FINISH = "android.car.action.searchLiveWeatherFinish";


    public final static String ACTION_START_LOCATION = "android.car.action.startLocation";
    public final static String ACTION_START_LOCATION_FINISH = "android.car.action.startLocationFinish";

    public static final String DATA_WEATHER = "data.weather.weather";
    public static final String DATA_TEMP = "data.weather.temp";
    public static final String DATA_CITY = "data.weather.city";



    public final static String EXTRA_CITY = "city";
    //查看某城市的天气(不用不传)
    public final static String EXTRA_LOCATION = "location";    //定位一次(不用不传)
    public static final String EXTRA_DATES = "dates";       //查看多天的天气(不用不传)

    public final static String EXTRA_REALTIME_WEATHER = "realtime_weather";
    public final static String EXTRA_FORECAST_WEATHER = "forecast_weather";
    public final static String EXTRA_FORECAST_KEYS = "forecast_keys";
    /**
     * 百度天气错误码
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_LOCATION_ERROR = 1;   /*.定位或反geo失败; */
    public static final int RESULT_WEATHER_ERROR = 2;    /*.天气搜索失败; */
    public static final int RESULT_NETWORK_ERROR = 3;    /*.网络连接错误; */

    public final static String ACTION_CAR_WEATHER_RESULT = "android.car.action.CAR_WEATHER_RESULT";

    public static final String ACTION_WEATHER_TEMP_UNIT_CHANGE = "android.car.action.WEATHER_TEMP_UNIT_CHANGE";


    /**
     * The same file name and key are used by the helper's writeToPref and getUpdateTime, which
     * store and read the last save time in milliseconds.
     */
    public static final String PREF_NAME = "Weather";
    public static final String PREF_KEY_UPDATE_TIME = "update_time";
    /**
     * 1000 × 60 × 60 = 3,600,000 ms. This fits in an int, so the int multiplication does not
     * overflow before it is widened to long.
     */
    public static final long ONE_HOUR = 1000 * 60 * 60;



    /**
     * KEY_WEATHER_DATE is the same string "date" as the info class's top-level date key.
     */
    public static final String KEY_WEATHER_STATE = "weather_state";
    public static final String KEY_WEATHER_WEEK = "week";
    public static final String KEY_WEATHER_DATE = "date";
    public static final String KEY_HIGHEST_TEMP = "highest_temp";
    public static final String KEY_LOWEST_TEMP = "lowest_temp";
    public static final String KEY_TEMP_UNIT = "temp_unit";

    public static final String KEY_REALTIME_TEMPERATURE = "temperature";

    /**
     * KEY_LOCATION_CITY and EXTRA_CITY are both the string "city".
     */
    public static final String KEY_LOCATION_CITY = "city";
    public static final String KEY_LOCATION_LAT = "lat";
    public static final String KEY_LOCATION_LON = "lon";
    public static final String KEY_LOCATION_COUNTRY = "country";

    /**
     * The two location-SDK ids are 0x100 (256) and 0x101 (257), with the second derived from the
     * first.
     */
    public static final int LOCATION_SDK_BAIDU = 0x100;
    public static final int LOCATION_SDK_GAODE = LOCATION_SDK_BAIDU + 1;




}
