/*
 * Tests how the program routes request.bt.* requests and BT states. Requests sent before a client
 * registers the request.bt. prefix are dropped. After that, some requests become MCU frames and
 * others are passed on to the BT client. The BT client reports its states through
 * request.dm.set_value. Those states come back as MCU frames and a sticky connect broadcast. A
 * call also sets the in-call flag and limits which activities may start. When navigation is in
 * front, a call starts BtBackService instead of opening the talking activity.
 */
package android.car.server.bt;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Seen;
import host.StickyAsUser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** J26: request.bt.*, the BT state relay to the MCU, broadcasts and the talking app, BT service commands. */
@RunWith(CarHostRunner.class)
@Config(shadows = StickyAsUser.class)
public class J26BtTest {
    @Test
    public void btRequestsStatesAndCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.powerOn());
        CarClient player = new CarClient("player");
        player.request("request.bt.answer"); // no BT service yet: dropped
        CarClient bt = new CarClient(CarClient.info("BtService", "android.car.service.bt", "request.bt."));
        // Gives the dropped request 300 ms to be delivered, if it were queued, before checking
        // that the BT client received nothing.
        CarHost.run(300);
        assertTrue(bt.actions().isEmpty());

        // requests from clients: to the MCU, or on to the BT service
        CarHost.mcu.clear();
        player.request("request.bt.set_mcu_mute", "type", 1, "arg_int", 300);
        // The expected frame ends in 0x2C, the low byte of arg_int 300 (0x012C).
        assertNotNull(CarHost.awaitMcu(10000, 0x0C, 0x01, 0x00, 0x01, 0x2C));
        player.request("request.bt.notify_bt_mute_state", "arg_int", 1);
        assertNotNull(CarHost.awaitMcu(10000, 0x42, 0x17, 0x01));
        player.request("request.bt.dial", "arg_string", "10086");
        assertNotNull(bt.await(10000, "request.bt.dial", b -> "10086".equals(b.getString("arg_string"))));
        player.request("request.bt.get_btm_mute");
        // A mute query from a player is not forwarded as is; the BT service instead receives
        // set_btm_mute with arg_boolean true.
        assertNotNull(bt.await(10000, "request.bt.set_btm_mute", b -> b.getBoolean("arg_boolean")));
        app.sendBroadcast(new Intent("android.car.action.BT_PICKUP"));
        // The pickup broadcast ends up as the same request.bt.answer a client could send.
        assertNotNull(bt.await(10000, "request.bt.answer", b -> true));

        // the BT service's states: relayed to the MCU and the system; a call brings up the talking app
        CarHost.mcu.clear();
        bt.request("request.dm.set_value", "key", "state.bt.hfp_state", "value", 3); // connected
        // The hfp_state value 3 appears as the frame's last byte; value 5 below gives 0x05 the
        // same way.
        assertNotNull(CarHost.awaitMcu(10000, 0x43, 0x13, 0x03));
        assertTrue(CarHost.runUntil(10000, () -> {
            // With a null receiver, registerReceiver returns the current sticky broadcast, so this
            // reads the latest connect state without listening.
            Intent s = app.registerReceiver(null, new IntentFilter("android.car.action.BT_CONNECT_STATE"));
            return s != null && s.getBooleanExtra("bt_connected", false) && s.getBooleanExtra("bt_enabled", false);
        }));
        // This discards the activities recorded so far, so the checks below see only starts caused
        // by the call; the empty list expected later relies on each call returning only new
        // starts.
        Seen.activities(app);
        bt.request("request.dm.set_value", "key", "state.bt.hfp_state", "value", 5); // a call comes in
        assertNotNull(CarHost.awaitMcu(10000, 0x43, 0x13, 0x05));
        assertNotNull(CarHost.awaitMcu(10000, 0x43, 0x10, 0x01));
        assertTrue(CarHost.runUntil(10000, info::isInBtTel));
        assertTrue(CarHost.runUntil(10000, () -> Seen.activities(app).contains("android.car.app.bt/.BtTalking")));
        // activityStarting returns 1 for an allowed start and 0 for a blocked one while the call
        // is active.
        assertEquals(1, CarHost.activityStarting(new ComponentName("android.car.app.gps", "android.car.app.gps.GpsSelector"))); // navigation may
        assertEquals(0, CarHost.activityStarting(new ComponentName("com.android.settings", "com.android.settings.Settings"))); // others not
        bt.request("request.dm.set_value", "key", "state.bt.hfp_state", "value", 3); // call over
        assertNotNull(CarHost.awaitMcu(10000, 0x43, 0x10, 0x00));
        // No wait is needed here: the call-end frame was already awaited, so the flag has been
        // cleared.
        assertFalse(info.isInBtTel());
        player.request("request.dm.set_value", "key", "data.set.gps_app", "value", "com.nav.map/.Main");
        CarHost.activityResumed("com.nav.map", "com.nav.map.Main", 0, 5); // over navigation, a call only floats: the BT back service
        bt.request("request.dm.set_value", "key", "state.bt.hfp_state", "value", 4); // calling out
        Intent[] service = new Intent[1];
        // Consumes started services one by one until the BT back service appears; other services
        // started in between are dropped from the queue.
        assertTrue(CarHost.runUntil(10000, () -> (service[0] = Shadows.shadowOf(app).getNextStartedService()) != null
                && "android.car.app.bt/.BtBackService".equals(service[0].getComponent().flattenToShortString())));
        assertEquals(List.of(), Seen.activities(app));
        bt.request("request.dm.set_value", "key", "state.bt.a2dp_state", "value", 1); // music plays
        assertNotNull(CarHost.awaitMcu(10000, 0x42, 0x13, 0x01));
    }
}
