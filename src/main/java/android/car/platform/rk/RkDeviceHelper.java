package android.car.platform.rk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * RK platform helpers.
 */
public class RkDeviceHelper {
    private static final String TAG = "RkDeviceHelper";

    /**
     * Reads the boot logo from the logo partition, picking the logo made for the full display
     * size (RkLogoHelper falls back to the first one). Gives null when there is none.
     */
    public static BitmapDrawable loadBootLogo(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        Log.d(TAG, "loadBootLogo width=" + metrics.widthPixels + ", height=" + metrics.heightPixels);
        final Bitmap bitmap = new RkLogoHelper().readLogoFromLogoPart(metrics.widthPixels,
                metrics.heightPixels);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
