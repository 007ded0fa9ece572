package host;

import android.os.UEventObserver;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The kernel's side of uevents: hands a uevent to the observers whose match string it contains. */
public final class Kernel {
    private Kernel() {}

    /**
     * Sends one uevent made of "KEY=value" entries, as the uevent socket delivers it ('\0' after
     * each entry) to UEventObserver's thread, which picks the observers and builds the UEvent.
     */
    public static void uevent(String... entries) {
        StringBuilder message = new StringBuilder();
        for (String e : entries) message.append(e).append('\0');
        try {
            Field f = UEventObserver.class.getDeclaredField("sThread");
            f.setAccessible(true);
            Object thread = f.get(null);
            Method send = thread.getClass().getDeclaredMethod("sendEvent", String.class);
            send.setAccessible(true);
            send.invoke(thread, message.toString());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
