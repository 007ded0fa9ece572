/*
 * Defines the GPS setting keys under SettingDefine's "data.set." prefix, so
 * SET_AUDIO_GPS_MIX_LEVEL reads "data.set.gps_mix_level". The upper bound of the mix level is
 * itself a stored key, not a constant.
 */
package android.car.define.setting;

public class GpsSettingDefine {
    public final static String SET_AUDIO_GPS_MIX_LEVEL = SettingDefine.SET_DATA_PREFIX
            + "gps_mix_level";
    public final static String SET_AUDIO_GPS_MIX_MAX_VALUE = SettingDefine.SET_DATA_PREFIX
            + "gps_mix_max_value";

    public final static int DEF_GPS_MIX_LEVEL = 5;

    public final static String SET_SYSTEM_GPS_SOUND_MODE =
            SettingDefine.SET_DATA_PREFIX + "gps_sound_mode";
    public final static String SET_SYSTEM_GPS_APP =
            SettingDefine.SET_DATA_PREFIX + "gps_app";
    public final static String SET_SYSTEM_GPS_BACK_SOUND =
            SettingDefine.SET_DATA_PREFIX + "gps_back_sound";
}
