package android.car.define;

import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.reflect.Field;

/**
 * Car key codes: the keys the service acts on, whatever sent them (MCU, touch keys, Android keys,
 * requests and broadcasts). Values below KEY_ANDROID_BASE are the service's own keys. A value from
 * KEY_ANDROID_BASE upwards stands for the Android key code (value - KEY_ANDROID_BASE), so an
 * Android key can be named wherever a car key is expected, e.g. as a touch-key alias.
 */
public final class CarKeyDefine {
    public static final int KEY_NONE = 0;

    public static final int KEY_POWER = 1;
    public static final int KEY_HOME = 2;
    public static final int KEY_BACK = 3;
    public static final int KEY_MENU = 4;
    public static final int KEY_VOL_INC = 5;
    public static final int KEY_VOL_DEC = 6;
    public static final int KEY_MUTE = 7;
    public static final int KEY_MODE = 8;
    public static final int KEY_NAVI = 9;
    public static final int KEY_RADIO = 10;
    public static final int KEY_AUDIO = 11;
    public static final int KEY_SETTING = 12;
    public static final int KEY_PLAY_PAUSE = 13;
    public static final int KEY_NEXT = 14;
    public static final int KEY_PREV = 15;
    public static final int KEY_EQ = 16;
    public static final int KEY_LOUD = 17;
    public static final int KEY_DVD = 18;
    public static final int KEY_TV = 19;
    public static final int KEY_BT = 20;
    public static final int KEY_PICK_UP = 21;
    public static final int KEY_HANG_UP = 22;
    public static final int KEY_OPEN = 23;
    public static final int KEY_FRONT_VIEW = 24;
    public static final int KEY_BRIGHTNESS = 25;
    public static final int KEY_VOICE = 26;
    public static final int KEY_BAND = 27;
    public static final int KEY_FF = 28;
    public static final int KEY_REW = 29;
    public static final int KEY_RADIO_SEARCH = 30;
    public static final int KEY_RADIO_BROWSE = 31;
    public static final int KEY_RADIO_LOC = 32;
    public static final int KEY_MEDIA = 33;
    public static final int KEY_DVR = 34;
    public static final int KEY_SCREEN_LIGHT = 37;
    public static final int KEY_NOP = 38;
    public static final int KEY_PLAY = 40;
    public static final int KEY_PAUSE = 41;
    public static final int KEY_STOP = 42;
    public static final int KEY_UP = 56;
    public static final int KEY_DOWN = 57;
    public static final int KEY_LEFT = 58;
    public static final int KEY_RIGHT = 59;
    public static final int KEY_AUX = 61;
    public static final int KEY_CH_INC = 62;
    public static final int KEY_CH_DEC = 63;
    public static final int KEY_TOUCH_CALIBRATION = 64;
    public static final int KEY_CAR_ORIGINAL = 66;
    public static final int KEY_BACK_VIEW = 67;
    public static final int KEY_RADIO_ST = 69;
    public static final int KEY_RADIO_FM = 70;
    public static final int KEY_RADIO_AM = 71;
    public static final int KEY_RADIO_SCAN = 72;
    public static final int KEY_RADIO_AF = 73;
    public static final int KEY_RADIO_PTY = 74;
    public static final int KEY_RADIO_TA = 75;
    public static final int KEY_RADIO_STEP_INC = 76;
    public static final int KEY_RADIO_STEP_DEC = 77;
    public static final int KEY_MP4 = 85;
    public static final int KEY_BT_MUSIC = 86;
    public static final int KEY_CAR_USB = 87;
    public static final int KEY_CAR_ONSTAR = 88;
    public static final int KEY_FORCE_OPEN = 93;
    public static final int KEY_CODER_0_DEC = 94;
    public static final int KEY_CODER_0_INC = 95;
    public static final int KEY_CODER_1_DEC = 96;
    public static final int KEY_CODER_1_INC = 97;
    /** Answers a ringing call, otherwise acts as KEY_PREV. */
    public static final int KEY_COMP_PREV_PICK_UP = 400;
    /** Answers a ringing call, otherwise acts as KEY_NEXT. */
    public static final int KEY_COMP_NEXT_PICK_UP = 401;

    /**
     * KEY_ANDROID_BASE + an Android key code is that Android key. 1000 leaves room for the
     * service's own keys below it and for every Android key code above it, and keeps any car key
     * inside the 16 bits a ComboKey gives it.
     */
    public static final int KEY_ANDROID_BASE = 1000;
    private static final int KEY_ANDROID_MAX = KEY_ANDROID_BASE + KeyEvent.getMaxKeyCode();

    public static boolean isAndroidKey(int carKey) {
        return carKey >= KEY_ANDROID_BASE && carKey <= KEY_ANDROID_MAX;
    }

    /**
     * Only for keys where isAndroidKey is true; -1 for any other car key.
     */
    public static int carKeyToAndroidKey(int carKey) {
        return isAndroidKey(carKey) ? carKey - KEY_ANDROID_BASE : -1;
    }

    private static volatile boolean sKeyNameInit;
    private static final SparseArray<String> sKeyNames = new SparseArray<>();

    // Builds the name table from this class's KEY_ int fields, the same way McuKeyDefine does
    private static synchronized void initKeyNames() {
        if (sKeyNameInit) {
            return;
        }
        for (Field field : CarKeyDefine.class.getDeclaredFields()) {
            String fieldName = field.getName();
            if (fieldName.startsWith("KEY_") && field.getType() == Integer.TYPE
                    && !fieldName.equals("KEY_ANDROID_BASE") && !fieldName.equals("KEY_ANDROID_MAX")) {
                try {
                    sKeyNames.put(field.getInt(null), fieldName);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        sKeyNameInit = true;
    }

    /**
     * Android keys are named by KeyEvent, e.g. "KEYCODE_HOME". An unknown car key gives "".
     */
    public static String getCarKeyName(int carKey) {
        if (isAndroidKey(carKey)) {
            return KeyEvent.keyCodeToString(carKeyToAndroidKey(carKey));
        }
        if (!sKeyNameInit) {
            initKeyNames();
        }
        return sKeyNames.get(carKey, "");
    }

    /**
     * A car key press as it travels to the input manager. The action is KeyEvent.ACTION_DOWN,
     * KeyEvent.ACTION_UP or 3, a one-shot click. Flag bits: 0x01 repeat once at the long-press
     * timeout, 0x02 keep repeating, 0x04 sent by the MCU, 0x08 no beep unless 0x10 is set too.
     */
    public static class CarKeyEvent {
        private final int mKeyCode;
        private final int mAction;
        private final int mRepeatCount;
        private final int mFlags;

        public CarKeyEvent(int keyCode, int action, int repeatCount, int flags) {
            mKeyCode = keyCode;
            mAction = action;
            mRepeatCount = repeatCount;
            mFlags = flags;
        }

        public int getKeyCode() {
            return mKeyCode;
        }

        public int getAction() {
            return mAction;
        }

        public int getRepeatCount() {
            return mRepeatCount;
        }

        public int getFlags() {
            return mFlags;
        }

        @Override
        public String toString() {
            return "CarKeyEvent{key=" + ComboKey.fromInt(mKeyCode)
                    + ", action=" + mAction
                    + ", repeatCount=" + mRepeatCount
                    + ", flags=0x" + Integer.toHexString(mFlags) + '}';
        }
    }

    /**
     * A short-press car key with an optional long-press car key (0 for none), packed into one int:
     * the short key in the low 16 bits and the long key in the 15 bits above them, so the top bit
     * stays free. A plain car key value is therefore a ComboKey with no long key.
     */
    public static class ComboKey {
        public final int shortKey;
        public final int longKey;

        private ComboKey(int shortKey, int longKey) {
            this.shortKey = shortKey;
            this.longKey = longKey;
        }

        public static ComboKey make(int shortKey, int longKey) {
            if (shortKey == 0 && longKey == 0) {
                return EMPTY_COMBO_KEY;
            }
            return new ComboKey(shortKey & 0xffff, longKey & 0x7fff);
        }

        public static ComboKey fromInt(int comboValue) {
            return make(comboValue & 0xffff, (comboValue >>> 16) & 0x7fff);
        }

        public int getComboValue() {
            return (longKey << 16) | shortKey;
        }

        public boolean isEmpty() {
            return shortKey == 0 && longKey == 0;
        }

        @Override
        public String toString() {
            return "ComboKey{short=" + getCarKeyName(shortKey) + "(" + shortKey + ")"
                    + ", long=" + getCarKeyName(longKey) + "(" + longKey + ")}";
        }
    }

    public static final ComboKey EMPTY_COMBO_KEY = new ComboKey(0, 0);
}
