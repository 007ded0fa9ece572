/*
 * Client-side wrapper that finds the video-input system service by name, keeps its binder
 * interface in one field, and forwards open, close, start, stop, callback and parameter calls to
 * it. connect() must run first. Until it succeeds, and again after the remote process dies and the
 * death recipient clears the field, every forwarding method does nothing and the getters return
 * false, 0 or null. Remote failures are printed and swallowed rather than thrown. A static helper
 * turns the format names into numeric format indices, and setVideoRect and getAdcType are
 * shortcuts over the generic bundle and string parameter calls.
 */
package android.car.video_in;

import android.car.server.video_in.IVideoInCallback;
import android.car.server.video_in.IVideoInService;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class VideoInManager {
    private final static String TAG = "VideoInManager";
    public final static String CAR_VIDEO_IN_SERVICE_NAME = "car_video_in";

    /**
     * The key prefix matches the typed accessor used with it: getAdcType reads PARAM_STR_ADC_TYPE
     * through getStringParam, and setVideoRect writes PARAM_BUNDLE_VIDEO_RECT through
     * setBundleParam.
     */
    public final static String PARAM_INT_CHANNEL = "channel";
    public final static String PARAM_INT_BRIGHT = "bright";
    public final static String PARAM_INT_CON = "con";
    public final static String PARAM_INT_SAT = "sat";
    public final static String PARAM_INT_MIRROR = "mirror";

    public final static String PARAM_STR_ADC_TYPE = "adc_type";
    public final static String PARAM_STR_FORMAT = "format";

    public final static String PARAM_BUNDLE_VIDEO_RECT = "video_rect";
    /**
     * Key inside the bundle sent under PARAM_BUNDLE_VIDEO_RECT; setVideoRect stores the Rect under
     * it.
     */
    public final static String KEY_RECT = "rect";

    public final static String ADC_TYPE_TP9950 = "tp9950";
    public final static String ADC_TYPE_TW8836 = "tw8836";
    public final static String ADC_TYPE_TP2825 = "tp2825";

    /**
     * Names accepted by videoSystemToIndex. Matching is exact and case-sensitive, so "ntsc" falls
     * to the default and gives -1.
     */
    public final static String FMT_NONE = "NONE";
    public final static String FMT_NTSC = "NTSC";
    public final static String FMT_PAL = "PAL";
    public final static String FMT_YUV = "YUV";
    public final static String FMT_TVI_720P = "TVI_720P_25";
    public final static String FMT_TVI_720P_30 = "TVI_720P_30";
    public final static String FMT_TVI_1080P_25 = "TVI_1080P_25";
    public final static String FMT_TVI_1080P_30 = "TVI_1080P_30";
    public final static String FMT_AHD_720P = "AHD_720P_25";
    public final static String FMT_AHD_720P_30 = "AHD_720P_30";
    public final static String FMT_AHD_1080P_25 = "AHD_1080P_25";
    public final static String FMT_AHD_1080P_30 = "AHD_1080P_30";

    /**
     * These indices are not in declaration order: TVI and AHD alternate from 3 to 6, AHD 1080P
     * takes 7 and 8, and TVI 1080P takes 9 and 10. Each value from 0 to 10 is used once, and -1
     * means no or unknown format.
     */
    public final static int FMT_IDX_NONE = -1;
    public final static int FMT_IDX_NTSC = 0;
    public final static int FMT_IDX_PAL = 1;
    public final static int FMT_IDX_YUV = 2;
    public final static int FMT_IDX_TVI_720P = 3;
    public final static int FMT_IDX_TVI_720P_30 = 5;
    public final static int FMT_IDX_TVI_1080P_25 = 9;
    public final static int FMT_IDX_TVI_1080P_30 = 10;
    public final static int FMT_IDX_AHD_720P = 4;
    public final static int FMT_IDX_AHD_720P_30 = 6;
    public final static int FMT_IDX_AHD_1080P_25 = 7;
    public final static int FMT_IDX_AHD_1080P_30 = 8;

    /**
     * Maps a format name to its index. For example, "TVI_1080P_30" gives 10 and "AHD_720P_25"
     * gives 4, while null, empty and unrecognized names all give -1.
     */
    public static int videoSystemToIndex(String video) {
        // This check also covers null, because a switch on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(video)) {
            return FMT_IDX_NONE;
        }
        switch (video) {
            case FMT_AHD_1080P_25:
                return FMT_IDX_AHD_1080P_25;
            case FMT_AHD_1080P_30:
                return FMT_IDX_AHD_1080P_30;
            case FMT_AHD_720P:
                return FMT_IDX_AHD_720P;
            case FMT_AHD_720P_30:
                return FMT_IDX_AHD_720P_30;
            case FMT_TVI_720P:
                return FMT_IDX_TVI_720P;
            case FMT_TVI_720P_30:
                return FMT_IDX_TVI_720P_30;
            case FMT_TVI_1080P_25:
                return FMT_IDX_TVI_1080P_25;
            case FMT_TVI_1080P_30:
                return FMT_IDX_TVI_1080P_30;
            case FMT_NTSC:
                return FMT_IDX_NTSC;
            case FMT_PAL:
                return FMT_IDX_PAL;
            case FMT_YUV:
                return FMT_IDX_YUV;
            default:
                return FMT_IDX_NONE;
        }
    }

    /**
     * Holds the manager only weakly, so being registered with the binder does not by itself keep
     * the manager reachable.
     */
    private static class MyDeathRecipient implements IBinder.DeathRecipient {
        private WeakReference<VideoInManager> mTarget;

        public MyDeathRecipient(VideoInManager weather) {
            mTarget = new WeakReference<>(weather);
        }

        @Override
        public void binderDied() {
            VideoInManager manager = mTarget.get();
            if (manager != null) {
                Log.e(TAG, "binderDied...");
                // Clearing the field makes isConnect() false and turns every forwarding call into
                // a no-op until connect() is called again.
                manager.mService = null;
            }
        }
    }

    /**
     * Null until connect() finds the service, and null again after the remote dies. Each method
     * copies it into a local before using it, so a concurrent clear by binderDied cannot cause a
     * NullPointerException between the null check and the call.
     */
    private IVideoInService mService;

    public boolean connect() {
        // When no service is registered under the name, getService yields null and asInterface
        // then yields null, leaving the manager disconnected.
        mService = IVideoInService.Stub.asInterface(ServiceManager.getService(CAR_VIDEO_IN_SERVICE_NAME));
        if (mService != null) {
            try {
                IBinder binder = mService.asBinder();
                // Each successful connect() links a new recipient. If linking throws, the
                // exception is only printed, and the result still reports only whether the lookup
                // found a service.
                binder.linkToDeath(new MyDeathRecipient(this), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isConnect();
    }

    public boolean isConnect() {
        return mService != null;
    }

    private boolean registerCallback(String key, IVideoInCallback callback) {
        boolean ret = false;
        IVideoInService service = mService;
        if (service != null) {
            try {
                ret = service.registerCallback(key, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Sends the callback's mWrapper object rather than the callback itself. unregisterCallback
     * sends the same field, so pass the same VideoInCallback object to both. Returns false when
     * disconnected or when the remote call fails.
     */
    public boolean registerCallback(String key, VideoInCallback callback) {
        return registerCallback(key, callback.mWrapper);
    }

    private boolean unregisterCallback(IVideoInCallback callback) {
        boolean ret = false;
        IVideoInService service = mService;
        if (service != null) {
            try {
                ret = service.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean unregisterCallback(VideoInCallback callback) {
        return unregisterCallback(callback.mWrapper);
    }

    public void openVideo(int channel, String tag) {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.openVideo(channel, tag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeVideo(int channel) {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.closeVideo(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startVideo() {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.startVideo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopVideo() {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.stopVideo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setIntParam(String key, int value) {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.setIntParam(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setStringParam(String key, String value) {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.setStringParam(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when disconnected or when the remote call fails, which a caller cannot tell apart
     * from a real value of 0.
     */
    public int getIntParam(String key) {
        int param = 0;
        IVideoInService service = mService;
        if (service != null) {
            try {
                param = service.getIntParam(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return param;
    }

    /**
     * Returns null when disconnected or when the remote call fails.
     */
    public String getStringParam(String key) {
        String param = null;
        IVideoInService service = mService;
        if (service != null) {
            try {
                param = service.getStringParam(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return param;
    }

    public Bundle getBundleParam(String key) {
        Bundle param = null;
        IVideoInService service = mService;
        if (service != null) {
            try {
                param = service.getBundleParam(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return param;
    }

    public void setBundleParam(String key, Bundle param) {
        IVideoInService service = mService;
        if (service != null) {
            try {
                service.setBundleParam(key, param);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the rectangle under KEY_RECT in a new bundle and sends it as the video-rect parameter;
     * nothing is sent while disconnected.
     */
    public void setVideoRect(Rect rect) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_RECT, rect);
        setBundleParam(PARAM_BUNDLE_VIDEO_RECT, bundle);
    }

    /**
     * A null result can also mean the manager is disconnected or the remote call failed, not only
     * that the service has no value.
     */
    public String getAdcType() {
        return getStringParam(PARAM_STR_ADC_TYPE);
    }
}
