/*
 * Keeps a CPU configuration matched to the current temperature. A temperature and a
 * performance-mode flag are recorded as pending values. The temperature is read once from a node
 * during construction and later pushed through setTemperature. handleTempChanged then picks a
 * threshold item from either the normal or the performance CpuConfig and queues a delayed message
 * on the given HandlerThread, which writes that item later. mLock guards the pending and current
 * fields, which callers and the handler thread share. Subclasses supply the threshold strings in
 * onPreInit and may replace onWriteCpuConfig.
 */
package android.car.server.thermal;

import android.car.server.ServerBean;
import android.car.server.config.DebugConfig;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class ThermalBase implements ServerBean {

    private static final String TAG = "Car-ThermalBase";

    private static final int MSG_OPEN_CPU = 1001;
    private static final int MSG_CLOSE_CPU = 1002;

    private static final String NODE_CPU_ONLINE = "/sys/devices/system/cpu/cpu%d/online";

    /**
     * Runs on the supplied HandlerThread's looper, so every config write and its per-core sleeps
     * happen there, not on the caller's thread.
     */
    private MyHandler mWorkHandler;

    private final String mNodeCpuTemp;
    /**
     * mCurrentTemp is the temperature last handled by handleTempChanged, while mPendingTemp is the
     * latest one reported; both stay -1 until the first report.
     */
    private int mCurrentTemp = -1;
    private int mPendingTemp = -1;

    private final Object mLock = new Object();
    /**
     * mCurrentCpuCfg is the item last handed to onWriteCpuConfig; mPendingCpuCfg is the item
     * chosen for the latest temperature and mode, still waiting for its message.
     */
    private CpuConfig.Item mCurrentCpuCfg;
    private CpuConfig.Item mPendingCpuCfg;

    protected final CpuConfig mCpuConfig = new CpuConfig();
    protected final CpuConfig mPerformanceCpuConfig = new CpuConfig();

    /**
     * Start delays are passed to sendMessageDelayed and core delays reach Thread.sleep through
     * msg.arg1, so all four are milliseconds; the constructor always overwrites these initial
     * values.
     */
    private int mStartOpenCpuDelay = 60000;
    private int mStartCloseCpuDelay = 1000;
    private int mOpenCoreDelay = 2000;
    private int mCloseCoreDelay = 0;

    private boolean mPerformanceMode = false;
    private boolean mPendingPerformanceMode = false;


    public ThermalBase(HandlerThread ht, String nodeCpuTemp, int startOpenCpuDelay, int startCloseCpuDelay,
                       int openCpuDelay, int closeCpuDelay) {
        // The handler must exist before init() because onInit can call setTemperature, which may
        // post messages to it.
        mWorkHandler = new MyHandler(ht.getLooper());
        mNodeCpuTemp = nodeCpuTemp;
        mStartOpenCpuDelay = startOpenCpuDelay;
        mStartCloseCpuDelay = startCloseCpuDelay;
        mOpenCoreDelay = openCpuDelay;
        mCloseCoreDelay = closeCpuDelay;
        init();
    }

    protected abstract void onPreInit();

    protected void onPostInit() {
    }

    /**
     * Seeds the temperature from mNodeCpuTemp; an empty path or empty read leaves mPendingTemp at
     * -1 and no config is chosen until a later setTemperature.
     */
    protected void onInit() {
        if (TextUtils.isEmpty(mNodeCpuTemp)) {
            Log.w(TAG, "onInit mNodeCpuTemp is null !!!");
            return;
        }
        String tempStr = ThermalUtils.readNode(mNodeCpuTemp);
        if (TextUtils.isEmpty(tempStr)) {
            return;
        }
        setTemperature(Integer.parseInt(tempStr));
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate...");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("  mNodeCpuTemp=" + mNodeCpuTemp);
        writer.println("  mStartOpenCpuDelay=" + mStartOpenCpuDelay);
        writer.println("  mStartCloseCpuDelay=" + mStartCloseCpuDelay);
        writer.println("  mOpenCoreDelay=" + mOpenCoreDelay);
        writer.println("  mCloseCoreDelay=" + mCloseCoreDelay);
        writer.println("  mCpuConfig=" + mCpuConfig);
        writer.println("  mPerformanceCpuConfig=" + mPerformanceCpuConfig);
        writer.println("  mCurrentCpuCfg=" + mCurrentCpuCfg);
        writer.println("  mPendingCpuCfg=" + mPendingCpuCfg);
        writer.println("  mCurrentTemp=" + mCurrentTemp);
        writer.println("  mPendingTemp=" + mPendingTemp);
        writer.println("  mPerformanceMode=" + mPerformanceMode);
        writer.println("  mPendingPerformanceMode=" + mPendingPerformanceMode);
    }

    private void init() {
        onPreInit();
        onInit();
        onPostInit();
    }

    /**
     * Called from the handler thread; writes the pending item only if it is set and is not already
     * the current one.
     */
    private void applyCurrentConfig(int openCpuDelay) {
        CpuConfig.Item currentCfg;
        synchronized (mLock) {
            Log.d(TAG, "applyCurrentConfig" + " mPendingCpuCfg=" + mPendingCpuCfg + ", mCurrentCpuCfg=" + mCurrentCpuCfg
                    + ", oneCoreDelay=" + openCpuDelay);
            // Items are compared by reference here, which is enough because both fields only ever
            // hold items taken from the config lists.
            if (mCurrentCpuCfg != mPendingCpuCfg && mPendingCpuCfg != null) {
                mCurrentCpuCfg = mPendingCpuCfg;
                currentCfg = mPendingCpuCfg;
            } else {
                currentCfg = null;
            }
        }
        // The write runs outside mLock so that sleeps and node writes do not block setTemperature
        // or setPerformanceMode callers.
        if (currentCfg != null) {
            onWriteCpuConfig(currentCfg, openCpuDelay);
        }
    }

    public int getCurrentTemp() {
        return mCurrentTemp;
    }

    public void setCpuConfig(String cfg) {
        Log.d(TAG, "setCpuConfig cfg=" + cfg);
        mCpuConfig.setConfig(cfg);
    }

    public void setPerformanceCpuConfig(String cfg) {
        Log.d(TAG, "setPerformanceCpuConfig cfg=" + cfg);
        mPerformanceCpuConfig.setConfig(cfg);
    }

    public void setPerformanceMode(boolean isPerformanceMode) {
        // Only a real change of the pending flag triggers a re-evaluation.
        if (mPendingPerformanceMode != isPerformanceMode) {
            synchronized (mLock) {
                mPendingPerformanceMode = isPerformanceMode;
            }
            handleTempChanged();
        }
    }

    public void setTemperature(int newTemp) {
        if (mPendingTemp != newTemp) {
            synchronized (mLock) {
                mPendingTemp = newTemp;
            }
            handleTempChanged();
        }
    }

    /**
     * Default writer for per-core online nodes: entry i of the item goes to cpu i's node, starting
     * from index 1, so entry 0 is never written.
     */
    public void onWriteCpuConfig(CpuConfig.Item item, int openCpuDelay) {
        if (item == null) {
            return;
        }
        for (int i = 1; i < item.configs.size(); i++) {
            String node = CpuConfig.getNode(i);
            String value = String.valueOf(item.configs.get(i));
            if (DebugConfig.MCU_DEBUG) {
                Log.d(TAG, "onWriteCpuConfig " + node + "=" + value);
            }
            // The sleep comes before every write, so an item with 5 entries waits 4 times
            // openCpuDelay in total while it holds the handler thread.
            if (openCpuDelay > 0) {
                try {
                    Thread.sleep(openCpuDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ThermalUtils.writeNode(node, value);
        }
    }

    protected void handleTempChanged() {
        synchronized (mLock) {
            Log.d(TAG, "handleTempChanged" + " mPendingTemp=" + mPendingTemp + ", mCurrentTemp=" + mCurrentTemp
                    + ", mPendingPerformanceMode=" + mPendingPerformanceMode + ", mPerformanceMode=" + mPerformanceMode);
            // Nothing happens unless the temperature or the mode differs from the last handled
            // values.
            if (mCurrentTemp != mPendingTemp || mPerformanceMode != mPendingPerformanceMode) {
                CpuConfig.Item cpuCfg;
                final boolean hasDelay;
                // Performance mode uses its own table only if that table has entries; otherwise it
                // falls back to the normal table with the normal delays.
                if (mPendingPerformanceMode && !mPerformanceCpuConfig.isEmpty()) {
                    hasDelay = false;
                    cpuCfg = mPerformanceCpuConfig.getItemByTemp(mPendingTemp);
                } else {
                    hasDelay = true;
                    cpuCfg = mCpuConfig.getItemByTemp(mPendingTemp);
                }
                if (DebugConfig.MCU_DEBUG) {
                    Log.d(TAG, "handleTempChanged cpuCfg=" + cpuCfg + ", mPendingCpuCfg=" + mPendingCpuCfg
                            + ", mCurrentCpuCfg=" + mCurrentCpuCfg);
                }
                // A null item (empty table) or the same item as already pending leaves the queued
                // messages untouched, so any running delay keeps counting.
                if (cpuCfg != null && !cpuCfg.equals(mPendingCpuCfg)) {
                    mPendingCpuCfg = cpuCfg;

                    // Returning to the item already written cancels both messages, so nothing is
                    // rewritten.
                    if (cpuCfg.equals(mCurrentCpuCfg)) {
                        mWorkHandler.removeMessages(MSG_OPEN_CPU);
                        mWorkHandler.removeMessages(MSG_CLOSE_CPU);
                    } else if (mCurrentCpuCfg != null && mCurrentCpuCfg.temp >= mPendingCpuCfg.temp) {
                        mWorkHandler.removeMessages(MSG_CLOSE_CPU);
                        // An already queued MSG_OPEN_CPU is not restarted; when it fires it
                        // applies whatever item is pending at that moment.
                        if (!mWorkHandler.hasMessages(MSG_OPEN_CPU)) {
                            // open cpu
                            mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(MSG_OPEN_CPU, mOpenCoreDelay, 0),
                                    hasDelay ? mStartOpenCpuDelay : 0);
                        }
                    } else {
                        // Also taken when nothing has been written yet, so the first item waits
                        // mStartCloseCpuDelay, or no time at all in performance mode.
                        mWorkHandler.removeMessages(MSG_OPEN_CPU);
                        if (!mWorkHandler.hasMessages(MSG_CLOSE_CPU)) {
                            // close cpu
                            mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(MSG_CLOSE_CPU, mCloseCoreDelay, 0),
                                    hasDelay ? mStartCloseCpuDelay : 0);
                        }
                    }
                }
                // These are updated even when no item was chosen, so the same temperature reported
                // again is ignored.
                mCurrentTemp = mPendingTemp;
                mPerformanceMode = mPendingPerformanceMode;
            }
        }
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both messages apply the pending item the same way; they differ only in start delay
            // and in which one a later change cancels.
            switch (msg.what) {
                case MSG_OPEN_CPU:
                case MSG_CLOSE_CPU:
                    applyCurrentConfig(msg.arg1);
                    break;
            }
        }
    }

    /**
     * A list of temperature thresholds, each with an integer list whose meaning is left to
     * onWriteCpuConfig.
     */
    static class CpuConfig {
        private final ArrayList<Item> mList = new ArrayList<>();
        private boolean mSorted = false;

        static class Item {
            final int temp;
            final ArrayList<Integer> configs = new ArrayList<>();

            Item(int temp) {
                this.temp = temp;
            }

            @Override
            public String toString() {
                return "{" + "temp=" + temp + ", configs=" + TextUtils.join(", ", configs) + "}";
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o instanceof Item) {
                    Item item = (Item) o;
                    return temp == item.temp && configs.equals(item.configs);
                }
                return false;
            }
        }

        /**
         * The list is sorted from highest to lowest threshold on first use after a change, and the
         * first threshold at or below temp wins: with 100000, 95000, 85000 and 0, a temp of 97000
         * returns the 95000 item.
         */
        Item getItemByTemp(int temp) {
            if (!mSorted) {
                sortList();
                mSorted = true;
            }
            for (int i = 0; i < mList.size(); i++) {
                Item item = mList.get(i);
                if (temp >= item.temp) {
                    return item;
                }
            }
            // A temp below every threshold, e.g. -5 with a lowest threshold of 0, gets the lowest
            // item; an empty list gives null.
            return mList.size() > 0 ? mList.get(mList.size() - 1) : null;
        }

        private void sortList() {
            Collections.sort(mList, (o1, o2) -> Integer.compare(o2.temp, o1.temp));
            Log.d(TAG, "sortList: " + TextUtils.join(", ", mList));
        }

        Item addConfig(int temp) {
            Item item = new Item(temp);
            mList.add(item);
            mSorted = false;
            return item;
        }

        /**
         * Format is "temp=v1,v2,...;temp=..." and entries are appended to those already held;
         * nothing is cleared first.
         */
        boolean setConfig(String cfg) {
            return parseFromString(cfg);
        }

        private boolean parseFromString(String cfg) {
            if (!TextUtils.isEmpty(cfg)) {
                try {
                    String[] split = cfg.split(";");
                    for (String info : split) {
                        if (TextUtils.isEmpty(info)) {
                            continue;
                        }
                        // The limit of 2 keeps any further '=' in the value part, where it then
                        // fails integer parsing.
                        String[] tempInfo = info.split("=", 2);
                        if (tempInfo == null || tempInfo.length != 2) {
                            continue;
                        }
                        try {
                            // Integer.decode also accepts 0x or # hex and a leading 0 for octal in
                            // the threshold.
                            int temp = Integer.decode(tempInfo[0].trim());
                            String[] infos = tempInfo[1].split(",");
                            Item item = new Item(temp);
                            for (String str : infos) {
                                // One unparsable value throws before the item is added, so the
                                // whole entry is dropped while the other entries are kept.
                                item.configs.add(Integer.parseInt(str.trim()));
                            }
                            mList.add(item);
                            mSorted = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns true if the list holds any item, including items from earlier calls.
                return mList.size() > 0;
            }
            return false;
        }

        public static String getNode(int cpuCore) {
            return String.format(Locale.ROOT, NODE_CPU_ONLINE, cpuCore);
        }

        public boolean isEmpty() {
            return mList.isEmpty();
        }

        @Override
        public String toString() {
            return "CpuConfig{" + "mList=" + mList + '}';
        }
    }
}
