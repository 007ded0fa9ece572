/*
 * Drives an FM output through two sysfs nodes, one for enable and one for channel. The constructor
 * checks once that both nodes exist, and each setter returns quietly when they do not. Write
 * failures are printed and then ignored.
 */
package android.car.server.hw;

import android.car.server.config.DebugConfig;
import android.car.utils.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FmOutHelper {
    private static final String TAG = "Car-FmOutHelper";

    private static final String FM_OUT_NODE_DIR = "/sys/ziqi/fm_out_qn8027";
    private static final String NODE_ENABLE = FM_OUT_NODE_DIR + "/enable";
    private static final String NODE_CHANNEL = FM_OUT_NODE_DIR + "/channel";

    private static FmOutHelper sInstance;
    private final boolean mHasFmOut;

    /**
     * The single instance is created lazily on the first call.
     */
    public static FmOutHelper get() {
        if (sInstance == null) {
            sInstance = new FmOutHelper();
        }
        return sInstance;
    }

    private FmOutHelper() {
        // The nodes are checked only here, so nodes that appear later stay unused until the
        // process restarts.
        mHasFmOut = new File(NODE_ENABLE).exists() && new File(NODE_CHANNEL).exists();
    }

    public boolean hasFmOut() {
        return mHasFmOut;
    }

    public void setEnable(boolean enable) {
        if (!hasFmOut()) {
            return;
        }
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "setEnable enable=" + enable);
        }
        try {
            FileUtils.stringToFile(NODE_ENABLE, enable ? "1" : "0");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setChannel(int value) {
        if (!hasFmOut()) {
            return;
        }
        // The value is divided by 100, reduced by 76 and counted in steps of 0.05, then clamped to
        // 0..1023. For example, 8800 gives (88 - 76) / 0.05 = 240 and 7600 gives 0; anything above
        // 12715 is clamped to 1023.
        int writeValue = Math.round(((value * 1.0f / 100.0f) - 76f) / 0.05f);
        if (writeValue < 0) {
            writeValue = 0;
        }
        if (writeValue > 1023) {
            writeValue = 1023;
        }
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "setChannel value=" + value + ", writeValue=" + writeValue);
        }
        try {
            FileUtils.stringToFile(NODE_CHANNEL, String.valueOf(writeValue));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
