package android.car.system_patch;

import android.os.PowerManager;

/**
 * Calls into the hidden PowerManager API.
 */
public class PowerManagerPatch {

    /**
     * The largest screen brightness setting value the device allows (usually 255).
     */
    public static int getMaximumScreenBrightnessSetting(PowerManager pm) {
        return pm.getMaximumScreenBrightnessSetting();
    }

    /**
     * The smallest screen brightness setting value the device allows.
     */
    public static int getMinimumScreenBrightnessSetting(PowerManager pm) {
        return pm.getMinimumScreenBrightnessSetting();
    }

    /**
     * Turns the screen on. time is the event time in the SystemClock.uptimeMillis() base. Needs
     * the DEVICE_POWER permission.
     */
    public static void wakeUp(PowerManager pm, long time) {
        pm.wakeUp(time);
    }

    /**
     * Turns the screen off and lets the device sleep. time is in the SystemClock.uptimeMillis()
     * base. Needs the DEVICE_POWER permission.
     */
    public static void goToSleep(PowerManager pm, long time) {
        pm.goToSleep(time);
    }
}
