/*
 * Feeds the MCU's multi-touch frames to a service set up as an MTK8321 unit and checks the
 * MotionEvents it injects. A two-finger gesture has to come out as down, pointer-down, one move,
 * pointer-up and up, with MCU pointer ids and coordinates kept. A repeated move to the same spot
 * must add nothing, and a single finger with a nonzero id must still give plain DOWN and UP.
 */
package android.car.server.input;

import static org.junit.Assert.*;

import android.car.define.DeviceDefine;
import android.car.server.main.GlobalValue;
import android.car.server.utils.SystemHelper;
import android.os.SystemProperties;
import android.view.MotionEvent;
import host.CarHost;
import host.InjectedInput;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J18: on an MTK8321 unit, MCU multi-touch frames (FUN 13 84) -> multi-pointer MotionEvents (MultiTouchInject). */
@RunWith(host.CarHostRunner.class)
@Config(shadows = InjectedInput.class)
public class J18MultiTouchTest {
    @BeforeClass
    public static void device() {
        SystemProperties.set("car.hw_name", "mtk8321"); // the unit's hardware, before the service starts
    }

    @Test
    public void twoFingersBecomeOneGesture() throws Exception {
        // Confirms that the property set above was picked up before the rest depends on it.
        assertTrue(DeviceDefine.isDeviceMtk8321());
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        // Because the panel size sent in each frame equals the screen, the coordinates checked
        // below come back unscaled.
        int w = SystemHelper.getScreenWidth(), h = SystemHelper.getScreenHeight(); // MCU panel = screen size

        InjectedInput.events.clear();
        touch(w, h, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(w, h, MotionEvent.ACTION_DOWN, 3, 200, 150);
        touch(w, h, MotionEvent.ACTION_MOVE, 3, 210, 160);
        touch(w, h, MotionEvent.ACTION_MOVE, 3, 210, 160); // same place again: nothing
        touch(w, h, MotionEvent.ACTION_UP, 3, 210, 160);
        touch(w, h, MotionEvent.ACTION_UP, 0, 100, 100);
        assertTrue(CarHost.runUntil(10000, () -> InjectedInput.events.size() >= 5));
        // The pointer index sits above bit 8: POINTER_DOWN (5) | 1 << 8 is 0x105, meaning the
        // second pointer went down.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP};
        int[] pointers = {1, 2, 2, 2, 1};
        for (int i = 0; i < 5; i++) {
            MotionEvent e = (MotionEvent) InjectedInput.events.get(i);
            assertEquals("event " + i, actions[i], e.getAction());
            assertEquals(pointers[i], e.getPointerCount());
        }
        MotionEvent move = (MotionEvent) InjectedInput.events.get(2);
        // The MCU's id 3 is kept as the pointer id at index 1, the second finger, while index 0
        // keeps the first finger at (100, 100).
        assertEquals(3, move.getPointerId(1));
        assertEquals(210, (int) move.getX(1));
        assertEquals(160, (int) move.getY(1));
        assertEquals(100, (int) move.getX(0));
        // Exactly five events: the repeated move at (210, 160) added none.
        assertEquals(5, InjectedInput.events.size());

        InjectedInput.events.clear();
        touch(w, h, MotionEvent.ACTION_DOWN, 2, 300, 300); // a lone finger that the MCU numbers 2
        touch(w, h, MotionEvent.ACTION_UP, 2, 300, 300);
        assertTrue(CarHost.runUntil(10000, () -> InjectedInput.events.size() >= 2));
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) InjectedInput.events.get(0)).getAction());
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) InjectedInput.events.get(1)).getAction());
    }

    /** FUN 13 sub 84: type, pointer id, x, y, and the panel's size. */
    static void touch(int w, int h, int type, int id, int x, int y) {
        // Every value is sent as two bytes, high first: x = 300 becomes 0x01, 0x2C.
        CarHost.mcu.send(0x13, 0x84, type, id, x >> 8, x & 0xFF, y >> 8, y & 0xFF, w >> 8, w & 0xFF, h >> 8, h & 0xFF);
    }
}
