/*
 * Drives phone-link handling through broadcasts, client requests and MCU frames, and checks the
 * effects in system properties, the car dump, MCU frames and outgoing broadcasts. The order
 * matters. App init must complete before the client is made. The EC source is entered before the
 * MCU's switch to radio, which is what ends AirPlay and the EC app. Zlink must be resumed in front
 * before key requests are forwarded to it.
 */
package android.car.server.phone_link;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Seen;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J27: phone link: EC/Zlink/Jlink broadcasts both ways and the CarPlay keys. */
@RunWith(CarHostRunner.class)
public class J27PhoneLinkTest {
    @Test
    public void phoneLinkBroadcastsAndCarPlayKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.powerOn());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The client is made only after CAR_APP_INIT_COMPLETED has been seen.
        assertTrue(CarHost.runUntil(10000,
                () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        CarClient client = new CarClient("j27");

        // EasyConnection: USB net link and AirPlay state
        app.sendBroadcast(new Intent("net.easyconn.usb.netlink.status").putExtra("status", 1));
        // Status 1 turns sys.carbit.tun on and status 2 turns it off.
        assertTrue(CarHost.runUntil(10000, () -> "on".equals(SystemProperties.get("sys.carbit.tun"))));
        app.sendBroadcast(new Intent("net.easyconn.usb.netlink.status").putExtra("status", 2));
        assertTrue(CarHost.runUntil(10000, () -> "off".equals(SystemProperties.get("sys.carbit.tun"))));
        app.sendBroadcast(new Intent("net.easyconn.iphone.resume"));
        // The resume broadcast alone moves the helper's AirPlay state to In.
        assertTrue(CarHost.runUntil(10000, () -> Dump.car("phone_link_helper").contains("mEcAirPlayState=In")));

        // the EC source: entering it sends Jlink away; leaving it ends AirPlay and the EC app
        client.request("request.app.enter_app", "app_id", 65589);
        // Entering the EC app must broadcast an ACTION_EXIT to the autoplay receiver with reason
        // enter_ec.
        assertTrue(CarHost.runUntil(10000, () -> Seen.broadcasts(app, "com.example.carlink.autoplay").stream()
                .anyMatch(i -> "enter_ec".equals(i.getStringExtra("reason"))
                        && "ACTION_EXIT".equals(i.getStringExtra("command")))));
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x0D, 0x03)); // the MCU's mirror mode 3
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x00, 0x00, 0x00); // the MCU goes to radio
        // Leaving the EC source must produce both the EXIT_AIRPLAY and the EXIT_APP broadcasts.
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "net.easyconn.action.EXIT_AIRPLAY").isEmpty()
                && !Seen.broadcasts(app, "net.easyconn.action.EXIT_APP").isEmpty()));
        // After leaving, the AirPlay state set earlier must be back to None.
        assertTrue(CarHost.runUntil(10000, () -> Dump.car("phone_link_helper").contains("mEcAirPlayState=None")));

        // CarPlay keys go to Zlink only while it is in front
        Shadows.shadowOf(app).clearBroadcastIntents();
        client.request("request.main.send_car_key", "arg_int", 26, "arg_int1", 3); // voice, Zlink not in front
        // The pause gives a Zlink broadcast time to appear, if any were sent, before the empty
        // check.
        CarHost.run(500);
        assertTrue(Seen.broadcasts(app, "com.zjinnova.zlink").isEmpty());
        CarHost.activityResumed("com.zjinnova.zlink", "com.zjinnova.zlink.main.view.SplashActivity", 0, 12);
        client.request("request.main.send_car_key", "arg_int", 26, "arg_int1", 3); // voice
        client.request("request.main.send_car_key", "arg_int", 21, "arg_int1", 3); // call
        client.request("request.main.send_car_key", "arg_int", 22, "arg_int1", 3); // hang up
        // One broadcast is expected for each of the three keys sent while Zlink is in front.
        assertTrue(CarHost.runUntil(10000, () -> Seen.broadcasts(app, "com.zjinnova.zlink").size() == 3));
        List<Integer> funcs = new ArrayList<>();
        for (Intent i : Seen.broadcasts(app, "com.zjinnova.zlink")) {
            assertEquals("REQ_SPEC_FUNC_CMD", i.getStringExtra("command"));
            funcs.add(i.getIntExtra("specFuncCode", -1));
        }
        // Keys 26, 21 and 22 map, in send order, to function codes 1500, 5 and 6.
        assertEquals(List.of(1500, 5, 6), funcs);
    }
}
