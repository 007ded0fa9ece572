/*
 * Wraps hidden activity manager calls that the public SDK does not expose, reaching them by
 * reflection. The static block resolves each Method once when the class loads and leaves any that
 * cannot be found as null. The constructor keeps two targets: the public ActivityManager service,
 * and the binder proxy returned by ActivityManagerNative.getDefault. Each public method then
 * forwards its arguments through ReflectUtils to one cached Method on the matching target.
 */
package android.car.system_patch;

import android.app.ActivityManager;
import android.car.server.ICarActivityController;
import android.car.utils.reflect.ReflectUtils;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class IActivityManagerWrapper {
    private static Method sMethodGetDefault = null;
    private static Class sClassIActivityManager = null;
    /**
     * Only one of the two moveTaskToBack fields is ever resolved. The SDK check that picks it is
     * the same one moveTaskToBack uses, so the call path always reads the field that was set.
     */
    private static Method sMethodMoveTaskToBack = null;
    private static Method sMethodMoveTaskToBackAfterM = null;

    private static Method sMethodSetCarActivityController = null;

    private Object mIActivityManager;
    private static Method sMethodForceStopPackage = null;
    private ActivityManager mActivityManager;

    // 通过反射查找隐藏接口的方法，找不到的保持为null
    static {
        try {
            sMethodGetDefault = Class.forName("android.app.ActivityManagerNative").getMethod("getDefault");
            sClassIActivityManager = Class.forName("android.app.IActivityManager");
            // The inner try blocks mean a missing moveTaskToBack or setCarActivityController
            // leaves only that field null. If either Class.forName call fails, the outer catch
            // skips all of these lookups.
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    sMethodMoveTaskToBack = sClassIActivityManager.getMethod("moveTaskToBack", int.class);
                } else {
                    sMethodMoveTaskToBackAfterM = sClassIActivityManager.getMethod("moveTaskToBack", int.class, int.class);
                }
            } catch (Exception ignored) {
            }
            try {
                sMethodSetCarActivityController = sClassIActivityManager.getMethod("setCarActivityController", ICarActivityController.class);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This lookup is made on the public ActivityManager class in its own try, so it is
        // attempted even when the hidden IActivityManager classes are absent.
        try {
            sMethodForceStopPackage = ActivityManager.class.getMethod("forceStopPackage", String.class);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public IActivityManagerWrapper(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // When getDefault is missing or throws, mIActivityManager stays null and every call
            // that targets it receives a null receiver.
            mIActivityManager = ReflectUtils.invokeStatic(sMethodGetDefault);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void setCarActivityController(ICarActivityController activityController) {
        ReflectUtils.invoke(sMethodSetCarActivityController, mIActivityManager, activityController);
    }

    /**
     * At LOLLIPOP_MR1 and below, the one-argument overload is called and flag is dropped.
     */
    public void moveTaskToBack(int taskId, int flag) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ReflectUtils.invoke(sMethodMoveTaskToBack, mIActivityManager, taskId);
        } else {
            ReflectUtils.invoke(sMethodMoveTaskToBackAfterM, mIActivityManager, taskId, flag);
        }
    }

    public void forceStopPackage(String pkgName){
        invokeForceStopPackage(mActivityManager, pkgName);
    }

    /**
     * Static, so a caller that already holds an ActivityManager can use it without building a
     * wrapper; forceStopPackage passes its own service through here.
     */
    public static void invokeForceStopPackage(ActivityManager activityManager, String pkgName){
        ReflectUtils.invoke(sMethodForceStopPackage, activityManager, pkgName);
    }
}
