package android.car.server.thirdpart;

import android.app.ActivityManager;
import android.car.define.AppPackageDefine;
import android.car.system_patch.IActivityManagerWrapper;
import android.content.Context;
import android.util.Log;

/**
 * The third-party DAB player (both of its source entries, 65563 and 65737, live in one package).
 */
public class DabHelper {
    private static final String TAG = "Car-DabHelper";

    /**
     * Called when the DAB source really exits: the player keeps its tuner and audio running in the
     * background, so its package is force-stopped.
     */
    public static void exitThirdDab(Context context) {
        Log.d(TAG, "exitThirdDab " + AppPackageDefine.APP_PKG_DAB);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            IActivityManagerWrapper.invokeForceStopPackage(am, AppPackageDefine.APP_PKG_DAB);
        } catch (Exception e) {
            Log.e(TAG, "exitThirdDab error");
            e.printStackTrace();
        }
    }
}
