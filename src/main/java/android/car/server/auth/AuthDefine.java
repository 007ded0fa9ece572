/*
 * Decides once, at class load, whether registration failures must be shown to the user.
 */
package android.car.server.auth;

import android.car.define.DeviceDefine;
import android.os.SystemProperties;

public class AuthDefine {
    /**
     * True on every device except RK devices and the two listed MTK 6762 variants.
     */
    public static final boolean DEF_FORCE_REGISTER = !(DeviceDefine.isRkDevice()
            || DeviceDefine.isDeviceMtk6762_90()
            || DeviceDefine.isDeviceMtk6762_10());
    /**
     * The ro.car_force_reg property overrides the device default when it is set.
     */
    public static final boolean FORCE_REGISTER = SystemProperties.getBoolean("ro.car_force_reg", DEF_FORCE_REGISTER);
}
