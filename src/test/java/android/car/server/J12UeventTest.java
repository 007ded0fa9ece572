package android.car.server;

import static org.junit.Assert.*;

import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.car.server.main.MainConfig;
import android.os.SystemProperties;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Kernel;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J12: kernel uevents to UeventManager's observers and SleepHelper's ACC observers. (Touch count,
 * audio tracks, the generic ACC-on wake and CAR_HALT_SYSTEM are the inputs of J18, J28 and J25's tests.)
 */
@RunWith(CarHostRunner.class)
public class J12UeventTest {
    static final String ACC = "DEVPATH=/devices/virtual/gpio-detection/car-acc";

    @Test
    public void ueventsTakeEffect() {
        DataManager dm = DataManager.getInstance();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertNotNull(CarHost.awaitMcu(10000, 0x21, 0x41, 0x00)); // data init over
        CarHost.mcu.clear();

        Kernel.uevent("ACTION=change", "CAR_HEADLIGHT_STATE=1");
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.headlight_state", -1) == 1));
        Kernel.uevent("ACTION=change", "CAR_HEADLIGHT_STATE=on"); // not a number: off
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.headlight_state", -1) == 0));

        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=1,1"); // two fields: dropped
        assertNull(CarHost.awaitMcu(500, 0x31, 0x14));
        assertEquals(0, GlobalValue.getMainInfo().getGpsSoundCount());

        SystemProperties.set("persist.car.audio_debug", "1"); // a debug switch: taken by DebugConfig
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_PROP_CHANGED=persist.car.audio_debug");
        SystemProperties.set("persist.car.heart_beat", "false");
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_PROP_CHANGED=persist.car.heart_beat");
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x04, 0x00));
        assertFalse(MainConfig.HEART_BEAT);
        assertTrue(DebugConfig.AUDIO_DEBUG);

        // ACC uevents while asleep with the ARM off: no state or a bad one is ignored; ACC on wakes the
        // head unit and restarts the MCU link
        Dump.car("test_cmd", "test_sleep");
        assertTrue(CarHost.runUntil(10000, () -> dm.getBoolean("state.main.sleep", false)));
        Kernel.uevent("ACTION=change", ACC, "SUBSYSTEM=gpio-detection", "GPIO_STATE=");
        Kernel.uevent("ACTION=change", "DEVPATH=/acc_detect", "acc_detect=on");
        CarHost.run(500);
        assertTrue(dm.getBoolean("state.main.sleep", false));
        CarHost.mcu.clear();
        Kernel.uevent("ACTION=change", "DEVPATH=/acc_detect", "acc_detect=1");
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x03)); // ArmOk again
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertFalse(dm.getBoolean("state.main.sleep", true));
    }
}
