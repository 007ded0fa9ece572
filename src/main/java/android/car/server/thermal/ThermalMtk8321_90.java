/*
 * Throttles the CPU from temperature reports. Readings arrive as CPU_TEMP uevents, plus one read
 * of the thermal zone node at construction. Each reading is mapped through two threshold tables:
 * one gives a cpufreq OPP index and the other gives per-core online flags. handleTempChanged
 * stores the wanted values as pending under mLock and posts messages to a handler on the supplied
 * thread, which later writes them to the proc and sysfs nodes. Moves to a higher OPP index or a
 * higher-threshold core entry are written at once. Moves back down wait DELAY_INCREASE_FREQ and
 * are dropped if the temperature returns first. Both tables come from system properties, with
 * built-in defaults as fallback.
 */
package android.car.server.thermal;

import android.car.server.ServerBean;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ThermalMtk8321_90 implements ServerBean {
    private static final String TAG = "Car-ThermalMtk8321_90";

    private static final String NODE_CPU_TEMP = "/sys/class/thermal/thermal_zone1/temp";
    private static final String NODE_CPU_OPPIDX = "/proc/cpufreq/cpufreq_oppidx";
    private static final String NODE_CPU_ONLINE = "/sys/devices/system/cpu/cpu%d/online";
    private static final String NODE_HPS_ENABLE = "/proc/hps/enabled";

    private static final String PROP_THERMAL_CFG = "persist.car.thermal_freq_cfg";
    private static final String PROP_THERMAL_CPU_CFG = "persist.car.thermal_cpu_cfg";

    private static final int MSG_WRITE_OPPIDX = 1;
    private static final int MSG_WRITE_CPU_CFG = 2;

    /**
     * Wait before a move to a lower OPP index or a lower-threshold core entry is written. It is
     * passed to sendEmptyMessageDelayed, so it is in milliseconds: 60 * 1000 = 60000 ms.
     */
    private static final int DELAY_INCREASE_FREQ = 60 * 1000;

    /**
     * Guards the pending and last-written fields below. They are changed from the uevent thread
     * and the constructor, and read on the handler thread.
     */
    private final Object mLock = new Object();
    private MyHandler mWorkHandler;
    private final FreqConfig mFreqConfig = new FreqConfig();
    private int mLastTemp;
    /**
     * -1 means nothing has been written yet, so the first real index compares higher and is sent
     * at once.
     */
    private int mLastWriteOppIdx = -1;
    /**
     * Index wanted by the latest reading; doWriteOppidx never writes -1.
     */
    private int mPendingOppIdx = -1;
    private long mLastWriteTime = 0;

    private final CpuConfig mCpuConfig = new CpuConfig();
    /**
     * Core entries last written and wanted. They are compared by identity, which works because
     * each threshold is one object in mCpuConfig's list.
     */
    private CpuConfig.Item mLastCpuCfg;
    private CpuConfig.Item mPendingCpuCfg;

    private final UEventObserver mUEventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            if (event == null) {
                return;
            }
            Log.d(TAG, "onUEvent:" + event.toString());
            // Only the CPU_TEMP key is read; a missing or non-numeric value is dropped without
            // touching any state.
            String tempStr = event.get("CPU_TEMP");
            if (!TextUtils.isEmpty(tempStr)) {
                try {
                    int temp = Integer.parseInt(tempStr);
                    handleTempChanged(temp);
                } catch (NumberFormatException ignore) {
                }
            }
        }
    };

    public ThermalMtk8321_90(HandlerThread hThread) {
        mWorkHandler = new MyHandler(hThread.getLooper());
        mFreqConfig.init();
        mCpuConfig.init();
        // Observing starts before the initial node read, so an event can arrive during
        // checkInitTempState; mLock keeps the two calls from interleaving.
        mUEventObserver.startObserving("CPU_TEMP=");
        checkInitTempState();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate...");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        mUEventObserver.stopObserving();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    private void handleTempChanged(int currentTemp) {
        synchronized (mLock) {
            Log.d(TAG, "handleTempChanged current=" + currentTemp + ", mLastTemp=" + mLastTemp);
            // A repeat of the same reading does nothing. mLastTemp starts at 0, so a first reading
            // of exactly 0 is skipped as well.
            if (mLastTemp != currentTemp) {
                // freq
                int expectIdx = mFreqConfig.getIdxByTemp(currentTemp);
                // Example with the default table, where 95000 maps to index 2. If 2 was last
                // written, any queued write is cancelled; if 0 was last written, 2 is sent now; if
                // 6 was last written, a delayed write is queued.
                if (expectIdx != mPendingOppIdx) {
                    mPendingOppIdx = expectIdx;
                    if (expectIdx == mLastWriteOppIdx) {
                        mWorkHandler.removeMessages(MSG_WRITE_OPPIDX);
                    } else if (expectIdx > mLastWriteOppIdx) {
                        mWorkHandler.removeMessages(MSG_WRITE_OPPIDX);
                        mWorkHandler.sendEmptyMessage(MSG_WRITE_OPPIDX);
                    } else {
                        // An already queued delayed write is kept, so the 60 s run from the first
                        // downward request, not the latest. When it fires, the handler writes
                        // whatever is pending then.
                        if (!mWorkHandler.hasMessages(MSG_WRITE_OPPIDX)) {
                            mWorkHandler.sendEmptyMessageDelayed(MSG_WRITE_OPPIDX, DELAY_INCREASE_FREQ);
                        }
                    }
                }
                // cpu
                CpuConfig.Item expectItem = mCpuConfig.getItemByTemp(currentTemp);
                // getItemByTemp returns null only when the table is empty, and in that case cores
                // are left alone.
                if (expectItem != null && expectItem != mPendingCpuCfg) {
                    mPendingCpuCfg = expectItem;
                    if (expectItem == mLastCpuCfg) {
                        mWorkHandler.removeMessages(MSG_WRITE_CPU_CFG);
                    } else if (mLastCpuCfg == null || mLastCpuCfg.temp < mPendingCpuCfg.temp) {
                        mWorkHandler.removeMessages(MSG_WRITE_CPU_CFG);
                        mWorkHandler.sendEmptyMessage(MSG_WRITE_CPU_CFG);
                    } else {
                        if (!mWorkHandler.hasMessages(MSG_WRITE_CPU_CFG)) {
                            mWorkHandler.sendEmptyMessageDelayed(MSG_WRITE_CPU_CFG, DELAY_INCREASE_FREQ);
                        }
                    }
                }
                // Set only after both tables are checked, so the next identical reading is
                // skipped.
                mLastTemp = currentTemp;
            }
        }
    }

    private void checkInitTempState() {
        // Read once at construction so limits apply before the first uevent arrives.
        String tempStr = ThermalUtils.readNode(NODE_CPU_TEMP);
        if (!TextUtils.isEmpty(tempStr)) {
            int temp = Integer.parseInt(tempStr);
            Log.d(TAG, "checkInitTempState temp=" + temp);
            handleTempChanged(temp);
        }
    }

    private void doWriteOppidx() {
        synchronized (mLock) {
            Log.d(TAG, "doWriteOppidx mPendingOppIdx=" + mPendingOppIdx + ", mLastWriteOppIdx=" + mLastWriteOppIdx);
            // Runs on the handler thread. Comparing with the last write turns a stale or repeated
            // message into a no-op.
            if (mLastWriteOppIdx != mPendingOppIdx && mPendingOppIdx != -1) {
                ThermalUtils.writeNode(NODE_CPU_OPPIDX, String.valueOf(mPendingOppIdx));
                mLastWriteTime = SystemClock.uptimeMillis();
                mLastWriteOppIdx = mPendingOppIdx;
            }
        }
    }

    private void doWriteCpuCfg() {
        synchronized (mLock) {
            Log.d(TAG, "doWriteCpuCfg mPendingCpuCfg=" + mPendingCpuCfg + ", mLastCpuCfg=" + mLastCpuCfg);
            if (mLastCpuCfg != mPendingCpuCfg && mPendingCpuCfg != null) {
                // hps is set to 1 only when every flag is 1. For example, the default 105000 entry
                // 1,1,1,0 writes hps 0, then cpu1=1, cpu2=1, cpu3=0.
                String hpsEnable = mPendingCpuCfg.isAllEnable() ? "1" : "0";
                Log.d(TAG, "writeCpuCfgNode hpsEnable=" + hpsEnable);
                ThermalUtils.writeNode(NODE_HPS_ENABLE, hpsEnable);
                // Starts at 1, so the first flag (cpu0) is used only by isAllEnable and never
                // written; a shorter flag list touches fewer cores.
                for (int i = 1; i < mPendingCpuCfg.enables.size(); i++) {
                    ThermalUtils.writeNode(CpuConfig.getNode(i), String.valueOf(mPendingCpuCfg.enables.get(i)));
                }
                mLastCpuCfg = mPendingCpuCfg;
            }
        }
    }

    /**
     * Threshold table of per-core online flags, sorted highest threshold first on the first lookup
     * after entries are added.
     */
    private static class CpuConfig {
        private final ArrayList<Item> mList = new ArrayList<>();
        private boolean mSorted = false;

        public static String getNode(int index) {
            return String.format(Locale.ROOT, NODE_CPU_ONLINE, index);
        }

        Item addConfig(int temp) {
            Item item = new Item(temp);
            mList.add(item);
            mSorted = false;
            return item;
        }

        Item getItemByTemp(int currentTemp) {
            if (!mSorted) {
                sortList();
                mSorted = true;
            }
            // Returns the first entry whose threshold is at or below the reading. Below every
            // threshold the lowest entry is used: with the defaults, 50000 gives the 60000 entry's
            // all-on flags.
            for (Item item : mList) {
                if (currentTemp >= item.temp) {
                    return item;
                }
            }
            return mList.size() > 0 ? mList.get(mList.size() - 1) : null;
        }

        private void sortList() {
            Collections.sort(mList, (o1, o2) -> {
                if (o1.temp > o2.temp) {
                    return -1;
                } else if (o1.temp < o2.temp) {
                    return 1;
                }
                return 0;
            });
            if (mList.size() > 0 && mList.get(mList.size() - 1).temp != 0) {
            }

            Log.d(TAG, "sortList: " + TextUtils.join(", ", mList));
        }

        void init() {
            String cfgStr = SystemProperties.get(PROP_THERMAL_CPU_CFG);
            // A property that yields no entries also falls back. A failed parse leaves the list
            // empty, so defaults never mix with property entries.
            boolean isParseSuccess = !TextUtils.isEmpty(cfgStr) && parseFromString(cfgStr);
            if (!isParseSuccess) {
                Log.d(TAG, "CpuConfig init use default config!");
                parseFromString("105000=1,1,1,0;90000=1,1,1,1;60000=1,1,1,1");
            }
        }

        private boolean parseFromString(String cfgStr) {
            if (!TextUtils.isEmpty(cfgStr)) {
                try {
                    String[] parts = cfgStr.split(";");
                    for (String part : parts) {
                        // Each ';' part has the form temp=f0,f1,...; parts without '=' are
                        // skipped.
                        String[] pair = part.split("=", 2);
                        if (pair == null || pair.length != 2) {
                            continue;
                        }
                        try {
                            // Integer.decode also accepts 0x and # hex prefixes and reads a
                            // leading 0 as octal.
                            int temp = Integer.decode(pair[0].trim());
                            String[] values = pair[1].split(",");
                            Item item = new Item(temp);
                            for (String value : values) {
                                item.enables.add(Integer.parseInt(value.trim()));
                            }
                            mList.add(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mList.size() > 0;
            }
            return false;
        }

        private static class Item {
            final int temp;
            final ArrayList<Integer> enables;

            Item(int temp) {
                enables = new ArrayList<>();
                this.temp = temp;
            }

            @Override
            public String toString() {
                return "{" +
                        "temp=" + temp +
                        ", enables=" + TextUtils.join(", ", enables) +
                        '}';
            }

            /**
             * Also true for an empty flag list.
             */
            public boolean isAllEnable() {
                boolean isAll = true;
                for (Integer en : enables) {
                    isAll &= (en == 1);
                }
                return isAll;
            }
        }
    }

    /**
     * Threshold table from temperature to OPP index, sorted highest threshold first on the first
     * lookup.
     */
    private static class FreqConfig {
        private final ArrayList<Item> mList = new ArrayList<>();
        private boolean mSorted = false;

        void addConfig(int temp, int idx) {
            mList.add(Item.make(temp, idx));
            mSorted = false;
        }

        int getIdxByTemp(int currentTemp) {
            if (!mSorted) {
                sortList();
                mSorted = true;
            }
            for (Item item : mList) {
                if (currentTemp >= item.temp) {
                    return item.oppidx;
                }
            }
            // Reached only below the lowest threshold. After sortList that threshold is 0, so this
            // happens only for negative readings.
            return -1;
        }

        private void sortList() {
            Collections.sort(mList, (o1, o2) -> {
                if (o1.temp > o2.temp) {
                    return -1;
                } else if (o1.temp < o2.temp) {
                    return 1;
                }
                return 0;
            });
            // Appends a 0 -> 0 floor when the lowest threshold is not 0. For example, a single
            // entry 90000=2 becomes 90000 -> 2, 0 -> 0.
            if (mList.size() > 0 && mList.get(mList.size() - 1).temp != 0) {
                mList.add(Item.make(0, 0));
            }
            Log.d(TAG, "sortList: " + TextUtils.join(", ", mList));
        }

        void init() {
            boolean ok = parseFromProp();
            if (!ok) {
                Log.d(TAG, "parseFromProp fail, use default config!");
                addConfig(105_000, 6);
                addConfig(90_000, 2);
                addConfig(60_000, 0);
                addConfig(0, 0);
            }
        }

        private boolean parseFromProp() {
            String cfgStr = SystemProperties.get(PROP_THERMAL_CFG);
            if (!TextUtils.isEmpty(cfgStr)) {
                try {
                    String[] parts = cfgStr.split(";");
                    for (String part : parts) {
                        String[] pair = part.split("=", 2);
                        if (pair == null || pair.length != 2) {
                            continue;
                        }
                        // One try covers all parts. A bad part stops parsing of the rest, but
                        // parts already added stay, and any entry counts as success.
                        int temp = Integer.decode(pair[0].trim());
                        int idx = Integer.decode(pair[1]);
                        addConfig(temp, idx);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mList.size() > 0;
            }
            return false;
        }

        private static class Item {
            final int temp;
            final int oppidx;

            private Item(int temp, int oppidx) {
                this.temp = temp;
                this.oppidx = oppidx;
            }

            static Item make(int temp, int oppidx) {
                return new Item(temp, oppidx);
            }

            @Override
            public String toString() {
                return "{" +
                        "temp=" + temp +
                        ", oppidx=" + oppidx +
                        '}';
            }
        }
    }

    /**
     * Runs the node writes on the supplied thread's looper, away from the uevent callback.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WRITE_CPU_CFG: {
                    doWriteCpuCfg();
                    break;
                }
                case MSG_WRITE_OPPIDX: {
                    doWriteOppidx();
                    break;
                }
            }
        }
    }
}
