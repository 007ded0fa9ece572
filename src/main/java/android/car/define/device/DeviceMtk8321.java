package android.car.define.device;

import android.car.platform.mtk.MtkDeviceHelper;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class DeviceMtk8321 extends DeviceBase {
    private static DeviceMtk8321 INSTANCE;
    /**
     * MTK keeps the misc data in the "para" partition. The path is worked out once, when the
     * class loads.
     */
    private final static String DEV_MISC = makeBlockPathByName("para");

    /**
     * Created on the first call and reused after that, the same as the other device classes.
     */
    public static DeviceBase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceMtk8321();
        }
        return INSTANCE;
    }

    @Override
    public String getMiscDevicePath() {
        return DEV_MISC;
    }

    private DeviceMtk8321() { }

    /**
     * Loading the boot logo is handed to the MTK helper.
     */
    @Override
    public BitmapDrawable loadBootLogo(Context context) {
        return MtkDeviceHelper.loadBootLogo(context);
    }

}
