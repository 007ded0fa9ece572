/*
 * Builds ThermalMtk8321_90 on its own HandlerThread, with ThermalNodes taking the place of
 * ThermalUtils node access. It checks that a reading of 95000 selects the 90000 entries from
 * tables written with spaces after ';'.
 */
package android.car.server.thermal;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.HandlerThread;
import android.os.SystemProperties;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30 thermal: the mtk8321_90 driver reads its frequency and core tables in the documented form (spaces after ';'). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ThermalNodes.class)
public class J30ThermalTableTest {
    @Test
    public void tablesWithSpacesPickTheBandOfTheTemperature() throws Exception {
        SystemProperties.set("persist.car.thermal_freq_cfg", "105000=6; 90000=2; 60000=0");
        SystemProperties.set("persist.car.thermal_cpu_cfg", "105000=1,1,1,0; 90000=1,1,1,1");
        // 95000 lies between 90000 and 105000, so frequency index 2 and the 90000 core entries
        // apply.
        ThermalNodes.values.put("/sys/class/thermal/thermal_zone1/temp", "95000");
        HandlerThread thread = new HandlerThread("thermal");
        thread.start();
        new ThermalMtk8321_90(thread);
        List<String> expected = List.of("/proc/cpufreq/cpufreq_oppidx=2", "/proc/hps/enabled=1",
                "/sys/devices/system/cpu/cpu1/online=1", "/sys/devices/system/cpu/cpu2/online=1",
                "/sys/devices/system/cpu/cpu3/online=1");
        // Polls for at most 100 × 50 ms, about 5 s, then checks the exact order and that there are
        // no extra writes.
        for (int i = 0; i < 100 && ThermalNodes.writes.size() < expected.size(); i++) Thread.sleep(50);
        assertEquals(expected, ThermalNodes.writes);
    }
}
