package android.car.server.thermal;

import static org.junit.Assert.*;

import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Kernel;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J30 thermal: on an mtk6762_10 the temperature picks cores, frequency index and governors from its table. */
@RunWith(CarHostRunner.class)
@Config(shadows = ThermalNodes.class)
public class J30ThermalTest {
    static final String CORES = "/proc/ppm/policy/ut_fix_core_num=";
    static final String FREQ = "/proc/ppm/policy/ut_fix_freq_idx=";
    static final String GOV0 = "/sys/devices/system/cpu/cpufreq/policy0/scaling_governor=";
    static final String GOV4 = "/sys/devices/system/cpu/cpufreq/policy4/scaling_governor=";

    @BeforeClass
    public static void device() {
        CarHost.bootProps = Map.of("car.hw_name", "mtk6762_10",
                // the table as ThermalConfig documents it, with spaces after ';'
                "persist.car.thermal_cpu_cfg", "100000=1,2,15,15,0,0; 95000=2,4,9,5,0,0; 0=4,4,0,0,0,0",
                "persist.car.start_open_cpu_dly", "500");
        ThermalNodes.values.put("/sys/devices/virtual/thermal/thermal_zone3/temp", "96000");
    }

    private static boolean wrote(String... w) {
        return CarHost.runUntil(10000, () -> ThermalNodes.writes.equals(List.of(w)));
    }

    @Test
    public void temperatureSetsCoresFrequencyAndGovernor() throws Exception {
        // the temperature read at start: 96000 is in the 95000 band; fewer cores are set at once
        assertTrue(wrote(CORES + "2 4", FREQ + "9 5", GOV0 + "schedplus", GOV4 + "schedplus"));
        String dump = Dump.car("thermal");
        assertTrue(dump, dump.contains("mCurrentCpuCfg={temp=95000, configs=2, 4, 9, 5, 0, 0}"));

        // a kernel uevent: cooler, all cores again after the open delay; a bad value is ignored
        ThermalNodes.writes.clear();
        Kernel.uevent("CPU_TEMP=hot");
        Kernel.uevent("CPU_TEMP=50000");
        assertTrue(wrote(CORES + "4 4", FREQ + "0 0", GOV0 + "schedplus", GOV4 + "schedplus"));

        // a benchmark in front: the performance table applies at once, with the performance governor
        ThermalNodes.writes.clear();
        CarHost.activityResumed("com.antutu.ABenchMark", "com.antutu.ABenchMark.ABenchMarkStart", 5000, 9);
        assertTrue(wrote(CORES + "4 4", FREQ + "0 0", GOV0 + "performance", GOV4 + "performance"));
    }
}
