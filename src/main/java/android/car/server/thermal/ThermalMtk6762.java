/*
 * Adapts ThermalBase to a board that seeds its temperature from thermal_zone3 and then takes
 * updates from kernel uevents carrying CPU_TEMP. Instead of per-core online nodes, it writes
 * per-cluster core counts, frequency indexes and scaling governors. Performance mode is on while
 * the resumed app, reported through EventHub, is one of the packages in mPerformancePkgSet. The
 * observer and receiver start in the constructor and stop in onDestroy.
 */
package android.car.server.thermal;

import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.utils.NumberUtils;
import android.os.HandlerThread;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;

public class ThermalMtk6762 extends ThermalBase {

    private static final String TAG = "Car-ThermalMtk6762";

    private static final String NODE_TEMP_PATH = "/sys/devices/virtual/thermal/thermal_zone3/temp";

    private static final String NODE_CPU_CORE = "/proc/ppm/policy/ut_fix_core_num";
    private static final String NODE_CPU_FREQ = "/proc/ppm/policy/ut_fix_freq_idx";

    private static final String NODE_BIG_CORE_MODE = "/sys/devices/system/cpu/cpufreq/policy0/scaling_governor";
    private static final String NODE_LITTLE_CORE_MODE = "/sys/devices/system/cpu/cpufreq/policy4/scaling_governor";

    private static final String MODE_0 = "schedplus";
    private static final String MODE_1 = "performance";

    private static final String[] MODE_LIST = {
            MODE_0, MODE_1
    };

    /**
     * Only exact package names in this set switch on performance mode; every other resumed package
     * switches it off.
     */
    private static final HashSet<String> mPerformancePkgSet = new HashSet<>();

    static {
        mPerformancePkgSet.add("com.antutu.ABenchMark");
        mPerformancePkgSet.add("com.antutu.benchmark.full");
    }

    public ThermalMtk6762(HandlerThread ht) {
        super(ht, NODE_TEMP_PATH,
                ThermalConfig.getStartOpenCpuDelay(30000),
                ThermalConfig.getStartCloseCpuDelay(100),
                ThermalConfig.getOpenCpuCoreDelay(500),
                ThermalConfig.getCloseCpuCoreDelay(500)
                );
        // Started only after super() returns, because field initializers such as mUEventObserver
        // do not run until then.
        mUEventObserver.startObserving("CPU_TEMP=");
        EventHub.registerEventListener(mEventReceiver);
    }

    @Override
    public void onDestroy() {
        mUEventObserver.stopObserving();
        EventHub.unregisterEventListener(mEventReceiver);
        super.onDestroy();
    }

    /**
     * Runs inside ThermalBase's constructor, before this class's fields are set, so it may only
     * use base members.
     */
    @Override
    protected void onPreInit() {
        // Each item in these default strings holds the six values that onWriteCpuConfig requires.
        // In the performance string, anything below 105000 selects 4,4,0,0,1,1, which is MODE_LIST
        // index 1 for both governors.
        setCpuConfig(ThermalConfig.getThermalCpuCfg("100000=1,2,15,15,0,0;95000=2,4,9,5,0,0;85000=4,4,0,0,0,0;0=4,4,0,0,0,0"));
        setPerformanceCpuConfig(ThermalConfig.getPerformanceThermalCpuCfg("105000=1,2,15,15,0,0;0=4,4,0,0,1,1"));
    }

    @Override
    public void onWriteCpuConfig(CpuConfig.Item item, int openCpuDelay) {
        if (item == null) {
            return;
        }
        // Items with any other value count are skipped, and the openCpuDelay argument is not used.
        if (item.configs.size() == 6) {
            // 配置调整
            int cores0 = NumberUtils.fixRange(item.configs.get(0), 0, 4);
            int cores1 = NumberUtils.fixRange(item.configs.get(1), 0, 4);
            int freqIdxCores0 = NumberUtils.fixRange(item.configs.get(2), 0, 15);
            int freqIdxCores1 = NumberUtils.fixRange(item.configs.get(3), 0, 15);
            /* policy/scaling_governor
                0 schedplus
                1 performance
            */
            int mode0 = NumberUtils.fixRange(item.configs.get(4), 0, 1);
            int mode1 = NumberUtils.fixRange(item.configs.get(5), 0, 1);
            Log.d(TAG, "onWriteCpuConfig " + cores0 + "," + cores1 + ","
                    + freqIdxCores0 + "," + freqIdxCores1 + "," + mode0 + "," + mode1);
            // The two cluster values share one write separated by a space, e.g. item
            // 95000=2,4,9,5,0,0 writes "2 4", then "9 5", then schedplus to both governor nodes.
            ThermalUtils.writeNode(NODE_CPU_CORE, cores0 + " " + cores1);
            ThermalUtils.writeNode(NODE_CPU_FREQ, freqIdxCores0 + " " + freqIdxCores1);
            ThermalUtils.writeNode(NODE_BIG_CORE_MODE, MODE_LIST[mode0]);
            ThermalUtils.writeNode(NODE_LITTLE_CORE_MODE, MODE_LIST[mode1]);
        }
    }

    private final UEventObserver mUEventObserver = new UEventObserver() {

        @Override
        public void onUEvent(UEvent event) {
            if (event == null) {
                return;
            }
            String allMsg = event.toString();
            // Only the CPU_TEMP key is used; the whole event is logged for tracing.
            String tempStr = event.get("CPU_TEMP");
            Log.d(TAG, "onUEvent:" + allMsg + ", tempStr=" + tempStr);
            if (!TextUtils.isEmpty(tempStr)) {
                try {
                    // A value that does not parse as an integer is dropped without changing the
                    // temperature.
                    int temp = Integer.parseInt(tempStr.trim());
                    setTemperature(temp);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
    };

    private void onResumedAppChanged(int id, int userId, String packageName) {
        // Only changes of the resulting flag reach handleTempChanged, since setPerformanceMode
        // ignores repeats.
        setPerformanceMode(mPerformancePkgSet.contains(packageName));
    }

    private EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event event) {
            super.onEvent(event);
            switch (event.what) {
                case EVENT_RESUMED_APP_CHANGED:
                    // The package name comes in event.obj; events without it leave the mode as it
                    // is.
                    if (event.obj != null) {
                        onResumedAppChanged(event.arg1, event.arg2, (String) event.obj);
                    }
                    break;
            }
        }
    };
}
