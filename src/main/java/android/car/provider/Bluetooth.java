/*
 * Client-side contract and helpers for a content provider under the authority "carbt" that holds a
 * phonebook and a call log for each calling package. URIs are a table's base URI plus the
 * upper-cased calling package, optionally followed by a row index or "count". PhonebookItem is the
 * row value, and PhonebookCursor maps a cursor's columns onto it. ItemBase holds the query,
 * delete, count and single-row lookups shared by the Phonebook and Calllog singletons, which
 * differ in what addItem stores. Phonebook also finds a contact name from a phone number.
 */
package android.car.provider;

import android.car.utils.UriUtils;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "JavaDoc", "unused"})
public class Bluetooth {
    // Numbers up to this length are matched exactly in findNameFromNumber; longer ones are matched
    // by suffix.
    public static final int PB_MINI_SUFFIX_MATCH_LENGTH = 5;
    private static final String TAG = "CarProvider-Bluetooth";

    public static final class TableInfo implements BaseColumns {
        // content://carbt
        public static final String AUTHORITY = "carbt";
        // content://carbt/phonebook
        public static final String PHONEBOOK_TABLENAME_PRE = "_pb_";
        public static final Uri CONTENT_PHONEBOOK_URI = Uri.parse("content://" + AUTHORITY + "/phonebook");
        public static final String CONTENT_PHONEBOOK_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/btphonebook";
        public static final String CONTENT_PHONEBOOK_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/btphonebook";
        public static final String PHONEBOOK_DEFAULT_SORT_ORDER = TableInfo.FIELD_SORT_KEY;
        /**
         * SQL column that exposes the first character of the sort key as _py_char, which
         * PhonebookCursor reads into PhonebookItem._py_char; a sort key starting "zhang" yields
         * "z".
         */
        public static final String PHONEBOOK_PY_CHAR_PROJECTION = "substr(" + TableInfo.FIELD_SORT_KEY + ",1,1) AS " + Bluetooth.TableInfo.FIELD_PY_CHAR;

        // content://carbt/calllog
        public static final String CALLLOG_TABLENAME_PRE = "_cl_";
        public static final Uri CONTENT_CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllog");
        public static final String CONTENT_CALLLOG_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/btcalllog";
        public static final String CONTENT_CALLLOG_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/btcalllog";
        /**
         * Call log rows come back highest _id first unless the caller passes its own order.
         */
        public static final String CALLLOG_DEFAULT_SORT_ORDER = _ID + " DESC";

        // Field
        public static final String FIELD_NAME = "_name";
        public static final String FIELD_NUMBER = "_phone";
        public static final String FIELD_TYPE = "_type";
        public static final String FIELD_BEGIN_TIME = "_begin";
        public static final String FIELD_DURING_TIME = "_during";
        public static final String FIELD_PY_CHAR = "_py_char";//声母(中文)或字母(英文)，如 张三 : zs
        public static final String FIELD_SORT_KEY = "_sort_key";
        public static final String FIELD_SEARCH_INDEX = "_search_index";// 数字键盘检索用的数字索引

        private TableInfo() {}
    }

    // 电话本/通话记录条目，类型：电话本，打出，接入，未接
    public static class PhonebookItem {
        public final static int TYPE_Phonebook = 0;//电话本
        public final static int TYPE_CallOut = 1;//打出
        public final static int TYPE_CallIn = 2;//接入
        public final static int TYPE_Missed = 3;//未接

        public int _id;//SQL索引ID
        public int _type;//类型
        public String _name;//姓名
        public String _number;//号码
        public long _beginTime;//通话开始时间,仅打出、接入、未接有
        public long _duringTime;//通话时长,仅打出、接入、未接有
        /**
         * Filled from the first character of the _py_char column when read back through
         * PhonebookCursor; 0 when unknown.
         */
        public char _py_char;

        /**
         * _id -1 marks an item not read from a provider row; name and number start as empty
         * strings, not null.
         */
        public PhonebookItem() {
            _id = -1;
            _type = TYPE_Phonebook;
            _name = EMPTY_STRING;
            _number = EMPTY_STRING;
            _beginTime = 0;
            _duringTime = 0;
            _py_char = 0x0;
        }

        public PhonebookItem(String name, String number) {
            _id = -1;
            _type = TYPE_Phonebook;
            // Null inputs become empty strings, so items built by these constructors never hold a
            // null name or number.
            _name = name == null ? EMPTY_STRING : name;
            _number = number == null ? EMPTY_STRING : number;
            _beginTime = 0;
            _duringTime = 0;
            _py_char = 0x0;
        }

        public PhonebookItem(int type, String name, String number) {
            _id = -1;
            _type = type;
            _name = name == null ? EMPTY_STRING : name;
            _number = number == null ? EMPTY_STRING : number;
            _beginTime = 0;
            _duringTime = 0;
            _py_char = 0x0;
        }

        public PhonebookItem(int id, int type, String name, String number, long beginTime, long duringTime) {
            _id = id;
            _type = type;
            _name = name == null ? EMPTY_STRING : name;
            _number = number == null ? EMPTY_STRING : number;
            _beginTime = beginTime;
            _duringTime = duringTime;
            _py_char = 0x0;
        }

        public PhonebookItem(int id, int type, String name, String number, long beginTime, long duringTime, char py_char) {
            _id = id;
            _type = type;
            _name = name == null ? EMPTY_STRING : name;
            _number = number == null ? EMPTY_STRING : number;
            _beginTime = beginTime;
            _duringTime = duringTime;
            _py_char = py_char;
        }

        public int getID() {
            return _id;
        }

        public int getType() {
            return _type;
        }

        public String getName() {
            return _name;
        }

        public String getNumber() {
            return _number;
        }

        /**
         * Both addItem methods reject an item for which this is true, so an item needs a name or a
         * number to be stored.
         */
        public boolean isNameAndNumberEmpty() {
            return (_name == null || _name.isEmpty()) && (_number == null || _number.isEmpty());
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder("PhonebookItem [");
            builder.append("_id=").append(_id).append(", ");
            builder.append("type=").append(_type).append(", ");
            builder.append("_name=").append(_name).append(", ");
            builder.append("_number=").append(_number);
            builder.append("_py_char=").append(_py_char).append(", ");
            builder.append("_beginTime=").append(_beginTime).append(", ");
            builder.append("duringTime=").append(_duringTime);
            builder.append("]");
            return builder.toString();
        }

        final static String EMPTY_STRING = "";
    }

    // Caches column indexes for one cursor so its rows can be turned into PhonebookItem objects;
    // it owns that cursor and closes it when another is set.
    public static class PhonebookCursor {
        Cursor mCursor;
        int mIID;
        int mIName;
        int mINumber;
        int mIType;
        int mIBeginTime;
        int mIDuringTIme;
        int mIPyChar;

        public PhonebookCursor() {
            setCursor(null);
        }

        public PhonebookCursor(Cursor cursor) {
            setCursor(cursor);
        }

        /**
         * Setting the same cursor again does nothing; setting a different one, null included,
         * closes the previous one first. Indexes are looked up once per cursor, and getColumnIndex
         * gives -1 for a missing column.
         */
        public void setCursor(Cursor cursor) {
            if (mCursor != cursor) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = cursor;
                // Only the four required indexes are reset; the optional ones go unused while the
                // cursor is null, because getPhonebookItem returns early.
                if (mCursor == null) {
                    mIID = -1;
                    mIName = -1;
                    mINumber = -1;
                    mIType = -1;
                } else {
                    mIID = mCursor.getColumnIndex(TableInfo._ID);
                    mIName = mCursor.getColumnIndex(TableInfo.FIELD_NAME);
                    mINumber = mCursor.getColumnIndex(TableInfo.FIELD_NUMBER);
                    mIType = mCursor.getColumnIndex(TableInfo.FIELD_TYPE);
                    mIBeginTime = mCursor.getColumnIndex(TableInfo.FIELD_BEGIN_TIME);
                    mIDuringTIme = mCursor.getColumnIndex(TableInfo.FIELD_DURING_TIME);
                    mIPyChar = mCursor.getColumnIndex(TableInfo.FIELD_PY_CHAR);
                }
            }
        }

        public Cursor getCursor() {
            return mCursor;
        }

        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Reads the row the cursor is on now, so the caller must move it to a row first. Id, type,
         * name and number are read unconditionally; begin time, duration and the pinyin character
         * fall back to 0 when their column is absent.
         */
        public PhonebookItem getPhonebookItem() {
            if (mCursor == null) {
                return null;
            }

            long beginTime = 0, duringTime = 0;
            char pyChar = 0x0;

            final int id = mCursor.getInt(mIID);
            final int type = mCursor.getInt(mIType);
            final String name = mCursor.getString(mIName);
            final String number = mCursor.getString(mINumber);

            if (mIBeginTime != -1) beginTime = mCursor.getLong(mIBeginTime);
            if (mIDuringTIme != -1) duringTime = mCursor.getLong(mIDuringTIme);
            if (mIPyChar != -1) {
                String str = mCursor.getString(mIPyChar);
                // Only the first character is kept; a null or empty value leaves 0.
                if (str != null && str.length() > 0) {
                    pyChar = str.charAt(0);
                }
            }
            return new PhonebookItem(id, type, name, number, beginTime, duringTime, pyChar);
        }
    }

    // Provider access for one table; each method returns null, false or 0 when the resolver or
    // calling package is null.
    static abstract class ItemBase {
        static final String TAG = "Bluetooth.ItemBase";
        final Uri mBaseUri;

        ItemBase(Uri baseUri) {
            mBaseUri = baseUri;
        }

        public abstract int addItem(ContentResolver cr, String callingPackage, PhonebookItem item);

        public Cursor query(ContentResolver cr, String callingPackage) {
            if (cr == null || callingPackage == null) return null;
            // Locale.ROOT keeps the upper-casing independent of the device language, so one
            // package always maps to the same URI.
            final Uri uri = UriUtils.makeUri(mBaseUri, callingPackage.toUpperCase(Locale.ROOT));
            return cr.query(uri, null, null, null, null);
        }

        public Cursor query(ContentResolver cr, String callingPackage, String[] projection, String selection, String[] args, String orderby) {
            if (cr == null || callingPackage == null) return null;
            final Uri uri = UriUtils.makeUri(mBaseUri, callingPackage.toUpperCase(Locale.ROOT));
            return cr.query(uri, projection, selection, args, orderby);
        }

        public boolean deleteAll(ContentResolver cr, String callingPackage) {
            if (cr == null || callingPackage == null) {
                return false;
            }
            final Uri uri = UriUtils.makeUri(mBaseUri, callingPackage.toUpperCase(Locale.ROOT));
            // True only if at least one row was deleted, so clearing an already empty table
            // reports false.
            return cr.delete(uri, null, null) > 0;
        }

        public boolean deleteItem(ContentResolver cr, String callingPackage, int index) {
            if (cr == null || callingPackage == null || index < 0) {
                return false;
            }
            // The index is passed to UriUtils.makeUri as a further segment after the package;
            // negative indexes are rejected before any provider call.
            final Uri uri = UriUtils.makeUri(mBaseUri, callingPackage.toUpperCase(Locale.ROOT), Integer.toString(index));
            return cr.delete(uri, null, null) > 0;
        }

        public int getCount(ContentResolver cr, String callingPackage) {
            if (cr == null || callingPackage == null) return 0;
            int count = 0;
            // Takes the count from column 0 of the first row returned for the "count" segment; no
            // row, a null cursor or any exception gives 0, and the cursor is closed afterwards
            // either way.
            final Uri uri = UriUtils.makeUri(mBaseUri, callingPackage.toUpperCase(Locale.ROOT), "count");

            Cursor cursor = null;
            try {
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception error) {
                count = 0;
            }

            if (cursor != null) {
                cursor.close();
            }
            return count;
        }

        /**
         * Builds the same package-plus-index URI as deleteItem through getUriFor and returns only
         * the first row, or null when the query throws, returns no cursor or has no row.
         */
        public PhonebookItem getItem(ContentResolver cr, String callingPackage, int index) {
            if (cr == null || callingPackage == null)
                return null;
            PhonebookItem item = null;

            final Uri uri = getUriFor(callingPackage, index);
            Cursor cursor = null;
            try {
                if ((cursor = cr.query(uri, null, null, null, null)) != null) {
                    if (cursor.moveToNext()) {
                        final PhonebookCursor pc = new PhonebookCursor(cursor);
                        item = pc.getPhonebookItem();
                    }
                }
            } catch (Exception error) {
                item = null;
            }

            if (cursor != null) {
                cursor.close();
            }
            return item;
        }

        /**
         * Same URI shape the query and delete methods build inline; null for a null tag.
         */
        public Uri getUriFor(String tag) {
            if (tag == null) {
                return null;
            }
            return UriUtils.makeUri(mBaseUri, tag.toUpperCase(Locale.ROOT));
        }

        public Uri getUriFor(String tag, int index) {
            if (tag == null) {
                return null;
            }
            return UriUtils.makeUri(mBaseUri, tag.toUpperCase(Locale.ROOT), String.valueOf(index));
        }
    }

    public static class Phonebook extends ItemBase {
        /**
         * Shared instance; the constructor is package-private, so code outside the package goes
         * through getInstance.
         */
        private final static Phonebook INSTANCE = new Phonebook();
        static Collator mCollator = Collator.getInstance();

        Phonebook() {
            super(TableInfo.CONTENT_PHONEBOOK_URI);
        }

        public static Phonebook getInstance() {
            return INSTANCE;
        }

        @Override
        public int addItem(ContentResolver cr, String callingPackage, PhonebookItem item) {
            // item must be non-null, since isNameAndNumberEmpty is called on it once the other
            // checks pass; unlike query, an empty calling package is also rejected.
            if (cr == null || callingPackage == null || callingPackage.isEmpty() || item.isNameAndNumberEmpty()) {
                return 0;
            }
            int count = 0;
            final Uri uri = getUriFor(callingPackage);

            // Only name and number go into a phonebook row; the item's type and times are not
            // stored.
            ContentValues values = new ContentValues();
            values.put(TableInfo.FIELD_NAME, item._name);
            values.put(TableInfo.FIELD_NUMBER, item._number);
            // Returns 1 when the insert yields a row URI and 0 when it yields null.
            if (cr.insert(uri, values) != null) {
                count = 1;
            }
            return count;
        }

        /**
         * Returns the first matching row's name, an empty string if that row's name is null, and
         * null for an empty number, no match or any exception in the query.
         */
        public String findNameFromNumber(ContentResolver cr, String callingPackage, String number) {
            if (TextUtils.isEmpty(number)) {
                return null;
            }

            final Uri uri = getUriFor(callingPackage);
            Cursor cursor = null;
            String name = null;

            try {
                // 短号码精确匹配，长号码去掉前导0后按后缀匹配
                if (number.length() <= PB_MINI_SUFFIX_MATCH_LENGTH) {
                    cursor = cr.query(uri, null, TableInfo.FIELD_NUMBER + " = ?", new String[]{number}, null);
                } else {
                    // E.g. "12345" (5 characters) is matched exactly, while "0123456789" becomes
                    // the pattern "%123456789" and matches any stored number ending in those
                    // digits.
                    cursor = cr.query(uri, null, TableInfo.FIELD_NUMBER + " like ?", new String[]{"%" + clearInvalidNumber(number)}, null);
                }

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        PhonebookCursor pc = new PhonebookCursor(cursor);
                        PhonebookItem item = pc.getPhonebookItem();
                        name = item.getName();
                    }
                    cursor.close();
                }
            } catch (Exception error) {
                name = null;
            }

            return name;
        }

        /**
         * Strips leading '0' characters: "00861234" gives "861234". A string of only zeros never
         * hits the break, so startIndex stays 0 and it is returned unchanged, as is a number
         * without a leading zero.
         */
        private String clearInvalidNumber(String number) {
            String result = null;
            if (TextUtils.isEmpty(number)) {
                return result;
            }

            int startIndex = 0;
            char c;
            for (int i = 0; i < number.length(); i++) {
                c = number.charAt(i);
                if ('0' != c) {
                    startIndex = i;
                    break;
                }
            }

            if (startIndex > 0) {
                result = number.substring(startIndex);
            } else {
                result = number;
            }
            return result;
        }
    }

    // Call log access, shared through the same singleton pattern as Phonebook.
    public static class Calllog extends ItemBase {
        private final static Calllog INSTANCE = new Calllog();

        Calllog() {
            super(TableInfo.CONTENT_CALLLOG_URI);
        }

        public static Calllog getInstance() {
            return INSTANCE;
        }

        @Override
        public int addItem(ContentResolver cr, String callingPackage, PhonebookItem item) {
            // Same preconditions as Phonebook.addItem: non-null resolver and item, non-empty
            // package, and a name or number.
            if (cr == null || callingPackage == null || callingPackage.isEmpty() || item.isNameAndNumberEmpty()) {
                return 0;
            }
            final Uri uri = getUriFor(callingPackage);
            cr.getType(uri);

            // Unlike a phonebook row, a call log row also keeps the item's type, begin time and
            // duration as given.
            ContentValues values = new ContentValues();
            values.put(TableInfo.FIELD_NAME, item._name);
            values.put(TableInfo.FIELD_NUMBER, item._number);
            values.put(TableInfo.FIELD_TYPE, item._type);
            values.put(TableInfo.FIELD_BEGIN_TIME, item._beginTime);
            values.put(TableInfo.FIELD_DURING_TIME, item._duringTime);
            return cr.insert(uri, values) != null ? 1 : 0;
        }
    }
}
