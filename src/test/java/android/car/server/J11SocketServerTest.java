/*
 * Checks that each socket command changes the service: it waits for MCU init and the data-init
 * frame, clears the recorded MCU frames, then feeds text lines one at a time to CarSocketServer's
 * onCmd through reflection. Effects are read from three places: an EventHub listener's event list,
 * the debug and timeout flags, and frames the MCU receives. Malformed commands are sent among
 * valid ones, so the counts and absence checks that follow also show they produced nothing.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.config.DebugConfig;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.car.server.socket.CarSocketServer;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import host.CarHost;
import host.CarHostRunner;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * J11: the commands of the local socket "car_socket_server". Robolectric cannot create a
 * LocalServerSocket, so each command goes to the server's own handler, as its accept loop hands it on.
 */
@RunWith(CarHostRunner.class)
public class J11SocketServerTest {
    @Test
    public void socketCommandsTakeEffect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertNotNull(CarHost.awaitMcu(10000, 0x21, 0x41, 0x00)); // data init over
        CarHost.mcu.clear();
        // A CopyOnWriteArrayList lets the listener append while the runUntil conditions iterate it
        // with contains().
        List<EventCode> events = new CopyOnWriteArrayList<>();
        EventHub.registerEventListener(e -> events.add(e.what));

        command("apply_factory_settings"); // unknown command
        command("multi_touch_count");    // no count
        command("mouse_device_added");
        command("system_prop_change persist.car.mcu_debug 1");
        command("system_prop_change car.test_cmd send_mcu_cmd 03 32");
        command("audio_add 1 0 0 1 1");
        command("apply_factory_setting");
        assertTrue(CarHost.runUntil(10000, () -> events.contains(EventCode.EVENT_MOUSE_DEVICE_ADD)));
        assertTrue(DebugConfig.MCU_DEBUG);
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x32));
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x14, 0x01)); // navigation sound on
        assertNotNull(CarHost.awaitMcu(10000, 0x50, 0x01, 0x01));
        assertNotNull(CarHost.awaitMcu(10000, 0x50, 0x01, 0x00));
        // Waiting 200 ms gives a duplicate frame time to arrive before the count.
        CarHost.run(200);
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> c[0] == 0x50 && c[1] == 0x01 && c[2] == 0x01).count());
        command("audio_remove 1 0 0 0 0");
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x14, 0x00));
        assertFalse(events.contains(EventCode.EVENT_MULTI_TOUCH_COUNT));

        // a touch-calibration app is installed; four fingers held for persist.car.long_mt_timeout start it
        ComponentName cal = new ComponentName("android.car.touch", "android.car.touch.CalibrationService");
        // The service and its action filter are registered so an intent for TOUCH_CALIBRATION can
        // resolve to this component.
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(cal);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(cal,
                new IntentFilter("android.car.action.TOUCH_CALIBRATION"));
        command("system_prop_change persist.car.long_mt_timeout 500");
        command("multi_touch_count 4");
        // A one-element array holds the intent because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Each poll takes the next started service, so services started earlier are passed over
        // until the calibration one appears.
        assertTrue(CarHost.runUntil(10000, () -> (started[0] = Shadows.shadowOf(app).getNextStartedService()) != null
                && cal.equals(started[0].getComponent())));
        assertEquals(500, MainConfig.LONG_MULTI_TOUCH_TIMEOUT);
    }

    /** One command as a client writes it to the socket. */
    static void command(String text) throws Exception {
        Method onCmd = CarSocketServer.class.getDeclaredMethod("onCmd", byte[].class, int.class);
        onCmd.setAccessible(true);
        // The newline ends the command as a client's write would, and the full buffer length is
        // passed as the byte count.
        byte[] buf = (text + "\n").getBytes();
        onCmd.invoke(CarServiceMain.getSocketServer(), buf, buf.length);
    }
}
