/*
 * Base class for video ADC control through files under a base directory. The constructor resolves
 * each node path once by joining a fixed node name to basePath. Most setters turn their value into
 * text and write it with FileUtils.stringToFile, printing and then swallowing any error, so
 * callers never see a failure. Subclasses supply the directory and name, and may override the
 * app-to-channel mapping and mirroring. Here the mapping returns 0 and setMirror only logs.
 */
package android.car.server.video_in.adc;

import android.car.utils.FileUtils;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public abstract class AdcBase {
    private static final String TAG = AdcBase.class.getSimpleName();

    static final boolean ADC_DEBUG = false;
    private static final String NODE_FORMAT = "format";
    private static final String NODE_SET_FORMAT = "set_format";
    private static final String NODE_CHANNEL = "channel";
    private static final String NODE_BRIGHT = "bright";
    private static final String NODE_CON = "con";
    private static final String NODE_SAT = "satCb";
    private static final String NODE_RECT = "video_rect";

    private String mAdcName;
    private String mNodeFormat;
    private String mNodeSetFormat;
    private String mNodeChannel;
    private String mNodeBright;
    private String mNodeCon;
    private String mNodeSat;
    private String mNodeRect;

    protected boolean mSupportYuv = false;

    /**
     * Example: basePath "/sys/ziqi/tp2825/" gives the channel node "/sys/ziqi/tp2825/channel" and
     * the saturation node ".../satCb".
     */
    public AdcBase(String basePath, String name) {
        mAdcName = name;
        File file = new File(basePath);
        mNodeFormat = new File(file, NODE_FORMAT).getAbsolutePath();
        mNodeSetFormat = new File(file, NODE_SET_FORMAT).getAbsolutePath();
        mNodeChannel = new File(file, NODE_CHANNEL).getAbsolutePath();
        mNodeBright = new File(file, NODE_BRIGHT).getAbsolutePath();
        mNodeCon = new File(file, NODE_CON).getAbsolutePath();
        mNodeSat = new File(file, NODE_SAT).getAbsolutePath();
        mNodeRect = new File(file, NODE_RECT).getAbsolutePath();
    }

    public String getName() {
        return mAdcName;
    }

    public void setChannel(int channel) {
        try {
            Log.e(TAG, "setChannel=" + channel);
            if (!TextUtils.isEmpty(mNodeChannel)) {
                FileUtils.stringToFile(mNodeChannel, String.valueOf(channel));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据应用Id返回channel
     *
     * @param appId      应用Id
     * @return 返回选择的channel
     */
    public int getChannelByAppId(int appId, boolean itechModel) {
        return 0;
    }

    /**
     * Writes to the set_format node, while readVideoFormat reads the separate format node.
     */
    public void setFormat(String format) {
        try {
            Log.d(TAG, "setFormat " + mNodeSetFormat + ", format=" + format);
            if (!TextUtils.isEmpty(mNodeSetFormat)) {
                FileUtils.stringToFile(mNodeSetFormat, format);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setBright(int bright) {
        try {
            FileUtils.stringToFile(mNodeBright, String.valueOf(bright));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCon(int con) {
        try {
            FileUtils.stringToFile(mNodeCon, String.valueOf(con));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSat(int sat) {
        try {
            FileUtils.stringToFile(mNodeSat, String.valueOf(sat));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMirror(int mirror) {
        Log.e(TAG, "setMirror not impl");
    }

    public void setVideoRect(Rect rect) {
        try {
            // Writes left, top, width and height; for example, Rect(10, 20, 110, 70) becomes "10
            // 20 100 50".
            String param = String.format(Locale.ROOT, "%d %d %d %d", rect.left, rect.top, rect.width(), rect.height());
            FileUtils.stringToFile(mNodeRect, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportYuv() {
        return mSupportYuv;
    }

    /**
     * Returns null when the node is empty or reading throws, so callers must check for null.
     */
    public String readVideoFormat() {
        try {
            String format = FileUtils.readTextFile(new File(mNodeFormat), 20, null);
            if (!TextUtils.isEmpty(format)) {
                return format;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
