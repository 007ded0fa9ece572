/*
 * Exercises the reboot dialog. A REQUEST_REBOOT broadcast with show_dialog opens RebootActivity.
 * Cancel only finishes it. Sure finishes it, sends one 01 1C frame carrying arm_state, and starts
 * the REBOOT action without confirmation.
 */
package android.car.server.activity;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.R;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import host.CarHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J35: the reboot screen: cancel only closes it; sure tells the MCU the ARM state and reboots. */
@RunWith(host.CarHostRunner.class)
public class J35RebootActivityTest {
    @Test
    public void sureNotifiesMcuAndReboots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        // Empties the queue of started activities so the next one read comes from the reboot
        // request.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) { }

        app.sendBroadcast(new Intent("android.car.action.REQUEST_REBOOT").putExtra("show_dialog", true).putExtra("arm_state", 2));
        Intent[] started = new Intent[1];
        assertTrue(CarHost.runUntil(10000, () -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        Intent screen = started[0];
        assertEquals(RebootActivity.class.getName(), screen.getComponent().getClassName());
        CarHost.mcu.clear();

        // Two separate instances are built from the same intent so each button is tried on a fresh
        // screen.
        RebootActivity cancelled = Robolectric.buildActivity(RebootActivity.class, screen).setup().get();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        RebootActivity sure = Robolectric.buildActivity(RebootActivity.class, screen).setup().get();
        sure.findViewById(R.id.btn_sure).performClick();
        assertTrue(sure.isFinishing());
        assertArrayEquals(new byte[] {0x01, 0x1C, 0x02}, CarHost.awaitMcu(10000, 0x01, 0x1C));
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> c[0] == 0x01 && c[1] == 0x1C).count());

        Intent[] reboot = new Intent[1];
        assertTrue(CarHost.runUntil(10000, () -> (reboot[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("android.intent.action.REBOOT", reboot[0].getAction());
        // The default true makes this fail unless the extra was set to false explicitly.
        assertFalse(reboot[0].getBooleanExtra(Intent.EXTRA_KEY_CONFIRM, true));
    }
}
