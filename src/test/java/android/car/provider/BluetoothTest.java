/*
 * Registers an in-memory content provider under Bluetooth.TableInfo.AUTHORITY, then drives
 * Bluetooth.Phonebook and Bluetooth.Calllog through the application's ContentResolver. The
 * provider files each inserted ContentValues under the URI path it came in on, and query hands
 * back that path's rows as _id, _name, _phone and _type. The test checks three things: a number
 * looked up under the package that added it resolves to its name; another package finds nothing; a
 * call log entry comes back with its name and type.
 */
package android.car.provider;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J40: provider.Bluetooth reads back, under the calling package's path, the phone book and call log it added. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothTest {
    /** The BT app's "carbt" provider as the client library sees it: rows kept per path. */
    public static class CarBtProvider extends ContentProvider {
        /**
         * Keyed by URI path and shared by insert and query, so a query sees only what was inserted
         * at the same path; rows under another path stay invisible.
         */
        final Map<String, List<ContentValues>> mRows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert at a path creates its list; later inserts append, duplicates
            // included, and the caller gets its own uri back rather than a row uri.
            mRows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(values);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String[] cols = {"_id", "_name", "_phone", "_type"};
            MatrixCursor c = new MatrixCursor(cols);
            int id = 0;
            // A path with no inserts yields an empty cursor; _id counts from 0 in insertion order,
            // and a key missing from a row reads as null.
            for (ContentValues v : mRows.getOrDefault(uri.getPath(), List.of())) {
                c.addRow(new Object[] {id++, v.get("_name"), v.get("_phone"), v.get("_type")});
            }
            return c;
        }
    }

    @Test
    public void addedItemsAreFoundUnderTheCallersPath() {
        // Must come before any Bluetooth call, so that the resolver has a provider for this
        // authority.
        Robolectric.buildContentProvider(CarBtProvider.class).create(Bluetooth.TableInfo.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String pkg = "com.example.dialer";

        Bluetooth.Phonebook.getInstance().addItem(cr, pkg, new Bluetooth.PhonebookItem("Anna", "5551234"));
        assertEquals("Anna", Bluetooth.Phonebook.getInstance().findNameFromNumber(cr, pkg, "5551234"));
        assertNull(Bluetooth.Phonebook.getInstance().findNameFromNumber(cr, "com.other.app", "5551234"));
        // An item built with no arguments is expected to make addItem return 0.
        assertEquals(0, Bluetooth.Phonebook.getInstance().addItem(cr, pkg, new Bluetooth.PhonebookItem()));

        Bluetooth.Calllog.getInstance().addItem(cr, pkg,
                new Bluetooth.PhonebookItem(Bluetooth.PhonebookItem.TYPE_Missed, "Ben", "5550000"));
        Bluetooth.PhonebookCursor log = new Bluetooth.PhonebookCursor(Bluetooth.Calllog.getInstance().query(cr, pkg));
        assertEquals(1, log.getCount());
        log.getCursor().moveToFirst();
        Bluetooth.PhonebookItem missed = log.getPhonebookItem();
        assertEquals("Ben", missed.getName());
        assertEquals(Bluetooth.PhonebookItem.TYPE_Missed, missed.getType());
    }
}
