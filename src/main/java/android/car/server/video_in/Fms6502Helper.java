/*
 * Drives a video switch exposed as sysfs files: hasDevice checks for the device directory, the two
 * public setters update the current input source and the CVBS selector, and applyConfig packs both
 * into one integer. That integer is written as decimal text to the config node. The packing lives
 * in the nested Config, which holds one input selector per output channel, and the whole value is
 * rewritten on each change rather than patched.
 */
package android.car.server.video_in;

import android.car.app.AppDefine;
import android.car.utils.FileUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class Fms6502Helper {
    private static final String TAG = "Fms6502Helper";
    /**
     * Output channels are numbered 1 to OUT_MAX; channel n is stored at out[n-1] and packed into
     * bits 4(n-1) to 4n-1 of the config value.
     */
    private static final int OUT_MAX = 6;
    private static final int OUT_ARM1 = 1;
    private static final int OUT_ARM2 = 2;
    private static final int OUT_CVBS1 = 5;
    private static final int OUT_CVBS2 = 6;

    private static final int IN_NONE = 0;
    private static final int IN_DVD = 1;
    private static final int IN_TV = 2;
    private static final int IN_AUX = 3;
    private static final int IN_CCD = 4;
    private static final int IN_FCCD = 5;
    private static final int IN_ARM = 6;
    private static final String FMS6502_PATH = "/sys/ziqi/fms6502";
    private static final String NODE_CONFIG = new File(FMS6502_PATH, "config").getAbsolutePath();

    /**
     * Fixed at construction, so a device directory that appears later is not picked up by this
     * instance.
     */
    private final boolean mHasDevice;
    /**
     * mArmIn feeds both ARM outputs, and mCvbsOut is written as the selector of both CVBS outputs.
     */
    private int mArmIn = IN_CCD;
    private int mCvbsOut = OUT_CVBS2;

    private final Config mConfig = new Config();

    public Fms6502Helper() {
        mHasDevice = hasDevice();
        Log.i(TAG, "hasDevice=" + mHasDevice);
    }


    private static class Config {

        int[] out = new int[OUT_MAX];

        void clear() {
            Arrays.fill(out, 0);
        }

        void reset() {
            clear();
            setOut(OUT_ARM1, IN_CCD);
            setOut(OUT_ARM2, IN_CCD);
            setOut(OUT_CVBS1, IN_ARM);
            setOut(OUT_CVBS2, IN_ARM);
        }

        void setOut(int outChn, int in) {
            // Channels outside 1..6 are logged and ignored, leaving the array unchanged.
            if (outChn >= 1 && outChn <= 6) {
                out[outChn - 1] = in;
            } else Log.e(TAG, "Config.setOut invalid outChn:" + outChn);
        }

        void setFull(int arm1, int arm2, int cvbs) {
            setOut(OUT_ARM1, arm1);
            setOut(OUT_ARM2, arm2);
            setOut(OUT_CVBS1, cvbs);
            setOut(OUT_CVBS2, cvbs);
        }

        // Packs one 4-bit input selector per output channel.
        int getConfig() {
            int config = 0;
            for (int i = 0; i < OUT_MAX; i++) {
                // Example: ARM selectors 4 and CVBS value 6 give out = {4,4,0,0,6,6} and config
                // 0x660044. A selector above 15 would spill into the next channel's bits.
                int offset = i * 4;
                config |= out[i] << offset;
            }
            return config;
        }

    }


    public static boolean hasDevice() {
        File rootDir = new File(FMS6502_PATH);
        return rootDir.exists();
    }

    public void setInputChannelByAppId(int appId) {
        if (!mHasDevice) {
            return;
        }

        // App ids not matched below fall back to the CCD input.
        int channel = IN_CCD;
        switch (appId) {
            case AppDefine.APP_ID_DVD:
                channel = IN_DVD;
                break;
            case AppDefine.APP_ID_TV:
            case AppDefine.APP_ID_DVBT:
            case AppDefine.APP_ID_CMMB:
                channel = IN_TV;
                break;
            case AppDefine.APP_ID_FrontView:
                channel = IN_FCCD;
                break;
            case AppDefine.APP_ID_AUX:
                channel = IN_AUX;
                break;
        }
        if (mArmIn != channel) {
            mArmIn = channel;
        }
        // Runs even when the channel is unchanged, so each call rewrites the node.
        applyConfig();
    }

    public void setOutputChannel(int channel) {
        if (mCvbsOut != channel) {
            mCvbsOut = channel;
            applyConfig();
        }
    }

    private void applyConfig() {
        int in = mArmIn, out = mCvbsOut;
        mConfig.setFull(in, in, out);
        int configValue = mConfig.getConfig();
        Log.i(TAG, "applyConfig in=" + in + ", out=" + out + ", config=0x" + Integer.toHexString(configValue));
        writeConfig(configValue);
    }

    private void writeConfig(int config) {
        try {
            FileUtils.stringToFile(NODE_CONFIG, String.valueOf(config));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
