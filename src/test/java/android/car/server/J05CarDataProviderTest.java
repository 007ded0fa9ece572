/*
 * Calls the car_data content provider through the application's ContentResolver using the SET,
 * GET, GETALL, DUMP and REMOVE methods. It records which URIs a descendant-wide observer on the
 * provider's base URI is told about, to show that only a white-listed key triggers notifyChange.
 * Replies are Bundles: SET and DUMP answer "true" under "_value", and GET and GETALL key each
 * value by its data key.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.car.base.CarDataManager.DataType;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import host.CarHostRunner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J05: the car_data content provider: call() SET/GET/GETALL/DUMP, notifyChange for white-listed keys. */
@RunWith(CarHostRunner.class)
public class J05CarDataProviderTest {
    @Test
    public void callsThroughContentResolverAndNotifiesWhiteListedKeys() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri base = Uri.parse("content://car_data/");
        List<Uri> notified = new ArrayList<>();
        // With descendants set to true, the observer also hears per-key URIs below the base.
        cr.registerContentObserver(base, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });

        Bundle one = new Bundle();
        one.putInt("_value", 1);
        assertEquals("true", cr.call(base, "SET", "data.set.status_bar_voltage_enable", one).getString("_value"));
        Bundle hello = new Bundle();
        hello.putString("_value", "hello");
        assertEquals("true", cr.call(base, "SET", "data.set.j05", hello).getString("_value"));
        // SET with null extras has no "_value" to store, and the reply is null rather than a
        // Bundle.
        assertNull(cr.call(base, "SET", "data.set.j05", null));
        // only the white-listed key is announced, under its own uri
        assertEquals(Collections.singletonList(Uri.parse("content://car_data/data.set.status_bar_voltage_enable")),
                notified);

        Bundle asInt = new Bundle();
        // "_type" carries the DataType ordinal, so the GET reply holds an int under the data key
        // itself.
        asInt.putInt("_type", DataType.INT.ordinal());
        assertEquals(1, cr.call(base, "GET", "data.set.status_bar_voltage_enable", asInt)
                .getInt("data.set.status_bar_voltage_enable"));
        assertEquals("hello", cr.call(base, "GET", "data.set.j05", null).getString("data.set.j05"));
        // A missing key yields an empty Bundle, not null.
        assertTrue(cr.call(base, "GET", "data.set.j05_none", asInt).isEmpty());

        Bundle all = cr.call(base, "GETALL", "", null);
        assertEquals("hello", all.getString("data.set.j05"));
        assertEquals(1, all.getInt("data.set.status_bar_voltage_enable"));
        assertEquals("true", cr.call(base, "DUMP", "", null).getString("_value"));
        // REMOVE answers null here.
        assertNull(cr.call(base, "REMOVE", "data.set.j05", null));
    }
}
