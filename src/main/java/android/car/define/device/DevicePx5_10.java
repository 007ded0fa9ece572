/*
 * Device definition that keeps DeviceBase's by-name partition paths, including "misc" for misc
 * data, and loads the boot logo through RkDeviceHelper instead of returning null.
 */
package android.car.define.device;

import android.car.platform.rk.RkDeviceHelper;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class DevicePx5_10 extends DeviceBase {

    /**
     * Private, so getInstance is the only way to get one.
     */
    private DevicePx5_10() { }
    private static DevicePx5_10 INSTANCE;
    public static DeviceBase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DevicePx5_10();
        }
        return INSTANCE;
    }

    @Override
    public BitmapDrawable loadBootLogo(Context context) {
        return RkDeviceHelper.loadBootLogo(context);
    }

}
