package android.car.server.dsp;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.lib.libi2c.I2CJni;
import android.content.Intent;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Kernel;
import host.Seen;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J29 DSP BU32107: audio_ic_type 1 builds it; init, effects, volume/mix/mute, channels, beep, EQ/loud keys, watchdog, dumpsys, reboot. */
@RunWith(CarHostRunner.class)
@Config(shadows = J29DspTest.Bu32107Bus.class)
public class J29DspTest {
    /** The BU32107 on its I2C bus: writes are [addrH, addrL, data...] into its registers; reads give them back. */
    @Implements(I2CJni.class)
    public static class Bu32107Bus {
        static final byte[] regs = new byte[0x10000];
        static final List<byte[]> writes = new CopyOnWriteArrayList<>();

        @Implementation
        protected static int native_open(int port, int flags) {
            return 7;
        }

        @Implementation
        protected static int native_close(int fd) {
            return 0;
        }

        @Implementation
        protected static int native_writeData(int fd, int slave, byte[] buf) {
            writes.add(buf.clone());
            System.arraycopy(buf, 2, regs, ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF), buf.length - 2);
            return buf.length;
        }

        @Implementation
        protected static int native_writeAndReadData(int fd, int slave, byte[] cmd, int size, byte[] out) {
            System.arraycopy(regs, ((cmd[2] & 0xFF) << 8) | (cmd[3] & 0xFF), out, 0, out.length);
            return out.length;
        }
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** Runs the program until the registers from addr hold these values. */
    private static boolean regs(int addr, int... values) {
        return CarHost.runUntil(10000, () -> Arrays.equals(bytes(values),
                Arrays.copyOfRange(Bu32107Bus.regs, addr, addr + values.length)));
    }

    /** Runs the program until these writes went to the bus one after another. */
    private static boolean wrote(int[]... frames) {
        return CarHost.runUntil(10000, () -> {
            List<byte[]> w = Bu32107Bus.writes;
            for (int i = 0; i + frames.length <= w.size(); i++) {
                int k = 0;
                while (k < frames.length && Arrays.equals(w.get(i + k), bytes(frames[k]))) k++;
                if (k == frames.length) return true;
            }
            return false;
        });
    }

    /** The writes to the EQ band selector (0x1000) and its coefficients (0x1001). */
    private static List<byte[]> eqWrites() {
        List<byte[]> r = new java.util.ArrayList<>();
        for (byte[] w : Bu32107Bus.writes) if (w[0] == 0x10 && (w[1] == 0 || w[1] == 1)) r.add(w);
        return r;
    }

    @Test
    public void bu32107FollowsTheCarsAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.powerOn());
        CarClient c = new CarClient("j29", "data.set.dsp.");

        // no audio IC: DSP requests do nothing
        assertEquals(0, c.request("request.dsp.set_loudness", "arg_boolean", true));
        CarHost.run(500);
        assertTrue(Bu32107Bus.writes.isEmpty());

        // audio_ic_type 1 builds the BU32107 manager: reset, then the asset's through table
        c.request("request.dm.set_value", "key", "data.factory.audio.audio_ic_type", "value", 1);
        assertTrue(wrote(new int[] {0xFE, 0xFE, 0x81}));
        assertTrue(wrote(new int[] {0x07, 0x03, 0x80}, new int[] {0x07, 0x09, 0x80}, new int[] {0x09, 0x0B, 0x80}));

        // MCU volume 20 -> -22 dB on the five attenuators
        CarHost.mcu.send(0x02, 0x14, 0x00);
        assertTrue(regs(0x0900, 0x6C, 0x6C, 0x6C, 0x6C, 0x6C));
        // radio source: analog input A5, radio input gain 7 dB, boost 5 dB
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x00, 0x00, 0x00);
        assertTrue(regs(0x0103, 4));
        assertTrue(regs(0x0101, 7));
        assertTrue(regs(0x0906, 0x76, 0x76, 0x76, 0x76, 0x76));
        // navigation sound mixes in: mix selector on, radio lowered to level 12 (-30 dB); then back
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=1,1,0");
        assertTrue(regs(0x0206, 0x30));
        assertTrue(regs(0x0900, 0x7C, 0x7C, 0x7C, 0x7C, 0x7C));
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=0,0,0");
        assertTrue(regs(0x0900, 0x6C, 0x6C, 0x6C, 0x6C, 0x6C));
        // MCU ACC mute: attenuators and shutdown mute, then released
        CarHost.mcu.send(0x14, 0x03, 0x01);
        assertTrue(regs(0x0A00, 0, 0, 0, 0, 0, 0));
        assertTrue(regs(0x0900, 0, 0, 0, 0, 0));
        CarHost.mcu.send(0x14, 0x03, 0x00);
        assertTrue(regs(0x0A00, 0xA0, 0xA0, 0xA0, 0xA0, 0xA0, 0xA0));
        assertTrue(regs(0x0900, 0x6C, 0x6C, 0x6C, 0x6C, 0x6C));
        // MCU beep: trigger, then release
        CarHost.mcu.send(0x14, 0x04);
        assertTrue(wrote(new int[] {0x08, 0x03, 0x05}));
        assertTrue(wrote(new int[] {0x08, 0x03, 0x04}));

        // effects: stored, and their registers computed (+6 dB gain stage = 1.995 in 5.27 fixed point)
        c.request("request.dsp.set_rear_surround_boost", "gain", 6);
        assertTrue(wrote(new int[] {0x11, 0x00, 0x07},
                new int[] {0x11, 0x01, 0x0F, 0xF6, 0x4C, 0x1E, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertNotNull(c.await(10000, "callback.dm.data_changed",
                b -> "data.set.dsp.rear_surround_boost".equals(b.getString("key")) && b.getInt("value") == 6));
        c.request("request.dsp.set_sound_field", "arg_int", 1, "arg_int1", 14); // all to the right
        assertTrue(regs(0x0900, 0x00, 0x6C, 0x00, 0x6C, 0x6C));
        CarHost.run(500); // volume writes settle
        int before = Bu32107Bus.writes.size();
        c.request("request.dsp.set_eq_band_item", "band_index", 99, "gain", 3); // no such band
        CarHost.run(500);
        assertEquals(before, Bu32107Bus.writes.size());

        // EQ and loud keys (EQ key set to act, not to open the settings app)
        c.request("request.dm.set_value", "key", "data.factory.eq_key_enter_ui", "value", 0);
        c.request("request.main.send_car_key", "arg_int", 16, "arg_int1", 3);
        assertNotNull(c.await(10000, "callback.dm.data_changed",
                b -> "data.set.dsp.eq_type".equals(b.getString("key")) && b.getInt("value") == 2));
        assertTrue(CarHost.runUntil(10000, () -> Seen.broadcasts(app, "android.car.action.EQ_SETTING_CHANGED").stream()
                .anyMatch(i -> i.getIntExtra("data.set.dsp.eq_type", -1) == 2)));
        c.request("request.main.send_car_key", "arg_int", 17, "arg_int1", 3);
        assertNotNull(c.await(10000, "callback.dm.data_changed",
                b -> "data.set.dsp.eq_loudness".equals(b.getString("key")) && b.getInt("value") == 1));
        assertTrue(CarHost.runUntil(10000, () -> (Bu32107Bus.regs[0x0002] & 0x08) == 0));

        // split EQ: the rear side takes preset 3; switching to the front side sends the rear side that preset again first
        Bu32107Bus.writes.clear();
        c.request("request.dsp.set_eq_split_type", "eq_split_type", 2);
        assertTrue(CarHost.runUntil(10000, () -> eqWrites().size() == 64));
        Bu32107Bus.writes.clear();
        c.request("request.dsp.set_eq_type", "arg_int", 3, "eq_split_type", 2);
        assertTrue(CarHost.runUntil(10000, () -> eqWrites().size() == 32));
        List<byte[]> rearPreset = eqWrites();
        Bu32107Bus.writes.clear();
        c.request("request.dsp.set_eq_split_type", "eq_split_type", 1);
        assertTrue(CarHost.runUntil(10000, () -> eqWrites().size() == 64));
        for (int i = 0; i < 32; i++) assertArrayEquals(rearPreset.get(i), eqWrites().get(i));

        String dump = Dump.car("dsp_proxy");
        assertTrue(dump, dump.contains("dumpDspData addr=0x0900, data=00 6C 00 6C 6C"));

        // watchdog: the DSP reports a reset in register 0x0001 and is initialised again
        Bu32107Bus.writes.clear();
        Bu32107Bus.regs[0x0001] = 0x14;
        assertTrue(wrote(new int[] {0xFE, 0xFE, 0x81}));

        // a reboot tears the DSP down, and later events still reach the MCU
        CarHost.mcu.clear();
        app.sendBroadcast(new Intent("android.car.action.REQUEST_REBOOT"));
        assertArrayEquals(bytes(0x01, 0x1C, 0x01), CarHost.awaitMcu(10000, 0x01, 0x1C));
        CarHost.mcu.clear();
        c.request("request.main.notify_mcu_arm_state", "arg_int", 3);
        assertArrayEquals(bytes(0x01, 0x1C, 0x03), CarHost.awaitMcu(10000, 0x01, 0x1C));
    }
}
