package host;

import android.os.SystemClock;

/**
 * The device's clock. Robolectric's SystemClock stands still unless a test moves it, so delayed
 * messages on the program's HandlerThreads (the MCU write queue, ...) would never come due; on a
 * device the clock runs. start() moves it on in step with real time.
 */
public final class DeviceClock {
    private static Thread sThread;

    private DeviceClock() {}

    public static synchronized void start() {
        if (sThread != null) return;
        sThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                SystemClock.sleep(5); // Robolectric: moves the clock on by 5 ms
            }
        }, "DeviceClock");
        sThread.setDaemon(true);
        sThread.start();
    }
}
