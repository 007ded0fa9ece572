/*
 * Switches CPU cores 1 to 7 on or off from temperature. 'DVFS CPU_TEMP' uevents are parsed for the
 * CPU_TEMP value and compared under mLock against a high-temperature threshold from a system
 * property. The result becomes a message carrying a high flag and a core count. The handler on the
 * supplied thread writes each core's online node in order, pausing between writes only when cores
 * are restored. When mini CPU boot is enabled, the mini_cpu_boot byte in BootConfig is set on each
 * reading, and the temperature node is read once at construction.
 */
package android.car.server.thermal;

import android.car.server.ServerBean;
import android.car.utils.BootConfig;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ThermalPx5_90 implements ServerBean {
	private static final String TAG = "Car-ThermalPx5_90";

	private static final int MSG_WRITE_NODE = 1;
	/**
	 * Counts cpu0, which has no node in CPU_NODE_LIST, so the loops cover 7 nodes.
	 */
	private static final int CPU_CORE_COUNT = 8;
	private static final int CPU_CORE_BEG = 1;

	private static final String CPU_ONLINE_1 = "/sys/devices/system/cpu/cpu1/online";
	private static final String CPU_ONLINE_2 = "/sys/devices/system/cpu/cpu2/online";
	private static final String CPU_ONLINE_3 = "/sys/devices/system/cpu/cpu3/online";
	private static final String CPU_ONLINE_4 = "/sys/devices/system/cpu/cpu4/online";
	private static final String CPU_ONLINE_5 = "/sys/devices/system/cpu/cpu5/online";
	private static final String CPU_ONLINE_6 = "/sys/devices/system/cpu/cpu6/online";
	private static final String CPU_ONLINE_7 = "/sys/devices/system/cpu/cpu7/online";

	private static final String CPU_TEMP_PATH = "/sys/devices/virtual/thermal/thermal_zone0/temp";

	private static final String[] CPU_NODE_LIST = new String[]{
			CPU_ONLINE_1, CPU_ONLINE_2, CPU_ONLINE_3,
			CPU_ONLINE_4, CPU_ONLINE_5, CPU_ONLINE_6, CPU_ONLINE_7
	};


	private MyHandler mMyHandler;

	private final Object mLock = new Object();
	private int mLastTemp;

	private final UEventObserver mUEventObserver = new UEventObserver() {
		@Override
		public void onUEvent(UEvent event) {
			String eventStr = event.toString();
			Log.d(TAG, "onUEvent:" + eventStr);
			int temp = getTemp(eventStr);
			if (temp == Integer.MIN_VALUE) {
				return;
			}
			// Every parsed event queues a full write pass, even if the temperature is unchanged.
			// mLastTemp is used only for logging and dump.
			handleTempChanged(temp, mLastTemp);
			mLastTemp = temp;
		}
	};

	ThermalPx5_90(HandlerThread hThread) {
		mMyHandler = new MyHandler(hThread.getLooper());
		mUEventObserver.startObserving("DVFS CPU_TEMP");
		// When mini CPU boot is disabled, the initial node read is skipped and cores wait for the
		// first uevent.
		if (isEnableMiniCputBoot()) {
			checkInitTempState();
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		mUEventObserver.stopObserving();
	}

	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.println("---" + TAG + "---");
		writer.println("mLastTemp=" + mLastTemp);
		writer.println("MiniCpuBootCount=" + getMiniCpuBootCount());
		writer.println("HighTempCpuCount=" + getHighTempCpuCount());
	}

	private void handleTempChanged(int current, int last) {
		synchronized (mLock) {
			Log.d(TAG, "handleTempChanged current=" + current + ", last=" + last);
			carHandleTempChanged(current, last);
		}
	}

	private int getTemp(String data) {
		int temp = 0;
		try {
			// An event string without CPU_TEMP yields 0, which is treated as a normal temperature.
			if (data != null && data.contains("CPU_TEMP")) {
				data = data.substring(data.indexOf("CPU_TEMP"));
				// The value runs from the first '=' after "CPU_TEMP" to the next ','. Spaces are
				// removed, so "CPU_TEMP= 48000," gives 48000. With no ',' this throws and
				// Integer.MIN_VALUE is returned, so the event is ignored.
				String value = data.substring(data.indexOf("=") + 1, data.indexOf(","));
				temp = Integer.parseInt(value.replace(" ", ""));
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			e.printStackTrace();
			temp = Integer.MIN_VALUE;
		}
		return temp;
	}

	private static int getMiniCpuBootCount() {
		return SystemProperties.getInt("persist.car.mini_cpu_boot_count", 4);
	}

	private static int getHighTempCpuCount() {
		return SystemProperties.getInt("persist.car.high_temp_cpu_count", 4);
	}

	private static int getHighTempCfg() {
		return SystemProperties.getInt("persist.car.cpu_high_temp", 95);
	}

	private static boolean isEnableMiniCputBoot() {
		return SystemProperties.getBoolean("persist.car.en_mini_cpu_boot", true);
	}

	private static int getOpenCpuCoreDelay() {
		return SystemProperties.getInt("persist.car.open_cpu_core_delay", 2000);
	}

	private void writeMiniCpuBootCfg(int n) {
		Log.d(TAG, "writeMiniCpuBoot n=" + n);
		BootConfig.writeByte("mini_cpu_boot", (byte) n);
	}

	private void carHandleTempChanged(int current, int last) {
		// Strictly above the threshold: the default 95 makes only readings above 95000 high, so
		// 95000 itself is normal.
		boolean isHighTemp = current > getHighTempCfg() * 1000;

		if (isEnableMiniCputBoot()) {
			writeMiniCpuBootCfg(isHighTemp ? getMiniCpuBootCount() : 0);
		}

		// The count includes cpu0, so at normal temperature all 8 cores are requested.
		int cpuEnCount = isHighTemp ? getHighTempCpuCount() : CPU_CORE_COUNT;
		Log.d(TAG, "carHandleTempChanged newTemp=" + current + ", lastTemp=" + last + ", cpuEnCount=" + cpuEnCount);
		// arg1 carries the high flag and arg2 the count; the node writes then run on the handler
		// thread.
		mMyHandler.sendMessage(mMyHandler.obtainMessage(MSG_WRITE_NODE, isHighTemp ? 1 : 0, cpuEnCount));
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_WRITE_NODE: {
					doWriteNode(msg.arg1 != 0, msg.arg2);
					break;
				}
			}
		}
	}

	private void doWriteNode(boolean isHighTemp, int cpuEnCount) {
		boolean en;
		for (int i = 0; i < CPU_CORE_COUNT - 1; i++) {
			// Node i is cpu i+1, so subtracting one accounts for cpu0. The default high count of 4
			// turns cpu1 to cpu3 on and cpu4 to cpu7 off.
			en = i < (cpuEnCount - 1);
			String data = en ? "1" : "0";
			ThermalUtils.writeNode(CPU_NODE_LIST[i], data);
			Log.d(TAG, "doWriteNode i=" + i + ", en=" + data);
			// Cores are switched off back to back but restored with a pause after every node
			// (default 2000 ms). A full restore blocks the handler for about 14 s, and later
			// messages wait behind it.
			if (!isHighTemp) {
				try {
					Thread.sleep(getOpenCpuCoreDelay());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void checkInitTempState() {
		String tempStr = ThermalUtils.readNode(CPU_TEMP_PATH);
		Log.d(TAG, "checkInitTempState tempStr=" + tempStr);
		if (TextUtils.isEmpty(tempStr)) {
			return;
		}
		// last is passed only for logging here; this path does not update mLastTemp.
		int temp = Integer.parseInt(tempStr);
		Log.d(TAG, "checkInitTempState temp=" + temp);
		handleTempChanged(temp, mLastTemp);
	}

}
