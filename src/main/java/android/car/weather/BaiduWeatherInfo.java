/*
 * Holds one weather result, made of status fields plus a list of per-day entries, and copies it to
 * and from a Bundle and SharedPreferences using one key scheme. Top-level fields use fixed keys
 * and the list length goes under weather_count. Each entry's fields use a key name with the entry
 * index appended, such as date0 or weather1. The loaders clear the object first and then parse
 * date into a calendar, from which getWeatherDate derives each following day. Only date, weather,
 * wind and temperature of each entry are stored; picture URLs and the index list are not.
 */
package android.car.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BaiduWeatherInfo {
    public int error = 0;
    public String status = "";
    public String date = "";
    public String currentCity = "";
    public String pm25 = "";
    public final ArrayList<IndexInfo> indexs = new ArrayList<>();
    public final ArrayList<WeatherData> weathers = new ArrayList<>();

    public String updateMessage;
    public long updateTime;

    static final String EMPTY = "";

    static final String KEY_ERROR = "error";
    static final String KEY_STATUS = "status";
    static final String KEY_DATE = "date";
    static final String KEY_CURRENT_CITY = "currentCity";
    static final String KEY_PM25 = "pm25";
    static final String KEY_WEATHER_COUNT = "weather_count";


    static final String KEY_WEATHER = "weather";
    static final String KEY_WIND = "wind";
    static final String KEY_TEMPERATURE = "temperature";

    /**
     * Cleared in the constructor and in reset(), so until a date parses it holds the cleared
     * calendar's epoch value rather than the current time.
     */
    Calendar mCalendar;
    /**
     * Expects the top-level date as year, month and day separated by dashes.
     */
    static SimpleDateFormat sDataFormat = new SimpleDateFormat("yyyy-MM-dd");

    public BaiduWeatherInfo(){
        mCalendar = Calendar.getInstance();
        mCalendar.clear();
    }

    private void reset() {
        error = 0;
        status = EMPTY;
        date = EMPTY;
        currentCity = EMPTY;
        pm25 = EMPTY;
        indexs.clear();
        weathers.clear();
        mCalendar.clear();
    }

    /**
     * Sets the calendar only when date is non-empty and parses. An empty or malformed date leaves
     * the calendar as it was, which after reset() is the cleared state.
     */
    public void generateCalendar(){
        try {
            if(!TextUtils.isEmpty(date)){
                Date targetDate = sDataFormat.parse(date);
                mCalendar.setTime(targetDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an offset copy, so the stored calendar is never changed. i = 0 gives the parsed date
     * and i = 2 gives two days later; adding to the day of year carries into the next year when
     * needed.
     */
    public Calendar getWeatherDate(int i){
        Calendar c = (Calendar) mCalendar.clone();
        c.add(Calendar.DAY_OF_YEAR, i);
        return c;
    }

    @Override
    public String toString() {
        return "BaiduWeatherInfo{" +
                "error=" + error +
                ", status='" + status + '\'' +
                ", date='" + date + '\'' +
                ", currentCity='" + currentCity + '\'' +
                ", pm25='" + pm25 + '\'' +
                ", indexs=" + indexs +
                ", weathers=" + weathers +
                '}';
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_ERROR, error);
        bundle.putString(KEY_STATUS, status);
        bundle.putString(KEY_DATE, date);
        bundle.putString(KEY_CURRENT_CITY, currentCity);
        bundle.putString(KEY_PM25, pm25);

        // A null entry writes no keys but still counts toward weather_count, so it reads back as
        // an entry of empty strings.
        int weatherIndex = 0;
        final int len = weathers.size();
        bundle.putInt(KEY_WEATHER_COUNT, len);
        for (; weatherIndex < len; weatherIndex++) {
            WeatherData data = weathers.get(weatherIndex);
            if (data != null) data.putToBundle(weatherIndex, bundle);
        }

        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        if (bundle == null) return;

        // reset() runs only after the null check, so a null bundle leaves the current contents
        // intact.
        reset();

        error = bundle.getInt(KEY_ERROR, 0);
        status = bundle.getString(KEY_STATUS, EMPTY);
        date = bundle.getString(KEY_DATE, EMPTY);
        currentCity = bundle.getString(KEY_CURRENT_CITY, EMPTY);
        pm25 = bundle.getString(KEY_PM25, EMPTY);

        int i = 0;
        // Entry keys that are absent come back as empty strings rather than null.
        final int weatherCount = bundle.getInt(KEY_WEATHER_COUNT, 0);
        for (; i < weatherCount; i++) {
            WeatherData data = WeatherData.fromBundle(i, bundle);
            if (data != null) weathers.add(data);
        }

        // Must come after the field reads so that the calendar matches the loaded date.
        generateCalendar();
    }

    /**
     * Only queues values on the editor; the caller must commit or apply them, as the helper's
     * writeToPref does with commit().
     */
    public void writeToPref(SharedPreferences.Editor editor) {
        if (editor == null) return;

        editor.putInt(KEY_ERROR, error);
        editor.putString(KEY_STATUS, status);
        editor.putString(KEY_DATE, date);
        editor.putString(KEY_CURRENT_CITY, currentCity);
        editor.putString(KEY_PM25, pm25);

        int weatherIndex = 0;
        final int len = weathers.size();
        editor.putInt(KEY_WEATHER_COUNT, len);
        for (; weatherIndex < len; weatherIndex++) {
            WeatherData data = weathers.get(weatherIndex);
            if (data != null) data.writeToPref(weatherIndex, editor);
        }
    }

    public void fromPref(SharedPreferences prefs) {
        if (prefs == null) return;

        reset();

        error = prefs.getInt(KEY_ERROR, 0);
        status = prefs.getString(KEY_STATUS, EMPTY);
        date = prefs.getString(KEY_DATE, EMPTY);
        currentCity = prefs.getString(KEY_CURRENT_CITY, EMPTY);
        pm25 = prefs.getString(KEY_PM25, EMPTY);

        int i = 0;
        final int weatherCount = prefs.getInt(KEY_WEATHER_COUNT, 0);
        for (; i < weatherCount; i++) {
            WeatherData data = WeatherData.fromPref(i, prefs);
            if (data != null) weathers.add(data);
        }

        generateCalendar();
    }


    public static class IndexInfo {
        public String title;
        public String zs;
        public String tipt;
        public String des;

        @Override
        public String toString() {
            return "IndexInfo{" +
                    "title='" + title + '\'' +
                    ", zs='" + zs + '\'' +
                    ", tipt='" + tipt + '\'' +
                    ", des='" + des + '\'' +
                    '}';
        }
    }

    public static class WeatherData {
        public String date;
        public String dayPictureUrl;
        public String nightPictureUrl;
        public String weather;
        public String wind;
        public String temperature;

        @Override
        public String toString() {
            return "WeatherData{" +
                    "date='" + date + '\'' +
                    ", dayPictureUrl='" + dayPictureUrl + '\'' +
                    ", nightPictureUrl='" + nightPictureUrl + '\'' +
                    ", weather='" + weather + '\'' +
                    ", wind='" + wind + '\'' +
                    ", temperature='" + temperature + '\'' +
                    '}';
        }

        /**
         * Index 1, for example, writes date1, weather1, wind1 and temperature1. Picture URLs are
         * not stored.
         */
        public void putToBundle(int index, Bundle bundle) {
            String key = KEY_DATE + index;
            bundle.putString(key, date);

            key = KEY_WEATHER + index;
            bundle.putString(key, weather);

            key = KEY_WIND + index;
            bundle.putString(key, wind);

            key = KEY_TEMPERATURE + index;
            bundle.putString(key, temperature);

        }

        /**
         * Returns a new entry for any non-null bundle, so the caller's null check only filters out
         * the null-bundle case.
         */
        public static WeatherData fromBundle(int index, Bundle bundle) {
            if (bundle == null) return null;

            WeatherData data = new WeatherData();
            String key = KEY_DATE + index;
            data.date = bundle.getString(key, EMPTY);

            key = KEY_WEATHER + index;
            data.weather = bundle.getString(key, EMPTY);

            key = KEY_WIND + index;
            data.wind = bundle.getString(key, EMPTY);

            key = KEY_TEMPERATURE + index;
            data.temperature = bundle.getString(key, EMPTY);

            return data;
        }

        public void writeToPref(int index, SharedPreferences.Editor editor) {
            String key = KEY_DATE + index;
            editor.putString(key, date);

            key = KEY_WEATHER + index;
            editor.putString(key, weather);

            key = KEY_WIND + index;
            editor.putString(key, wind);

            key = KEY_TEMPERATURE + index;
            editor.putString(key, temperature);

        }

        /**
         * Mirror of fromBundle for preferences, using the same index-suffixed keys that
         * writeToPref writes.
         */
        public static WeatherData fromPref(int index, SharedPreferences prefs) {
            if (prefs == null) return null;

            WeatherData data = new WeatherData();
            String key = KEY_DATE + index;
            data.date = prefs.getString(key, EMPTY);

            key = KEY_WEATHER + index;
            data.weather = prefs.getString(key, EMPTY);

            key = KEY_WIND + index;
            data.wind = prefs.getString(key, EMPTY);

            key = KEY_TEMPERATURE + index;
            data.temperature = prefs.getString(key, EMPTY);

            return data;
        }
    }
}
