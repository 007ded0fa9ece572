package android.car.utils;

import java.util.Arrays;

/**
 * Growable byte buffer. Bytes are appended at position(); the backing array grows when a put
 * needs more room, so array() may be longer than the data it holds.
 */
public class ByteArrayBuffer {
    private static final int DEFAULT_CAPACITY = 64;

    private byte[] mBuffer;
    private int mPosition;

    public ByteArrayBuffer() {
        this(DEFAULT_CAPACITY);
    }

    public ByteArrayBuffer(int capacity) {
        mBuffer = new byte[capacity];
        mPosition = 0;
    }

    /**
     * Makes room for count more bytes, at least doubling the array so appends stay cheap.
     */
    private void ensureCapacity(int count) {
        final int need = mPosition + count;
        if (need > mBuffer.length) {
            mBuffer = Arrays.copyOf(mBuffer, Math.max(need, mBuffer.length * 2));
        }
    }

    public ByteArrayBuffer put(byte b) {
        ensureCapacity(1);
        mBuffer[mPosition++] = b;
        return this;
    }

    /**
     * Only the low 8 bits are stored, so 0x1AA is put as 0xAA.
     */
    public ByteArrayBuffer put(int b) {
        return put((byte) b);
    }

    public ByteArrayBuffer put(byte[] src, int offset, int len) {
        ensureCapacity(len);
        System.arraycopy(src, offset, mBuffer, mPosition, len);
        mPosition += len;
        return this;
    }

    /**
     * The backing array itself, not a copy. Only its first position() bytes are data.
     */
    public byte[] array() {
        return mBuffer;
    }

    public int position() {
        return mPosition;
    }

    /**
     * Empties the buffer; the array keeps its length.
     */
    public void reset() {
        mPosition = 0;
    }

    /**
     * Drops the first n bytes (n at most position()) and moves the rest to the front.
     */
    public void erase(int n) {
        System.arraycopy(mBuffer, n, mBuffer, 0, mPosition - n);
        mPosition -= n;
    }

    /**
     * A copy of the data, position() bytes long.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(mBuffer, mPosition);
    }
}
