/*
 * Checks that a test command reaches the MCU link or the data store by each of its three routes:
 * dumpsys test_cmd arguments, the car.test_cmd property, and the TEST_CMD broadcast.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.os.SystemProperties;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Kernel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * J13: test commands through `dumpsys car test_cmd`, `setprop car.test_cmd` (the property service's
 * car_uevent CAR_PROP_CHANGED tells the service) and the TEST_CMD broadcast.
 */
@RunWith(CarHostRunner.class)
public class J13TestCmdTest {
    @Test
    public void testCommandsReachTheMcuAndTheService() {
        DataManager dm = DataManager.getInstance();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        CarHost.mcu.clear();

        // With no arguments, test_cmd prints its usage, which lists send_mcu_cmd and its byte
        // arguments.
        assertTrue(Dump.car("test_cmd").contains("send_mcu_cmd <cmd : byte_array>"));
        // An unknown command prints nothing.
        assertEquals("", Dump.car("test_cmd", "no_such_cmd", "01"));
        Dump.car("test_cmd", "send_mcu_cmd", "03", "32");
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x32));
        Dump.car("test_cmd", "mcu_cmd", "4F", "12", "32", "2E", "30"); // as if the MCU reported version 2.0
        // The injected bytes are handled as if the MCU had sent them, so the reported version
        // lands in info.set.mcu_version.
        assertTrue(CarHost.runUntil(10000, () -> "2.0".equals(dm.getString("info.set.mcu_version", null))));

        // Setting the property alone does nothing; the uevent on the next line makes the service
        // read it.
        SystemProperties.set("car.test_cmd", "esp_cmd 25");
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_PROP_CHANGED=car.test_cmd");
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("canbus.steering_value", 0) == 25));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.car.action.TEST_CMD")
                .putExtra("arg_string", "mcu_rawcmd AA 07 00 4F 12 33 2E 31 00 55"));
        assertTrue(CarHost.runUntil(10000, () -> "3.1".equals(dm.getString("info.set.mcu_version", null))));
    }
}
