/*
 * Sends factory, canbus, debug and DSP EQ requests through the "car" binder and then waits for
 * each frame the MCU should receive. It starts only after MCU init and the data init frame, and
 * clears the received frames so those startup frames cannot match. The last checks show that the
 * out-of-range EQ request sent no frame, and that DataManager holds the updated 12-band EQ array.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.os.Bundle;
import android.os.ServiceManager;
import host.CarHost;
import host.CarHostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J09: request.factory.*, request.canbus.*, request.debug.* and request.set.audio.dsp_eq_value through
 * the "car" binder (request.debug.show_debug_tool: J38).
 */
@RunWith(CarHostRunner.class)
public class J09OtherRequestTest {
    @Test
    public void otherRequestsTakeEffect() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertNotNull(CarHost.awaitMcu(10000, 0x21, 0x41, 0x00)); // data init over
        CarHost.mcu.clear();
        ICarService car = ICarService.Stub.asInterface(ServiceManager.getService("car"));

        // An unknown factory request returns 0.
        assertEquals(0, car.requestSync("request.factory.no_such_request", 0, 0, null, null, 0));
        car.requestSync("request.factory.apply_factory_setting", 0, 0, null, null, 0);
        car.requestSync("request.factory.clear_total_run_time", 0, 0, null, null, 0);
        car.requestSync("request.canbus.notify_arm_func_type", 0, 0, null, bytes(0x01, 0x02), 0);
        // common_cmd takes a command name in "cmd" as well as the bytes.
        Bundle common = bytes(0x03);
        common.putString("cmd", "notify_arm_func_type");
        car.requestSync("request.canbus.common_cmd", 0, 0, null, common, 0);
        car.requestSync("request.debug.otg_mode_device", 0, 0, null, null, 0);
        car.requestSync("request.debug.mcu_reset_arm", 0, 0, null, null, 0);
        car.requestSync("request.set.audio.dsp_eq_value", 0, 0, null, eq(2, 5), 0);
        car.requestSync("request.set.audio.dsp_eq_value", 0, 0, null, eq(12, 7), 0); // past the 12 bands: dropped

        assertNotNull(CarHost.awaitMcu(10000, 0x50, 0x01, 0x01));
        assertNotNull(CarHost.awaitMcu(10000, 0x50, 0x01, 0x00));
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x1A, 0x00, 0x00, 0x00));
        assertNotNull(CarHost.awaitMcu(10000, 0x63, 0x01, 0x02));
        assertNotNull(CarHost.awaitMcu(10000, 0x63, 0x03));
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0x45, 0x01, 0x01));
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0x46, 0x00, 0x00, 0x00));
        // The EQ frame carries the index and value from eq(2, 5): 0x49 0x51 0x02 0x05.
        assertArrayEquals(new byte[] {0x49, 0x51, 0x02, 0x05}, CarHost.awaitMcu(10000, 0x49, 0x51));
        CarHost.run(200);
        // After 200 more of run time there is still only one EQ frame, so index 12 produced none.
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> c[0] == 0x49 && c[1] == 0x51).count());
        // In the stored array, band 2 now holds 5 and the other 11 bands hold 8.
        assertArrayEquals(new byte[] {8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                DataManager.getInstance().getByteArray("data.set.audio.dsp_eq_value"));
    }

    static Bundle eq(int index, int value) {
        Bundle b = new Bundle();
        b.putInt("index", index);
        b.putInt("value", value);
        return b;
    }

    /**
     * Same packing as J08's bytes helper: each int is cut to its low 8 bits.
     */
    static Bundle bytes(int... v) {
        Bundle b = new Bundle();
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        b.putByteArray("arg_byte_array", r);
        return b;
    }
}
