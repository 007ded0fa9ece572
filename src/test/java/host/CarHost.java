package host;

import android.car.common.IService;
import android.car.server.ICarService;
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
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                    .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) TimeUnit.MILLISECONDS.sleep(50);
            uart = a.getPath();
            mcu = new McuStandIn(b.getPath());
            carProxy = new CarProxyStandIn();
        }
        SystemProperties.set("persist.car.mcu_uart", uart);
        ShadowServiceManager.addBinderService("car_proxy", IService.class, carProxy);
    }

    public static void afterApp() {
        ShadowServiceManager.addBinderService("car_proxy", IService.class, carProxy);
        if (MainApplication.Companion.getMCarServiceMain() != null) {
            ShadowServiceManager.addBinderService("car", ICarService.class,
                    MainApplication.Companion.getMCarServiceMain());
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
