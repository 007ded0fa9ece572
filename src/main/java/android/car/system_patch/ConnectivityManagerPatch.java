package android.car.system_patch;

import android.net.ConnectivityManager;

/**
 * Calls into the hidden ConnectivityManager API.
 */
public class ConnectivityManagerPatch {

    /**
     * Turns airplane mode on or off. Needs the NETWORK_AIRPLANE_MODE (or NETWORK_SETTINGS)
     * permission, otherwise a SecurityException is thrown.
     */
    public static void setAirplaneMode(ConnectivityManager cm, boolean enabled) {
        cm.setAirplaneMode(enabled);
    }
}
