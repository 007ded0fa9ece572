/*
 * Drives the TP9950 ADC under /sys/ziqi/tp9950/, using the same node layout, rotate flags and
 * app-to-channel table as AdcTp2825. The base class writes the common nodes, this class adds
 * video_rotate, and mirroring is written as a rotate value. hasDevice reports whether the chip's
 * directory exists, so a caller can pick this ADC.
 */
package android.car.server.video_in.adc;

import android.car.app.AppDefine;
import android.car.utils.FileUtils;

import java.io.File;

public class AdcTp9950 extends AdcBase {
    private static final String TAG = AdcTp9950.class.getSimpleName();

    private static final String NODE_ROTATE = "video_rotate";

    private static final String TP9950_PATH = "/sys/ziqi/tp9950/";

    // 等同于 TP2825
    private static final int TP9950_CHANNEL_BACK = 0;
    private static final int TP9950_CHANNEL_AUX = 1;
    private static final int TP9950_CHANNEL_TV = 2;
    private static final int TP9950_CHANNEL_RIGHT_VIEW = 3;
    private static final int TP9950_CHANNEL_OTHER = 4;
    public static final int TP9950_ROTATE_0 = 0;
    public static final int TP9950_ROTATE_90 = 1;
    public static final int TP9950_ROTATE_180 = 2;
    public static final int TP9950_ROTATE_270 = 3;
    /**
     * Bit flags: the X mirror flag is 32 and the Y mirror flag is 16, kept apart from the rotation
     * values 0 to 3.
     */
    public static final int TP9950_ROTATE_X_MIRROR = 1 << 5;
    public static final int TP9950_ROTATE_Y_MIRROR = 1 << 4;

    private String mNodeRotate;

    public AdcTp9950() {
        super(TP9950_PATH, "tp9950");
        mNodeRotate = new File(TP9950_PATH, NODE_ROTATE).getAbsolutePath();
    }

    public static boolean hasDevice() {
        return new File(TP9950_PATH).exists();
    }

    /**
     * itechModel set always gives the back channel 0; otherwise the app table below decides.
     */
    @Override
    public int getChannelByAppId(int appId, boolean itechModel) {
        if (itechModel) {
            return TP9950_CHANNEL_BACK;
        } else {
            return getVideoChannelByAppId_TP2825(appId);
        }
    }

    public void setRotate(int rotate) {
        try {
            FileUtils.stringToFile(mNodeRotate, String.valueOf(rotate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMirror(int mirror) {
        // Replaces the whole rotate value: "32" when mirror is nonzero and "0" otherwise, which
        // also clears any rotation written before.
        setRotate(mirror != 0 ? TP9950_ROTATE_X_MIRROR : TP9950_ROTATE_0);
    }

    /**
     * 2825-根据应用返回对应的channel
     *
     * @param appId app id
     * @return TP-channel
     */
    private int getVideoChannelByAppId_TP2825(int appId) {
        // Example: APP_ID_USB gives 4, APP_ID_FrontView gives 3, and any app ID not listed gives
        // 0.
        int channel = TP9950_CHANNEL_BACK;

        switch (appId) {
            case AppDefine.APP_ID_DVD:
            case AppDefine.APP_ID_USB:
            case AppDefine.APP_ID_SD:
            case AppDefine.APP_ID_CarOriginal:
                channel = TP9950_CHANNEL_OTHER;
                break;

            case AppDefine.APP_ID_AUX:
                channel = TP9950_CHANNEL_AUX;
                break;

            case AppDefine.APP_ID_TV:
            case AppDefine.APP_ID_DVBT:
            case AppDefine.APP_ID_CMMB:
                channel = TP9950_CHANNEL_TV;
                break;

            case AppDefine.APP_ID_FrontView:
                channel = TP9950_CHANNEL_RIGHT_VIEW;
                break;
            default:
                channel = TP9950_CHANNEL_BACK;
                break;
        }
        return channel;
    }
}
