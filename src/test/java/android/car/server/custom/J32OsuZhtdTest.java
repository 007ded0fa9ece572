package android.car.server.custom;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J32 custom builds: the OSU ZHTD build (car.enable_osu_zhtd) sends only canbus data to the MCU and can take over touch. */
@RunWith(CarHostRunner.class)
public class J32OsuZhtdTest {
    @BeforeClass
    public static void build() {
        CarHost.bootProps = Map.of("car.enable_osu_zhtd", "true");
    }

    /** The touch-block overlay ("CarDisableTouch" window), or null when it is not shown. */
    private static View overlay(Application app) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if ("CarDisableTouch".contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) return v;
        }
        return null;
    }

    @Test
    public void zhtdSenderAndTouchTakeOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(Dump.car().contains("] osu_zhtd_service (dumpsys car osu_zhtd_service)"));
        CarClient c = new CarClient("j32", "callback.main.intercept_touch_event");

        // canbus data goes out (a leading AA as AB); other commands, the handshake too, are not sent
        Bundle b = new Bundle();
        b.putByteArray("arg_byte_array", new byte[] {(byte) 0xAA, 0x10, 0x02});
        c.car.requestSync("request.pt.canbus_cmd", 0, 0, null, b, 0);
        assertNotNull(CarHost.awaitMcu(10000, 0x60, 0x01, 0xAB, 0x10, 0x02));
        c.request("request.radio.seek_next");
        CarHost.run(1000);
        assertEquals(1, CarHost.mcu.received().size());

        // the car's state still comes from the MCU; the ZHTD box takes over touch through the data store
        CarHost.mcu.send(0x01, 0x02, 0x01); // ACC on
        CarHost.mcu.send(0x01, 0x01, 0x01); // power on
        assertTrue(CarHost.runUntil(10000, () -> info.isPowerOn() && info.isLcdOn() && overlay(app) == null));
        c.request("request.dm.set_value", "key", "state.zhtd.need_intercept_touch", "value", 1);
        assertTrue(CarHost.runUntil(10000, () -> overlay(app) != null));
        long now = SystemClock.uptimeMillis();
        overlay(app).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertNotNull(c.await(10000, "callback.main.intercept_touch_event",
                x -> x.getInt("action") == MotionEvent.ACTION_DOWN && x.getInt("x") == 30 && x.getInt("y") == 40));
        c.request("request.dm.set_value", "key", "state.zhtd.need_intercept_touch", "value", 0);
        assertTrue(CarHost.runUntil(10000, () -> overlay(app) == null));
    }
}
