/*
 * Checks that FUN 02 volume frames set the music stream volume and that FUN 05 time frames set the
 * clock only when the MCU time differs. A frame cut short after the year is dropped. A full frame
 * still stores its date in MainInfo, with the month 0-based.
 */
package android.car.server.audio;

import static org.junit.Assert.*;

import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import host.CarHost;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J16: MCU volume (FUN 02) -> music stream volume; MCU time (FUN 05) -> system clock when it differs. */
@RunWith(host.CarHostRunner.class)
public class J16VolumeTimeTest {
    @Test
    public void volumeAndTimeFrames() throws Exception {
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // The second byte is the volume. The third byte differs between the two frames and does
        // not change the volume checked.
        CarHost.mcu.send(0x02, 7, 0x01);
        assertTrue(CarHost.runUntil(10000, () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 7));
        CarHost.mcu.send(0x02, 3, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 3));

        CarHost.mcu.send(0x05, 0x07, 0xE4); // cut short after the year: dropped
        Calendar now = Calendar.getInstance(); // the ARM's clock already shows the MCU's time
        // The year goes high byte first across two bytes. The month is sent 1-based because
        // Calendar months start at 0.
        CarHost.mcu.send(0x05, now.get(Calendar.YEAR) >> 8, now.get(Calendar.YEAR) & 0xFF,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        CarHost.mcu.send(0x0E, 0x03); // a frame after them: both handled once the MCU type is stored
        assertTrue(CarHost.runUntil(10000, () -> DataManager.getInstance().getInt("mcu.type", 0) == 3));
        assertEquals(now.get(Calendar.YEAR), info.getMcuYear());
        // 10^12 ms falls in 2001, so a reading still below it shows the clock was not set to the
        // current date.
        assertTrue("clock left alone", SystemClock.uptimeMillis() < 1_000_000_000_000L);

        // 0x07E4 is 2020, sent as high byte then low byte.
        CarHost.mcu.send(0x05, 0x07, 0xE4, 5, 6, 7, 8, 9); // 2020-05-06 07:08:09
        Calendar mcu = Calendar.getInstance();
        mcu.clear();
        mcu.set(2020, Calendar.MAY, 6, 7, 8, 9);
        // Any time in 2020 is above 10^12 ms, so reaching it shows the differing MCU time was
        // applied.
        assertTrue(CarHost.runUntil(10000, () -> SystemClock.uptimeMillis() >= mcu.getTimeInMillis()));
        // Frame month 5 is stored 0-based as Calendar.MAY.
        assertEquals(Calendar.MAY, info.getMcuMonth());
        assertEquals(9, info.getMcuSecond());
    }
}
