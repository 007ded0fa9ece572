/*
 * Drives the data store through request.dm.* requests on the "car" binder, using small helpers
 * that build key/type bundles and read replies written back into the same bundle. The test stores
 * int, bundle and string values, and checks change callbacks, typed reads, default lookup, and
 * prefix and filter queries. It checks that data.* values are persisted to files under
 * /data/car_set while state.* values are not. A fresh DataManager, built by reflection, reads the
 * values back from those files. Last come single, prefix, filter and "*" removals. The steps
 * depend on each other: the removal counts only hold after the earlier sets.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.car.base.CarDataManager.DataItem;
import android.car.base.CarDataManager.DataType;
import android.car.server.data.DataManager;
import android.os.Bundle;
import android.os.Parcelable;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J04: the data store through request.dm.*: values, items, defaults, prefix/filter, removal, callbacks, files. */
@RunWith(CarHostRunner.class)
public class J04DataStoreTest {
    /**
     * Set at the start of the test, before any helper that calls req is used.
     */
    private ICarService car;

    /**
     * The service writes its reply into the same Bundle that was passed in. Callers read results
     * from their argument after this returns, and the int return value is the request's own
     * result, such as a change or match count.
     */
    private int req(String what, Bundle data) throws Exception {
        return car.requestSync(what, 0, 0, null, data, 0);
    }

    /**
     * The type goes over as the enum's ordinal, so the service maps the int back to a DataType.
     */
    private Bundle key(String key, DataType type) {
        Bundle b = new Bundle();
        b.putString("key", key);
        b.putInt("type", type.ordinal());
        return b;
    }

    /**
     * Picks the Bundle putter from the value's runtime class: Integer, Bundle, or otherwise a cast
     * to String. Any other type fails with ClassCastException. The type is sent as UNKNOWN. The
     * request returns 1 when the stored value changed and 0 when it was already equal.
     */
    private int set(String key, Object value) throws Exception {
        Bundle b = key(key, DataType.UNKNOWN);
        if (value instanceof Integer) b.putInt("value", (Integer) value);
        else if (value instanceof Bundle) b.putBundle("value", (Bundle) value);
        else b.putString("value", (String) value);
        return req("request.dm.set_value", b);
    }

    /**
     * The reply bundle still carries the requested key. "value" is absent, and so null, when
     * nothing is stored under that key for the requested type.
     */
    private Object get(String key, DataType type) throws Exception {
        Bundle b = key(key, type);
        req("request.dm.get_value", b);
        assertEquals(key, b.getString("key"));
        return b.get("value");
    }

    /**
     * Sorting gives a fixed order for comparison whatever order the service lists items in.
     */
    private static List<String> keys(Bundle reply) {
        List<String> keys = new ArrayList<>();
        for (Parcelable p : reply.getParcelableArray("data_list")) keys.add(((DataItem) p).key);
        keys.sort(null);
        return keys;
    }

    @Test
    public void requestsStoreNotifyPersistAndRemove() throws Exception {
        CarClient client = new CarClient("j04", "data.j04.");
        car = client.car;
        assertEquals(1, set("data.j04.int", 7));
        // Setting the same 7 again returns 0 and sends no callback. That is why only two
        // data_changed actions arrive below: the int and the bundle, while the state.j04 key falls
        // outside the client's "data.j04." filter.
        assertEquals(0, set("data.j04.int", 7));
        Bundle flags = new Bundle();
        flags.putBoolean("on", true);
        flags.putByte("b", (byte) -2);
        flags.putString("s", "x");
        flags.putString("a@b", "y");
        flags.putCharArray("c", new char[] {'h', 'i'});
        assertEquals(1, set("data.j04.bundle", flags));
        assertEquals(1, set("state.j04.str", "abc"));
        // the client hears of its keys' changes, each once
        assertEquals(Arrays.asList("callback.dm.data_changed", "callback.dm.data_changed"), client.actions());
        assertNotNull(client.await(0, "callback.dm.data_changed",
                b -> "data.j04.int".equals(b.getString("key")) && b.getInt("value") == 7));
        assertNotNull(client.await(0, "callback.dm.data_changed",
                b -> "data.j04.bundle".equals(b.getString("key")) && b.getBundle("value") == flags));

        assertEquals(7, get("data.j04.int", DataType.INT));
        assertEquals("abc", get("state.j04.str", DataType.STRING));
        assertNull(get("data.j04.none", DataType.INT));
        Bundle item = key("data.j04.int", DataType.INT);
        req("request.dm.get_data_item", item);
        DataItem di = item.getParcelable("data_item");
        assertEquals(DataType.INT, di.type);
        assertEquals(7, di.value);
        // nothing is shipped for this key, and a saved value is no default
        Bundle def = key("data.j04.int", DataType.INT);
        req("request.dm.get_default_value", def);
        assertFalse(def.containsKey("value"));

        Bundle byPrefix = new Bundle();
        byPrefix.putString("arg_string", "data.j04.");
        // The return value is the match count: the int and the bundle, but not state.j04.str.
        assertEquals(2, req("request.dm.get_value_by_prefix", byPrefix));
        assertEquals(Arrays.asList("data.j04.bundle", "data.j04.int"), keys(byPrefix));
        Bundle byFilter = new Bundle();
        // One filter entry is a prefix and the other a full key. Together they match one key each,
        // giving 2.
        byFilter.putStringArray("key_filter", new String[] {"state.j04.", "data.j04.int"});
        assertEquals(2, req("request.dm.get_value_by_filter", byFilter));
        assertEquals(Arrays.asList("data.j04.int", "state.j04.str"), keys(byFilter));

        // data.* values reach /data/car_set; state.* values stay in memory
        File intFile = new File("/data/car_set/data.j04.int");
        File bundleFile = new File("/data/car_set/data.j04.bundle");
        // The files appear asynchronously, so this polls for up to 5000 before reading. The int
        // file holds its value as the text "7".
        assertTrue(CarHost.runUntil(5000, () -> intFile.length() > 0 && bundleFile.length() > 0));
        assertEquals("7", new String(Files.readAllBytes(intFile.toPath())));
        assertFalse(new File("/data/car_set/state.j04.str").exists());

        // the next boot: a new DataManager lists the files and loads each on its first typed get;
        // an untyped get cannot parse a file and leaves it pending
        Constructor<DataManager> boot = DataManager.class.getDeclaredConstructor();
        boot.setAccessible(true);
        DataManager next = boot.newInstance();
        assertNull(next.getDataItem("data.j04.int", DataType.UNKNOWN));
        assertEquals(7, next.getInt("data.j04.int", -1));
        Bundle back = next.getBundle("data.j04.bundle");
        // After the file round trip, the boolean true reads back as 1 and the byte -2 as -2. The
        // key containing '@' and the char array come back unchanged.
        assertEquals(1, back.get("on"));
        assertEquals(-2, back.get("b"));
        assertEquals("x", back.get("s"));
        assertEquals("y", back.get("a@b"));
        assertArrayEquals(new char[] {'h', 'i'}, back.getCharArray("c"));
        // a bundle that cannot be written leaves the saved one as it was
        Bundle list = new Bundle();
        list.putStringArrayList("l", new ArrayList<>(Arrays.asList("z")));
        // The set still reports a change, because the in-memory value differs. After 1000 of run
        // time, a fresh instance still finds "x" from the older file.
        assertEquals(1, set("data.j04.bundle", list));
        CarHost.run(1000);
        assertEquals("x", boot.newInstance().getBundle("data.j04.bundle").get("s"));

        Bundle remove = key("data.j04.int", DataType.UNKNOWN);
        assertEquals(1, req("request.dm.remove_value", remove));
        assertNull(get("data.j04.int", DataType.INT));
        assertFalse(intFile.exists());
        Bundle removePrefix = new Bundle();
        removePrefix.putString("arg_string", "data.j04.");
        // This returns 1, not 2, because data.j04.int was already removed above and only the
        // bundle key is left.
        assertEquals(1, req("request.dm.remove_value_by_prefix", removePrefix));
        assertFalse(bundleFile.exists());
        Bundle removeFilter = new Bundle();
        removeFilter.putStringArray("key_filter", new String[] {"state.j04.", "nothing."});
        // "state.j04." matches state.j04.str and "nothing." matches no key, so the count is 1.
        assertEquals(1, req("request.dm.remove_value_by_filter", removeFilter));
        assertNull(get("state.j04.str", DataType.STRING));

        set("data.j04.last", 1);
        Bundle all = new Bundle();
        // With "*" as the prefix, every stored key is removed. A count above 1 shows it matched
        // more than just data.j04.last.
        all.putString("arg_string", "*");
        assertTrue(req("request.dm.remove_value_by_prefix", all) > 1);
        assertNull(get("data.j04.last", DataType.INT));
    }
}
