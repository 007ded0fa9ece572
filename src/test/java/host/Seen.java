package host;

import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Shadows;
import standin.McuStandIn;

/** What the device saw the program do: activities started, broadcasts sent, frames the MCU got. */
public final class Seen {
    private Seen() {}

    /** The activities started since the last call, as short component names, in start order. */
    public static List<String> activities(Application app) {
        List<String> r = new ArrayList<>();
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            // Robolectric hands back the latest first
            r.add(0, i.getComponent() != null ? i.getComponent().flattenToShortString() : i.toString());
        }
        return r;
    }

    /**
     * The broadcasts sent so far with this action. The program's threads add to Robolectric's list
     * while the test reads it, so it is read as a snapshot (toArray does not fail on a change, where
     * iterating it does; a slot being filled may read as null).
     */
    public static List<Intent> broadcasts(Application app, String action) {
        List<Intent> r = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (i != null && action.equals(i.getAction())) r.add(i);
        }
        return r;
    }

    /** The first frame received so far whose content starts with prefix, or null; does not wait. */
    public static byte[] mcuFrame(int... prefix) {
        for (byte[] c : CarHost.mcu.received()) {
            if (McuStandIn.startsWith(c, prefix)) return c;
        }
        return null;
    }
}
