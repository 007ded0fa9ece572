/*
 * Helpers that let car apps react to back presses and new intents and announce activity names,
 * mostly by sending broadcasts. A persisted system property decides whether back leaves the app by
 * switching to an empty source or by only moving its task behind others.
 */
package android.car.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

public class AppHelper {
    /**
     * Read once when the class loads and false when the property is unset; it is not final, so a
     * runtime change is seen by both back-press helpers.
     */
    public static boolean BACK_EXIT_SRC = SystemProperties.getBoolean("persist.car.back_exit_src", false);

    public AppHelper() {
    }

    public static void enterEmptySource(Context context) {
        context.sendBroadcast(new Intent("android.car.action.ENTER_EMPTY_SOURCE"));
    }

    public static void enterEmptySourceByGeneralApp(Context context) {
        context.sendBroadcast(new Intent("android.car.action.ENTER_EMPTY_SOURCE_GENERAL"));
    }

    public static void onDefaultBackPressed(Activity activity) {
        if (BACK_EXIT_SRC) {
            enterEmptySourceByGeneralApp(activity);
        } else {
            // Passing true moves the task back even when this activity is not the task's root.
            activity.moveTaskToBack(true);
        }

    }

    public static void onBackPressedExitModeByAppId(Activity activity, CarBaseManager2 carManager, int appId) {
        if (BACK_EXIT_SRC) {
            carManager.requestExitApp(appId, "back_press");
        } else {
            activity.moveTaskToBack(true);
        }

    }

    /**
     * Returns true only when it finished the activity because the intent's "finish" extra was
     * true, so callers can stop handling the intent; a null activity or intent gives false.
     */
    public static boolean onDefaultNewIntent(Activity activity, Intent intent) {
        if (activity != null && intent != null && intent.getBooleanExtra("finish", false)) {
            activity.finish();
            return true;
        }
        return false;
    }

    public static void setActivityTitleName(Context context, Class<?> cls, String pkgName) {
        Intent intent = new Intent("android.car.action.SET_ACTIVITY_NAME");
        intent.putExtra("activity", (new ComponentName(context, cls)).flattenToShortString());
        intent.putExtra("app_name", pkgName);
        context.sendBroadcast(intent);
    }

    public static void setActivityTitleName(Context context, String pkg, String cls, String pkgName) {
        Intent intent = new Intent("android.car.action.SET_ACTIVITY_NAME");
        intent.putExtra("activity", (new ComponentName(pkg, cls)).flattenToShortString());
        intent.putExtra("app_name", pkgName);
        context.sendBroadcast(intent);
    }
}
