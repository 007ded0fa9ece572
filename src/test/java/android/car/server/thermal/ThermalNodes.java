package android.car.server.thermal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The kernel's thermal and CPU nodes that the thermal drivers read and write (cpuN/online, ppm,
 * governors): writes are kept here instead of reaching this machine's own CPU nodes, reads give
 * the values a test put. Use with {@code @Config(shadows = ThermalNodes.class)}.
 */
@Implements(ThermalUtils.class)
public class ThermalNodes {
    static final Map<String, String> values = new ConcurrentHashMap<>();
    static final List<String> writes = new CopyOnWriteArrayList<>();

    @Implementation
    protected static String readNode(String path) {
        return values.getOrDefault(path, "");
    }

    @Implementation
    protected static void writeNode(String path, String value) {
        writes.add(path + "=" + value);
    }
}
