package host;

import android.car.common.IService;
import android.car.server.ICarService;
import android.car.server.CarServiceMain;
import android.car.server.MainApplication;
import android.car.server.video_in.IVideoInService;
import android.car.server.video_in.VideoInService;
import android.os.SystemProperties;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowServiceManager;
import standin.CarProxyStandIn;
import standin.McuStandIn;

/** The host's part of a boot: the device, the framework's binders and the properties. */
public final class CarHost {
    public static McuStandIn mcu;
    public static CarProxyStandIn carProxy;
    public static String uart;
    /** System properties the device has before the app is created (a test sets them in its @BeforeClass). */
    public static java.util.Map<String, String> bootProps;
    private static Process socat;

    private CarHost() {}

    public static void beforeApp() throws Exception {
        if (mcu == null) {
            // a fresh device: no stored settings from an earlier boot
            deleteTree(new File("/data/car_set"));
            deleteTree(new File("/data/acme_factory"));
            File dir = java.nio.file.Files.createTempDirectory("car-mcu").toFile();
            File a = new File(dir, "A");
            File b = new File(dir, "B");
            socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                    .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) TimeUnit.MILLISECONDS.sleep(50);
            uart = a.getPath();
            mcu = new McuStandIn(b.getPath());
            carProxy = new CarProxyStandIn();
        }
        if (bootProps != null) bootProps.forEach(SystemProperties::set);
        SystemProperties.set("persist.car.mcu_uart", uart);
        ShadowServiceManager.addBinderService("car_proxy", IService.class, carProxy);
    }

    public static void afterApp() {
        DeviceClock.start();
        ShadowServiceManager.addBinderService("car_proxy", IService.class, carProxy);
        if (MainApplication.Companion.getMCarServiceMain() != null) {
            ShadowServiceManager.addBinderService("car", ICarService.class,
                    MainApplication.Companion.getMCarServiceMain());
            try { // VideoInService.onCreate adds this binder to the ServiceManager, which keeps nothing here
                java.lang.reflect.Field f = VideoInService.class.getDeclaredField("mVideoInBinder");
                f.setAccessible(true);
                ShadowServiceManager.addBinderService("car_video_in", IVideoInService.class,
                        (android.os.IInterface) f.get(CarServiceMain.getVideoInService()));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper, as the device's main thread would, until the condition holds. */
    public static boolean runUntil(long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Brings the unit up as the MCU does: MCU init, then ACC and power on, until power and LCD are on. */
    public static boolean powerOn() {
        android.car.server.main.GlobalValue.MainInfo info = android.car.server.main.GlobalValue.getMainInfo();
        if (!runUntil(10000, info::isMcuInit)) return false;
        mcu.send(0x01, 0x02, 0x01); // ACC on
        mcu.send(0x01, 0x01, 0x01); // power on
        return runUntil(10000, () -> info.isPowerOn() && info.isLcdOn());
    }

    /** The framework asks whether an activity may start (car_proxy's activity_starting). */
    public static int activityStarting(android.content.ComponentName c) throws Exception {
        android.os.Bundle b = new android.os.Bundle();
        b.putParcelable("intent", new android.content.Intent().setComponent(c));
        b.putString("pkg_name", c.getPackageName());
        return carProxy.call("request.to_car.activity_starting", b);
    }

    /** The framework reports the activity now in front (car_proxy's report_resumed_activity). */
    public static void activityResumed(String pkg, String activity, int pid, int taskId) throws Exception {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("pkg_name", pkg);
        b.putString("activity", activity);
        b.putString("process_name", pkg);
        b.putInt("arg_pid", pid);
        b.putInt("task_id", taskId);
        carProxy.call("request.to_car.report_resumed_activity", b);
    }

    /** Runs the main looper for the given time. */
    public static void run(long ms) {
        runUntil(ms, () -> false);
    }

    /** Runs the main looper until the stand-in MCU has received a frame starting with prefix; returns it. */
    public static byte[] awaitMcu(long timeoutMs, int... prefix) {
        byte[][] found = new byte[1][];
        runUntil(timeoutMs, () -> {
            for (byte[] c : mcu.received()) {
                if (McuStandIn.startsWith(c, prefix)) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
