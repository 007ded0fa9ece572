/*
 * Checks that the apps the MCU reports at start are entered only after ACTION_BOOT_COMPLETED, and
 * only once. After MCU init and CAR_BOOT_COMPLETED, the test sends a protocol report and app
 * reports and confirms that nothing launches and car.boot_completed is unset. It then broadcasts
 * boot completion and checks the property, the current source, the two activities and a protocol
 * notification. A second boot broadcast must start nothing more.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Seen;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J24: boot sync: checkSystemState, the MCU's boot apps entered once boot completes, boot broadcasts, properties. */
@RunWith(CarHostRunner.class)
public class J24BootSyncTest {
    @Test
    public void bootSyncEntersTheMcuAppsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        // all beans created -> checkSystemState: the user is unlocked
        assertTrue(CarHost.runUntil(10000,
                () -> !Seen.broadcasts(app, "android.car.action.CAR_BOOT_COMPLETED").isEmpty()));
        CarHost.mcu.send(0x11, 0xA0, 0x00, 0x02, 0x00, 0x03); // the MCU speaks protocol 2.3
        CarHost.mcu.send(0x11, 0xA1, 0x00, 0x02, 0x00, 0x00); // an exit report: ignored
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x00, 0x00, 0x00); // the MCU is on radio
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x07, 0x00, 0x00); // and shows navigation
        // Polling the app_manager dump confirms the reports were handled before the test asserts
        // that nothing has started yet.
        assertTrue(CarHost.runUntil(10000, () -> Dump.car("app_manager").contains("mMcuEnterGps=true")));
        assertEquals(List.of(), Seen.activities(app)); // nothing before boot completes
        assertNotEquals(65536, dm.getInt("state.app.cur_source", -1));
        // The property is still empty because nothing has set it before boot completes.
        assertEquals("", SystemProperties.get("car.boot_completed"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CarHost.runUntil(10000,
                () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        assertEquals("1", SystemProperties.get("car.boot_completed"));
        assertEquals(65536, dm.getInt("state.app.cur_source", -1));
        // Radio comes first, then the GPS selector, in the same order the MCU reported its source
        // and then navigation.
        assertEquals(List.of("com.navimods.radio/.RadioActivity", "android.car.app.gps/.GpsSelector"),
                Seen.activities(app));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(CarHost.runUntil(10000, () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty()));
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("MCU protocol 2.3, ARM protocol 1.1",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // once only
        // The 1.5 s run gives a duplicate launch time to appear before the empty-list check.
        CarHost.run(1500);
        assertEquals(List.of(), Seen.activities(app));
    }
}
