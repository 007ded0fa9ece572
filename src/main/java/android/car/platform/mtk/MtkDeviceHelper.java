package android.car.platform.mtk;

import android.car.define.DeviceDefine;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

/**
 * MTK platform helpers.
 */
public class MtkDeviceHelper {
    /**
     * The boot logo is read straight from the device's logo node as an image file. Gives null
     * when the node is missing or holds nothing BitmapFactory can decode.
     */
    public static BitmapDrawable loadBootLogo(Context context) {
        return DeviceDefine.loadBitmapFromRawDev(context,
                DeviceDefine.getDevice().getBootLogoDevicePath());
    }
}
