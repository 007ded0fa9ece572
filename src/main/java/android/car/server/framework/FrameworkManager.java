/*
 * Connects the car service to the framework through a proxy binder service. onCreate looks the
 * proxy up and registers mFrameworkCallback. Incoming action strings are then routed by
 * onFrameworkCallback to the activity manager callback, the key listener, the audio focus check or
 * EventHub. Outgoing requests go through mService; status bar and task requests below API level 28
 * go through FrameworkManagerOld instead. It also tracks the configured GPS app from DataManager,
 * whose package is refused audio focus.
 */
package android.car.server.framework;

import android.car.common.ICallback;
import android.car.common.IService;
import android.car.proxy.CarActivityInfo;
import android.car.server.ServerBean;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * 该类用于同AMS,WMS等通信处理
 * 你可直接依赖于本类
 */

public class FrameworkManager implements ServerBean {

    /**
     * Values passed to setPackageAdjPatch; -1 asks that the package never be killed.
     */
    public static final int ADJ_NOT_KILL = -1;
    public static final int ADJ_FRONT = 0; // 默认Launcher的Adj为0
    public static final int ADJ_HOME_PRIOR = 1; // 次于默认Launcher

    private final String TAG = "Car-FrameworkManager";

    private final static String CAR_SERVICE_CLIENT_NAME = "car_service";
    private final static String CAR_PROXY_SERVICE = "car_proxy";

    /**
     * mOld is built in the constructor with a reference to this manager, so both exist before
     * onCreate runs.
     */
    private final Context mContext;
    // 暂时Android自己处理FrameworkManager同O/P的业务
    private final FrameworkManagerOld mOld;

    // 和Proxy的Binder
    private IService mService;

    // 实时的GPS
    private ComponentName mGpsComponent;

    /**
     * Set through setAMCallback and setKeyInputListener. While they are null, the related actions
     * return defaults (true or 0) without calling anything.
     */
    ActivityManagerCallback mAMCallback;
    KeyInputListener mKeyInputListener;

    public FrameworkManager(Context context) {
        mContext = context;
        mOld = new FrameworkManagerOld(this, context);
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");
        // 连接proxy并注册自己的CallBack
        connectProxyService();
        // 0以及以下功能都先交由传统处理
        mOld.onCreate();
        // Order matters in onCreate: the proxy is connected first so that initDefaultAdjPatch has
        // an mService to send to. The GPS app is read once after the observer is registered, so
        // mGpsComponent holds the stored value even if it never changes.
        DataManager.getInstance().addDataObserver("framework_manager", mDataObserver, mDataFilter);
        setGpsApp(DataManager.getInstance().getString("data.set.gps_app", null));
        initDefaultAdjPatch();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy...");
        DataManager.getInstance().removeDataObserver(mDataObserver);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("mGpsComponent=" + mGpsComponent);
    }

    /**
     * A key listed here without a matching case in onDataChange is received and ignored.
     */
    private final String[] mDataFilter = new String[] {
            "data.set.gps_app",
    };

    /**
     * Field initializers run before the constructor body, so this observer and its filter are
     * ready when onCreate registers them.
     */
    private DataManager.IDataObserver mDataObserver = new DataManager.IDataObserver() {
        @Override
        public void onDataChange(String key, Object value, String reason, int flags) {
            if (key == null) {
                return;
            }
            switch (key) {
                case "data.set.gps_app":
                    setGpsApp((String) value);
                    break;
            }
        }
    };

    private void setGpsApp(String gps) {
        try {
            if (gps == null) {
                mGpsComponent = null;
            } else {
                // unflattenFromString takes the "package/class" form, so "a.b/.Nav" gives package
                // a.b and class a.b.Nav. A value without "/" yields null, which turns off the
                // audio focus check just as a null setting does.
                mGpsComponent = ComponentName.unflattenFromString(gps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API level 28 and up uses proxy requests; lower levels delegate to FrameworkManagerOld.
     */
    boolean isNewMode() {
        return Build.VERSION.SDK_INT >= 28;
    }

    private void connectProxyService() {
        try {
            // If the service is not registered, asInterface returns null and registerCallback
            // throws. The catch leaves mService null, and every later request then skips its call
            // or returns 0.
            mService = IService.Stub.asInterface(ServiceManager.getService(CAR_PROXY_SERVICE));
            mService.registerCallback(CAR_SERVICE_CLIENT_NAME, null, mFrameworkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAMCallback(ActivityManagerCallback callback) {
        mAMCallback = callback;
        mOld.setAmCallback(callback);
    }

    public void setKeyInputListener(KeyInputListener keyInputListener) {
        mKeyInputListener = keyInputListener;
    }

    private int onInterceptKeyBeforeDispatching(Bundle arguments) {
        if (mKeyInputListener != null && arguments != null) {
            KeyEvent event = arguments.getParcelable("event");
            int policyFlags = arguments.getInt("policy_flags");
            try {
                // The listener's long result is cast to int, so only its low 32 bits reach the
                // proxy. A listener exception gives 0, the same as having no listener.
                return (int)mKeyInputListener.onInterceptKeyBeforeDispatching(event, policyFlags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    private int onInterceptKeyBeforeQueueing(Bundle arguments) {
        if (mKeyInputListener != null && arguments != null) {
            KeyEvent event = arguments.getParcelable("event");
            int policyFlags = arguments.getInt("policy_flags");
            try {
                return mKeyInputListener.onInterceptKeyBeforeQueueing(event, policyFlags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private boolean onActivityResuming(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            CarActivityInfo info = new CarActivityInfo();
            // The whole bundle is handed to CarActivityInfo.fromBundle, so that class defines
            // which keys are read.
            info.fromBundle(arguments);
            return mAMCallback.activityResuming(info);
        }
        // With no callback or no arguments the resume is allowed, which the dispatcher sends as 1.
        return true;
    }

    private void onReportResumedActivity(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            CarActivityInfo info = new CarActivityInfo();
            info.fromBundle(arguments);
            mAMCallback.onResumedActivityChanged(info);
        }
    }

    private int onAppEarlyNotResponding(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            String processName = arguments.getString("process_name");
            int pid = arguments.getInt("arg_pid");
            String annotation = arguments.getString("annotation");
            return mAMCallback.appEarlyNotResponding(processName, pid, annotation);
        }
        return 0;
    }

    private boolean onAppCrashed(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            String processName = arguments.getString("process_name");
            int pid = arguments.getInt("arg_pid");
            String shortMsg = arguments.getString("short_msg");
            String longMsg = arguments.getString("long_msg");
            long time = arguments.getLong("time");
            String stackTrace = arguments.getString("stack_track");
            return mAMCallback.appCrashed(processName, pid, shortMsg, longMsg, time, stackTrace);
        }
        return true;

    }

    private boolean onActivityStarting(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            Intent intentArgs = arguments.getParcelable("intent");
            String pkg = arguments.getString("pkg_name");
            return mAMCallback.activityStarting(intentArgs, pkg);
        }
        return true;
    }

    private void onProcessDied(Bundle arguments) {
        if (mAMCallback != null && arguments != null) {
            int pid = arguments.getInt("arg_pid");
            int uid = arguments.getInt("arg_uid");
            String processName = arguments.getString("process_name");
            mAMCallback.onProcessDied(pid, uid, processName);
        }
    }

    /**
     * Sync and oneway calls share this dispatcher, and the return value reaches the proxy only on
     * the sync path. Boolean answers become 1 or 0. Early ANR and key interception pass the int
     * through unchanged. Audio focus checks return an AudioManager request result. Notification
     * actions and unknown or empty actions return 0. For example, activity_starting with a
     * callback that returns true yields 1.
     */
    private int onFrameworkCallback(boolean isSync, String action, Bundle arguments) {
        if (TextUtils.isEmpty(action)) {
            return 0;
        }
        if (DebugConfig.MCU_DEBUG) {
            if (arguments != null) {
                // isEmpty() unparcels the bundle so the log shows its contents
                arguments.isEmpty();
            }
            Log.e(TAG, "onFrameworkCallback sync=" + isSync
                    + ", what=" + action + ", data=" + arguments);
        }
        switch (action) {
            case "request.to_car.activity_starting":
                return onActivityStarting(arguments) ? 1 : 0;

            case "request.to_car.activity_resuming":
                return onActivityResuming(arguments) ?  1 : 0;

            case "request.to_car.app_crashed":
                return onAppCrashed(arguments) ?  1 : 0;

            case "request.to_car.early_anr": {
                return onAppEarlyNotResponding(arguments);
            }

            case "request.to_car.process_died":
                onProcessDied(arguments);
                break;

            case "request.to_car.report_resumed_activity": {
                onReportResumedActivity(arguments);
            }
                break;

            case "request.to_car.intercept_key_before_queueing": {
                return onInterceptKeyBeforeQueueing(arguments);
            }
            case "request.to_car.intercept_key_before_dispatching": {
                return onInterceptKeyBeforeDispatching(arguments);
            }

            case "request.to_car.check_allow_req_af": {
                if (arguments != null) {
                    return checkAllowRequestAudioFocus(arguments.getString("pkg_name"));
                }
                // With no arguments there is no package to test, so focus is granted.
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }

            case "request.to_car.notify_af_changed": {
                if (arguments != null) {
                    onSystemAudioFocusChanged(arguments.getString("pkg_name"),
                            arguments.getString("client_id"),
                            arguments.getInt("gain_request"));
                }
            }
            break;
            case "request.to_car.play_car_sound_effect":
                // A missing bundle is read as effect type 0.
                onPlayCarSoundEffect(arguments != null ? arguments.getInt("effect_type") : 0);

                break;
        }
        return 0;
    }

    /**
     * Built with the instance, before onCreate, so connectProxyService can register it.
     */
    private final ICallback.Stub mFrameworkCallback = new ICallback.Stub() {

        @Override
        public int onCallback(String what, Bundle arguments) {

            // Incoming binder calls run on binder threads, not on the EventHub thread.
            return onFrameworkCallback(true, what, arguments);
        }

        @Override
        public void onCallbackOneway(String what, Bundle arguments) {
            onFrameworkCallback(false, what, arguments);
        }
    };

    private int getStatusBarStatusNew() {
        if (mService != null) {
            try {
                // Returns the proxy's status value. It also returns 0 when the proxy is absent or
                // the call fails, so a 0 cannot be told apart from a failure.
                return mService.request("request.to_framework.get_status_bar_status", null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getStatusBarStatus() {
        if (isNewMode()) {
            return getStatusBarStatusNew();
        }
        return mOld.getStatusBarStatus();
    }

    private void moveTaskToBackNew(int id) {
        if (mService != null) {
            try {
                Bundle args = new Bundle();
                args.putInt("task_id", id);
                mService.request("request.to_framework.move_task_to_back", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void moveTaskToBack(int id) {
        if (isNewMode()) {
            moveTaskToBackNew(id);
        }
        else {
            mOld.moveTaskToBack(id);
        }
    }

    /**
     * 设置某个包名的APK杀进程的默认优先级
     * 不杀ADJ == -1,
     * 默认Launcher ADJ == 0,
     * 次于默认Launcher ADJ == 1
     * 次于默认Launcher2 ADJ == 2
     * 典型的O/P Inactive app ADJ == 12
     * 更多参考ProcessList的****_APP_ADJ变量
     * @param pkgName 包名
     * @param adj 杀进程优先级
     */
    public void setPackageAdjPatch(String pkgName, int adj) {
        // Sends nothing when the proxy is absent, so such a patch is lost, not queued.
        if (mService != null) {
            try {
                Bundle data = new Bundle();
                data.putString("pkg_name", pkgName);
                data.putInt("adj", adj);
                mService.request("request.to_framework.set_package_adj_patch", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removePackageAdjPatch(String pkgName) {
        if (mService != null) {
            try {
                Bundle data = new Bundle();
                data.putString("pkg_name", pkgName);
                mService.request("request.to_framework.remove_package_adj_patch", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onPlayCarSoundEffect(int effectType) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onPlayCarSoundEffect type=" + effectType);
        }
        // effectType only appears in the log. Every sound effect request posts the same beep
        // event.
        EventHub.sendEvent(EventCode.EVENT_SEND_MCU_BEEP);
    }

    private int checkAllowRequestAudioFocus(String reqPkgName) {
        Log.d(TAG, "checkAllowRequestAudioFocus pkgName=" + reqPkgName);
        // Refuses focus only to the configured GPS app's package. With "a.b/.Nav" set, a request
        // from a.b gets AUDIOFOCUS_REQUEST_FAILED. Any other package gets GRANTED, as does every
        // package when no GPS app is set.
        if (mGpsComponent != null && TextUtils.equals(mGpsComponent.getPackageName(), reqPkgName)) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void initDefaultAdjPatch() {
        // do not kill TPMS process ever!!!
        setPackageAdjPatch("android.car.app.tpms", ADJ_NOT_KILL);
        // Both packages get ADJ_NOT_KILL at each onCreate. This depends on connectProxyService
        // having run first.
        setPackageAdjPatch("android.car.app.floatball", ADJ_NOT_KILL);
    }

    private void onSystemAudioFocusChanged(String pkgName, String clientId, int aftGain) {
        Log.d(TAG, "onSystemAudioFocusChanged pkg=" + pkgName
        + ", gain=" + aftGain);
        // Forwarded as an event so that listeners handle it on the hub thread: arg1 holds the gain
        // request and obj holds the package name.
        EventHub.sendEvent(EventCode.EVENT_SYSTEM_AUDIO_FOCUS_CHANGED, aftGain, 0,
                pkgName);
    }
}
