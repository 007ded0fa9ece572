/*
 * Applies display-specific system properties, but only when CustomDefine.isKaiYue() returns true.
 * patch reads the screen size from the display metrics of the global context. On an exact 800x480
 * screen it writes two persist.car properties that turn the notification icon and multi-window
 * support off, and on an exact 1024x600 screen it turns both on. Any other size leaves both
 * properties untouched.
 */
package android.car.server.custom;

import android.car.define.CustomDefine;
import android.car.server.main.Global;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;

public class KyPatch {
    static final String TAG = "KyPatch";
    private static final int P_OTHER = 0;
    private static final int P_800_480 = 1;
    private static final int P_1024_600 = 2;

    public static void patch() {
        if (!CustomDefine.isKaiYue()) {
            return;
        }
        int displayType = getDisplayType();
        switch (displayType) {
            case P_800_480: {
                patch_ky_800x480();
                break;
            }
            case P_1024_600: {
                patch_ky_1024x600();
                break;
            }
            default:
        }
    }

    private static void patch_ky_800x480() {
        Log.d(TAG, "patch_ky_800x480: ");
        SystemProperties.set("persist.car.show_notify_icon", "false");
        SystemProperties.set("persist.car.support_multi_win", "false");
    }

    private static void patch_ky_1024x600() {
        Log.d(TAG, "patch_ky_1024x600: ");
        SystemProperties.set("persist.car.show_notify_icon", "true");
        SystemProperties.set("persist.car.support_multi_win", "true");
    }

    private static int getDisplayType() {
        int displayType = P_OTHER;
        DisplayMetrics dm = Global.getContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Only exact pixel sizes match, so a 480x800 metric or any other size stays P_OTHER and
        // patch changes nothing.
        if (w == 800 && h == 480) displayType = P_800_480;
        if (w == 1024 && h == 600) displayType = P_1024_600;
        Log.d(TAG, "getDisplayType: " + displayType);
        return displayType;
    }
}
