/*
 * Checks sleep and wake. ACC off from the MCU leads to a sleep frame, the ENTER_SLEEP broadcast,
 * state.main.sleep set and the UART closed. An ACC gpio uevent then reopens the UART and clears
 * the flag, and a halt uevent shows a dialog and later asks the MCU to restart. The clock is
 * advanced by hand inside the polling loops, so the delays pass without real waiting.
 */
package android.car.server.power;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.os.SystemProperties;
import host.CarHost;
import host.CarHostRunner;
import host.Kernel;
import host.Seen;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** J25: sleep and wake (SleepHelper) and the high-temperature power-off. */
@RunWith(CarHostRunner.class)
public class J25SleepTest {
    /**
     * This is the DEVPATH shared by both ACC gpio uevents below.
     */
    static final String ACC = "DEVPATH=/devices/virtual/gpio-detection/car-acc";

    @Test
    public void accOffSleepsAccOnWakes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        DataManager dm = DataManager.getInstance();
        SystemProperties.set("persist.car.sleep_step_0_delay", "0"); // the device's quick standby
        assertTrue(CarHost.powerOn());
        CarHost.mcu.clear();
        Kernel.uevent("ACTION=change", ACC, "SUBSYSTEM=gpio-detection", "GPIO_STATE=on"); // awake already: no re-init
        CarHost.run(500);
        // No 0x01 0x03 frame after the ACC-on uevent shows that the MCU link was not initialised
        // again.
        assertNull(Seen.mcuFrame(0x01, 0x03));

        CarHost.mcu.send(0x01, 0x02, 0x00); // ACC off
        // Each poll moves the clock 500 ms, so the 10 s delay passes after about 20 polls.
        assertTrue(CarHost.runUntil(10000, () -> { // time passes quickly: data.factory.power_off_delay is 10 s
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return Seen.mcuFrame(0x01, 0x0D) != null;
        }));
        // The third byte tells the two apart: 0x02 requests sleep.
        assertEquals(0x02, Seen.mcuFrame(0x01, 0x0D)[2]); // sleep, not power off
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "android.car.action.ENTER_SLEEP").isEmpty()
                && !info.isMcuInit())); // the UART is closed
        assertTrue(dm.getBoolean("state.main.sleep", false));
        // The OTG frame was sent before the sleep steps, so it is looked up among frames already
        // seen rather than awaited.
        assertNotNull(Seen.mcuFrame(0x11, 0x45, 0x01, 0x00)); // USB OTG to host first

        CarHost.mcu.clear();
        Kernel.uevent("ACTION=change", ACC, "SUBSYSTEM=gpio-detection", "GPIO_STATE=on");
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x03)); // UART open again: ArmOk
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        assertFalse(dm.getBoolean("state.main.sleep", true));
        // EXIT_SLEEP is awaited only after the clock has moved 5 s past the wake.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "android.car.action.EXIT_SLEEP").isEmpty()));

        Kernel.uevent("ACTION=change", "CAR_HALT_SYSTEM=1");
        assertTrue(CarHost.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertTrue(CarHost.runUntil(10000, () -> { // the restart is asked for 5 s after the dialog shows
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            // The third byte, 20, is the restart delay in minutes.
            return Seen.mcuFrame(0x01, 0x1B, 20) != null; // restart in 20 minutes
        }));
    }
}
