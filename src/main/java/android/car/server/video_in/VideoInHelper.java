package android.car.server.video_in;

import android.car.define.DeviceDefine;
import android.car.server.utils.HandlerThreadHelper;
import android.car.server.video_in.adc.AdcBase;
import android.car.server.video_in.adc.AdcTp2825;
import android.car.server.video_in.adc.AdcTp9950;
import android.car.server.video_in.adc.AdcTw8836;
import android.car.server.video_in.adc.RkVehicle;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Video-in worker of VideoInService: drives the video ADC found on the device through its sysfs
 * nodes, the FMS6502 video switch when the factory channel mode has one, and on RK devices with
 * the vehicle driver the RK video-in node. While video is started, the ADC's format node is polled
 * and every change is reported to the format listener.
 */
public class VideoInHelper
{
    private static final String TAG = "Car-VideoInHelper";

    /**
     * RK devices whose kernel has the vehicle driver show the video input (and the fast back
     * camera) through /dev/vehicle.
     */
    public static final boolean USE_RK_NEW_VIDEO_IN = DeviceDefine.isRkDevice()
            && new File("/dev/vehicle").exists();

    private static final int FORMAT_CHECK_INTERVAL = 1000;

    public interface VideoInFormatListener
    {
        void onVideoFormat(String format);
    }

    private AdcBase mAdc;
    private RkVehicle mRkVehicle;
    private Fms6502Helper mFms6502Helper;
    private boolean mHas6502 = false;
    private VideoInFormatListener mFormatListener;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private boolean mVideoOpen = false;
    private volatile boolean mVideoStarted = false;
    private int mAppId = 0;
    private volatile String mLastFormat;

    private final Runnable mCheckFormat = new Runnable()
    {
        @Override
        public void run()
        {
            checkFormat();
            if (mVideoStarted)
            {
                mHandler.postDelayed(this, FORMAT_CHECK_INTERVAL);
            }
        }
    };

    public void init()
    {
        mAdc = makeAdc();
        Log.i(TAG, "init adc=" + getAdcType() + ", USE_RK_NEW_VIDEO_IN=" + USE_RK_NEW_VIDEO_IN);
        if (USE_RK_NEW_VIDEO_IN)
        {
            mRkVehicle = new RkVehicle();
        }
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("CarVideoInFormat");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * The ADC is the one whose sysfs directory exists, probed in the order of the
     * VideoInManager ADC types.
     */
    private static AdcBase makeAdc()
    {
        if (AdcTp9950.hasDevice())
        {
            return new AdcTp9950();
        }
        if (AdcTw8836.hasDevice())
        {
            return new AdcTw8836();
        }
        if (AdcTp2825.hasDevice())
        {
            return new AdcTp2825();
        }
        return null;
    }

    public void setFormatListener(VideoInFormatListener listener)
    {
        mFormatListener = listener;
    }

    public synchronized void setHas6502(boolean has6502)
    {
        Log.d(TAG, "setHas6502 " + has6502);
        mHas6502 = has6502;
        if (has6502 && mFms6502Helper == null)
        {
            mFms6502Helper = new Fms6502Helper();
        }
        if (has6502 && mVideoOpen)
        {
            mFms6502Helper.setInputChannelByAppId(mAppId);
        }
    }

    public synchronized boolean isVideoOpen()
    {
        return mVideoOpen;
    }

    /**
     * Routes the app's video input to the ADC (and through the FMS6502 switch when present);
     * a non-empty videoParams is written as the ADC format.
     */
    public synchronized void openVideo(int appId, String videoParams)
    {
        Log.d(TAG, "openVideo appId=" + appId + ", videoParams=" + videoParams);
        mAppId = appId;
        if (mHas6502)
        {
            mFms6502Helper.setInputChannelByAppId(appId);
        }
        if (mAdc != null)
        {
            mAdc.setChannel(mAdc.getChannelByAppId(appId, false));
            if (!TextUtils.isEmpty(videoParams))
            {
                mAdc.setFormat(videoParams);
            }
        }
        if (mRkVehicle != null)
        {
            mRkVehicle.openVideo();
        }
        mVideoOpen = true;
    }

    public synchronized void closeVideo(int appId)
    {
        Log.d(TAG, "closeVideo appId=" + appId + ", openAppId=" + mAppId + ", open=" + mVideoOpen);
        if (!mVideoOpen)
        {
            return;
        }
        stopVideo();
        if (mRkVehicle != null)
        {
            mRkVehicle.closeVideo();
        }
        mVideoOpen = false;
        mAppId = 0;
    }

    public synchronized void startVideo()
    {
        Log.d(TAG, "startVideo open=" + mVideoOpen);
        if (mRkVehicle != null)
        {
            mRkVehicle.showVideo();
        }
        if (!mVideoStarted)
        {
            mVideoStarted = true;
            mLastFormat = null;
            mHandler.post(mCheckFormat);
        }
    }

    public synchronized void stopVideo()
    {
        Log.d(TAG, "stopVideo started=" + mVideoStarted);
        if (mRkVehicle != null)
        {
            mRkVehicle.hideVideo();
        }
        mVideoStarted = false;
        mHandler.removeCallbacks(mCheckFormat);
    }

    public void setChannel(int channel)
    {
        if (mAdc != null)
        {
            mAdc.setChannel(channel);
        }
    }

    public void setBright(int bright)
    {
        if (mAdc != null)
        {
            mAdc.setBright(bright);
        }
    }

    public void setCon(int con)
    {
        if (mAdc != null)
        {
            mAdc.setCon(con);
        }
    }

    public void setSat(int sat)
    {
        if (mAdc != null)
        {
            mAdc.setSat(sat);
        }
    }

    public void setMirror(int mirror)
    {
        if (mAdc != null)
        {
            mAdc.setMirror(mirror);
        }
    }

    public void setFormat(String format)
    {
        if (mAdc != null)
        {
            mAdc.setFormat(format);
        }
    }

    public void setVideoRect(Rect rect)
    {
        if (mAdc != null)
        {
            mAdc.setVideoRect(rect);
        }
    }

    /**
     * The format the ADC detects on its input, e.g. "PAL" or "AHD_720P_25"; null without an ADC
     * or when the node cannot be read.
     */
    public String getFormat()
    {
        if (mAdc == null)
        {
            return null;
        }
        String format = mAdc.readVideoFormat();
        return format != null ? format.trim() : null;
    }

    public String getAdcType()
    {
        return mAdc != null ? mAdc.getName() : null;
    }

    public void exitFastBack()
    {
        Log.d(TAG, "exitFastBack");
        if (mRkVehicle != null)
        {
            mRkVehicle.exitFastBack();
        }
    }

    private void checkFormat()
    {
        String format = getFormat();
        if (format == null || format.equals(mLastFormat))
        {
            return;
        }
        Log.i(TAG, "video format " + mLastFormat + " -> " + format);
        mLastFormat = format;
        VideoInFormatListener listener = mFormatListener;
        if (listener != null)
        {
            listener.onVideoFormat(format);
        }
    }
}
