/*
 * Static helpers that extract display strings from weather text with regular expressions, and that
 * save and load a weather info object in the private "Weather" shared preferences file. Each
 * parser returns an empty string on null input or no match. writeToPref stores the save time
 * alongside the data, and getUpdateTime reads it back, returning 0 if nothing was ever saved.
 */
package android.car.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaiduWeatherHelper {
    static String TAG = BaiduWeatherHelper.class.getName();
    static final boolean DEBUG = false;
    /**
     * Skips exactly one character after 实时, then takes the digit run that follows, with an
     * optional leading minus sign. For example, "(实时：25℃)" gives "25".
     */
    static Pattern sBaiduNowTempPattern = Pattern.compile("实时.(-?\\d+)");
    /**
     * Takes the first two digit runs, each with an optional leading minus sign, separated by at
     * least one non-digit. For example, "28 ~ 19℃" gives group 1 = 28 and group 2 = 19.
     */
    static Pattern sBaiduTempRangePattern = Pattern.compile("(-?\\d+)\\D+?(-?\\d+)");
    static Pattern sBaiduWeatherWeekPattern = Pattern.compile("周(\\S)");
    public static final String TEMP_UNIT = "℃";
    public static final String TEMP_RANGE_CONNECT = "~";

    /**
     * Appends the ℃ unit to the captured number, so the captured "25" is returned as "25℃".
     */
    public static String parseBaiduNowTemp(String str) {
        if (str != null) {
            Matcher matcher = sBaiduNowTempPattern.matcher(str);
            if (matcher.find()) {
                return matcher.group(1) + TEMP_UNIT;
            }
        }
        return "";
    }

    /**
     * Puts the second captured number first, so "28 ~ 19℃" becomes "19~28℃". Which number ends up
     * first therefore depends only on the order in the input, not on which value is larger.
     */
    public static String parseBaiduTempRange(String str) {
        if (str != null) {
            Matcher matcher = sBaiduTempRangePattern.matcher(str);
            if (matcher.find()) {
                String low = matcher.group(1);
                String height = matcher.group(2);
                return height + TEMP_RANGE_CONNECT + low + TEMP_UNIT;

            }
        }
        return "";
    }

    //ex 周四
    public static String parseBaiduWeatherWeek(String str) {
        // Returns only the single non-space character after 周, so "周四" gives "四".
        if (str != null) {
            Matcher matcher = sBaiduWeatherWeekPattern.matcher(str);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    public static BaiduWeatherInfo loadWeatherFromPref(Context context) {
        return loadWeatherFromPref(context, new BaiduWeatherInfo());
    }

    public static long getUpdateTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(WeatherDefine.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(WeatherDefine.PREF_KEY_UPDATE_TIME, 0);
    }

    /**
     * Fills the given object in place and replaces its previous contents, because fromPref resets
     * it first. A null info is returned as null without reading preferences.
     */
    public static BaiduWeatherInfo loadWeatherFromPref(Context context, BaiduWeatherInfo info) {
        if (info != null) {
            SharedPreferences prefs = context.getSharedPreferences(WeatherDefine.PREF_NAME, Context.MODE_PRIVATE);
            info.fromPref(prefs);
        }
        return info;
    }

    public static void writeToPref(Context context, BaiduWeatherInfo info) {
        SharedPreferences prefs = context.getSharedPreferences(WeatherDefine.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  prefs.edit();
        info.writeToPref(editor);
        editor.putLong(WeatherDefine.PREF_KEY_UPDATE_TIME, System.currentTimeMillis());
        // commit() blocks until the write finishes, so the data and the timestamp are both stored
        // when this method returns.
        editor.commit();
    }
}
