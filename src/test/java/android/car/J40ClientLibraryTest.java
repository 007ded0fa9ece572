package android.car;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.car.ui.SeekBar;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import examples.CarClientExample;
import host.CarClient;
import host.CarHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J40: the client library: examples/CarClientExample (CarBaseManager2, CarBaseCallback, ModeStateHelper, an android.car.ui control). */
@RunWith(host.CarHostRunner.class)
public class J40ClientLibraryTest {
    @Test
    public void exampleClientFollowsTheCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        CarClientExample example = new CarClientExample(app);
        assertEquals(example.car.getCurrentSource(), example.source);
        assertEquals(example.source, example.modes.getCurrSource());
        assertEquals(-7, example.car.getDataManager().getInt("state.no_such_key", -7));

        CarHost.mcu.send(0x01, 0x02, 0x01); // ACC on
        CarHost.mcu.send(0x01, 0x01, 0x01); // power on
        assertTrue(CarHost.runUntil(10000, () -> example.power() == 1 && info.isLcdOn()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CarHost.run(500);
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x0A, 0x00, 0x00); // the MCU is on the empty source
        assertTrue(CarHost.runUntil(10000, () -> example.source == 65539 && example.modes.getCurrSource() == 65539));
        assertEquals(65539, example.car.getCurrentSource());

        // a car key no handler takes reaches the client as on_car_key (action 3: a click)
        new CarClient("j40").request("request.main.send_car_key", "arg_int", 250, "arg_int1", KeyEvent.ACTION_UP);
        assertTrue(CarHost.runUntil(10000, () -> example.key == 250 && example.keyAction == 3));
        // a DVD key set with no value is skipped, and the next value is taken
        CarClient player = new CarClient("j40dvd");
        player.request("request.dm.set_value", "key", "state.video.disc_type");
        player.request("request.dm.set_value", "key", "state.video.disc_type", "value", 2);
        assertTrue(CarHost.runUntil(10000, () -> example.modes.getDvdState().discType == 2));
        example.close();

        // its screen: the vertical bar grows with D-pad up, and stops at its ends
        LinearLayout layout = CarClientExample.makeLayout(app);
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 400);
        SeekBar bar = (SeekBar) layout.getChildAt(1);
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(bar.getKeyProgressIncrement(), bar.getProgress());
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(0, bar.getProgress());
    }
}
