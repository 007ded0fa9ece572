/*
 * Defines the key names, value ranges, defaults and preset tables for DSP audio settings, grouped
 * under the prefixes data.set.dsp., data.factory.dsp. and request.dsp., plus ARG_ names for
 * arguments. When the class is first initialized, a static block fills the nine 16-band EQ preset
 * rows in EQ_TYPES and the per-source default gains in DEFAULT_AUDIO_GAIN. The class has no
 * methods, so nothing here clamps values to the paired MIN/MAX constants; callers must do that
 * themselves.
 */
package android.car.define.dsp;

import java.util.LinkedHashMap;

public class DspDefine {

    //声场前后、左右调节
    public static final String DSP_SOUND_FIELD_FRONT_REAR               = "data.set.dsp.sound_field_front_rear";
    public static final String DSP_SOUND_FIELD_LEFT_RIGHT               = "data.set.dsp.sound_field_left_right";
    public static final int    DSP_SOUND_FIELD_MIN                      = 0;
    public static final int    DSP_SOUND_FIELD_MAX                      = 14;

    /**
     * Midpoint of the 0..14 range: (0 + 14) / 2 = 7, which leaves seven steps on each side.
     */
    public static final int    DSP_DEFAULT_SOUND_FIELD                  = 7;

    /**
     * Axis codes for the sound field; here FRONT_REAR is 2, while DSP_EQ_SPLIT_TYPE_FRONT_REAR and
     * LOUDSPEAKER_FRONT_REAR are 0, so these codes must not be mixed with those.
     */
    public static final int    LEFT_RIGHT                               = 1;
    public static final int    FRONT_REAR                               = 2;

    //loudness是否打开
    public static final String DSP_EQ_LOUDNESS                          = "data.set.dsp.eq_loudness";
    public static final boolean DSP_DEFAULT_LOUDNESS                     = false;

    //EQ模式应该怎样的基础，是前后，还是左右，还是四个都要单独调
    public static final String DSP_EQ_SPLIT_TYPE                        = "data.set.dsp.eq_split_type";
    /**
     * Split-type values 0, 1 and 2 equal LOUDSPEAKER_FRONT_REAR, LOUDSPEAKER_FRONT and
     * LOUDSPEAKER_REAR.
     */
    public static final int    DSP_EQ_SPLIT_TYPE_FRONT_REAR             = 0;            //前后均衡
    public static final int    DSP_EQ_SPLIT_TYPE_FRONT                  = 1;            //前段
    public static final int    DSP_EQ_SPLIT_TYPE_REAR                   = 2;            //后段
    //ARG RESERVE
    public static final String ARG_EQ_SPLIT_TYPE                        = "eq_split_type";

    /**
     * Default for DSP_AUDIO_GAIN_ALL, at the centre of the -5..5 range given by AUDIO_GAIN_ALL_MIN
     * and AUDIO_GAIN_ALL_MAX.
     */
    public static final int DEF_AUDIO_GAIN_ALL                          = 0;
    public static final String DSP_DATA_FACTORY_PREFIX                  = "data.factory.dsp.";
    /**
     * Appending a lowercase source name reproduces the fixed keys below: DSP_AUDIO_GAIN_PREFIX +
     * "bt" equals DSP_AUDIO_GAIN_BT, data.factory.dsp.audio_gain_bt.
     */
    public static final String DSP_AUDIO_GAIN_PREFIX                    = DSP_DATA_FACTORY_PREFIX + "audio_gain_";
    public static final String DSP_AUDIO_GAIN_ALL                       = DSP_DATA_FACTORY_PREFIX + "audio_gain_all";
    public static final String DSP_AUDIO_GAIN_AUX                       = DSP_DATA_FACTORY_PREFIX + "audio_gain_aux";
    public static final String DSP_AUDIO_GAIN_DVD                       = DSP_DATA_FACTORY_PREFIX + "audio_gain_dvd";
    public static final String DSP_AUDIO_GAIN_BT                        = DSP_DATA_FACTORY_PREFIX + "audio_gain_bt";
    public static final String DSP_AUDIO_GAIN_TV                        = DSP_DATA_FACTORY_PREFIX + "audio_gain_tv";
    public static final String DSP_AUDIO_GAIN_RADIO                     = DSP_DATA_FACTORY_PREFIX + "audio_gain_radio";

    public static final int AUDIO_GAIN_ALL_MAX                          = 5;
    public static final int AUDIO_GAIN_ALL_MIN                          = -5;
    /**
     * Upper bound for the per-source gains; every entry in DEFAULT_AUDIO_GAIN (2 to 8) lies below
     * it.
     */
    public static final int DSP_AUDIO_GAIN_MAX_VALUE                    = 10;

    /**
     * Filled once in the static block. Insertion order is kept, so iteration yields AUX, DVD, BT,
     * TV, RADIO. DSP_AUDIO_GAIN_ALL has no entry here; its default is DEF_AUDIO_GAIN_ALL.
     */
    public static final LinkedHashMap<String, Integer> DEFAULT_AUDIO_GAIN = new LinkedHashMap<>();

    public static final int DEF_BEEP_VOLUME_GAIN                    = 0;
    public static final String DSP_FACTORY_BEEP_VOLUME_GAIN         = DSP_DATA_FACTORY_PREFIX + "beep_volume_gain";
    public static final int BEEP_VOLUME_GAIN_MAX                    = 5;
    /**
     * The beep gain range is uneven around its default of 0: down to -20, but only up to 5.
     */
    public static final int BEEP_VOLUME_GAIN_MIN                    = -20;

    //dsp相关的数据前缀
    public static final String DSP_DATA_PREFIX                          = "data.set.dsp.";
    /**
     * These keys repeat the text of DSP_DATA_PREFIX literally rather than concatenating it, so
     * changing the prefix constant does not rename them.
     */
    public static final String DSP_EQ_TYPE                              = "data.set.dsp.eq_type";
    public static final String DSP_EQ_TYPE_FRONT                        = "data.set.dsp.eq_type_front";
    public static final String DSP_EQ_TYPE_REAR                         = "data.set.dsp.eq_type_rear";
    /**
     * Preset codes 0..8 double as row indices into EQ_TYPES, which has exactly nine rows; adding a
     * preset needs both a new code and a larger array.
     */
    public static final int    DSP_EQ_TYPE_USER                         = 0;
    public static final int    DSP_EQ_TYPE_STANDARD                     = 1;
    public static final int    DSP_EQ_TYPE_ROCK                         = 2;
    public static final int    DSP_EQ_TYPE_SOFT                         = 3;
    public static final int    DSP_EQ_TYPE_CLASSICAL                    = 4;
    public static final int    DSP_EQ_TYPE_POPULAR                      = 5;
    public static final int    DSP_EQ_TYPE_HALL                         = 6;
    public static final int    DSP_EQ_TYPE_JAZZ                         = 7;
    public static final int    DSP_EQ_TYPE_CINEMA                       = 8;

    /**
     * The default Q lies inside the 0.7..8 range set by DSP_EQ_BAND_Q_MIN and DSP_EQ_BAND_Q_MAX.
     */
    public static final float  DSP_EQ_DEFAULT_BAND_Q                    = 2f;

    /**
     * Standard (1) is the default rather than user (0); both presets are flat rows of zeros in
     * EQ_TYPES.
     */
    public static final int    DSP_DEFAULT_EQ_TYPE                      = DSP_EQ_TYPE_STANDARD;
    public static final float   DSP_EQ_BAND_Q_MAX                       = 8f;
    public static final float   DSP_EQ_BAND_Q_MIN                       = 0.7f;
    /**
     * Every preset value in EQ_TYPES lies between -4 and 5, well inside this -12..12 band-gain
     * range.
     */
    public static final int     DSP_EQ_BAND_GAIN_MAX                    = 12;   //增益范围
    public static final int     DSP_EQ_BAND_GAIN_MIN                    = -12;  //缩小范围

    //ARG 区域
    public final static String ARG_BAND_INDEX                           = "band_index";
    public final static String ARG_BAND_Q                               = "band_q";
    public final static String ARG_GAIN                                 = "gain";

    //dsp请求字段
    public static final String DSP_REQ_PREFIX                           = "request.dsp.";
    /**
     * Request keys repeat the text of DSP_REQ_PREFIX literally instead of concatenating it.
     */
    public static final String DSP_REQ_SET_EQ_BAND_ITEM                 = "request.dsp.set_eq_band_item";
    public static final String DSP_REQ_SET_EQ_TYPE                      = "request.dsp.set_eq_type";
    public static final String DSP_REQ_RESET_EQ_USER_MODE               = "request.dsp.reset_eq_user_mode";
    public static final String DSP_REQ_SET_EQ_SPLIT_TYPE                = "request.dsp.set_eq_split_type";
    public static final String DSP_REQ_SET_LOUDNESS                     = "request.dsp.set_loudness";

    public static final String DSP_REQ_SET_SOUND_FIELD                  = "request.dsp.set_sound_field";

    public static final String DSP_REQ_SET_REAR_SURROUND_BOOST          = "request.dsp.set_rear_surround_boost";
    public static final String DSP_REQ_SET_SURROUND_SOUND              = "request.dsp.set_surround_sound";
    public static final String DSP_REQ_SET_SURROUND_SOUND_ON              = "request.dsp.set_surround_sound_on";
    public static final String DSP_SURROUND_SOUND_FRONT_LEFT = "data.set.dsp.surround_sound_front_left";
    public static final String DSP_SURROUND_SOUND_FRONT_RIGHT = "data.set.dsp.surround_sound_front_right";
    public static final String DSP_SURROUND_SOUND_REAR_LEFT = "data.set.dsp.surround_sound_rear_left";
    public static final String DSP_SURROUND_SOUND_REAR_RIGHT = "data.set.dsp.surround_sound_rear_right";
    public static final String DSP_SURROUND_SOUND_ON = "data.set.dsp.surround_sound_on";

    /**
     * Each default lies inside the 0..100 range set by DSP_SURROUND_SOUND_MIN and
     * DSP_SURROUND_SOUND_MAX.
     */
    public static final int DSP_DEFAULT_SURROUND_FRONT_LEFT   = 25;
    public static final int DSP_DEFAULT_SURROUND_FRONT_RIGHT   = 12;
    public static final int DSP_DEFAULT_SURROUND_REAR_LEFT  = 12;
    public static final int DSP_DEFAULT_SURROUND_REAR_RIGHT    = 0;
    public static final boolean DSP_DEFAULT_SURROUND_ON               = true;

    public static final int DSP_SURROUND_SOUND_MIN              = 0;
    public static final int DSP_SURROUND_SOUND_MAX              = 100;

    public static final String DSP_REAR_SURROUND_BOOST = "data.set.dsp.rear_surround_boost";
    /**
     * The default of -2 is two steps below the centre of the even -10..10 range.
     */
    public static final int DSP_DEFAULT_REAR_SURROUND_BOOST = -2;
    public static final int DSP_REAR_SURROUND_BOOST_MIN = -10;
    public static final int DSP_REAR_SURROUND_BOOST_MAX = 10;

    public static final String DSP_REQ_SET_BASS_BOOST = "request.dsp.set_bass_boost";
    public static final String ARG_BASS_RANGE = "bass_range";
    public static final String DSP_BASS_BOOST_FRONT = "data.set.dsp.bass_boost_front";
    public static final String DSP_BASS_BOOST_REAR = "data.set.dsp.bass_boost_rear";
    /**
     * A bass-boost range value is an index into this table. The default range 0 selects the first
     * entry, 0, and the highest valid index is 7, which gives 214 Hz; an index of 8 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] DSP_BASS_BOOST_FREQ_LIST = {0, 54, 68, 86, 108, 134, 172, 214};//对应中心频率，hz
    public static final int DSP_DEFAULT_BASS_BOOST_RANGE = 0;//默认中心频率
    public static final int DSP_DEFAULT_BASS_BOOST_GAIN = 0;
    public static final int DSP_BASS_BOOST_MIN = 0;//最小0
    public static final int DSP_BASS_BOOST_MAX = 12;//最大12

    public static final String DSP_REQ_SET_BASS_FILTER = "request.dsp.set_bass_filter";
    public static final String DSP_BASS_FILTER_FRONT = "data.set.dsp.bass_filter_front";
    public static final String DSP_BASS_FILTER_REAR = "data.set.dsp.bass_filter_rear";
    /**
     * The default equals DSP_BASS_FILTER_MIN, the low end of the 20..250 Hz span.
     */
    public static final int DSP_DEFAULT_BASS_FILTER_RANGE = 20;//对应中心频率，hz
    public static final int DSP_BASS_FILTER_MIN = 20;//最小20
    public static final int DSP_BASS_FILTER_MAX = 250;//最大250

    /**
     * All three prefixes sit under data.set.dsp.; the front and rear variants differ from the
     * plain one only by an extra front_ or rear_ segment after eq_band_item_.
     */
    public static final String DSP_EQ_BAND_ITEM_PREFIX = "data.set.dsp.eq_band_item_";
    public static final String DSP_EQ_BAND_ITEM_FRONT_PREFIX = "data.set.dsp.eq_band_item_front_";
    public static final String DSP_EQ_BAND_ITEM_REAR_PREFIX = "data.set.dsp.eq_band_item_rear_";

    /**
     * Nine rows, one per DSP_EQ_TYPE code; each row stays null until the static block runs at
     * class initialization.
     */
    public final static int[][] EQ_TYPES = new int[9][];

    //车上的扬声器代特位置
    public static final int    LOUDSPEAKER_FRONT_REAR                   = 0;            //前部后部扬声器
    public static final int    LOUDSPEAKER_FRONT                        = 1;            //前部扬声器
    public static final int    LOUDSPEAKER_REAR                         = 2;            //后部扬声器
    /**
     * Codes 3..6 address single corner speakers, while 0..2 equal the DSP_EQ_SPLIT_TYPE values.
     */
    public static final int    LOUDSPEAKER_FRONT_LEFT                         = 3;      //前左 扬声器
    public static final int    LOUDSPEAKER_FRONT_RIGHT                        = 4;      //前右 扬声器
    public static final int    LOUDSPEAKER_REAR_LEFT                        = 5;       //后左 扬声器
    public static final int    LOUDSPEAKER_REAR_RIGHT                        = 6;     //后右 扬声器
    //ARG RESERVE AREA
    public final static String ARG_LOUDSPEAKER_POSITION                 = "loudspeaker_position";


    static {
        // Static initializers run in source order, so EQ_TYPES and DEFAULT_AUDIO_GAIN already
        // exist here. Each row holds 16 values, one per EQ band, and is placed at its preset code;
        // the ROCK row, for example, reaches 5 at bands 2, 3, 12 and 13.
        EQ_TYPES[DSP_EQ_TYPE_USER] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};            //用户均衡默认值
        EQ_TYPES[DSP_EQ_TYPE_STANDARD] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};        //标准模式
        EQ_TYPES[DSP_EQ_TYPE_ROCK] = new int[] { 3, 4, 5, 5, 2, -1, -3, -3, -2, 1, 3, 4, 5, 5, 4, 3};    //摇滚
        EQ_TYPES[DSP_EQ_TYPE_SOFT] = new int[] { 1, 0, -1, -1, -2, -3, -4, -3, -2, -2, 0, 0, 2, 3, 4, 2};   //柔和
        EQ_TYPES[DSP_EQ_TYPE_CLASSICAL] = new int[] { 0, 2, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 1, 3, 4, 2}; //古典
        EQ_TYPES[DSP_EQ_TYPE_POPULAR] = new int[] { 0, 2, 3, 4, 5, 3, 1, 0, -1, -2, -2, 0, 2, 3, 4, 2}; //大众
        EQ_TYPES[DSP_EQ_TYPE_HALL] = new int[] {-4, -4, -3, -1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4}; //演讲
        EQ_TYPES[DSP_EQ_TYPE_JAZZ] = new int[] { 1, 5, 4, 5, 1, 0, -2, 0, 0, 0, 1, 2, 1, 3, 4, 2}; //爵士
        EQ_TYPES[DSP_EQ_TYPE_CINEMA] = new int[] {-3, -1, 1, 4, 5, 5, 5, 5, 4, 4, 2, 2, 1, 1, 0, 0}; //影院

        // Five entries: DVD gets the highest default gain (8) and AUX the lowest (2), all at or
        // below DSP_AUDIO_GAIN_MAX_VALUE (10).
        DEFAULT_AUDIO_GAIN.put(DSP_AUDIO_GAIN_AUX,  2);
        DEFAULT_AUDIO_GAIN.put(DSP_AUDIO_GAIN_DVD,  8);
        DEFAULT_AUDIO_GAIN.put(DSP_AUDIO_GAIN_BT,   5);
        DEFAULT_AUDIO_GAIN.put(DSP_AUDIO_GAIN_TV,   5);
        DEFAULT_AUDIO_GAIN.put(DSP_AUDIO_GAIN_RADIO,7);
    }
}
