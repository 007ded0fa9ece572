/*
 * Checks request.pt.* passthrough in both directions on the "car" binder. Outgoing canbus, IR and
 * update requests carry bytes in "arg_byte_array" and must reach the MCU as the frames shown.
 * Incoming MCU frames must come back to a registered ICarCallback as callback.pt.* actions with
 * their byte arrays. An incoming version report is also stored as info.set.mcu_version, and an
 * update request from the canbus box starts the CANBUS_UPDATER activity once the clock has been
 * advanced 10 seconds.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ServiceManager;
import host.CarHost;
import host.CarHostRunner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/** J08: request.pt.* through the "car" binder reach the MCU; MCU FUN 60/4F/52/61 come back as callback.pt.*. */
@RunWith(CarHostRunner.class)
public class J08PassthroughTest {
    /**
     * Written by the callback and read by the test's wait, both while holding its own lock.
     */
    final List<String> got = new ArrayList<>();

    @Test
    public void passthroughBothWays() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        ICarService car = ICarService.Stub.asInterface(ServiceManager.getService("car"));
        Bundle info = new Bundle();
        info.putString("name", "j08");
        info.putStringArray("key_filter", new String[] {"callback.pt."});
        assertTrue(car.registerCallback(info, new ICarCallback.Stub() {
            @Override public int onCarCallbackSync(String a, int w, int i, String r, Bundle b, int c) { return 0; }
            @Override public void onCarCallbackOneway(String a, int w, int i, String r, Bundle b, int c) {
                // Each entry is the action followed by its bytes. Arrays.toString prints bytes as
                // signed, so 0xAA appears as -86.
                synchronized (got) { got.add(a + " " + Arrays.toString(b.getByteArray("arg_byte_array"))); }
            }
        }));

        CarHost.mcu.clear();
        car.requestSync("request.pt.canbus_cmd", 0, 0, null, new Bundle(), 0); // no bytes: nothing sent
        car.requestSync("request.pt.canbus_cmd", 0, 0, null, bytes(0xAA, 0x10, 0x20), 0);
        Bundle ir = bytes(0x01, 0x02);
        ir.putInt("type", 3);
        car.requestSync("request.pt.ir_cmd", 0, 0, null, ir, 0);
        car.requestSync("request.pt.update_cmd", 0, 0, null, bytes(0x4F, 0x10, 0x05), 0);
        // The request bytes 0xAA 0x10 0x20 must reach the MCU as the frame 0x60 0x01 0xAB 0x10
        // 0x20.
        assertArrayEquals(b(0x60, 0x01, 0xAB, 0x10, 0x20), CarHost.awaitMcu(10000, 0x60));
        // In the IR frame, type 3 follows 0x62 and the two request bytes end the frame.
        assertArrayEquals(b(0x62, 0x03, 0x02, 0x01, 0x02), CarHost.awaitMcu(10000, 0x62));
        assertArrayEquals(b(0x4F, 0x10, 0x05), CarHost.awaitMcu(10000, 0x4F));
        // Only one 0x60 frame arrived, so the request without bytes sent nothing.
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> c[0] == 0x60).count());

        CarHost.mcu.send(0x60, 0x05, 0x01);             // unknown canbus sub: no callback
        // This comes back as [-86, 17, 34], which is 0xAA 0x11 0x22.
        CarHost.mcu.send(0x60, 0x00, 0xAB, 0x11, 0x22);
        CarHost.mcu.send(0x61, 0x10, 0x33);
        // The whole frame is passed on: 79, 18, then 49, 46, 50 for '1', '.', '2'. The text part
        // is also saved as the MCU version "1.2".
        CarHost.mcu.send(0x4F, 0x12, '1', '.', '2');
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // up for over 10 s: update requests are taken
        CarHost.mcu.send(0x52, 0x11, 0x09);             // the canbus box asks for an update
        assertTrue(CarHost.runUntil(10000, () -> { synchronized (got) { return got.size() >= 4; } }));
        // After four entries arrive, 300 more of run time lets any extra delivery show up before
        // the exact list is compared.
        CarHost.run(300);
        assertEquals(Arrays.asList(
                "callback.pt.canbus_cmd [-86, 17, 34]",
                "callback.pt.canbus_cmd [51]",
                "callback.pt.update_cmd [79, 18, 49, 46, 50]",
                "callback.pt.canbus_update_cmd [82, 17, 9]"), got);
        assertEquals("1.2", DataManager.getInstance().getString("info.set.mcu_version", null));
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The one-element array carries the found intent out of the lambda so its action can be
        // checked.
        assertTrue(CarHost.runUntil(10000, () -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null
                && "android.car.action.CANBUS_UPDATER".equals(started[0].getAction())));
    }

    static Bundle bytes(int... v) {
        Bundle b = new Bundle();
        b.putByteArray("arg_byte_array", b(v));
        return b;
    }

    /**
     * Casting keeps the low 8 bits, so values above 0x7F become negative bytes.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }
}
