/*
 * Static helpers for a car system service. They keep one process-wide Context, set by setContext,
 * which also caches the real display size. setStatusBarVolume and the Context-less
 * sendStickyBroadcast read that Context, so setContext has to run before them. The other methods
 * are independent wrappers: plain-text proc nodes for LCD power, LCD control mode and LED timing;
 * init service control through ctl.* properties; broadcasts, services and activities routed per
 * user when DeviceDefine.isAfter44 is true; boot-config bytes; and provisioning settings.
 */
package android.car.server.utils;

import android.car.define.DeviceDefine;
import android.car.server.config.DebugConfig;
import android.car.system_patch.ContextPatch;
import android.car.system_patch.IntentPatch;
import android.car.system_patch.UserHandlePatch;
import android.car.utils.BootConfig;
import android.car.utils.FileUtils;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SystemHelper {
    private static final String TAG = "Car-SystemHelper";

    /**
     * Shared Context read by setStatusBarVolume and the one-argument sendStickyBroadcast; the
     * latter silently does nothing while this is null.
     */
    private static Context sContext;
    /**
     * Both dimensions stay -1 until setContext has run initScreenWidthHeight.
     */
    private static int sScreenWidth = -1;
    private static int sScreenHeight = -1;

    public static final int STATUR_BAR_MUTE = 101;
    public static final int STATUR_BAR_UPDATE_MODE = 102;

    private static final String LCD_CONTROL_MODE_PROC = "/proc/lcdcontrolbykernel";
    static final String PATH_LCD_STATE = "/proc/lcdstate";

    static final String CAR_ACTION_CAR_VOLUME_STATE_CHANGED = "android.car.action.CAR_VOLUME_STATE_CHANGED";
    static final String EXTRA_MUTE = "mute";
    static final String EXTRA_VOLUME = "volume";

    public static final String SERVER_STATE_STR_RUNNING = "running";
    public static final String SERVER_STATE_STR_STOPPED = "stopped";
    public static final String SERVER_STATE_STR_STOPPING = "stopping";

    public static final int SERVER_STATE_UNKNOWN = 0;
    public static final int SERVER_STATE_RUNNING = 1;
    public static final int SERVER_STATE_STOPPING = 2;
    public static final int SERVER_STATE_STOPPED = 3;


    private static final String SERVER_CTL_RESTART = "ctl.restart";
    private static final String SERVER_CTL_START = "ctl.start";
    private static final String SERVER_CTL_STOP = "ctl.stop";
    /**
     * Created during class initialisation, so the Handler binds to the Looper of whichever thread
     * first loads SystemHelper; loading it on a thread without a Looper throws.
     */
    static Handler mHandler = new Handler();
    private static final String VEHICLE_PATH = "/dev/vehicle";

    /**
     * Boot-config store written only through setByteBootConfig.
     */
    private static BootConfig mBootConfig = new BootConfig();

    /**
     * Call this before reading the screen size or sending Context-less broadcasts; it needs a
     * Context that can supply the window service.
     */
    public static void setContext(Context context) {
        sContext = context;
        initScreenWidthHeight();
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    /**
     * getRealSize reports the full physical display, including areas taken by system bars, so a
     * 1024x600 panel gives width 1024 and height 600.
     */
    private static void initScreenWidthHeight() {
        final WindowManager windowManager = (WindowManager) sContext
                .getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        sScreenHeight = size.y;
        sScreenWidth = size.x;
    }

    /**
     * Use Calendar to get a correct value.
     */
    public static void setSystemDateTime(TimeZone timezone, int year,
            int month, int dayOfMonth, int hourOfDay, int minute, int sec) {
        // MONTH is zero-based, so January is 0. The default lenient Calendar rolls out-of-range
        // fields forward, so day 32 of month 0 becomes day 1 of month 1.
        final Calendar c = Calendar.getInstance(timezone);

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, 0);

        long when = c.getTimeInMillis();

        // The clock is changed only when the epoch-second count is below Integer.MAX_VALUE; later
        // instants are ignored without any error or log.
        if (when / 1000 < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(when);
        }
    }

    /**
     * setStatusBarVolume(), only for statuebar, ask statusbar to show
     */
    public static void setStatusBarVolume(boolean mute, int volume) {
        if (DebugConfig.AUDIO_DEBUG)
            Log.d(TAG, "setStatusBarVolume mute=" + mute + ",volume=" + volume);
        // The broadcast is sticky, so receivers that register later still get the last mute/volume
        // pair; REPLACE_PENDING collapses rapid changes into the newest undelivered one.
        Intent i = new Intent(CAR_ACTION_CAR_VOLUME_STATE_CHANGED);
        i.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        i.putExtra(EXTRA_VOLUME, volume);
        i.putExtra(EXTRA_MUTE, mute);
        sendStickyBroadcast(sContext, i);
    }

    public static void setLcdPower(boolean on) {
        // The write result is ignored, and the state is logged at error level whether or not the
        // write succeeded.
        writeStringToFile(PATH_LCD_STATE, on ? "1" : "0");
        Log.e(TAG, "setLcdPower:" + on);
    }

    public static boolean getLcdPower() {
        String result = readStringFromFile(PATH_LCD_STATE);
        // startsWith accepts "1" followed by a newline; an unreadable node gives null and so
        // false.
        return result != null && result.startsWith("1");
    }

    public static void systemShutdown(Context context) {
        try {
            Intent intent = new Intent(IntentPatch.getShutdownAction());

            // KEY_CONFIRM false asks for shutdown without a confirmation prompt. Any failure, such
            // as no matching activity, is printed and swallowed.
            intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TextUtils.equals is null-safe, so a null or unrecognised state returns SERVER_STATE_UNKNOWN.
     */
    public static int ServerStateToInt(String state) {
        if (TextUtils.equals(SERVER_STATE_STR_RUNNING, state)) {
            return SERVER_STATE_RUNNING;
        } else if (TextUtils.equals(SERVER_STATE_STR_STOPPED, state)) {
            return SERVER_STATE_STOPPED;
        } else if (TextUtils.equals(SERVER_STATE_STR_STOPPING, state)) {
            return SERVER_STATE_STOPPING;
        }
        return SERVER_STATE_UNKNOWN;
    }

    /**
     * Setting ctl.start makes init start the named service. The caller needs permission to set
     * that property, and a wrong name goes unreported here; the stop and restart helpers below
     * follow the same pattern.
     */
    public static void startInitService(String serviceName) {
        SystemProperties.set(SERVER_CTL_START, serviceName);
    }

    public static void stopInitService(String serviceName) {
        SystemProperties.set(SERVER_CTL_STOP, serviceName);
    }

    public static void restartInitService(String serviceName) {
        SystemProperties.set(SERVER_CTL_RESTART, serviceName);
    }

    /**
     * setLcdPowerControlMode, ask driver control LCD power on/off by Kernel/App
     * 
     * @param mode
     */
    public static void setLcdPowerControlMode(boolean mode) {
        // 0 - control by App, 1 - control by Kernel
        writeStringToFile(LCD_CONTROL_MODE_PROC, mode ? "1" : "0");
    }

    /**
     * Needs the content to be exactly "1", so "1" plus a trailing newline returns false, unlike
     * getLcdPower.
     */
    public static boolean getLcdPowerControlByKernel() {
        String result = readStringFromFile(LCD_CONTROL_MODE_PROC);
        return result != null && result.equals("1");
    }

    public static boolean setLedFlashTime(int time) {
        return writeStringToFile("/proc/ledtime", String.valueOf(time));
    }

    /**
     * FileWriter creates the file or truncates existing content before writing. Null arguments or
     * any I/O error return false; errors also print a stack trace.
     */
    public static boolean writeStringToFile(String filename, String str) {
        if (filename == null || str == null) {
            return false;
        }
        try (FileWriter out = new FileWriter(filename)) {
            out.write(str);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file in 64-char chunks until read returns -1. An empty file gives "". A null
     * name or any error gives null, with the exception discarded.
     */
    public static String readStringFromFile(String filename) {
        if (filename == null) {
            return null;
        }
        try (FileReader file = new FileReader(filename)) {
            final char[] buf = new char[64];
            final StringBuilder builder = new StringBuilder();
            for (int rd; (rd = file.read(buf)) > 0;) {
                builder.append(buf, 0, rd);
            }
            return builder.toString();
        } catch (Exception e) {
        }
        return null;
    }

    public static void sendBroadcast(Context context, Intent intent) {
        try {
            // Sends to the current user, or to the caller's own user, when isAfter44 holds. Any
            // Throwable, including SecurityException, is printed rather than rethrown.
            if (DeviceDefine.isAfter44()) {
                context.sendBroadcastAsUser(intent, UserHandlePatch.CURRENT_OR_SELF);
            } else {
                context.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void sendStickyBroadcast(Context context, Intent intent) {
        try {
            if (DeviceDefine.isAfter44()) {
                context.sendStickyBroadcastAsUser(intent, UserHandlePatch.CURRENT_OR_SELF);
            } else {
                context.sendStickyBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the shared sContext and returns quietly before setContext has been called.
     */
    public static void sendStickyBroadcast(Intent intent) {
        if (sContext == null)
            return;
        try {
            if (DeviceDefine.isAfter44()) {
                sContext.sendStickyBroadcastAsUser(intent, UserHandlePatch.CURRENT_OR_SELF);
            } else {
                sContext.sendStickyBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the broadcast helpers, this catches nothing, so exceptions from starting the service
     * reach the caller.
     */
    public static ComponentName startService(Context context, final Intent service) {
        if (DeviceDefine.isAfter44()) {
            return ContextPatch.startServiceAsUser(context, service, UserHandlePatch.CURRENT_OR_SELF);
        } else {
            return context.startService(service);
        }
    }

    public static ComponentName startImplicitService(Context context, final Intent service) {
        ComponentName comp = null;
        // From SDK 22 on, the intent is made explicit first; if that fails, nothing is started and
        // null is returned.
        if(android.os.Build.VERSION.SDK_INT >= 22){
            // service must be explicit
            Intent i = getExplicitIntent(context, service);
            if (i != null) {
                comp = SystemHelper.startService(context, i);
            }
        }else{
            comp = SystemHelper.startService(context, service);
        }
        return comp;
    }

    /**
     * Succeeds only when exactly one service matches; zero or several matches give null. The copy
     * keeps the original action, data and extras and adds the matched component.
     */
    public static Intent getExplicitIntent (Context context, Intent implicitIntent) {
        // resolve the single service matching the implicit intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    public static boolean stopService(Context context, final Intent service) {
        if (DeviceDefine.isAfter44()) {
            return ContextPatch.stopServiceAsUser(context, service, UserHandlePatch.CURRENT_OR_SELF);
        } else {
            return context.stopService(service);
        }
    }

    public static void startActivity(Context context, Intent intent) {
        if (DeviceDefine.isAfter44()) {
            ContextPatch.startActivityAsUser(context, intent, UserHandlePatch.CURRENT_OR_SELF);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal. Non-numeric content
     * throws and yields false; any nonzero value counts as running.
     */
    private static boolean getPx5IsFastCameraRun() {
        File fControl = new File(VEHICLE_PATH);
        try {
            String content = FileUtils.readTextFile(fControl, 1, null);
            if (content != null) {
                int value = Integer.decode(content);
                Log.e(TAG, "getPx5IsFastCameraRun=" + value);
                return value != 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Devices without the fast back-car feature always report false without touching the vehicle
     * node.
     */
    public static boolean isFastCameraRun() {
        if (DeviceDefine.hasFastBackCar()) {
            return getPx5IsFastCameraRun();
        } else {
            return false;
        }
    }

    public static void disableFastBackCar() {
        Log.d(TAG, "disableFastBackCar...");
    }


    /**
     * Maps each action string to a boot-config key. Only the low byte of value is stored, so 300
     * becomes 44. An unknown action returns false, and a null action throws NullPointerException
     * from the string switch.
     */
    public static boolean setByteBootConfig(String action, int value) {
        switch (action) {
        case "data.set.video.backcar_mirror":
            return mBootConfig.setByte("back_mirror", (byte) value, true);

        case "data.set.video.backcar_bri":
            return mBootConfig.setByte("video_bri", (byte) value, true);

        case "data.set.video.backcar_con":
            return mBootConfig.setByte("video_con", (byte) value, true);

        case "data.set.video.backcar_sat":
            return mBootConfig.setByte("video_sat", (byte) value, true);

        case "data.set.video.backcar_sys":
            return mBootConfig.setByte("back_sys", (byte) value, true);
        }
        return false;
    }

    /**
     * Writes 1 only when the setting is 0 or absent, since the read defaults to 0. The putInt
     * result is logged.
     */
    public static void detectAndFixDeviceProvisioned(ContentResolver resolver) {
        int provisioned = Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0);
        if (provisioned != 0) {
            return;
        }
        if (Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1)) {
            Log.d(TAG, "Fix DEVICE_PROVISIONED ok!");
        } else {
            Log.e(TAG, "Fix DEVICE_PROVISIONED failed!");
        }
    }

    /**
     * Logs the current value every time, then writes 1 only when it is 0 or missing.
     */
    public static void detectAndFixUserSetup(ContentResolver resolver) {
        int ret = Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 0);
        Log.d(TAG, "Fix USER_SETUP_COMPLETE=" + ret);
        if (ret == 0) {
            if (Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1)) {
                Log.d(TAG, "Fix USER_SETUP_COMPLETE ok!");
            } else {
                Log.e(TAG, "Fix USER_SETUP_COMPLETE failed!");
            }
        }
    }

    public static boolean getPropBootComplete() {
        // True only when sys.boot_completed is exactly 1; an absent property reads as 0.
        return 1 == SystemProperties.getInt("sys.boot_completed", 0);
    }

    /**
     * An interrupt ends the sleep early and is printed and swallowed, so the thread's interrupted
     * status stays cleared when this returns.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
