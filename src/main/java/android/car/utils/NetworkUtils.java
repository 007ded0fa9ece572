package android.car.utils;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Sets the modem's preferred network type (a RILConstants NETWORK_MODE_* value, e.g. 0
     * WCDMA preferred, 2 WCDMA only) on the default subscription. When no subscription is active
     * yet, it waits up to timeoutMs for one. Blocks the calling thread, so call it off the main
     * thread. Returns false when no subscription appeared or the modem refused.
     */
    public static boolean setPreferredNetworkType(Context context, int networkType, int timeoutMs) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            Log.e(TAG, "setPreferredNetworkType: no TelephonyManager");
            return false;
        }
        final long deadline = SystemClock.uptimeMillis() + timeoutMs;
        int subId = SubscriptionManager.getDefaultSubscriptionId();
        while (!SubscriptionManager.isValidSubscriptionId(subId)
                && SystemClock.uptimeMillis() < deadline) {
            SystemClock.sleep(100);
            subId = SubscriptionManager.getDefaultSubscriptionId();
        }
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            Log.e(TAG, "setPreferredNetworkType: no subscription, type=" + networkType);
            return false;
        }
        boolean ret = false;
        try {
            ret = tm.setPreferredNetworkType(subId, networkType);
        } catch (Exception e) {
            Log.e(TAG, "setPreferredNetworkType failed", e);
        }
        Log.d(TAG, "setPreferredNetworkType subId=" + subId + ", type=" + networkType + ", ret=" + ret);
        return ret;
    }
}
