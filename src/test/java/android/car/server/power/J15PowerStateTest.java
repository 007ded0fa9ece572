package android.car.server.power;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import host.CarHost;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J15: MCU power/ACC, flag and headlight frames -> CarPowerManager (state, LCD, ARM off, night mode). */
@RunWith(host.CarHostRunner.class)
@Config(shadows = host.StickyAsUser.class)
public class J15PowerStateTest {
    @Test
    public void powerAccLcdNightModeAndArmOff() throws Exception {
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        List<Integer> accBroadcasts = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                accBroadcasts.add(i.getIntExtra("arg_int", -1));
            }
        }, new IntentFilter("android.car.action.ACC_STATE"));
        DataManager.getInstance().setInt("data.factory.power_off_delay", 2, 0, "factory");

        CarHost.mcu.send(0x01, 0x02, 0x01); // ACC on
        CarHost.mcu.send(0x01, 0x01, 0x01); // power on
        assertTrue(CarHost.runUntil(10000, () -> info.isPowerOn() && info.isLcdOn()));
        assertTrue(info.isAccOn());
        assertEquals("1", SystemProperties.get("car.acc_state"));
        assertEquals("1", SystemProperties.get("car.power_state"));
        assertNotNull(CarHost.awaitMcu(10000, 0x04, 0x05, 0x01)); // the MCU is told the TFT is on
        assertEquals(List.of(1), accBroadcasts);

        CarHost.mcu.send(0x04, 0x05, 0x02); // neither on nor off: the screen flag stays
        CarHost.mcu.send(0x0D, 0x01); // headlight on: night mode follows (control mode 1)
        assertTrue(CarHost.runUntil(10000, () -> Settings.System.getInt(cr, "screen_brightness_night_mode_on", 0) == 1));
        assertTrue(info.isLcdOn());
        CarHost.mcu.send(0x04, 0x05, 0x00); // user turns the screen off
        assertTrue(CarHost.runUntil(10000, () -> !info.isLcdOn()));
        CarHost.mcu.send(0x0D, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> Settings.System.getInt(cr, "screen_brightness_night_mode_on", 1) == 0));
        CarHost.mcu.send(0x04, 0x05, 0x01);
        assertTrue(CarHost.runUntil(10000, info::isLcdOn));
        CarHost.mcu.send(0x03, 0x96); // brightness key steps the brightness
        assertTrue(CarHost.runUntil(10000, () -> Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0) > 0));

        CarHost.mcu.clear();
        CarHost.mcu.send(0x01, 0x02, 0x00); // ACC drops and is back before the delay: the ARM stays on
        CarHost.mcu.send(0x01, 0x02, 0x01);
        assertTrue(CarHost.runUntil(10000, () -> accBroadcasts.size() == 3));
        SystemClock.sleep(3000); // the device's clock passes the delay
        assertNull(CarHost.awaitMcu(1000, 0x01, 0x0D));

        CarHost.mcu.send(0x01, 0x02, 0x00); // ACC off: power off too, ARM off after 2 s
        assertTrue(CarHost.runUntil(10000, () -> "0".equals(SystemProperties.get("car.acc_state"))));
        assertFalse(info.isAccOn());
        assertFalse(info.isPowerOn());
        assertEquals("0", SystemProperties.get("car.power_state"));
        assertNull(CarHost.awaitMcu(0, 0x01, 0x0D));
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x0D, 0x02)); // ARM sleep
        assertNotNull(CarHost.awaitMcu(0, 0x01, 0x04, 0x00)); // heartbeat stopped
        assertFalse(info.isLcdOn());
        assertTrue(CarHost.runUntil(10000, info::isArmOff));
        assertEquals(List.of(1, 0, 1, 0), accBroadcasts);
    }
}
