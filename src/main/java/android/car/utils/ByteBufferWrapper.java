package android.car.utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * helper for ByteBuffer
 *
 */
public class ByteBufferWrapper {

    /**
     * Wrap ByteBuffer in a ByteBufferWrapper
     *
     * @param bb ByteBuffer
     * @return ByteBufferWrapper
     */
    public static ByteBufferWrapper wrap(ByteBuffer bb) {
        // The wrapper keeps the given buffer itself, so position, limit and byte order are shared
        // with any other reference to that buffer.
        return new ByteBufferWrapper(bb);
    }

    /**
     * Wrap a byte array in a ByteBufferWrapper
     *
     * @param array byte array
     * @return ByteBufferWrapper
     */
    public static ByteBufferWrapper wrap(byte[] array) {
        // Writes through the wrapper land in the given array, and changes to the array show up in
        // reads. The position starts at 0 and the limit at the array length.
        return wrap(ByteBuffer.wrap(array));
    }

    /**
     * Wrap a byte array in a ByteBufferWrapper (offset & length)
     *
     * @param array byte array
     * @param offset start offset
     * @param length length of data
     * @return ByteBufferWrapper
     */
    public static ByteBufferWrapper wrap(byte[] array, int offset, int length) {
        // The position starts at offset and the limit at offset + length, while index 0 and
        // capacity still refer to the whole array; offset 4 and length 6 give position 4 and limit
        // 10.
        return wrap(ByteBuffer.wrap(array, offset, length));
    }

    /**
     * Allocate buffer
     *
     * @param capacity byte capacity
     * @return ByteBufferWrapper
     */
    public static ByteBufferWrapper allocate(int capacity) {
        // A new heap buffer is zero-filled and big-endian, with position 0 and limit equal to
        // capacity.
        return new ByteBufferWrapper(ByteBuffer.allocate(capacity));
    }

    /** byte buffer will not be null        */
    final ByteBuffer mBuffer;

    /**
     * Constructor
     *
     * @param bb ByteBuffer, will not be null
     */
    ByteBufferWrapper(final ByteBuffer bb) {
        // Every method uses mBuffer without a null check, so a null buffer is rejected once, here.
        if (null == bb) {
            throw new IllegalArgumentException("bb is null!");
        }

        mBuffer = bb;
    }

    /**
     * Get ByteBuffer reference
     *
     * @return ByteBuffer
     */
    public ByteBuffer byteBuffer() {
        return mBuffer;
    }

    /**
     * @see ByteBuffer#array()
     */
    public byte[] array() {
        // Works only for array-backed, writable buffers; ByteBuffer.array() throws otherwise.
        return mBuffer.array();
    }

    /**
     * @see ByteBuffer#arrayOffset()
     */
    public int arrayOffset() {
        return mBuffer.arrayOffset();
    }

    /**
     * @see ByteBuffer#remaining()
     */
    public int remaining() {
        return mBuffer.remaining();
    }

    /**
     * @see ByteBuffer#position()
     */
    public int position() {
        return mBuffer.position();
    }

    /**
     * see ByteBuffer#position(int)
     */
    public ByteBufferWrapper position(int newPosition) {
        mBuffer.position(newPosition);
        return this;
    }

    /**
     * @see ByteBuffer#limit()
     */
    public int limit() {
        return mBuffer.limit();
    }

    /**
     * @see ByteBuffer#limit(int)
     */
    public ByteBufferWrapper limit(int newLimit) {
        mBuffer.limit(newLimit);
        return this;
    }

    /**
     * @see ByteBuffer#clear()
     */
    public ByteBufferWrapper clear() {
        mBuffer.clear();
        return this;
    }

    /**
     * @see ByteBuffer#reset()
     */
    public ByteBufferWrapper reset() {
        mBuffer.reset();
        return this;
    }

    /**
     * @see ByteBuffer#rewind()
     */
    public ByteBufferWrapper rewind() {
        mBuffer.rewind();
        return this;
    }

    /**
     * @see ByteBuffer#flip()
     */
    public ByteBufferWrapper flip() {
        mBuffer.flip();
        return this;
    }

    /**
     * @see ByteBuffer#compact()
     */
    public ByteBuffer compact() {
        // Unlike the other mutators, this returns the underlying ByteBuffer rather than the
        // wrapper, so any chaining continues on the raw buffer.
        return mBuffer.compact();
    }

    /**
     * Get current byte order
     *
     * @return byte order
     */
    public final ByteOrder order() {
        return mBuffer.order();
    }

    /**
     * Set byte order
     *
     * @param order byte order
     * @return ByteBufferWrapper
     */
    public final ByteBufferWrapper order(ByteOrder order) {
        // Applies to every later multi-byte get and put; a ByteBuffer starts out big-endian.
        mBuffer.order(order);
        return this;
    }

    /**
     * Seek forwards given jumps
     *
     * @param seekCount offset to seek forwards to
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper seek(int seekCount) {
        // A negative count moves backwards. If the new position is below zero or past the limit,
        // ByteBuffer throws IllegalArgumentException and the position stays where it was.
        mBuffer.position(mBuffer.position() + seekCount);
        return this;
    }

    /**
     * Tests if there are enough bytes remaining v length
     *
     * @param length number of bytes
     * @return true if there are enough bytes remaining
     */
    public boolean testLen(int length) {
        // A negative length always passes.
        return mBuffer.remaining() >= length;
    }

    /**
     * Gets a signed 8 bit value
     *
     * @return byte
     */
    public byte getByte() {
        return mBuffer.get();
    }

    /**
     * Gets a signed 8 bit value (with a default value)
     *
     * @param defaultValue default value
     * @return byte
     */
    public byte getByte(byte defaultValue) {
        // The default-value getters check remaining first, so on a short buffer they return the
        // default without throwing and without moving the position.
        return (mBuffer.remaining() >= 1) ? mBuffer.get() : defaultValue;
    }

    /**
     * Reads bytes into an array
     *
     * @param array array
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper getByteArray(byte[] array) {
        // Fills the whole array. If fewer bytes remain, it throws BufferUnderflowException and
        // consumes nothing.
        mBuffer.get(array);
        return this;
    }

    /**
     * Reads bytes into an array
     *
     * @param array array
     * @param offset offset in array
     * @param length bytes do decode
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper getByteArray(byte[] array, int offset, int length) {
        mBuffer.get(array, offset, length);
        return this;
    }

    /**
     * Gets an N size byte array
     *
     * @param length bytes do decode
     * @return array
     */
    public byte[] getByteArray(int length) {
        // Checked before allocating, so a negative length raises BufferUnderflowException instead
        // of NegativeArraySizeException, and an oversized length fails without allocating. A
        // length of 0 yields an empty array.
        if ((length < 0) || (length > mBuffer.remaining())) {
            throw new BufferUnderflowException();
        }
        byte[] array = new byte[length];
        mBuffer.get(array);
        return array;
    }

    /**
     * Gets a unsigned 8 bit value
     *
     * @return int
     */
    public int getByteAsInt() {
        // Masking undoes sign extension, so byte 0xFF reads as 255, not -1.
        return mBuffer.get() & 0xFF;
    }

    /**
     * Gets a unsigned 8 bit value (with default value)
     *
     * @param defValue default value
     * @return int
     */
    public int getByteAsInt(int defValue) {
        return (mBuffer.remaining() >= 1) ? (mBuffer.get() & 0xFF) : defValue;
    }

    /**
     * Gets a unsigned 8 bit value as a boolean
     * (0 -> false, otherwise true)
     *
     * @see #getByteAsInt()
     * @return boolean
     */
    public boolean getByteAsBoolean() {
        return (this.getByteAsInt() != 0);
    }

    /**
     * Gets a unsigned 8 bit value as a boolean
     * (0 -> false, otherwise true) (with default value)
     *
     * @param defValue default value
     * @return boolean
     */
    public boolean getByteAsBoolean(boolean defValue) {
        // The default becomes 1 or 0 so the fallback goes through the same non-zero test as a byte
        // that was read.
        return (this.getByteAsInt(defValue ? 1 : 0) != 0);
    }

    /**
     * Gets a char
     *
     * @return char
     */
    public char getChar() {
        // Reads two bytes as one UTF-16 unit in the current byte order.
        return mBuffer.getChar();
    }

    /**
     * Gets a 32 bit signed
     *
     * @return int
     */
    public int getInt() {
        return mBuffer.getInt();
    }

    /**
     * Gets a 32 bit signed (with default value)
     *
     * @param defValue default value
     * @return int
     */
    public int getInt(int defValue) {
        return (mBuffer.remaining() >= 4) ? mBuffer.getInt() : defValue;
    }

    /**
     * Gets a 16bit signed
     *
     * @return short
     */
    public short getShort() {
        return mBuffer.getShort();
    }

    /**
     * Gets a 16bit signed (with default value)
     *
     * @param defValue default value
     * @return short
     */
    public short getShort(short defValue) {
        return (mBuffer.remaining() >= 2) ? mBuffer.getShort() : defValue;
    }

    /**
     * Gets a 16bit unsigned (as a 32 bit signed)
     *
     * @return int
     */
    public int getShortAsInt() {
        // Masking keeps the value in 0..65535; bytes 0xFF 0xFF read as 65535, not -1.
        return mBuffer.getShort() & 0xffff;
    }

    /**
     * Gets a 16bit unsigned (as a 32 bit signed) (with default value)
     *
     * @param defValue default value
     * @return int
     */
    public int getShortAsInt(int defValue) {
        return (mBuffer.remaining() >= 2) ? (mBuffer.getShort() & 0xffff) : defValue;
    }

    /**
     * Gets a double
     *
     * @return double
     */
    public double getDouble() {
        return mBuffer.getDouble();
    }

    /**
     * Gets a double (with default value)
     *
     * @param defValue default value
     * @return double
     */
    public double getDouble(double defValue) {
        return (mBuffer.remaining() >= 8) ? mBuffer.getDouble() : defValue;
    }

    /**
     * Gets a float
     *
     * @return float
     */
    public float getFloat() {
        return mBuffer.getFloat();
    }

    /**
     * Gets a float (with default value)
     *
     * @param defValue default value
     * @return float
     */
    public float getFloat(float defValue) {
        return (mBuffer.remaining() >= 4) ? mBuffer.getFloat() : defValue;
    }

    /**
     * Gets a long
     *
     * @return long
     */
    public long getLong() {
        return mBuffer.getLong();
    }

    /**
     * Gets a long (with default value)
     *
     * @param defValue default value
     * @return long
     */
    public long getLong(long defValue) {
        return (mBuffer.remaining() >= 8) ? mBuffer.getLong() : defValue;
    }

    /**
     * Get a String (with default encoding)
     *
     * @return String
     */
    public String getString() {
        return getStringImpl(-1, null, null, true);
    }

    /**
     * Get a String (bytes to decode, with default encoding)
     *
     * @param bytesToDecode bytes to decode
     * @return String
     */
    public String getString(int bytesToDecode) {
        return getStringImpl(bytesToDecode, null, null, true);
    }

    /**
     * Get a String (with default encoding / default value)
     *
     * @param defValue default value
     * @return String
     */
    public String getString(String defValue) {
        return getStringImpl(-1, null, defValue, false);
    }

    /**
     * Get a String (with default encoding / default value)
     *
     * @param bytesToDecode bytes to decode
     * @param defValue default value
     * @return String
     */
    public String getString(int bytesToDecode, String defValue) {
        return getStringImpl(bytesToDecode, null, defValue, false);
    }

    /**
     * Get a String (with encoding)
     *
     * @param cs Charset
     * @return String
     */
    public String getString(Charset cs) {
        return getStringImpl(-1, cs, null, true);
    }

    /**
     * Get a String (with encoding)
     *
     * @param bytesToDecode bytes to decode
     * @param cs Charset
     * @return String
     */
    public String getString(int bytesToDecode, Charset cs) {
        return getStringImpl(bytesToDecode, cs, null, true);
    }

    /**
     * Get a String (with encoding)
     *
     * @param bytesToDecode bytes to decode
     * @param cs Charset
     * @param defValue default value
     * @return String
     */
    public String getString(int bytesToDecode, Charset cs, String defValue) {
        return getStringImpl(bytesToDecode, cs, defValue, false);
    }

    /**
     * Get a String implementation (with encoding)
     *
     * @param bytesToDecode bytes to decode (negative for all remaining)
     * @param cs Charset (null for default encoding)
     * @param defValue default value
     * @param isException true to throw on underflow instead of returning defValue
     * @return String
     */
    private String getStringImpl(int bytesToDecode, Charset cs, String defValue, boolean isException) {
        String value = null;

        // A negative count means all remaining bytes; a count of 0 decodes to an empty string.
        if (bytesToDecode < 0) {
            bytesToDecode = mBuffer.remaining();
        }
        // On underflow nothing is consumed: either the exception is thrown or defValue is returned
        // with the position unchanged.
        if (bytesToDecode > mBuffer.remaining()) {
            if (isException) {
                throw new BufferUnderflowException();
            } else {
                return defValue;
            }
        }
        byte[] array = new byte[bytesToDecode];
        mBuffer.get(array);
        if (cs == null) {
            // Without a charset, the platform default charset decodes the bytes.
            value = new String(array);
        } else {
            value = new String(array, 0, bytesToDecode, cs);
        }

        return value;
    }

    /**
     * Put a ByteBufferWrapper
     *
     * @param bb ByteBufferWrapper
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper put(final ByteBufferWrapper bb) {
        return this.put(bb.byteBuffer());
    }

    /**
     * Put a ByteBuffer
     *
     * @param bb ByteBuffer
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper put(final ByteBuffer bb) {
        // Copies all of the source's remaining bytes and advances its position to its limit.
        // Throws BufferOverflowException if they don't fit, and IllegalArgumentException if the
        // source is this same buffer.
        mBuffer.put(bb);
        return this;
    }

    /**
     * Put a byte
     *
     * @param b byte
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putByte(int b) {
        // Only the low 8 bits are kept, so 0x1FF and 255 both write 0xFF.
        mBuffer.put((byte)b);
        return this;
    }

    /**
     * Put a byte
     *
     * @param b byte
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putByte(byte b) {
        mBuffer.put(b);
        return this;
    }

    /**
     * Put a byte array
     *
     * @param array array
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putByteArray(byte[] array) {
        mBuffer.put(array);
        return this;
    }

    /**
     * Put a byte array
     *
     * @param array array
     * @param offset offset
     * @param length length
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putByteArray(byte[] array, int offset, int length) {
        mBuffer.put(array, offset, length);
        return this;
    }

    /**
     * Put a character
     *
     * @param c character
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putChar(char c) {
        mBuffer.putChar(c);
        return this;
    }

    /**
     * Put a short
     *
     * @param s short
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putShort(short s) {
        mBuffer.putShort(s);
        return this;
    }

    /**
     * Put a integer
     *
     * @param i int
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putInt(int i) {
        mBuffer.putInt(i);
        return this;
    }

    /**
     * Put a long
     *
     * @param l long
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putLong(long l) {
        mBuffer.putLong(l);
        return this;
    }

    /**
     * Put a double
     *
     * @param d double
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putDouble(double d) {
        mBuffer.putDouble(d);
        return this;
    }

    /**
     * Put a float
     *
     * @param f float
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putFloat(float f) {
        mBuffer.putFloat(f);
        return this;
    }

    /**
     * Put a string
     *
     * @param s string
     * @return ByteBufferWrapper
     */
    public ByteBufferWrapper putString(String s) {
        // Encodes with the platform default charset and writes no length or terminator, so a
        // reader needs the byte count from elsewhere.
        this.putByteArray(s.getBytes());
        return this;
    }

    /**
     * Returns the remaining bytes as an array
     *
     * @return byte array with the bytes from (offset + position) on
     */
    public byte[] toBytes() {
        // Copies position..limit without moving the position. arrayOffset is added because a slice
        // may start inside its backing array; offset 2, position 3 and remaining 5 copy array
        // indices 5 to 9. Needs an array-backed buffer.
        return Arrays.copyOfRange(mBuffer.array()
                                , mBuffer.arrayOffset() + mBuffer.position()
                                , mBuffer.arrayOffset() + mBuffer.position() + mBuffer.remaining());
    }
}
