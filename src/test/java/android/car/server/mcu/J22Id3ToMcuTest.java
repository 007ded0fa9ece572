/*
 * Checks that media playback state written to the data store reaches the MCU as 0x01 0x43 frames
 * only while data.factory.send_id3_to_mcu is 1. Keys are written through the client's set_value
 * request, and the frames the MCU receives are then awaited and compared byte by byte. The
 * recorded MCU frames are cleared before each stage, so the frame counts cover that stage alone.
 */
package android.car.server.mcu;

import static org.junit.Assert.*;

import android.car.server.main.GlobalValue;
import android.os.Bundle;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J22 ID3 to the MCU (McuId3Helper): media state set by players goes to the MCU while data.factory.send_id3_to_mcu is on. */
@RunWith(CarHostRunner.class)
public class J22Id3ToMcuTest {
    /**
     * The bundle's value is put by its runtime type: Bundle, then Integer, and anything else is
     * cast to String, so a value of another type throws ClassCastException.
     */
    private static void set(CarClient c, String key, Object value) throws Exception {
        Bundle b = CarClient.bundle("key", key);
        if (value instanceof Bundle) b.putBundle("value", (Bundle) value);
        else if (value instanceof Integer) b.putInt("value", (Integer) value);
        else b.putString("value", (String) value);
        c.car.requestSync("request.dm.set_value", 0, 0, null, b, 0);
    }

    /**
     * Each int is narrowed to its low 8 bits, so frame bytes can be written as ints up to 0xFF;
     * for example 0xE8 becomes -24.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void playerStateReachesTheMcuOnlyWhenEnabled() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        CarHost.run(1000); // the first-connected event, which replays the ID3 state, comes after isMcuInit
        CarClient c = new CarClient("j22", "none.");
        // Clearing after the replay means the count below covers only the writes made in this
        // test.
        CarHost.mcu.clear();

        set(c, "media.is_playing", 1); // flag off: not sent
        set(c, "data.factory.send_id3_to_mcu", 1);
        set(c, "media.index", CarClient.bundle("curr", 3, "total", 10));
        // music: playing, track 3 of 10, 00:00:00 of 00:00:00
        byte[] f = CarHost.awaitMcu(10000, 0x01, 0x43, 0x01, 0x01);
        // The music frame holds source 0x01, playing byte 0x01, track 3 of 10 in three bytes each,
        // and six zero time bytes.
        assertArrayEquals(bytes(0x01, 0x43, 0x01, 0x01, 0x01, 0, 0, 3, 0, 0, 10, 0, 0, 0, 0, 0, 0), f);
        // Exactly one 0x43 frame: is_playing was written while the flag was still off, so it
        // produced nothing.
        assertEquals(1, CarHost.mcu.received().stream().filter(x -> x[0] == 0x01 && x[1] == 0x43).count());

        CarHost.mcu.clear();
        set(c, "state.mp4.is_playing", "1"); // wrong type: ignored
        set(c, "state.mp4.time", CarClient.bundle("curr", 3725, "total", 7200));
        // mp4: paused, 0 of 0, 01:02:05 of 02:00:00
        f = CarHost.awaitMcu(10000, 0x01, 0x43, 0x02, 0x01);
        // The string "1" was ignored, so mp4 stays paused (0x02). The time is sent as hours,
        // minutes and seconds: 3725 s is 1, 2, 5 and 7200 s is 2, 0, 0.
        assertArrayEquals(bytes(0x01, 0x43, 0x02, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 1, 2, 5, 2, 0, 0), f);
        set(c, "state.mp4.device_type", 4);
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x43, 0x02, 0x02, 0x04, 0x00));

        CarHost.mcu.clear();
        set(c, "data.factory.send_id3_to_mcu", 0);
        set(c, "media.is_playing", 0);
        set(c, "media.device_type", 1);
        // Waiting a full second first means a count of zero is not just an early look.
        CarHost.run(1000);
        assertEquals(0, CarHost.mcu.received().stream().filter(x -> x[0] == 0x01 && x[1] == 0x43).count());
    }
}
