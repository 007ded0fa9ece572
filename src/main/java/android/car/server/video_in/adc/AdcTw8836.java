/*
 * Drives the TW8836 ADC under /sys/ziqi/tw8836/ with one input channel. Every app ID maps to
 * channel 0, whatever itechModel says. Mirroring writes a rotate value to the video_rotate node,
 * and hasDevice checks whether the chip's directory exists.
 */
package android.car.server.video_in.adc;

import android.car.utils.FileUtils;

import java.io.File;

public class AdcTw8836 extends AdcBase {
    private static final String TAG = AdcTw8836.class.getSimpleName();

    private static final String NODE_ROTATE = "video_rotate";

    private static final String TW8836_PATH = "/sys/ziqi/tw8836/";

    public static final int TP8836_CHANNEL_DEF = 0;
    public static final int TP2825_ROTATE_0 = 0;
    public static final int TP2825_ROTATE_90 = 1;
    public static final int TP2825_ROTATE_180 = 2;
    public static final int TP2825_ROTATE_270 = 3;
    public static final int TP2825_ROTATE_X_MIRROR = 1 << 5;
    public static final int TP2825_ROTATE_Y_MIRROR = 1 << 4;

    private String mNodeRotate;

    public AdcTw8836() {
        super(TW8836_PATH, "tw8836");
        mNodeRotate = new File(TW8836_PATH, NODE_ROTATE).getAbsolutePath();
    }

    public static boolean hasDevice() {
        return new File(TW8836_PATH).exists();
    }

    /**
     * Both branches give 0: the itech branch returns it directly, and the other branch goes
     * through getVideoChannelByAppId_TW8836, which also returns 0.
     */
    @Override
    public int getChannelByAppId(int appId, boolean itechModel) {
        if (itechModel) {
            return TP8836_CHANNEL_DEF;
        } else {
            return getVideoChannelByAppId_TW8836(appId);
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
        // Writes "32" for any nonzero mirror and "0" for zero, replacing any rotation set through
        // setRotate.
        setRotate(mirror != 0 ? TP2825_ROTATE_X_MIRROR : TP2825_ROTATE_0);
    }

    /**
     * 8836-根据应用返回对应的channel
     *
     * @param appId app id
     * @return TP-channel
     */
    private int getVideoChannelByAppId_TW8836(int appId) {
        return TP8836_CHANNEL_DEF;
    }
}
