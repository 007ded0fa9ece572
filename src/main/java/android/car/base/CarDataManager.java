package android.car.base;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Client view of the car service's data store. Each get is a "request.dm.get_value" round trip;
 * the type tells the service how to load a value that is still only on disk.
 */
public class CarDataManager {
    /**
     * The ordinal is the wire value: clients send it as "type" and fromInt reads it back.
     */
    public enum DataType {
        UNKNOWN, NULL, INT, LONG, FLOAT, DOUBLE, STRING, BUNDLE, PARCELABLE, PARCELABLE_ARRAY,
        BOOLEAN_ARRAY, BYTE_ARRAY, CHAR_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY, FLOAT_ARRAY,
        DOUBLE_ARRAY, STRING_ARRAY;

        private static final DataType[] VALUES = values();

        /**
         * A value outside the known ordinals gives UNKNOWN.
         */
        public static DataType fromInt(int value) {
            if (value < 0 || value >= VALUES.length) {
                return UNKNOWN;
            }
            return VALUES[value];
        }
    }

    /**
     * One key with its type and value. A new item has type UNKNOWN and a null value.
     */
    public static class DataItem implements Parcelable {
        public String key;
        public DataType type;
        public Object value;

        public DataItem(String key) {
            this(key, DataType.UNKNOWN, null);
        }

        public DataItem(String key, DataType type, Object value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }

        protected DataItem(Parcel in) {
            key = in.readString();
            type = DataType.fromInt(in.readInt());
            value = in.readValue(DataItem.class.getClassLoader());
        }

        /**
         * The value goes through Parcel.writeValue, which tags it with its own class, so every
         * DataType's value comes back as the same kind of object.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeInt(type.ordinal());
            dest.writeValue(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DataItem> CREATOR = new Creator<DataItem>() {
            @Override
            public DataItem createFromParcel(Parcel in) {
                return new DataItem(in);
            }

            @Override
            public DataItem[] newArray(int size) {
                return new DataItem[size];
            }
        };
    }

    private final CarBaseManager2 mManager;

    CarDataManager(CarBaseManager2 manager) {
        mManager = manager;
    }

    /**
     * The service answers in the same bundle: "key" and, when the key holds a value, "value".
     */
    private Object getValue(String key, DataType type) {
        Bundle data = new Bundle();
        data.putString("key", key);
        data.putInt("type", type.ordinal());
        mManager.requestSync(BaseDefine.DM_REQ_GET_VALUE, data);
        return data.get("value");
    }

    /**
     * def is returned when the key is absent, holds another type or the service cannot be reached.
     */
    public int getInt(String key, int def) {
        Object value = getValue(key, DataType.INT);
        return value instanceof Integer ? (Integer) value : def;
    }

    public Bundle getBundle(String key) {
        Object value = getValue(key, DataType.BUNDLE);
        return value instanceof Bundle ? (Bundle) value : null;
    }

    public String[] getStringArray(String key) {
        Object value = getValue(key, DataType.STRING_ARRAY);
        return value instanceof String[] ? (String[]) value : null;
    }
}
