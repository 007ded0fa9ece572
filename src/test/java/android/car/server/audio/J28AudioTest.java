package android.car.server.audio;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.media.AudioManager;
import host.AudioHal;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Kernel;
import host.Seen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J28: audio: volume and mute mirrored to the data store and the MCU, ARM/GPS sound state, navi sound config. */
@RunWith(CarHostRunner.class)
@Config(shadows = AudioHal.class)
public class J28AudioTest {
    @Test
    public void audioStateReachesMcuAndAudioHal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        DataManager dm = DataManager.getInstance();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x11, 0x00, 0x00, 0x00)); // no ARM sound yet
        assertTrue(AudioHal.parameters().contains("car_set_mode=2"));
        CarHost.mcu.clear();

        // volume and mute, as the framework reports them
        app.sendBroadcast(volume(AudioManager.STREAM_ALARM, 3, 0)); // another stream: ignored
        app.sendBroadcast(volume(AudioManager.STREAM_MUSIC, 12, 0));
        assertNotNull(CarHost.awaitMcu(10000, 0x02, 12, 0x00));
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.vol", -1) == 12));
        app.sendBroadcast(volume(AudioManager.STREAM_MUSIC, 13, 1 << 14)); // set by the MCU: not echoed
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.vol", -1) == 13));
        app.sendBroadcast(new Intent(AudioManager.STREAM_MUTE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC)
                .putExtra(AudioManager.EXTRA_STREAM_VOLUME_MUTED, true));
        assertNotNull(CarHost.awaitMcu(10000, 0x04, 0x01, 0x01));
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.mute", -1) == 1));
        app.sendBroadcast(volume(AudioManager.STREAM_MUSIC, 0, 0)); // 0 while muted: the volume is kept
        CarHost.run(300);
        assertEquals(13, dm.getInt("state.main.vol", -1));
        assertNull(Seen.mcuFrame(0x02, 13));
        assertNull(Seen.mcuFrame(0x02, 0));

        // the ARM's sound state (audio tracks: total, navigation, navigation playing)
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=1,1,1");
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x14, 0x01));
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x11, 0x01, 0x00, 0x00)); // navigation sound
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=1,0,0");
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x14, 0x00));
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x11, 0x02, 0x00, 0x01)); // other sound, navigation cancelled
        Kernel.uevent("ACTION=change", "SUBSYSTEM=car_uevent", "CAR_AUDIO_TRACK_CHANGED=0,0,0");
        assertNotNull(CarHost.awaitMcu(10000, 0x31, 0x11, 0x00, 0x01, 0x00)); // silence, at once

        // navigation sound config and call state to the audio HAL
        CarClient client = new CarClient("j28");
        client.request("request.dm.set_value", "key", "data.set.gps_sound_mode", "value", 1);
        assertTrue(CarHost.runUntil(10000, () -> AudioHal.parameters().contains("car_set_mode=1")));
        client.request("request.dm.set_value", "key", "state.bt.hfp_state", "value", 5); // a call
        assertTrue(CarHost.runUntil(10000, () -> AudioHal.parameters().contains("car_bt_hfp_on=1")));
    }

    static Intent volume(int stream, int value, int flags) {
        return new Intent(AudioManager.VOLUME_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, stream)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, value)
                .putExtra("android.media.EXTRA_VOLUME_SET_FLAGS", flags);
    }
}
