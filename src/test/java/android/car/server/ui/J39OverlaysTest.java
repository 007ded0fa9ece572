/*
 * Checks three overlay windows through the views held by the shadow window manager. A 0x34 0x0F
 * 0x00 MCU frame shows a toast, power off shows a touch-blocking overlay, and waking from a test
 * sleep shows a boot logo. Each overlay is awaited until it shows and again until it goes, so the
 * timers that hide them are covered too. view finds a window by predicate, and touch builds
 * multi-pointer events for the block.
 */
package android.car.server.ui;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.R;
import android.car.server.data.DataManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import host.CarClient;
import host.CarHost;
import host.Dump;
import host.Kernel;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J39: overlays: GlobalToast's "no device" toast, the touch-block overlay (TouchFloat), the boot logo on wake. */
@RunWith(host.CarHostRunner.class)
public class J39OverlaysTest {
    /**
     * The toast is the window that holds a car_info_text view.
     */
    static final Predicate<View> TOAST = v -> v.findViewById(R.id.car_info_text) != null;
    /**
     * The cast assumes every window's layout params are WindowManager.LayoutParams; other params
     * would throw inside view().
     */
    static final Predicate<View> TOUCH_BLOCK = v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == 2049;
    static final Predicate<View> BOOT_LOGO = v -> v.findViewById(R.id.image_boot_logo) != null;

    @Test
    public void overlaysShowAndGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.powerOn());
        // After power on, no touch-block window may be left.
        assertTrue(CarHost.runUntil(10000, () -> view(TOUCH_BLOCK) == null));

        // the MCU has no USB disk: "USB no device" for 3 s
        CarHost.mcu.send(0x34, 0x0F, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> view(TOAST) != null));
        TextView toast = view(TOAST).findViewById(R.id.car_info_text);
        // The text joins app_name_usb and no_device with one space.
        assertEquals(app.getString(R.string.app_name_usb) + " " + app.getString(R.string.no_device), toast.getText().toString());
        assertTrue(CarHost.runUntil(10000, () -> view(TOAST) == null));

        // power off blocks touch; two fingers on the block show why after 2 s; power on lifts it
        CarHost.mcu.send(0x01, 0x01, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> view(TOUCH_BLOCK) != null));
        View block = view(TOUCH_BLOCK);
        // The block's first child is the text that explains why touch is blocked.
        TextView why = (TextView) ((ViewGroup) block).getChildAt(0);
        assertTrue(block.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1)));
        // The second finger joins with a two-pointer move, and each event must be consumed.
        assertTrue(block.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2)));
        assertTrue(CarHost.runUntil(10000, () -> why.getVisibility() == View.VISIBLE));
        // Only the start is checked, since more state follows in the text.
        assertTrue(why.getText().toString(), why.getText().toString().startsWith("ACC_STATE=true, POWER_STATE=false"));
        assertTrue(block.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1)));
        // Lifting a finger hides the explanation again.
        assertTrue(CarHost.runUntil(10000, () -> why.getVisibility() == View.INVISIBLE));
        CarHost.mcu.send(0x01, 0x01, 0x01);
        assertTrue(CarHost.runUntil(10000, () -> view(TOUCH_BLOCK) == null));

        // waking from sleep shows the boot logo (none on this device: a clear image) for the set time
        CarClient client = new CarClient("j39");
        client.request("request.dm.set_value", "key", "data.factory.exit_sleep_show_boot_logo", "value", 1);
        client.request("request.dm.set_value", "key", "data.factory.exit_sleep_show_boot_logo_time", "value", 1000);
        // The test_sleep dump command starts the sleep that the ACC uevent later ends.
        Dump.car("test_cmd", "test_sleep");
        assertTrue(CarHost.runUntil(10000, () -> DataManager.getInstance().getBoolean("state.main.sleep", false)));
        // No logo may show while the unit is still asleep.
        assertNull(view(BOOT_LOGO));
        Kernel.uevent("ACTION=change", "DEVPATH=/devices/virtual/gpio-detection/car-acc", "SUBSYSTEM=gpio-detection", "GPIO_STATE=on");
        assertTrue(CarHost.runUntil(10000, () -> view(BOOT_LOGO) != null));
        ImageView logo = view(BOOT_LOGO).findViewById(R.id.image_boot_logo);
        // With no boot logo on this device, the image is a transparent ColorDrawable.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) logo.getDrawable()).getColor());
        // The logo goes after the 1000 ms set above.
        assertTrue(CarHost.runUntil(10000, () -> view(BOOT_LOGO) == null));
    }

    /**
     * Pointer i gets id i at x = 100 + 50·i and y = 100, so two fingers sit at (100,100) and
     * (150,100). The action is used as given, with no pointer index, and down time and event time
     * are 0.
     */
    static MotionEvent touch(int action, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns the first added window view that matches, or null when none does, which is what the
     * polling checks for.
     */
    static View view(Predicate<View> which) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews()) {
            if (which.test(v)) return v;
        }
        return null;
    }
}
