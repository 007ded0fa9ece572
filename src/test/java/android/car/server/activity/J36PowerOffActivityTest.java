/*
 * Runs both power-off modes. In mode 0 a power-off frame starts no PowerOffActivity. After
 * PROP_POWER_OFF_MODE is set to 1 and announced by a CAR_PROP_CHANGED uevent, power-off starts the
 * screen. The screen shows the power-off message and ignores Back, resuming it makes it the
 * resumed app, and a power-on frame finishes it.
 */
package android.car.server.activity;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.define.PropDefine;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.TextView;
import host.CarHost;
import host.Dump;
import host.Kernel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** J36: in timed power-off mode, power off opens the power-off screen (app 2, keeps Back) and power on closes it. */
@RunWith(host.CarHostRunner.class)
public class J36PowerOffActivityTest {
    /**
     * The component uses the package android.car.server with PowerOffActivity's class name, as the
     * started intent must carry.
     */
    static final ComponentName SCREEN = new ComponentName("android.car.server", PowerOffActivity.class.getName());

    @Test
    public void powerOffScreenOpensAsApp2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.powerOn());
        // Boot completion is broadcast before any power frame is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // MCU power-off mode (0): the screen is blanked, no power-off screen
        CarHost.mcu.send(0x01, 0x01, 0x00); // power off
        assertTrue(CarHost.runUntil(10000, () -> !info.isPowerOn()));
        // The extra 500 ms lets a late start show up before the loop drains every started
        // activity.
        CarHost.run(500);
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(SCREEN, i.getComponent());
        }
        // timed power-off mode (1): power-off opens the screen, power-on closes it
        SystemProperties.set(PropDefine.PROP_POWER_OFF_MODE, "1");
        // The property is read only when this uevent arrives. The next line waits until MainConfig
        // reflects mode 1.
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_PROP_CHANGED=" + PropDefine.PROP_POWER_OFF_MODE);
        assertTrue(CarHost.runUntil(10000, MainConfig::isPowerOffModeTime));
        // Power must be on again before the second power-off frame.
        assertTrue(CarHost.powerOn());
        CarHost.mcu.send(0x01, 0x01, 0x00); // power off
        Intent[] started = new Intent[1];
        assertTrue(CarHost.runUntil(10000, () -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null
                && SCREEN.equals(started[0].getComponent())));
        assertEquals(1, CarHost.activityStarting(SCREEN));
        assertEquals(0, CarHost.activityStarting(new ComponentName("com.navimods.radio", "com.navimods.radio.RadioActivity")));

        ActivityController<PowerOffActivity> screen = Robolectric.buildActivity(PowerOffActivity.class, started[0]).setup();
        android.view.ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The message TextView is the first child of the layout root placed inside the content
        // frame.
        TextView text = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(android.car.server.R.string.power_off_message), text.getText().toString());
        screen.get().onBackPressed();
        // Back is ignored, so the screen stays open.
        assertFalse(screen.get().isFinishing());

        CarHost.activityResumed(SCREEN.getPackageName(), SCREEN.getClassName(), 1000, 3);
        // The trailing newline makes the match exact, not a prefix of a longer app name.
        assertTrue(CarHost.runUntil(10000, () -> Dump.car("app_manager").contains("mResumedAppId=" + android.car.app.AppDefine.getAppName(android.car.app.AppDefine.APP_ID_PowerOff) + "\n")));

        CarHost.mcu.send(0x01, 0x01, 0x01); // power on
        // Only the power-on frame closes the screen, since Back did not.
        assertTrue(CarHost.runUntil(10000, () -> screen.get().isFinishing()));
    }
}
