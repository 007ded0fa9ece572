/*
 * Turns the car.hw_name system property into an integer device id once, at class initialization.
 * That cached id is used to hand out the matching DeviceBase singleton and to answer
 * platform-family questions, while the SDK checks compare Build.VERSION.SDK_INT against fixed
 * version codes. Helpers read identity text from procfs and sysfs and decode a bitmap from a file
 * path, turning failures into null.
 */
package android.car.define;

import android.car.define.device.DeviceBase;
import android.car.define.device.DeviceMtk6762_10;
import android.car.define.device.DeviceMtk6762_90;
import android.car.define.device.DeviceMtk8321;
import android.car.define.device.DeviceMtk8321_90;
import android.car.define.device.DevicePx5_10;
import android.car.define.device.DevicePx5_90;
import android.car.define.device.DevicePx6_10;
import android.car.utils.FileUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * 设备定义模块
 */
public class DeviceDefine {
    private static final String TAG = "DeviceDefine";

    /** 未知设备 **/
    public static final int DEVICE_ID_UNKNOWN = 0;
    public static final int DEVICE_ID_MTK8321 = 6;
    public static final int DEVICE_ID_MTK8321_90 = 8;
    public static final int DEVICE_ID_PX5_90 = 9;
    public static final int DEVICE_ID_MTK6762_10 = 10;
    public static final int DEVICE_ID_PX5_10 = 11;
    public static final int DEVICE_ID_MTK6762_90 = 12;
    public static final int DEVICE_ID_PX6_10 = 13;

    public static final String PLATFORM_HW_NAME = SystemProperties.get("car.hw_name");

    /**
     * Static initializers run in textual order, so PLATFORM_HW_NAME must stay above this line;
     * moved below it, getDeviceId would read a still-null field and report DEVICE_ID_UNKNOWN.
     */
    public static final int DEVICE = getDeviceId();

    /**
     * 获得当前的硬件机器ID
     */
    private static int getDeviceId() {
        final String hwName = PLATFORM_HW_NAME;
        int deviceId = DEVICE_ID_UNKNOWN;
        // Switching on a null String throws NullPointerException, so a missing or empty name is
        // filtered out first and left as DEVICE_ID_UNKNOWN.
        if (!TextUtils.isEmpty(hwName)) {
            // Matching is exact and case-sensitive: px5_10 yields 11, while PX5_10 or any unlisted
            // name falls to default and stays 0.
            switch (hwName) {
                case "mtk8321":
                    deviceId = DEVICE_ID_MTK8321;
                    break;
                case "mtk8321_90":
                    deviceId = DEVICE_ID_MTK8321_90;
                    break;
                case "px5_90":
                    deviceId = DEVICE_ID_PX5_90;
                    break;
                case "mtk6762_10":
                    deviceId = DEVICE_ID_MTK6762_10;
                    break;
                case "px5_10":
                    deviceId = DEVICE_ID_PX5_10;
                    break;
                case "mtk6762_90":
                    deviceId = DEVICE_ID_MTK6762_90;
                    break;
                case "px6_10":
                    deviceId = DEVICE_ID_PX6_10;
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
        Log.e(TAG, "DeviceName=" + Build.DEVICE + ", HwName=" + hwName + ", DeviceId=" + deviceId);
        return deviceId;
    }

    public static final String BOARD_MTK_9008 = "ZQ_MTK_9008";

    /**
     * Any id without a case, including DEVICE_ID_UNKNOWN, falls through to the generic DeviceBase
     * instance; a new id needs a case both here and in getDeviceId.
     */
    public static DeviceBase getDevice() {
        switch (DEVICE) {
            case DEVICE_ID_MTK8321:
                return DeviceMtk8321.getInstance();
            case DEVICE_ID_MTK8321_90:
                return DeviceMtk8321_90.getInstance();
            case DEVICE_ID_PX5_90:
                return DevicePx5_90.getInstance();
            case DEVICE_ID_MTK6762_10:
                return DeviceMtk6762_10.getInstance();
            case DEVICE_ID_PX5_10:
                return DevicePx5_10.getInstance();
            case DEVICE_ID_MTK6762_90:
                return DeviceMtk6762_90.getInstance();
            case DEVICE_ID_PX6_10:
                return DevicePx6_10.getInstance();
        }
        return DeviceBase.getInstance();
    }

    public static boolean isDeviceMtk8321() {
        return DEVICE == DEVICE_ID_MTK8321;
    }

    public static boolean isDeviceMtk8321_90() {
        return DEVICE == DEVICE_ID_MTK8321_90;
    }

    public static boolean isDevicePx5_90() {
        return DEVICE == DEVICE_ID_PX5_90;
    }

    public static boolean isDeviceMtk6762_10() {
        return DEVICE == DEVICE_ID_MTK6762_10;
    }

    public static boolean isDeviceMtk6762_90() {
        return DEVICE == DEVICE_ID_MTK6762_90;
    }
    public static boolean isDevicePx5_10() {
        return DEVICE == DEVICE_ID_PX5_10;
    }
    public static boolean isDevicePx6_10() {
        return DEVICE == DEVICE_ID_PX6_10;
    }

    /**
     * The Rk and Mtk sets are disjoint and together cover all seven known ids, so only
     * DEVICE_ID_UNKNOWN makes both this and isMtkDevice false.
     */
    public static boolean isRkDevice() {
        return DEVICE == DEVICE_ID_PX5_90 || isDevicePx5_10() || isDevicePx6_10();
    }

    public static boolean isMtkDevice() {
        return DEVICE == DEVICE_ID_MTK8321 || DEVICE == DEVICE_ID_MTK8321_90
                || DEVICE == DEVICE_ID_MTK6762_10 || DEVICE == DEVICE_ID_MTK6762_90;
    }

    /**
     * Each check is inclusive: on API level 28 isAfter90 is true because P is 28, while isAfter10
     * is false because Q is 29.
     */
    public static boolean isAfter44() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    public static boolean isAfter80() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    public static boolean isAfter90() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
    public static boolean isAfter10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasFastBackCar() {
        return false;
    }

    /**
     * 简单的获得当前的Core Board平台的标识
     */
    public static String getCoreBoardVersion() {
        File idFile = new File("/proc/ziqi_core_board_version");
        if (idFile.exists()) {
            try {
                // Trimming strips surrounding whitespace such as a trailing newline, so the result
                // can be compared directly with BOARD_MTK_9008; a missing file or any read
                // exception gives null.
                return FileUtils.readTextFile(idFile, 0, null).trim();
            } catch (Exception e) {
                // Do nothing
            }
        }
        return null;
    }

    public static boolean isCoreBoardMtk9008() {
        // TextUtils.equals accepts null, so when getCoreBoardVersion returns null this gives false
        // instead of throwing.
        return TextUtils.equals(getCoreBoardVersion(), BOARD_MTK_9008);
    }

    /**
     * Looks in /sys/class/mmc_host/mmc<N>/ (mmc0 for an id of 0) for the first entry whose name
     * starts with mmc and returns the raw, untrimmed text of its cid file; a missing directory,
     * entry or file, or a read error, yields null.
     */
    private static String getMmcDeviceCID(int mmcDeviceId){
        // Locale.ROOT keeps %d formatted with ASCII digits whatever the default locale is, so the
        // path stays valid.
        String mmcDeviceDirStr = String.format(Locale.ROOT, "/sys/class/mmc_host/mmc%d/", mmcDeviceId);
        File mmcDir = new File(mmcDeviceDirStr);
        if (mmcDir.isDirectory() && mmcDir.exists()) {
            File[] children = mmcDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return name.startsWith("mmc");
                }
            });
            // listFiles returns null on an I/O error, hence the null check; its order is
            // unspecified, so with several matching entries which one gets read is not fixed.
            if (children != null && children.length > 0) {
                File file = new File(children[0], "cid");
                if (file.exists()) {
                    try {
                        return FileUtils.readTextFile(file, 0, null);
                    } catch (Exception ignored) {
                        // Do nothing
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从RAW或DEV目录加载图像数据
     */
    public static BitmapDrawable loadBitmapFromRawDev(Context context, String file) {
        // try-with-resources closes the stream once decoding ends, on success or failure; a file
        // that cannot be opened or decoded leads either to a printed trace or to a null bitmap,
        // and both return null.
        try (FileInputStream fis = new FileInputStream(file)) {
            final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
