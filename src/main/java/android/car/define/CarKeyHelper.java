/*
 * Builds three fixed key tables and answers lookups from them through a single shared instance.
 * getInstance creates that instance on first use, and the constructor fills all three tables
 * before the instance is returned. No method writes to the tables after the constructor, so later
 * calls only read them. getCarToAndroidKey checks the Android-key range before its table, so car
 * keys at or above KEY_ANDROID_BASE are converted by arithmetic and never looked up. The two MCU
 * lookups are separate: a caller asks each table on its own, and a key can be missing from both.
 */
package android.car.define;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Key translation tables: MCU key (McuKeyDefine) to Android key or car key (CarKeyDefine), and
 * car key to Android key. Every lookup gives -1 for a key with no mapping.
 */
public class CarKeyHelper {
    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    private static CarKeyHelper sInstance;

    /**
     * Keyed by car key codes below KEY_ANDROID_BASE; keys from that base upward are not stored
     * here because getCarToAndroidKey converts them directly.
     */
    private final SparseIntArray mCarToAndroidKey = new SparseIntArray();
    /**
     * Keyed by McuKeyDefine codes; the values are KeyEvent codes.
     */
    private final SparseIntArray mMcuToAndroidKey = new SparseIntArray();
    /**
     * Keyed by McuKeyDefine codes; the values are CarKeyDefine codes.
     */
    private final SparseIntArray mMcuToCarKey = new SparseIntArray();

    /**
     * The class lock stops two threads calling at the same moment from each building an instance;
     * the instance is assigned only after its constructor has filled every table.
     */
    public static synchronized CarKeyHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CarKeyHelper();
        }
        return sInstance;
    }

    /**
     * Each init method fills its own array and reads no other table, so the three calls could run
     * in any order.
     */
    private CarKeyHelper() {
        initCarToAndroidKey();
        initMcuToAndroidKey();
        initMcuToCarKey();
    }

    /**
     * Car keys that no handler of the service consumes become these Android keys.
     */
    private void initCarToAndroidKey() {
        mCarToAndroidKey.put(CarKeyDefine.KEY_HOME, KeyEvent.KEYCODE_HOME);
        mCarToAndroidKey.put(CarKeyDefine.KEY_BACK, KeyEvent.KEYCODE_BACK);
        mCarToAndroidKey.put(CarKeyDefine.KEY_MENU, KeyEvent.KEYCODE_MENU);
        mCarToAndroidKey.put(CarKeyDefine.KEY_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        mCarToAndroidKey.put(CarKeyDefine.KEY_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
        mCarToAndroidKey.put(CarKeyDefine.KEY_PREV, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        mCarToAndroidKey.put(CarKeyDefine.KEY_FF, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        mCarToAndroidKey.put(CarKeyDefine.KEY_REW, KeyEvent.KEYCODE_MEDIA_REWIND);
        mCarToAndroidKey.put(CarKeyDefine.KEY_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY);
        mCarToAndroidKey.put(CarKeyDefine.KEY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE);
        mCarToAndroidKey.put(CarKeyDefine.KEY_STOP, KeyEvent.KEYCODE_MEDIA_STOP);
        mCarToAndroidKey.put(CarKeyDefine.KEY_PICK_UP, KeyEvent.KEYCODE_CALL);
        mCarToAndroidKey.put(CarKeyDefine.KEY_HANG_UP, KeyEvent.KEYCODE_ENDCALL);
        mCarToAndroidKey.put(CarKeyDefine.KEY_VOICE, KeyEvent.KEYCODE_VOICE_ASSIST);
        mCarToAndroidKey.put(CarKeyDefine.KEY_UP, KeyEvent.KEYCODE_DPAD_UP);
        mCarToAndroidKey.put(CarKeyDefine.KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        mCarToAndroidKey.put(CarKeyDefine.KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        mCarToAndroidKey.put(CarKeyDefine.KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * MCU keys that are plain Android keys; these are injected at once.
     */
    private void initMcuToAndroidKey() {
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_BACK, KeyEvent.KEYCODE_BACK);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_MAIN_MENU, KeyEvent.KEYCODE_HOME);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_MENU, KeyEvent.KEYCODE_MENU);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_RECENT_APP, KeyEvent.KEYCODE_APP_SWITCH);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_ANDROID_BROWSER, KeyEvent.KEYCODE_EXPLORER);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_ENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_UP, KeyEvent.KEYCODE_DPAD_UP);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        mMcuToAndroidKey.put(McuKeyDefine.C_KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * MCU keys the service acts on as car keys. The source keys are the MCU keys the app table
     * sends when entering the same source. C_KEY_HAND_SET stays unmapped: the input manager
     * handles it itself.
     */
    private void initMcuToCarKey() {
        // SparseIntArray.put replaces an existing entry, so if two McuKeyDefine constants shared a
        // value, only the later mapping in this method would remain.
        mMcuToCarKey.put(McuKeyDefine.C_KEY_MODE, CarKeyDefine.KEY_MODE);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_GPS, CarKeyDefine.KEY_NAVI);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RADIO, CarKeyDefine.KEY_RADIO);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_BAND, CarKeyDefine.KEY_BAND);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CD, CarKeyDefine.KEY_DVD);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_TV, CarKeyDefine.KEY_TV);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_AUX, CarKeyDefine.KEY_AUX);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_AUX2, CarKeyDefine.KEY_BACK_VIEW);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_AUX3, CarKeyDefine.KEY_FRONT_VIEW);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CAR_ORIGINAL, CarKeyDefine.KEY_CAR_ORIGINAL);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ARM_MEDIA, CarKeyDefine.KEY_MEDIA);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ARM_MP4, CarKeyDefine.KEY_MP4);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ARM_BTM, CarKeyDefine.KEY_BT_MUSIC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CAR_USB, CarKeyDefine.KEY_CAR_USB);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CAR_ONSTART, CarKeyDefine.KEY_CAR_ONSTAR);

        mMcuToCarKey.put(McuKeyDefine.C_KEY_VOL_INC, CarKeyDefine.KEY_VOL_INC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_VOL_DEC, CarKeyDefine.KEY_VOL_DEC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_MUTE, CarKeyDefine.KEY_MUTE);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_EQ, CarKeyDefine.KEY_EQ);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_LOUD, CarKeyDefine.KEY_LOUD);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_BRIGHTNESS, CarKeyDefine.KEY_BRIGHTNESS);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_TFT_LAMP, CarKeyDefine.KEY_SCREEN_LIGHT);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ADJ_TOUCH, CarKeyDefine.KEY_TOUCH_CALIBRATION);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ARM_VOICE, CarKeyDefine.KEY_VOICE);

        // The MCU play key becomes the play/pause toggle rather than KEY_PLAY. Traced through both
        // tables: C_KEY_PLAY gives KEY_PLAY_PAUSE (13), and mCarToAndroidKey turns 13 into
        // KEYCODE_MEDIA_PLAY_PAUSE.
        mMcuToCarKey.put(McuKeyDefine.C_KEY_PLAY, CarKeyDefine.KEY_PLAY_PAUSE);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_STOP, CarKeyDefine.KEY_STOP);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_NEXT, CarKeyDefine.KEY_NEXT);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_PRE, CarKeyDefine.KEY_PREV);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_FF, CarKeyDefine.KEY_FF);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_REW, CarKeyDefine.KEY_REW);

        // C_KEY_TEL becomes KEY_BT, not KEY_PICK_UP, so it stays distinct from the pick-up and
        // hang-up keys below it.
        mMcuToCarKey.put(McuKeyDefine.C_KEY_TEL, CarKeyDefine.KEY_BT);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_PICK_UP, CarKeyDefine.KEY_PICK_UP);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_HANG_UP, CarKeyDefine.KEY_HANG_UP);
        // The composite car keys 400 and 401 are below KEY_ANDROID_BASE and fit the 16-bit short
        // key of a ComboKey.
        mMcuToCarKey.put(McuKeyDefine.C_KEY_COMP_PREV_PICK_UP, CarKeyDefine.KEY_COMP_PREV_PICK_UP);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_COMP_NEXT_PICK_UP, CarKeyDefine.KEY_COMP_NEXT_PICK_UP);

        mMcuToCarKey.put(McuKeyDefine.C_KEY_APS, CarKeyDefine.KEY_RADIO_SEARCH);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RADIO_INTRO, CarKeyDefine.KEY_RADIO_BROWSE);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_LOC, CarKeyDefine.KEY_RADIO_LOC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_ST, CarKeyDefine.KEY_RADIO_ST);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_FM, CarKeyDefine.KEY_RADIO_FM);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_AM, CarKeyDefine.KEY_RADIO_AM);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_SCAN, CarKeyDefine.KEY_RADIO_SCAN);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RDS_AF, CarKeyDefine.KEY_RADIO_AF);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RDS_PTY, CarKeyDefine.KEY_RADIO_PTY);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_TA, CarKeyDefine.KEY_RADIO_TA);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CH_INC, CarKeyDefine.KEY_CH_INC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CH_DEC, CarKeyDefine.KEY_CH_DEC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RADIO_STEP_INC, CarKeyDefine.KEY_RADIO_STEP_INC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_RADIO_STEP_DEC, CarKeyDefine.KEY_RADIO_STEP_DEC);

        // Each encoder direction maps one to one onto its own car key; none of these car keys has
        // an entry in mCarToAndroidKey.
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CODER_0_DEC, CarKeyDefine.KEY_CODER_0_DEC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CODER_0_INC, CarKeyDefine.KEY_CODER_0_INC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CODER_1_DEC, CarKeyDefine.KEY_CODER_1_DEC);
        mMcuToCarKey.put(McuKeyDefine.C_KEY_CODER_1_INC, CarKeyDefine.KEY_CODER_1_INC);
    }

    /**
     * A car key standing for an Android key gives that key; other car keys go through the table.
     */
    public int getCarToAndroidKey(int carKey) {
        // Example: 1003 is at least 1000 and within the KeyEvent range, so it gives 3, which is
        // KEYCODE_HOME. KEY_HOME (2) gives the same Android key through the table below, so two
        // car values can map to one Android key.
        if (CarKeyDefine.isAndroidKey(carKey)) {
            return CarKeyDefine.carKeyToAndroidKey(carKey);
        }
        // Example: KEY_MODE (8) has no entry and gives -1. A negative car key also falls through
        // the range check to this lookup and gives -1.
        return mCarToAndroidKey.get(carKey, -1);
    }

    public int getMcuToAndroidKey(int mcuKey) {
        // -1 cannot be mistaken for a real result, because every KeyEvent code stored in this
        // table is non-negative.
        return mMcuToAndroidKey.get(mcuKey, -1);
    }

    public int getMcuToCarKey(int mcuKey) {
        // The same rule holds here: every car key stored in this table is positive, and KEY_NONE
        // (0) is never produced.
        return mMcuToCarKey.get(mcuKey, -1);
    }
}
