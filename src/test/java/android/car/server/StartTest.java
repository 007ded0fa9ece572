/*
 * Checks the start as the host runs it: the application class, the car.service_started property,
 * the binder registered as "car", the launch of CarService and the CAR_SERVICE_STARTED broadcast.
 * It then checks the order of component headers in the full car dump and waits for the MCU
 * handshake frame and MCU init.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.ServiceManager;
import android.os.SystemProperties;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Seen;
import android.car.server.main.GlobalValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J01: the start, as the host runs it. */
@RunWith(CarHostRunner.class)
public class StartTest {
    @Test
    public void startBuildsEveryBeanInOrderAndServesCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertEquals("1", SystemProperties.get("car.service_started"));
        // The object published under "car" must be the same instance the application holds, not
        // just an equal one.
        assertSame(MainApplication.Companion.getMCarServiceMain(),
                ICarService.Stub.asInterface(ServiceManager.getService("car")));

        boolean carServiceStarted = false;
        // The queue is drained fully because other services may have started before CarService.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            carServiceStarted |= CarService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(carServiceStarted);

        assertFalse(Seen.broadcasts(app, "android.car.action.CAR_SERVICE_STARTED").isEmpty());

        String dump = Dump.car();
        String[] order = {"event_hub", "data_manager", "uevent_manager", "framework_manager", "thermal",
                "callback_manager", "request_manager", "mcu_core", "bt_core", "app_manager", "audio_manager",
                "power_manager", "input_manager", "video_in", "socket_server", "receiver",
                "gps_time_auto_update", "test_cmd", "screen_shot", "main_handler", "radio",
                "phone_link_helper", "dsp_proxy"};
        int last = -1;
        for (int i = 0; i < order.length; i++) {
            // Each header must appear after the previous one. A missing name gives indexOf -1,
            // which fails because -1 is never greater than last.
            int at = dump.indexOf("] " + order[i] + " (dumpsys car " + order[i] + ")");
            assertTrue(order[i] + " registered in order", at > last);
            last = at;
        }
        // the MCU handshake reaches the stand-in
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x03));
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        // The full dump is printed to the test output for inspection.
        System.out.println(Dump.car());
    }
}
