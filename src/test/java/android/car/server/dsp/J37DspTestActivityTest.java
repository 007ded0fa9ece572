/*
 * Drives the DSP test screen and checks the exact I2C writes each of its controls produces. The
 * test waits for the MCU, sets the audio IC type through a data-manager request, waits for the DSP
 * proxy's implementation, and only then opens the activity. I2cBus replaces the I2C native calls
 * and records every write as "AAAA=VV" text in one shared list. assertWrites and take read and
 * empty that list, so each check sees only the writes made since the one before.
 */
package android.car.server.dsp;

import static org.junit.Assert.*;

import android.car.lib.libi2c.I2CJni;
import android.car.server.CarServiceMain;
import android.car.server.R;
import android.car.server.dsp.bu32107.activity.DspTestActivity;
import android.car.server.main.GlobalValue;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import host.CarClient;
import host.CarHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J37: the DSP test screen's buttons and seek bars write their BU32107 registers over I2C; Beep beeps. */
@RunWith(host.CarHostRunner.class)
@Config(shadows = J37DspTestActivityTest.I2cBus.class)
public class J37DspTestActivityTest {
    /**
     * Assigned once the activity is built; click and text look up views in it, so they work only
     * after that.
     */
    DspTestActivity screen;

    @Test
    public void buttonsAndSeekBarsWriteRegisters() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        // The test then waits up to ten seconds for the DSP proxy's implementation to appear.
        new CarClient("j37").request("request.dm.set_value", "key", "data.factory.audio.audio_ic_type", "value", 1);
        assertTrue(CarHost.runUntil(10000, () -> CarServiceMain.Companion.getDspProxy().getMImpl() != null));
        CarHost.run(1000); // the DSP's own init writes
        screen = Robolectric.buildActivity(DspTestActivity.class).setup().get();
        // Drops the writes from the DSP's init and from activity setup, so the first assertWrites
        // starts from an empty list.
        I2cBus.take();

        click(R.id.dsp_test_btn_main_volume_add); // progress 1 = -95 dB: 0xFE to the five attenuators
        assertWrites(0x0900, 0xFE, 0x0901, 0xFE, 0x0902, 0xFE, 0x0903, 0xFE, 0x0904, 0xFE);
        assertEquals("-95dB", text(R.id.dsp_test_seekbar_value_text));
        click(R.id.dsp_test_btn_dmix_volume_add); // progress 1 = -69 dB
        assertWrites(0x010A, 0xE5);
        click(R.id.dsp_test_btn_input_gain_add);
        assertWrites(0x0101, 0x01);
        assertEquals("1dB", text(R.id.dsp_test_seekbar_input_gain_value_text));
        click(R.id.dsp_test_btn_input_gain_sub);
        click(R.id.dsp_test_btn_input_gain_sub); // already 0: stays 0
        // The second press at zero still writes 0x00, so two identical writes are expected rather
        // than one.
        assertWrites(0x0101, 0x00, 0x0101, 0x00);
        assertEquals("0dB", text(R.id.dsp_test_seekbar_input_gain_value_text));

        SeekBar volume = screen.findViewById(R.id.dsp_test_seekbar_volume); // a user's key on the bar
        assertTrue(volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // The expected register comes from the bar's real progress, not a fixed step: for progress
        // 2, db is -94 and 64 + 188 = 252, sent as 0xFC to all five attenuators.
        int db = volume.getProgress() - 96;
        byte reg = (byte) (64 - db * 2);
        assertWrites(0x0900, reg, 0x0901, reg, 0x0902, reg, 0x0903, reg, 0x0904, reg);
        assertEquals(db + "dB", text(R.id.dsp_test_seekbar_value_text));

        click(R.id.dsp_test_btn_beep); // the DSP's beep: trigger on, then off
        // Polls the list without taking it; containsAll ignores order and any other writes, so
        // only the presence of both beep writes is checked.
        assertTrue(CarHost.runUntil(10000, () -> I2cBus.writes().containsAll(List.of("0803=05", "0803=04"))));
    }

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for exactly these register writes ([addr hi][addr lo][value] each) since the last check. */
    static void assertWrites(int... addrValue) {
        List<String> want = new ArrayList<>();
        for (int i = 0; i < addrValue.length; i += 2) {
            // The & 0xFF undoes sign extension: a byte reg of 0xFE arrives as the int -2 and is
            // formatted as "FE".
            want.add(String.format("%04X=%02X", addrValue[i], addrValue[i + 1] & 0xFF));
        }
        CarHost.runUntil(10000, () -> I2cBus.writes().size() >= want.size());
        // The extra 200 ms lets any surplus write arrive, so that the equality below fails when
        // there are too many writes, not only too few.
        CarHost.run(200);
        assertEquals(want, I2cBus.take());
    }

    /** The I2C bus of the head unit: the DSP chip takes every write. */
    @Implements(value = I2CJni.class, isInAndroidSdk = false)
    public static class I2cBus {
        static final List<String> sWrites = new ArrayList<>();

        @Implementation
        protected static int native_open(int port, int flags) {
            // Any port and flags get the same descriptor back, and writeData never checks it.
            return 7;
        }

        @Implementation
        protected static int native_writeData(int fd, int immediate, byte[] buf) {
            // Writes can come from the service's threads while the test reads, so every access to
            // sWrites locks on the list itself.
            synchronized (sWrites) {
                // The first two bytes are the register address, high byte first; each byte after
                // that is appended as two hex digits, so the buffer must hold at least two bytes.
                StringBuilder s = new StringBuilder(String.format("%02X%02X=", buf[0], buf[1]));
                for (int i = 2; i < buf.length; i++) s.append(String.format("%02X", buf[i]));
                sWrites.add(s.toString());
            }
            // Reports the whole buffer as written.
            return buf.length;
        }

        static List<String> writes() {
            synchronized (sWrites) {
                // A copy, so callers can iterate it while new writes keep arriving.
                return new ArrayList<>(sWrites);
            }
        }

        static List<String> take() {
            synchronized (sWrites) {
                // The copy and the clear happen under one lock, so no write can land between them
                // and be lost.
                List<String> r = new ArrayList<>(sWrites);
                sWrites.clear();
                return r;
            }
        }
    }
}
