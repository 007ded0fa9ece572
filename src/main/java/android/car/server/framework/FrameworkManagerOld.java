/*
 * Turns activity-manager and window-manager events into calls on the owning FrameworkManager.
 * onCreate registers two stub objects, one with the window manager wrapper for key interception
 * and one with the activity manager wrapper for activity and process events. Each stub reads
 * mFM.mKeyInputListener or mFM.mAMCallback when an event arrives, so those fields can change after
 * registration. Every forwarding call catches any Exception and falls back to a fixed default
 * answer, so a failing listener never raises an error back into the caller of the stub.
 */
package android.car.server.framework;

import android.car.proxy.CarActivityInfo;
import android.car.server.ActivityChangedInfo;
import android.car.server.ICarActivityController;
import android.car.server.ICarInputController;
import android.car.server.config.DebugConfig;
import android.car.system_patch.IActivityManagerWrapper;
import android.car.system_patch.IWindowManagerWrapper;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class FrameworkManagerOld {

    private static final String TAG = "FrameworkManagerOld";
    private final FrameworkManager mFM;
    private final IActivityManagerWrapper mIActivityManager;
    private IWindowManagerWrapper mIWindowManagerWrapper;

    public FrameworkManagerOld(FrameworkManager frameworkManager, Context context) {
        mFM = frameworkManager;
        mIActivityManager = new IActivityManagerWrapper(context);
    }

    public void setAmCallback(ActivityManagerCallback callback) {
    }

    /**
     * Each registration has its own try block, so if the input controller fails to register, the
     * activity controller is still attempted.
     */
    public void onCreate() {
        try {
            getIWindowManagerWrapper().setCarInputController(mInputController);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        try {
            mIActivityManager.setCarActivityController(mCarActivityController);
        } catch (Exception e) {
            Log.e(TAG, "setCarActivityController fail!!");
        }
    }

    /**
     * The wrapper is created on the first call and reused afterwards.
     */
    public IWindowManagerWrapper getIWindowManagerWrapper() {
        if (mIWindowManagerWrapper == null) {
            mIWindowManagerWrapper = new IWindowManagerWrapper();
        }
        return mIWindowManagerWrapper;
    }

    /**
     * A throwing wrapper call also yields 0, so callers cannot tell a failure apart from a real
     * status of 0.
     */
    public int getStatusBarStatus() {
        try {
            return getIWindowManagerWrapper().getStatusBarStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void moveTaskToBack(int taskId) {
        try {
            mIActivityManager.moveTaskToBack(taskId, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null mFM.mKeyInputListener raises a NullPointerException, which the catch turns into the
     * default result, like any other failure in the listener.
     */
    private final ICarInputController mInputController = new ICarInputController.Stub() {
        private static final String TAG = "Car-InputController";

        @Override
        public int interceptKeyBeforeQueueing(KeyEvent event, int flags, boolean down) {
            int intercept = KeyInputListener.INTERCEPT_NONE;
            try {
                intercept = mFM.mKeyInputListener.onInterceptKeyBeforeQueueing(event, flags);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return intercept;
        }

        @Override
        public long interceptKeyBeforeDispatching(KeyEvent event, int policyFlags) {
            int intercept = KeyInputListener.DISPATCHING_PASS_TO_SYSTEM;
            try {
                intercept = (int) mFM.mKeyInputListener.onInterceptKeyBeforeDispatching(event, policyFlags);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return intercept;
        }
    };

    /**
     * Only activityStarting, onProcessDied and onResumedActivityChanged reach mFM.mAMCallback; the
     * other callbacks answer with fixed values after optional logging.
     */
    private final ICarActivityController mCarActivityController = new ICarActivityController.Stub() {
        static final String TAG = "Car-ActivityController";
        @Override
        public boolean activityStarting(Intent intent, String pkg) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "activityStarting intent="+intent + ", pkg=" + pkg);
            }
            try {
                if (mFM.mAMCallback != null) {
                    return mFM.mAMCallback.activityStarting(intent, pkg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean activityResuming(ActivityChangedInfo info) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "activityResuming="+info.activity + ", reason=" + info.reason);
            }
            return true;
        }

        @Override
        public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "appCrashed processName="+processName+", pid="+pid);
            }
            return !"com.ksd.carcloud".equals(processName);
        }

        @Override
        public int appEarlyNotResponding(String processName, int pid, String annotation) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "appEarlyNotResponding processName="+processName + ", pid=" + pid +", annotation="+annotation);
            }
            return 0;
        }

        @Override
        public int appNotResponding(String processName, int pid, String processStats) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "appNotResponding processName="+processName + ", pid=" + pid +", processStats="+processStats);
            }
            return 0;
        }

        @Override
        public void onProcessDied(int pid, int uid, String processName) {
            if (DebugConfig.ACTIVITY_DEBUG) {
                Log.e(TAG, "onProcessDied processName="+processName + ", pid=" + pid + ", uid="+uid);
            }
            try {
                if (mFM.mAMCallback != null) {
                    mFM.mAMCallback.onProcessDied(pid, uid, processName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResumedActivityChanged(ActivityChangedInfo info) {
            if (info != null) {
                if (DebugConfig.ACTIVITY_DEBUG) {
                    Log.e(TAG, "reportResumedActivityChanged: pkg=" + info.packageName + ", process=" + info.processName + ", activity=" + info.activity +
                            ", taskId=" + info.taskId + ", isHome=" + info.isHomeActivity);
                }
            } else {
                if (DebugConfig.ACTIVITY_DEBUG) {
                    Log.e(TAG, "reportResumedActivityChanged null!");
                }
            }
            if (info != null) {
                try {
                    CarActivityInfo activityInfo = new CarActivityInfo();
                    activityInfo.taskId = info.taskId;
                    activityInfo.pid = info.pid;
                    activityInfo.packageName = info.packageName;
                    activityInfo.activity = info.activity;
                    activityInfo.isHomeActivity = info.isHomeActivity;
                    if (mFM.mAMCallback != null) {
                        mFM.mAMCallback.onResumedActivityChanged(activityInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
