package android.car.define.device;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

/**
 * Device definition used when the hardware is unknown, and the base of every device class.
 * Partitions are reached through their by-name block device links.
 */
public class DeviceBase {
    private static DeviceBase INSTANCE;
    private final static String DEV_MISC = makeBlockPathByName("misc");
    private final static String DEV_BOOT_LOGO = makeBlockPathByName("logo");

    /**
     * Created on the first call and reused after that, the same as the device classes.
     */
    public static DeviceBase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceBase();
        }
        return INSTANCE;
    }

    protected DeviceBase() { }

    /**
     * For example "misc" gives /dev/block/by-name/misc.
     */
    protected static String makeBlockPathByName(String name) {
        return "/dev/block/by-name/" + name;
    }

    public String getMiscDevicePath() {
        return DEV_MISC;
    }

    public String getBootLogoDevicePath() {
        return DEV_BOOT_LOGO;
    }

    /**
     * An unknown device has no known boot logo format, so there is no logo to show: null. The
     * device classes hand this to their platform helper.
     */
    public BitmapDrawable loadBootLogo(Context context) {
        return null;
    }
}
