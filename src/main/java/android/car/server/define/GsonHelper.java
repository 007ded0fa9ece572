/*
 * Converts car data values to and from JSON with Gson's streaming JsonReader and JsonWriter,
 * choosing each value's encoding from a CarDataManager.DataType. writeValue and readValue are the
 * entry points and mirror each other: scalars become JSON numbers, strings or null, primitive
 * arrays become JSON arrays, and a Bundle becomes a JSON object. Each entry name in that object
 * carries the value's type, so readBundle can recurse back through readValue. A top-level value
 * has no type stored beside it, so the reader must be positioned on a value that matches the type
 * passed in.
 */
package android.car.server.define;

import android.car.base.CarDataManager;
import android.car.server.data.DataManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class GsonHelper {

    private static final String TAG = "GsonHelper";
    private static final boolean GSON_DEBUG = false;
    /**
     * Marks a DataKey that has no size part; toString leaves the size out for any negative size.
     */
    static final int INVALID_SIZE = -1;

    /**
     * Name of a typed value in the form key@TYPE or key@TYPE@size; parseFrom and toString convert
     * between that text and the three fields.
     */
    static class DataKey {
        public final String key;
        public final CarDataManager.DataType type;
        public final int size;

        public DataKey(String key, CarDataManager.DataType type, int size) {
            this.key = key;
            this.type = type;
            this.size = size;
        }

        /**
         * Splits on every "@": "speed@INT@4" gives key "speed", type INT and size 4, while
         * "speed@INT" gives size INVALID_SIZE. With a single part the key stays null and the type
         * stays UNKNOWN. An unknown type name makes DataType.valueOf throw
         * IllegalArgumentException, and a non-numeric size makes Integer.valueOf throw
         * NumberFormatException.
         */
        public static DataKey parseFrom(String name) {
            String[] split = name.split("@");
            String key = null;
            CarDataManager.DataType type = CarDataManager.DataType.UNKNOWN;
            int size;
            if (split.length >= 2) {
                key = split[0];
                type = CarDataManager.DataType.valueOf(split[1]);
            }
            if (split.length >= 3) {
                size = Integer.valueOf(split[2]);
            } else {
                size = INVALID_SIZE;
            }
            return new DataKey(key, type, size);
        }

        @Override
        public String toString() {
            // A size of 0 is still written, so only a negative size such as INVALID_SIZE drops the
            // suffix.
            String size = this.size >= 0 ? "@" + this.size : "";
            return this.key + "@" + this.type + size;
        }
    }

    /**
     * Picks the element reader by the JSON form each writer produces. Byte, char, short and int
     * arrays are all written as numbers and read as Integer, and float and double arrays are read
     * as Double. A type that is not an array type returns null.
     */
    private static ArrayList readList(JsonReader reader, CarDataManager.DataType type) throws IOException {
        ArrayList list = null;
        switch (type) {
            case BOOLEAN_ARRAY:
                list = readBooleanList(reader);
                break;
            case BYTE_ARRAY:
            case CHAR_ARRAY:
            case INT_ARRAY:
            case SHORT_ARRAY:
                list = readIntList(reader);
                break;
            case LONG_ARRAY:
                list = readLongList(reader);
                break;
            case FLOAT_ARRAY:
            case DOUBLE_ARRAY:
                list = readDoubleList(reader);
                break;
            case STRING_ARRAY:
                list = readStringList(reader);
                break;
        }
        return list;
    }

    /**
     * Reads the boxed list, then copies it into a primitive array of the same length; an empty
     * JSON array gives an empty array, not null.
     */
    private static Object readArray(JsonReader reader, CarDataManager.DataType type) throws IOException {
        ArrayList list = readList(reader, type);
        Object obj = null;
        int size;
        switch (type) {
            case BOOLEAN_ARRAY:
                size = list.size();
                boolean[] boolean_array = new boolean[size];
                for (int i = 0; i < size; i++) {
                    boolean_array[i] = (boolean) list.get(i);
                }
                obj = boolean_array;
                break;
            case BYTE_ARRAY:
                size = list.size();
                byte[] byte_array = new byte[size];
                for (int i = 0; i < size; i++) {
                    // The mask and cast undo the signed write: a byte -1 is written as -1, read as
                    // Integer -1, masked to 255 and cast back to -1. A value outside the byte
                    // range keeps only its low bits, so 300 becomes 44.
                    byte_array[i] = (byte) ((int) list.get(i) & 0xFF);
                }
                obj = byte_array;
                break;
            case CHAR_ARRAY:
                size = list.size();
                char[] char_array = new char[size];
                for (int i = 0; i < size; i++) {
                    // Chars are written as their numeric code, so 65 read here becomes 'A'.
                    char_array[i] = (char) ((int) list.get(i) & 0xFFFF);
                }
                obj = char_array;
                break;
            case SHORT_ARRAY:
                size = list.size();
                short[] short_array = new short[size];
                for (int i = 0; i < size; i++) {
                    // Same mask as for chars, and casting 65534 to short restores -2.
                    short_array[i] = (short) ((int) list.get(i) & 0xFFFF);
                }
                obj = short_array;
                break;
            case INT_ARRAY:
                size = list.size();
                int[] int_array = new int[size];
                for (int i = 0; i < size; i++) {
                    int_array[i] = (int) list.get(i);
                }
                obj = int_array;
                break;
            case LONG_ARRAY:
                size = list.size();
                long[] long_array = new long[size];
                for (int i = 0; i < size; i++) {
                    long_array[i] = (long) list.get(i);
                }
                obj = long_array;
                break;
            case FLOAT_ARRAY:
                size = list.size();
                float[] float_array = new float[size];
                for (int i = 0; i < size; i++) {
                    // Floats come back as a double, and narrowing to float returns the float value
                    // that was written.
                    float_array[i] = (float) ((double) list.get(i));
                }
                obj = float_array;
                break;
            case DOUBLE_ARRAY:
                size = list.size();
                double[] double_array = new double[size];
                for (int i = 0; i < size; i++) {
                    double_array[i] = (double) list.get(i);
                }
                obj = double_array;
                break;
            case STRING_ARRAY:
                size = list.size();
                String[] string_array = new String[size];
                for (int i = 0; i < size; i++) {
                    string_array[i] = (String) list.get(i);
                }
                obj = string_array;
                break;
        }
        return obj;
    }

    private static ArrayList<Boolean> readBooleanList(JsonReader reader) throws IOException {
        ArrayList<Boolean> list = new ArrayList<>();
        // Each list reader expects the reader to be at a JSON array and consumes it through its
        // closing bracket, leaving the reader on the next token.
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextBoolean());
        }
        reader.endArray();
        return list;
    }

    private static ArrayList<Integer> readIntList(JsonReader reader) throws IOException {
        ArrayList<Integer> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // nextInt throws NumberFormatException for a number that is not a whole int, such as
            // 1.5.
            list.add(reader.nextInt());
        }
        reader.endArray();
        return list;
    }

    private static ArrayList<Long> readLongList(JsonReader reader) throws IOException {
        ArrayList<Long> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextLong());
        }
        reader.endArray();
        return list;
    }

    private static ArrayList<Double> readDoubleList(JsonReader reader) throws IOException {
        ArrayList<Double> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextDouble());
        }
        reader.endArray();
        return list;
    }

    private static ArrayList<String> readStringList(JsonReader reader) throws IOException {
        ArrayList<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.endArray();
        return list;
    }

    /**
     * Reads one JSON object into a new Bundle and hands each decoded value and its type to
     * DataManager.setValueToBundle; a BUNDLE entry recurses through readValue into another
     * readBundle.
     */
    private static Bundle readBundle(JsonReader reader) throws IOException {
        Bundle bundle = new Bundle();
        reader.beginObject();
        while (reader.hasNext()) {
            // entry names have the form "key@TYPE"
            String[] split = reader.nextName().split("@(?=[^@]*$)");
            // The lookahead splits only at the last "@", so a key that contains "@" survives:
            // "a@b@INT" gives key "a@b" and type INT.
            if (split.length == 2) {
                String key = split[0];
                // An unknown type name makes valueOf throw IllegalArgumentException, which ends
                // the whole read.
                CarDataManager.DataType type = CarDataManager.DataType.valueOf(split[1]);
                Object obj = readValue(reader, type);
                DataManager.setValueToBundle(bundle, type, key, obj);
            }
        }
        reader.endObject();
        return bundle;
    }

    private static Parcelable readParcelable(JsonReader reader) throws IOException {
        // parcelables are not serialized; only an empty object is consumed
        reader.beginObject();
        reader.endObject();
        return null;
    }

    /**
     * Consumes one JSON value for the given type and returns it boxed, or as a Bundle or primitive
     * array. NULL and PARCELABLE both return null after consuming their token, and a type with no
     * case, such as UNKNOWN, returns null without reading.
     */
    public static Object readValue(JsonReader reader, CarDataManager.DataType type) throws IOException {
        Object res = null;
        switch (type) {
            case NULL:
                reader.nextNull();
                break;
            case INT:
                int num_i = reader.nextInt();
                res = num_i;
                break;
            case LONG: {
                long num_l = reader.nextLong();
                res = num_l;
                break;
            }
            case FLOAT: {
                // FLOAT has no JSON form of its own, so it is read as a double and narrowed.
                float num_f = (float) reader.nextDouble();
                res = num_f;
                break;
            }
            case DOUBLE: {
                double num_d = reader.nextDouble();
                res = num_d;
                break;
            }
            case STRING:
                res = reader.nextString();
                break;
            case BUNDLE:
                res = readBundle(reader);
                break;
            case PARCELABLE:
                res = readParcelable(reader);
                break;
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
            case CHAR_ARRAY:
            case SHORT_ARRAY:
            case INT_ARRAY:
            case LONG_ARRAY:
            case FLOAT_ARRAY:
            case DOUBLE_ARRAY:
            case STRING_ARRAY:
                res = readArray(reader, type);
                break;
        }
        return res;
    }

    /**
     * Each array writer emits one JSON array with one element per entry, so an empty array gives
     * [].
     */
    private static void writeBooleanArray(JsonWriter writer, boolean[] array) throws IOException {
        writer.beginArray();
        for (boolean val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeByteArray(JsonWriter writer, byte[] array) throws IOException {
        writer.beginArray();
        // Bytes are written signed, so -1 stays -1 and readArray's mask brings it back.
        for (byte val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeCharArray(JsonWriter writer, char[] array) throws IOException {
        writer.beginArray();
        // Each char widens to its numeric code, so 'A' is written as 65, not as a string.
        for (char val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeShortArray(JsonWriter writer, short[] array) throws IOException {
        writer.beginArray();
        for (short val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeIntArray(JsonWriter writer, int[] array) throws IOException {
        writer.beginArray();
        for (int val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeLongArray(JsonWriter writer, long[] array) throws IOException {
        writer.beginArray();
        for (long val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeFloatArray(JsonWriter writer, float[] array) throws IOException {
        writer.beginArray();
        for (float val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeDoubleArray(JsonWriter writer, double[] array) throws IOException {
        writer.beginArray();
        // JsonWriter rejects NaN and infinite values unless the writer is lenient, so such an
        // element throws IllegalArgumentException here.
        for (double val : array) {
            writer.value(val);
        }
        writer.endArray();
    }

    private static void writeStringArray(JsonWriter writer, String[] array) throws IOException {
        writer.beginArray();
        for (String val : array) {
            // A null element is written as JSON null.
            writer.value(val);
        }
        writer.endArray();
    }

    /**
     * Each entry is written as "key@TYPE" so readBundle can pick the matching reader. The type
     * comes from the runtime class of the value. Boolean, Byte, Short and Character have no
     * DataType of their own: they are written as INT (a boolean as 1 or 0, as DataManager stores
     * booleans), so they read back as Integer.
     */
    private static void writeBundle(JsonWriter writer, Bundle bundle) throws IOException {
        writer.beginObject();

        for (String key : bundle.keySet()) {
            // bundle.get returns the stored value boxed, so the instanceof checks below see
            // wrapper types.
            Object obj = bundle.get(key);
            if (obj instanceof Boolean) {
                obj = (Boolean) obj ? 1 : 0;
            } else if (obj instanceof Byte || obj instanceof Short) {
                obj = ((Number) obj).intValue();
            } else if (obj instanceof Character) {
                obj = (int) (Character) obj;
            }
            // getObjectType has no char or short array types; writeValue has their writers.
            CarDataManager.DataType type = obj instanceof char[] ? CarDataManager.DataType.CHAR_ARRAY
                    : obj instanceof short[] ? CarDataManager.DataType.SHORT_ARRAY : DataManager.getObjectType(obj);
            String name = key + "@" + type;
            // The name must be written before the value, because JsonWriter expects a name ahead
            // of each value inside an object.
            writer.name(name);
            writeValue(writer, type, obj);
        }

        writer.endObject();
    }

    private static void writeParcelable(JsonWriter writer, Parcelable parcelable) throws IOException {
        // parcelables are not serialized; an empty object is written instead
        writer.beginObject();
        writer.endObject();
    }

    /**
     * Writes obj in the JSON form that readValue expects for the same type, so the caller must
     * pass a type that matches obj's class. A mismatch fails at the cast with ClassCastException,
     * and a null obj for a primitive type fails with NullPointerException.
     */
    public static void writeValue(JsonWriter writer, CarDataManager.DataType type, Object obj) throws IOException {
        switch (type) {
            case NULL:
                writer.nullValue();
                break;
            case INT:
                writer.value((int) obj);
                break;
            case LONG:
                writer.value((long) obj);
                break;
            case FLOAT:
                // A float is written as a JSON number, and readValue reads it back through
                // nextDouble.
                writer.value((float) obj);
                break;
            case DOUBLE:
                writer.value((double) obj);
                break;
            case STRING:
                writer.value((String) obj);
                break;
            case BUNDLE:
                writeBundle(writer, (Bundle) obj);
                break;
            case PARCELABLE:
                writeParcelable(writer, (Parcelable) obj);
                break;
            case BOOLEAN_ARRAY:
                writeBooleanArray(writer, (boolean[]) obj);
                break;
            case BYTE_ARRAY:
                writeByteArray(writer, (byte[]) obj);
                break;
            case CHAR_ARRAY:
                writeCharArray(writer, (char[]) obj);
                break;
            case SHORT_ARRAY:
                writeShortArray(writer, (short[]) obj);
                break;
            case INT_ARRAY:
                writeIntArray(writer, (int[]) obj);
                break;
            case LONG_ARRAY:
                writeLongArray(writer, (long[]) obj);
                break;
            case FLOAT_ARRAY:
                writeFloatArray(writer, (float[]) obj);
                break;
            case DOUBLE_ARRAY:
                writeDoubleArray(writer, (double[]) obj);
                break;
            case STRING_ARRAY:
                writeStringArray(writer, (String[]) obj);
                break;
        }
    }
}
