/*
 * Switches the current app source in two ways: by request.app.enter_app and exit_app, and by MCU
 * frames reporting a source change or back-car state. It checks the frames sent to the MCU, the
 * callback.main.on_* actions, the state.app.* values in DataManager, and the activities started.
 * The test first waits for MCU init and for the CAR_APP_INIT_COMPLETED broadcast after boot,
 * because by the inline comment MCU changes only apply at once after the boot sync.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Seen;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J07: app switching through request.app.* and MCU app changes (AppManager/AppStack). */
@RunWith(CarHostRunner.class)
public class J07AppSwitchTest {
    @Test
    public void enterExitAndMcuChangesSwitchTheSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        // The "callback.main.on_" prefix covers on_source_changed, on_enter_app and on_exit_app.
        CarClient client = new CarClient("j07", "callback.main.on_");
        DataManager dm = DataManager.getInstance();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // boot sync: MCU changes apply at once
        // Polls up to 10000 for the init-completed broadcast before sending any request.
        assertTrue(CarHost.runUntil(10000,
                () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        Seen.activities(app);
        CarHost.mcu.clear();

        client.request("request.app.enter_app", "app_id", 0x7777); // unknown app: nothing happens
        // Entering app 65536 from no source reports app_from 0, sets state.app.cur_source, and
        // starts the radio activity.
        client.request("request.app.enter_app", "app_id", 65536, "reason", "user");
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x00)); // MCU asked to enter radio
        assertNotNull(client.await(10000, "callback.main.on_source_changed",
                b -> b.getInt("app_to") == 65536 && b.getInt("app_from") == 0));
        assertEquals(65536, dm.getInt("state.app.cur_source", -1));
        assertEquals(List.of("com.navimods.radio/.RadioActivity"), Seen.activities(app));

        client.request("request.app.exit_app", "app_id", 65536);
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x00, 0x00)); // MCU asked to leave radio
        // The service turns this MCU frame into a move from 65536 to 65539 and records 65539 as
        // the current source.
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x0A, 0x00, 0x00); // MCU: now on the empty source
        assertNotNull(client.await(10000, "callback.main.on_source_changed",
                b -> b.getInt("app_to") == 65539 && b.getInt("app_from") == 65536));
        assertEquals(65539, dm.getInt("state.app.cur_source", -1));

        CarHost.mcu.send(0x38, 0x01, 0x01); // MCU: back car
        // Back car enters and exits as app 524298, sets and clears state.app.in_backcar, and
        // leaves cur_source at 65539.
        assertNotNull(client.await(10000, "callback.main.on_enter_app", b -> b.getInt("arg_int") == 524298));
        assertTrue(dm.getBoolean("state.app.in_backcar", false));
        assertTrue(GlobalValue.getMainInfo().isInBackCar());
        CarHost.mcu.send(0x38, 0x01, 0x00);
        assertNotNull(client.await(10000, "callback.main.on_exit_app", b -> b.getInt("arg_int") == 524298));
        assertFalse(dm.getBoolean("state.app.in_backcar", true));
        assertEquals(List.of("android.car.app.video/.ModeBackCar"), Seen.activities(app));
        assertEquals(65539, dm.getInt("state.app.cur_source", -1));
    }
}
