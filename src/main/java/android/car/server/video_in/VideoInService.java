/*
 * Exposes video-input control to binder clients under the name "car_video_in". Each stub method
 * logs, makes sure a shared VideoInHelper exists through ensureWorkerInit, and then forwards the
 * call to that helper. Client callbacks are held in a RemoteCallbackList together with a map of
 * death recipients keyed by binder. When a client dies it is removed, and if it was the last one
 * while video is open, the video is closed. Format reports from the helper go out to every
 * registered callback through callbackToClient. The factory video_channel_mode value is read at
 * first init and observed after that, and it drives setHas6502 on the helper.
 */
package android.car.server.video_in;

import android.car.server.ServerBean;
import android.car.server.data.DataManager;
import android.car.server.utils.HandlerThreadHelper;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class VideoInService implements ServerBean
{
    public static final String CAR_VIDEO_IN_SERVICE_NAME = "car_video_in";
    private static final String TAG = "Car-VideoInService";
    /**
     * Keys handed to addDataObserver in ensureWorkerInit; mDataObserver switches on this same key.
     */
    private static final String[] FILTER = {
            "data.factory.video_channel_mode",
    };
    private static final int MSG_TEST = 1;

    private final RemoteCallbackList<IVideoInCallback> mCallbackList = new RemoteCallbackList<>();
    /**
     * One death recipient per client binder, kept so unregisterCallback can unlink it and so a
     * second registration can replace the first; guarded by synchronizing on the map itself.
     */
    private final Map<IBinder, IBinder.DeathRecipient> mDeathRecipients = new HashMap<>();
    /**
     * Read and written only inside the synchronized ensureWorkerInit, and set true only after
     * every init step has finished.
     */
    private boolean mWorkerInit = false;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private VideoInHelper mVideoInHelper;

    /**
     * Passed to getInt as the fallback in ensureWorkerInit; onVideoChannelMode turns 0 into
     * setHas6502(true) and any other value into false.
     */
    private int mVideoChannelMode = 1;//0:with6502

    private IVideoInService.Stub mVideoInBinder = new IVideoInService.Stub()
    {
        @Override
        public boolean registerCallback(String callerName, IVideoInCallback callback)
        {
            Log.d(TAG, "registerCallback name=" + callerName + ", callback=" + callback);
            try
            {
                final IBinder binder = callback.asBinder();
                // The recipient first drops its own map entry under the lock, then unregisters the
                // callback, so a later unregisterCallback for the same binder finds nothing to
                // unlink.
                IBinder.DeathRecipient recipient = () ->
                {
                    synchronized (mDeathRecipients)
                    {
                        mDeathRecipients.remove(binder);
                    }
                    mCallbackList.unregister(callback);
                    //最后一个客户端断开时,如果视频处于打开状态,自动关闭视频
                    if (mCallbackList.getRegisteredCallbackCount() == 0 && mVideoInHelper.isVideoOpen())
                    {
                        mVideoInHelper.closeVideo(0);
                    }
                };
                synchronized (mDeathRecipients)
                {
                    // If the same client registers twice, its earlier recipient is unlinked before
                    // the new one is linked, so only one recipient stays attached per binder.
                    IBinder.DeathRecipient old = mDeathRecipients.remove(binder);
                    if (old != null)
                    {
                        binder.unlinkToDeath(old, 0);
                    }
                    binder.linkToDeath(recipient, 0);
                    mDeathRecipients.put(binder, recipient);
                }
            } catch (RemoteException e)
            {
                // If linking fails, the exception is only printed and the callback is still
                // registered below.
                e.printStackTrace();
            }
            boolean result = mCallbackList.register(callback);
            // Runs after registration so the helper and its format listener exist once a client is
            // present.
            ensureWorkerInit();
            return result;
        }

        @Override
        public boolean unregisterCallback(IVideoInCallback callback)
        {
            Log.d(TAG, "unregisterCallback callback=" + callback);
            IBinder.DeathRecipient recipient;
            synchronized (mDeathRecipients)
            {
                // RemoteCallbackList.unregister returns false when the callback was not
                // registered; that value is passed back to the caller.
                recipient = mDeathRecipients.remove(callback.asBinder());
            }
            if (recipient != null)
            {
                callback.asBinder().unlinkToDeath(recipient, 0);
            }
            return mCallbackList.unregister(callback);
        }

        @Override
        public void openVideo(int appId, String videoParams)
        {
            Log.d(TAG, "openVideo appId=" + appId + ", format=" + videoParams);
            ensureWorkerInit();
            mVideoInHelper.openVideo(appId, videoParams);
        }

        @Override
        public void closeVideo(int appId)
        {
            Log.d(TAG, "closeVideo appId=" + appId);
            ensureWorkerInit();
            mVideoInHelper.closeVideo(appId);
        }

        @Override
        public void startVideo()
        {
            Log.d(TAG, "startVideo");
            ensureWorkerInit();
            mVideoInHelper.startVideo();
        }

        @Override
        public void stopVideo()
        {
            Log.d(TAG, "stopVideo");
            ensureWorkerInit();
            mVideoInHelper.stopVideo();
        }

        @Override
        public void setIntParam(String key, int value)
        {
            Log.d(TAG, "setIntParam key=" + key + ", value=" + value);
            ensureWorkerInit();
            // Unknown keys fall through to default and are ignored with no error.
            switch (key)
            {
                case "channel":
                {
                    mVideoInHelper.setChannel(value);
                    break;
                }
                case "bright":
                {
                    mVideoInHelper.setBright(value);
                    break;
                }
                case "con":
                {
                    mVideoInHelper.setCon(value);
                    break;
                }
                case "sat":
                {
                    mVideoInHelper.setSat(value);
                    break;
                }
                case "mirror":
                {
                    mVideoInHelper.setMirror(value);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public int getIntParam(String key)
        {
            Log.d(TAG, "getIntParam key=" + key);
            return 0;
        }

        @Override
        public void setStringParam(String key, String param)
        {
            Log.d(TAG, "setStringParam key=" + key + ", value=" + param);
            ensureWorkerInit();
            switch (key)
            {
                case "format":
                {
                    mVideoInHelper.setFormat(param);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public String getStringParam(String key)
        {
            Log.d(TAG, "getStringParam key=" + key);
            ensureWorkerInit();
            // Returns null for any key other than "format" and "adc_type".
            switch (key)
            {
                case "format":
                {
                    return mVideoInHelper.getFormat();
                }
                case "adc_type":
                {
                    return mVideoInHelper.getAdcType();
                }
                default:
                    return null;
            }
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter fout, String[] args)
        {
        }

        @Override
        public void setBundleParam(String key, Bundle bundleParams)
        {
            ensureWorkerInit();
            switch (key)
            {
                case "video_rect":
                {
                    // The Bundle must carry the Rect under "rect"; if it is absent, the helper's
                    // rectangle is left unchanged.
                    Rect rect = bundleParams.getParcelable("rect");
                    if (rect != null)
                    {
                        mVideoInHelper.setVideoRect(rect);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public Bundle getBundleParam(String key)
        {
            return null;
        }
    };

    private final Handler.Callback mHandlerCallback = msg ->
    {
        switch (msg.what)
        {
            case MSG_TEST:
            {
                break;
            }
        }
        return true;
    };

    /**
     * Ignores null keys and any value for the mode key that is not an Integer.
     */
    private DataManager.IDataObserver mDataObserver = (key, value, manager, priority) ->
    {
        if (key == null)
        {
            return;
        }
        switch (key)
        {
            case "data.factory.video_channel_mode":
                if (value instanceof Integer)
                {
                    onVideoChannelMode((int) value);
                }
                break;
        }
    };

    /**
     * Bridges format reports from the helper to every registered client.
     */
    private VideoInHelper.VideoInFormatListener mFormatListener =
            format -> callbackToClient(callback -> callback.onVideoFormat(format));

    public VideoInService()
    {
        Log.i(TAG, "VideoInService...");
    }

    @Override
    public void onCreate()
    {
        Log.i(TAG, "onCreate...");
        // The worker thread is started before the binder is published, so the handler exists by
        // the time any client can call in.
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("CarVideoIn");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);
        ServiceManager.addService(CAR_VIDEO_IN_SERVICE_NAME, mVideoInBinder);
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy...");
        mHandlerThread.quitSafely();
    }

    /**
     * Synchronized so that concurrent binder calls create only one helper. The order matters: the
     * mode is read, the observer is added, the helper is built and given its listener, the mode is
     * applied, and only then is the flag set.
     */
    private synchronized void ensureWorkerInit()
    {
        if (mWorkerInit)
        {
            return;
        }
        DataManager dataManager = DataManager.getInstance();
        mVideoChannelMode = dataManager.getInt("data.factory.video_channel_mode", mVideoChannelMode);
        dataManager.addDataObserver("video_in", mDataObserver, FILTER);
        mVideoInHelper = new VideoInHelper();
        mVideoInHelper.init();
        mVideoInHelper.setFormatListener(mFormatListener);
        // Applied only once the helper exists, because onVideoChannelMode skips the helper while
        // it is null; an observer event that arrives earlier only stores the value.
        onVideoChannelMode(mVideoChannelMode);
        mWorkerInit = true;
    }

    /**
     * Example: channelMode 0 calls setHas6502(true), while 1 calls setHas6502(false); the value is
     * always stored, even when the helper is not yet built.
     */
    private void onVideoChannelMode(final int channelMode)
    {
        mVideoChannelMode = channelMode;
        if (mVideoInHelper != null)
        {
            mVideoInHelper.setHas6502(mVideoChannelMode == 0);
        }
    }


    /**
     * Lets a lambda throw RemoteException, so callbackToClient can catch the failure for each
     * client separately.
     */
    interface CallbackFunc
    {
        void callback(IVideoInCallback callback) throws RemoteException;
    }

    /**
     * beginBroadcast and finishBroadcast must pair. An exception from one client is swallowed so
     * the loop still reaches the rest.
     */
    private void callbackToClient(CallbackFunc callbackFunc)
    {
        final int size = mCallbackList.beginBroadcast();
        for (int i = 0; i < size; i++)
        {
            IVideoInCallback callback = mCallbackList.getBroadcastItem(i);
            try
            {
                callbackFunc.callback(callback);
            } catch (Exception e)
            {
            }
        }
        mCallbackList.finishBroadcast();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter fout, String[] args)
    {
    }

    /**
     * An entry point outside the binder interface; it initialises the helper first, as the binder
     * methods do.
     */
    public void exitFastBack()
    {
        ensureWorkerInit();
        mVideoInHelper.exitFastBack();
    }
}
