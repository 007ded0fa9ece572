package android.car.server.radio;

import static org.junit.Assert.*;

import android.car.server.main.GlobalValue;
import android.os.Bundle;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J19 radio: FUN 30 (V1, then V2) -> data.radio.* / state.radio.* and callbacks; request.radio.* -> MCU frames; dumpsys radio. */
@RunWith(CarHostRunner.class)
public class J19RadioTest {
    private static boolean changed(CarClient c, String key, int value) {
        return c.await(10000, "callback.dm.data_changed",
                b -> key.equals(b.getString("key")) && b.getInt("value", -1) == value) != null;
    }

    @Test
    public void mcuRadioReportsAndClientRequests() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        CarClient c = new CarClient("j19", "data.radio.", "state.radio.", "callback.radio.");

        // V1 base info: band FM2, preset 2, 87.30 MHz, flags stereo on + local (booleans are kept as 1/0)
        CarHost.mcu.send(0x30, 0x03, 0x01, 0x02, 0x22, 0x1A, 0x00, 0x05);
        assertTrue(changed(c, "data.radio.composite_main_freq", 0x0001221A));
        assertTrue(changed(c, "state.radio.curr_select_pos", 2));
        assertTrue(changed(c, "data.radio.loc_on", 1));
        assertTrue(changed(c, "state.radio.st_signal", 0));
        // V1 requests go out as keys and the V1 frequency command
        c.request("request.radio.select_pos", "pos", 3);
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x04));
        c.request("request.radio.set_main_freq", "freq", 9000);
        assertNotNull(CarHost.awaitMcu(10000, 0x30, 0x0A, 0x23, 0x28));

        // V2 main frequency: an invalid band is dropped; a valid one with the save flag switches to V2
        CarHost.mcu.send(0x30, 0x12, 0x05, 0x22, 0x60, 0x00, 0x00);
        CarHost.mcu.send(0x30, 0x13, 0x02, 0x03, 0xE8, 0x00, 0x00);
        Bundle save = c.await(10000, "callback.radio.search_save_item", b -> true);
        assertEquals(2, save.getInt("band"));
        assertEquals(1000, save.getInt("freq"));
        assertTrue(changed(c, "data.radio.main_freq_2", 1000));
        assertTrue(changed(c, "data.radio.curr_band", 2));
        assertNull(c.await(0, "callback.dm.data_changed", b -> "data.radio.main_freq_5".equals(b.getString("key"))));
        // V2 RDS flags: AF on, TA on + TA signal
        CarHost.mcu.send(0x30, 0x14, 0x13);
        assertTrue(changed(c, "data.radio.ta_on", 1));
        assertTrue(changed(c, "state.radio.ta_signal", 1));

        // V2 requests go out as radio commands; band -1 means the current band
        CarHost.mcu.clear();
        c.request("request.radio.seek_next");
        assertNotNull(CarHost.awaitMcu(10000, 0x30, 0x43, 0x01));
        c.request("request.radio.st_on", "on", true);
        assertNotNull(CarHost.awaitMcu(10000, 0x30, 0x46, 0x00, 0x01));
        c.request("request.radio.set_main_freq", "band", -1, "freq", 1008);
        assertNotNull(CarHost.awaitMcu(10000, 0x30, 0x41, 0x02, 0x03, 0xF0));

        String dump = Dump.car("radio");
        assertTrue(dump, dump.contains("isV2Radio(): true"));
        assertTrue(dump, dump.contains("currBand=2"));
    }
}
