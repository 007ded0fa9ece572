/*
 * Sets up a ThermalBase subclass. It passes the thermal zone node, four core on/off delays and a
 * per-core flag table to the base class; each can be overridden through ThermalConfig, otherwise
 * the shown defaults apply. Readings from 'DVFS CPU_TEMP' uevents are fed in through
 * setTemperature. Each handled change can also write the mini_cpu_boot byte in BootConfig.
 */
package android.car.server.thermal;

import android.car.utils.BootConfig;
import android.os.HandlerThread;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

public class ThermalPx5_10 extends ThermalBase {
    private static final String TAG = "Car-ThermalPx5_10";

    private static final String UEVENT_TEMP_KEY = "DVFS CPU_TEMP";
    private static final String NODE_TEMP_PATH = "/sys/devices/virtual/thermal/thermal_zone0/temp";

    public ThermalPx5_10(HandlerThread hThread) {
        super(hThread, NODE_TEMP_PATH,
                ThermalConfig.getStartOpenCpuDelay(30_000),
                ThermalConfig.getStartCloseCpuDelay(0),
                ThermalConfig.getOpenCpuCoreDelay(2_000),
                ThermalConfig.getCloseCpuCoreDelay(10));
        // Runs after super returns, by which time field initializers, including mUEventObserver,
        // have run.
        mUEventObserver.startObserving(UEVENT_TEMP_KEY);
    }

    @Override
    public void onDestroy() {
        mUEventObserver.stopObserving();
        super.onDestroy();
    }

    @Override
    protected void onPreInit() {
        setCpuConfig(ThermalConfig.getThermalCpuCfg("110000=1,1,1,1,0,0,0,0;105000=1,1,1,1,1,1,0,0;90000=1,1,1,1,1,1,1,0;0=1,1,1,1,1,1,1,1"));
    }

    private final UEventObserver mUEventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            if (event == null) {
                return;
            }
            String eventStr = event.toString();
            String tempStr = event.get(UEVENT_TEMP_KEY);
            Log.d(TAG, "onUEvent:" + eventStr + ", tempStr=" + tempStr);
            if (!TextUtils.isEmpty(tempStr)) {
                try {
                    // The value is trimmed first; unparsable values are dropped.
                    int temp = Integer.parseInt(tempStr.trim());
                    setTemperature(temp);
                } catch (NumberFormatException ignore) {
                }
            }
        }
    };

    @Override
    protected void handleTempChanged() {
        super.handleTempChanged();
        int current = getCurrentTemp();
        // The threshold is scaled by 1000 to match the reading, so the default 105 becomes 105000.
        // Reaching it exactly counts as high.
        boolean isHighTemp = current >= ThermalConfig.getHighTempCfg(105) * 1000;
        if (ThermalConfig.isEnableMiniCpuBoot()) {
            // A high temperature writes the configured count, anything else writes 0; the byte is
            // rewritten on each call.
            writeMiniCpuBootCfg(isHighTemp ? ThermalConfig.getMiniCpuBootCount() : 0);
        }
    }

    private void writeMiniCpuBootCfg(int count) {
        Log.d(TAG, "writeMiniCpuBoot n=" + count);
        BootConfig.writeByte("mini_cpu_boot", (byte) count);
    }

}
