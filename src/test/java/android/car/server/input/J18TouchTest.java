/*
 * Checks how MCU touch frames become injected touchscreen MotionEvents, and how the
 * CarDisableTouch overlay window blocks or intercepts touch. The overlay is shown while ACC is
 * off, while an intercept flag is set, and while the screen is off; overlay() finds it through the
 * shadow window manager's views. Intercepted touches go to clients as intercept_touch_event
 * callbacks, filtered by the flag's mask. A kernel uevent that reports five fingers, held past the
 * long multi-touch timeout, must start the calibration service through its intent action.
 */
package android.car.server.input;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.CarServiceMain;
import android.car.server.main.GlobalValue;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import host.CarClient;
import host.CarHost;
import host.InjectedInput;
import host.Kernel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J18: MCU touch (FUN 0B) -> injected MotionEvents; the touch-block overlay and intercept; touch calibration start. */
@RunWith(host.CarHostRunner.class)
@Config(shadows = InjectedInput.class)
public class J18TouchTest {
    @Test
    public void touchFramesOverlayInterceptAndCalibration() throws Exception {
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        Application app = RuntimeEnvironment.getApplication();
        // The overlay is there before any power frames have been sent.
        assertTrue("ACC off: touch blocked", CarHost.runUntil(10000, () -> overlay(app) != null));
        CarHost.mcu.send(0x01, 0x02, 0x01);
        CarHost.mcu.send(0x01, 0x01, 0x01);
        // After the two power frames the screen has to be on and the overlay gone before touch
        // frames are injected.
        assertTrue(CarHost.runUntil(10000, () -> info.isLcdOn() && overlay(app) == null));

        InjectedInput.events.clear();
        // Each frame holds the type, then x and y as high and low bytes: 0x01, 0x2C is 300 and
        // 0x00, 0xC8 is 200.
        CarHost.mcu.send(0x0B, 0x00, 0x01, 0x2C, 0x00, 0xC8); // down at (300, 200)
        CarHost.mcu.send(0x0B, 0x02, 0x01, 0x2E, 0x00, 0xCA); // move to (302, 202)
        CarHost.mcu.send(0x0B, 0x07, 0x01, 0x2E, 0x00, 0xCA); // no such touch type: nothing
        CarHost.mcu.send(0x0B, 0x01, 0x01, 0x2E, 0x00, 0xCA); // up
        assertTrue(CarHost.runUntil(10000, () -> InjectedInput.events.size() >= 3));
        // Checked after the wait, so any event from the type-7 frame would show up as a fourth
        // event.
        assertEquals(3, InjectedInput.events.size());
        int[][] expected = {{MotionEvent.ACTION_DOWN, 300, 200}, {MotionEvent.ACTION_MOVE, 302, 202},
                {MotionEvent.ACTION_UP, 302, 202}};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = (MotionEvent) InjectedInput.events.get(i);
            assertEquals(expected[i][0], e.getAction());
            assertEquals(expected[i][1], (int) e.getX());
            assertEquals(expected[i][2], (int) e.getY());
            // The injected events must look like they come from the touchscreen.
            assertEquals(InputDevice.SOURCE_TOUCHSCREEN, e.getSource());
        }

        // intercept: the overlay takes every touch and reports DOWN and UP (mask 0x3) to clients
        CarClient client = new CarClient("j18", "callback.main.intercept_touch_event");
        CarServiceMain.getCarInputManager().setNeedInterceptTouchFlag(0x03);
        assertTrue(CarHost.runUntil(10000, () -> overlay(app) != null));
        touch(overlay(app), MotionEvent.ACTION_DOWN, 10, 20);
        touch(overlay(app), MotionEvent.ACTION_MOVE, 11, 21);
        touch(overlay(app), MotionEvent.ACTION_UP, 12, 22);
        assertNotNull(client.await(10000, "callback.main.intercept_touch_event",
                b -> b.getInt("action") == MotionEvent.ACTION_UP && b.getInt("x") == 12 && b.getInt("y") == 22));
        // Only DOWN and UP are reported under mask 0x3, so the MOVE adds no callback.
        assertEquals(2, client.actions().size());
        // Clearing the flag must remove the overlay again.
        CarServiceMain.getCarInputManager().setNeedInterceptTouchFlag(0);
        assertTrue(CarHost.runUntil(10000, () -> overlay(app) == null));

        // screen off: the overlay blocks touch, and a tap on it turns the screen back on
        CarHost.mcu.send(0x04, 0x05, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> !info.isLcdOn() && overlay(app) != null));
        touch(overlay(app), MotionEvent.ACTION_DOWN, 50, 50);
        touch(overlay(app), MotionEvent.ACTION_UP, 50, 50);
        assertTrue(CarHost.runUntil(10000, () -> info.isLcdOn() && overlay(app) == null));

        // four or more fingers held for LONG_MULTI_TOUCH_TIMEOUT start the touch calibration
        ComponentName calibration = new ComponentName("android.car.app.factorysetting", ".touch_study.CalibrationService");
        // The service and an intent filter for the calibration action are registered so the
        // implicit start can resolve to this component.
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(calibration);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(calibration,
                new IntentFilter("android.car.action.TOUCH_CALIBRATION"));
        // Empties the started-services queue so the next one read is the calibration start.
        while (Shadows.shadowOf(app).getNextStartedService() != null) { }
        Kernel.uevent("CAR_MT_TOUCH_COUNT=5");
        // Gives the service time to handle the uevent before the clock is moved.
        CarHost.run(500);
        // 6000 ms is expected to exceed the long multi-touch timeout.
        SystemClock.sleep(6000); // the device's clock moves on: the fingers stay
        // A one-element array, so the lambda can hand out the intent it found.
        Intent[] started = new Intent[1];
        assertTrue(CarHost.runUntil(10000, () -> (started[0] = Shadows.shadowOf(app).getNextStartedService()) != null));
        assertEquals(calibration, started[0].getComponent());
        assertEquals("android.car.action.TOUCH_CALIBRATION", started[0].getAction());
    }

    /** The touch-block overlay ("CarDisableTouch" window), or null when it is not shown. */
    static View overlay(Application app) {
        // Windows added through the window manager are held by its shadow, and the overlay is
        // picked out by its title.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if ("CarDisableTouch".contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) return v;
        }
        return null;
    }

    static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the event is dispatched to the view directly,
        // without going through injection.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is handed back to the pool once dispatched.
        e.recycle();
    }
}
