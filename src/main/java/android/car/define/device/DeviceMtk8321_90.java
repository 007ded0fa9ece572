/*
 * Singleton DeviceBase profile that returns a misc block-device path, built once by
 * makeBlockPathByName("para"), and hands boot-logo loading to MtkDeviceHelper.
 */
package android.car.define.device;

import android.car.platform.mtk.MtkDeviceHelper;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class DeviceMtk8321_90 extends DeviceBase {
    private final static String TAG = "DeviceMtk8321_90";
    private static DeviceMtk8321_90 INSTANCE;
    private final static String DEV_MISC = makeBlockPathByName("para");

    /**
     * The constructor is private, so this is the only way to get an instance; the first call
     * creates it and later calls return the same object.
     */
    public static DeviceBase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceMtk8321_90();
        }
        return INSTANCE;
    }

    @Override
    public String getMiscDevicePath() {
        return DEV_MISC;
    }

    private DeviceMtk8321_90() { }

    @Override
    public BitmapDrawable loadBootLogo(Context context) {
        return MtkDeviceHelper.loadBootLogo(context);
    }

}
