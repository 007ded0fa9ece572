/*
 * Holds integer key codes as static int constants named with a C_KEY_ prefix and translates
 * between a code and its constant name in both directions. On first lookup, initKeyMap walks the
 * class's own declared fields by reflection and fills a value-to-name SparseArray and a
 * name-to-value HashMap. A volatile flag checked before a synchronized, rechecking builder means
 * the tables are built once even when first calls race. Unknown codes map to an empty name and
 * unknown names to -1.
 */
package android.car.define;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class McuKeyDefine {
    public static final int C_KEY_NOP = 0;

    public static final int C_KEY_0 = 0x1;
    public static final int C_KEY_1 = 0x2;
    public static final int C_KEY_2 = 0x3;
    public static final int C_KEY_3 = 0x4;
    public static final int C_KEY_4 = 0x5;
    public static final int C_KEY_5 = 0x6;
    public static final int C_KEY_6 = 0x7;
    public static final int C_KEY_7 = 0x8;
    public static final int C_KEY_8 = 0x9;
    public static final int C_KEY_9 = 0xA;
    public static final int C_KEY_10 = 0xB;
    public static final int C_KEY_SEL = 0xC;

    public static final int C_KEY_PANEL_OPEN = 0xF;
    public static final int C_KEY_PANEL_INC  = 0x11;
    public static final int C_KEY_PANEL_DEC  = 0x12;
    public static final int C_KEY_PANEL_CLOSE = 0x13;
    public static final int C_KEY_ADJ_TOUCH = 0x14;
    public static final int C_KEY_STAR = 0x19;
    public static final int C_KEY_CAR_ORIGINAL = 0x1B;   //原车功能
    public static final int C_KEY_WELL = 0x1A;
    public static final int C_KEY_CAR = 0x1C;
    public static final int C_KEY_BACKSPACE = 0x17;
    public static final int C_KEY_POWER = 0x20;
    public static final int C_KEY_MODE = 0x21;
    public static final int C_KEY_CD = 0x23;
    public static final int C_KEY_USB = 0x2A;
    public static final int C_KEY_AUX = 0x2B;
    /**
     * Deprecated constants still carry the prefix, so they remain in both lookup tables.
     */
    @Deprecated
    public static final int C_KEY_DVBT = 0x2C;
    @Deprecated
    public static final int C_KEY_CMMB = 0x2E;
    public static final int C_KEY_TV = 0x2D;
    public static final int C_KEY_GPS = 0x2F;
    public static final int C_KEY_AUX2 = 0x30;
    public static final int C_KEY_RADIO = 0x27;
    public static final int C_KEY_BEEP = 0x32;
    public static final int C_KEY_RADIO_SEARCH_INC = 0xAF;
    public static final int C_KEY_RADIO_SEARCH_DEC = 0xAE;
    public static final int C_KEY_COMP_PREV_PICK_UP = 0xB0;
    public static final int C_KEY_COMP_NEXT_PICK_UP = 0xB1;

    public static final int C_KEY_EQ = 0x39;
    public static final int C_KEY_BT_HAND_SET = 0x3E;
    public static final int C_KEY_FORCE_OPEN = 0x36;
    public static final int C_KEY_VOL_INC = 0x37;
    public static final int C_KEY_VOL_DEC = 0x38;
    public static final int C_KEY_MUTE = 0x34;
    public static final int C_KEY_OPEN = 0x35;
    public static final int C_KEY_LOUD = 0x3A;
    public static final int C_KEY_HANG_UP = 0x3B;
    public static final int C_KEY_PICK_UP = 0x3C;
    public static final int C_KEY_TEL = 0x3D;
    public static final int C_KEY_HAND_SET = 0x3F;
    public static final int C_KEY_PLAY = 0x40;
    public static final int C_KEY_STOP = 0x41;
    public static final int C_KEY_PRE = 0x42;
    public static final int C_KEY_NEXT = 0x43;
    public static final int C_KEY_FF = 0x44;
    public static final int C_KEY_REW = 0x45;
    public static final int C_KEY_MENU = 0x47;
    public static final int C_KEY_GOTO = 0x48;
    public static final int C_KEY_RPT = 0x49;
    public static final int C_KEY_RPT_AB = 0x4A;
    public static final int C_KEY_RDM = 0x4B;
    public static final int C_KEY_INT = 0x4C;
    public static final int C_KEY_AUDIO = 0x4D;
    /**
     * Private constants such as this one are picked up by initKeyMap too, since getDeclaredFields
     * includes private fields and the class may read its own private members through reflection.
     */
    private static final int C_KEY_PGM = 0x4E;
    private static final int C_KEY_PBC = 0x4F;
    public static final int C_KEY_ENTER = 0x50;
    public static final int C_KEY_UP = 0x53;
    public static final int C_KEY_DOWN = 0x54;
    public static final int C_KEY_LEFT = 0x55;

    public static final int C_KEY_RIGHT = 0x56;
    public static final int C_KEY_AIR = 0x95;
    public static final int C_KEY_BACK = 0x6C;
    public static final int C_KEY_CAR_360 = 0x6A;
    public static final int C_KEY_ST = 0x70;
    public static final int C_KEY_LOC = 0x71;
    public static final int C_KEY_BAND = 0x72;
    public static final int C_KEY_RADIO_INTRO = 0x7A;
    public static final int C_KEY_APS = 0x79;
    public static final int C_KEY_SCAN = 0x7D;
    public static final int C_KEY_AM = 0x7C;
    public static final int C_KEY_FM = 0x7B;
    public static final int C_KEY_RDS_AF = 0x7E;
    public static final int C_KEY_RDS_PTY = 0x80;
    public static final int C_KEY_TA = 0x81;
    public static final int C_KEY_CH_INC = 0x83;
    public static final int C_KEY_CH_DEC = 0x84;
    public static final int C_KEY_RADIO_STEP_INC = 0x85;
    public static final int C_KEY_RADIO_STEP_DEC = 0x86;
    public static final int C_KEY_FM1 = 0x87;
    public static final int C_KEY_FM2 = 0x88;
    public static final int C_KEY_FM3 = 0x89;
    public static final int C_KEY_AM1 = 0x8A;

    public static final int C_KEY_AM2 = 0x8B;
    public static final int C_KEY_PIP = 0x8C;
    public static final int C_KEY_BAND_INC = 0x8D;
    public static final int C_KEY_BAND_DEC = 0x8E;
    public static final int C_KEY_POWER_ON = 0x8F;
    public static final int C_KEY_POWER_OFF = 0x90;

    public static final int C_KEY_ARM_MP4 = 0x94; //U盘/SD 卡
    public static final int C_KEY_RECENT_APP = 0x9E;
    public static final int C_KEY_AUX3 = 0x9F;

    public static final int C_KEY_BRIGHTNESS = 0x96;
    public static final int C_KEY_ARM_BTM = 0x97;
    public static final int C_KEY_ANGLE = 0x5A;
    public static final int C_KEY_SLOW = 0x5B;
    public static final int C_KEY_ZOOM = 0x5C;

    public static final int C_KEY_ANDROID_BROWSER = 0xE3;

    public static final int C_KEY_NP = 0x57;
    public static final int C_KEY_SETUP = 0x58;
    public static final int C_KEY_SUB_T = 0x59;
    public static final int C_KEY_OSD = 0x52;
    public static final int C_KEY_MAIN_MENU = 0x9B;

    private static final int C_KEY_PLUS_10 = 0x5F;
    private static final int C_KEY_SUB_10 = 0x60;

    public static final int C_KEY_TITLE = 0x61;
    /**
     * -1 is also what getKeyValue returns for an unknown name, so a -1 result alone does not tell
     * this key apart from a failed lookup.
     */
    public static final int C_KEY_APP_SPECIAL = -1;


    public static final int C_KEY_TFT_LAMP = 0x9A;
    /**
     * Compile-time sums: 74+41 is 115 (0x73), so C_KEY_1S through C_KEY_6S take 0x73 through 0x78.
     */
    public static final int C_KEY_1S = 74+41;
    public static final int C_KEY_2S = 75+41;

    public static final int C_KEY_3S = 76+41;
    public static final int C_KEY_4S = 77+41;
    public static final int C_KEY_5S = 78+41;
    public static final int C_KEY_6S = 79+41;

    public static final int C_KEY_ARM_MEDIA = 0xA0;
    public static final int C_KEY_ARM_MUTE = 0xA1;

    /**
     * Decimal 162 to 164 are 0xA2 to 0xA4, continuing directly after C_KEY_ARM_MUTE at 0xA1.
     */
    public static final int C_KEY_CAR_USB = 162;
    public static final int C_KEY_CAR_ONSTART = 163;

    @Deprecated
    public static final int C_KEY_SET_SYSTEM = 164;

    public static final int C_KEY_SYNC = 0xA6;
    public static final int C_KEY_ARM_VOICE = 0xAA;//Arm启动语音
    private static final int C_KEY_10_ADD = 0xAB;

    public static final int C_KEY_CUSTOM1 = 0xE0;                   // 自定义键
    public static final int C_KEY_CUSTOM2 = 0xE1;                   // 自定义键
    public static final int C_KEY_CUSTOM3 = 0xE2;                   // 自定义键


    public static final int C_KEY_CODER_0_DEC = 0xE4;                   // coder 按钮减
    public static final int C_KEY_CODER_0_INC = 0xE5;                   // coder 按钮加
    public static final int C_KEY_CODER_1_DEC = 0xE6;                   //  coder 旋钮1 减
    public static final int C_KEY_CODER_1_INC = 0xE7;                   //  coder 旋钮1 加

    /**
     * Set only at the end of initKeyMap; being volatile, a true read here also makes the earlier
     * table writes visible to the reading thread.
     */
    private static volatile boolean sKeyMapInit;
    /**
     * Both tables are written only inside initKeyMap while it holds the class lock, and only read
     * after that.
     */
    private static SparseArray<String> mKeyValue2NameMap = new SparseArray<>();
    private static HashMap<String, Integer> mKeyName2ValueMap = new HashMap<>();

    /**
     * Field names are unique within a class, so the name table is one-to-one; if two constants
     * shared a value, whichever was reflected later would replace the earlier name in the value
     * table, and getDeclaredFields has no fixed order.
     */
    private static void addKeyName(int key, String name) {
        mKeyValue2NameMap.put(key, name);
        mKeyName2ValueMap.put(name, key);
    }

    // Builds both lookup tables from this class's C_KEY_ int fields via reflection
    private static synchronized void initKeyMap() {
        // Second check under the lock: a thread that waited here while another finished the build
        // returns without adding the entries again.
        if (sKeyMapInit) {
            return;
        }
        Field[] fields = McuKeyDefine.class.getDeclaredFields();
        if (fields == null) {
            return;
        }
        for (Field field : fields) {
            String fieldName = field.getName();
            // Comparing with Integer.TYPE selects primitive int fields only, so an Integer-typed
            // or long constant with this prefix would be skipped.
            if (fieldName.startsWith("C_KEY_") && field.getType() == Integer.TYPE) {
                try {
                    // getInt(null) works only for static fields; a non-static int field with this
                    // prefix would throw NullPointerException, which this catch does not handle.
                    addKeyName(field.getInt(null), fieldName);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Setting the flag last means the lock-free readers in getKeyName and getKeyValue never
        // see it true while the tables are still partial.
        sKeyMapInit = true;
    }

    public static String getKeyName(int keyValue) {
        // Unsynchronized fast path: after the first build, lookups skip the lock entirely.
        if (!sKeyMapInit) {
            initKeyMap();
        }
        // For example getKeyName(0x40) gives C_KEY_PLAY, while 0x10, which no constant uses, gives
        // the empty default.
        return mKeyValue2NameMap.get(keyValue, "");
    }

    public static int getKeyValue(String keyName) {
        if (!sKeyMapInit) {
            initKeyMap();
        }
        Integer value = mKeyName2ValueMap.get(keyName);
        // For example getKeyValue("C_KEY_MUTE") gives 0x34 (52); a null or unknown name finds no
        // entry, since HashMap accepts a null key, and returns -1.
        return value != null ? value : -1;
    }
}
