/*
 * Holds fixed radio frequency tables. Each table starts with a header of step, lower bound and
 * upper bound, followed by three values that lie inside that range. findDefaultList scans the
 * tables in order and returns the first one whose header matches.
 */
package android.car.radio;

/**
 * 默认频率列表
 */

public class DefaultFreqHelper {

    public static final int[] FM_CHINA_100K_LIST = {10, 8750, 10800, 9000, 9800, 10600};
    public static final int[] FM_USA_200K_LIST = {20, 8750, 10790, 9010, 9810, 10610};
    public static final int[] FM_EUROPE_50K_LIST = {5, 8750, 10800, 9000, 9800, 10600};
    public static final int[] FM_JAPAN_100K_LIST = {10, 7600, 9000, 7950, 8300, 8650};
    public static final int[] FM_RUSSIA_300K_LIST = {30, 6500, 7400, 6710, 7040, 7250};

    public static final int[] AM_TYPE_1 = {10, 530, 1710, 600, 1000, 1400};
    public static final int[] AM_TYPE_2 = {9, 522, 1620, 603, 999, 1404};
    public static final int[] AM_TYPE_3 = {9, 531, 1602, 603, 999, 1404};
    public static final int[] AM_TYPE_4 = {10, 520, 1620, 600, 1000, 1400};
    public static final int[] AM_TYPE_5 = {9, 522, 1629, 792, 1062, 1332};

    /**
     * The search walks this array in order, so when two headers match, the earlier table wins.
     * Each header here is distinct, so at most one table matches.
     */
    public static final int[][] DEFAULT_FREQ_LIST = {
            FM_CHINA_100K_LIST, FM_USA_200K_LIST, FM_EUROPE_50K_LIST, FM_JAPAN_100K_LIST, FM_RUSSIA_300K_LIST,
            AM_TYPE_1, AM_TYPE_2, AM_TYPE_3, AM_TYPE_4, AM_TYPE_5
    };

    /**
     * 根据 step lower upper 查找默认列表
     */
    public static int[] findDefaultList(int step, int lower, int upper) {
        for (int i = 0; i < DEFAULT_FREQ_LIST.length; i++) {
            int[] list = DEFAULT_FREQ_LIST[i];
            // The length check guards the three header reads. For example, (10, 8750, 10800)
            // returns FM_CHINA_100K_LIST, while (5, 8750, 10800) returns FM_EUROPE_50K_LIST.
            if (list != null && list.length > 2 && list[0] == step && list[1] == lower && list[2] == upper) {
                // The shared static array itself is returned, so writing into it changes the table
                // for every later caller.
                return list;
            }
        }
        // Returned when no header matches all three of step, lower and upper.
        return null;
    }
}
