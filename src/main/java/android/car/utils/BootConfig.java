package android.car.utils;

import android.car.define.DeviceDefine;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Settings the bootloader reads before Android runs: the back-car picture and mirror for the fast
 * back-car camera, the LCD AVDD level, the TV-out position and scale, and the number of small CPU
 * cores to boot when hot. They are stored in the misc partition of the device
 * (DeviceDefine.getDevice().getMiscDevicePath(), "para" on MTK8321_90), in a block of BLOCK_SIZE
 * bytes at BLOCK_OFFSET, inside the vendor area that follows Android's bootloader_message.
 * <p>
 * Block layout, multi-byte values little-endian like the logo partition:
 * <pre>
 *   0-7   magic "BOOTCFG\0"; without it the block holds no values yet
 *   8-9   layout version (1)
 *   16..  items at the fixed offsets of ITEMS: 1 byte or 4 bytes each
 * </pre>
 * An item whose bytes are all 0xFF is unset, and the bootloader keeps its own default for it. A
 * new block is filled with 0xFF, so writing one item leaves the others unset.
 */
public class BootConfig {
    private static final String TAG = "BootConfig";

    public static final long BLOCK_OFFSET = 0x1000;
    public static final int BLOCK_SIZE = 512;

    private static final byte[] MAGIC = "BOOTCFG\0".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    private static final int VERSION_OFFSET = 8;

    private static final class Item {
        final String name;
        final int offset;
        final int size;

        Item(String name, int offset, int size) {
            this.name = name;
            this.offset = offset;
            this.size = size;
        }
    }

    private static final Item[] ITEMS = {
            // back car (fast camera in the bootloader)
            new Item("back_mirror", 16, 1),
            new Item("video_bri", 17, 1),
            new Item("video_con", 18, 1),
            new Item("video_sat", 19, 1),
            new Item("back_sys", 20, 1),
            // panel
            new Item("lcd_avdd", 21, 1),
            // thermal: small cores to boot
            new Item("mini_cpu_boot", 22, 1),
            // TV out (CH7026)
            new Item("tvout_x_scaler", 23, 1),
            new Item("tvout_y_scaler", 24, 1),
            new Item("tvout_left", 28, 4),
            new Item("tvout_top", 32, 4),
    };

    /**
     * Serialises device access between instances and threads.
     */
    private static final Object sLock = new Object();

    /**
     * The block as last loaded or set; null until loadAll.
     */
    private byte[] mData;

    private static Item findItem(String name) {
        for (Item item : ITEMS) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static File getDevice() {
        return new File(DeviceDefine.getDevice().getMiscDevicePath());
    }

    private static byte[] newBlock() {
        final byte[] data = new byte[BLOCK_SIZE];
        Arrays.fill(data, (byte) 0xff);
        System.arraycopy(MAGIC, 0, data, 0, MAGIC.length);
        data[VERSION_OFFSET] = (byte) VERSION;
        data[VERSION_OFFSET + 1] = (byte) (VERSION >> 8);
        return data;
    }

    private static boolean hasMagic(byte[] data) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads until buff is full or the end of the device; returns the count read.
     */
    private static int read(RandomAccessFile raf, byte[] buff) throws IOException {
        int total = 0;
        while (total < buff.length) {
            int n = raf.read(buff, total, buff.length - total);
            if (n <= 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Reads the block from the misc partition. A block without the magic reads as all items
     * unset. Returns false, keeping no values, when the device cannot be read.
     */
    public synchronized boolean loadAll() {
        final File device = getDevice();
        synchronized (sLock) {
            try (RandomAccessFile raf = new RandomAccessFile(device, "r")) {
                final byte[] data = new byte[BLOCK_SIZE];
                raf.seek(BLOCK_OFFSET);
                // A device too short to hold the block reads as one without values.
                final boolean full = read(raf, data) == BLOCK_SIZE;
                mData = full && hasMagic(data) ? data : newBlock();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "loadAll " + device + " failed: " + e);
            }
        }
        mData = null;
        return false;
    }

    /**
     * Logs every item as name=value (unsigned for bytes), or "unset". Nothing is read here, so
     * call loadAll first.
     */
    public synchronized void dump() {
        if (mData == null) {
            Log.i(TAG, "---BootConfig: not loaded (" + getDevice() + ")");
            return;
        }
        for (Item item : ITEMS) {
            Log.i(TAG, "---BootConfig: " + item.name + "=" + valueToString(mData, item));
        }
    }

    private static String valueToString(byte[] data, Item item) {
        boolean unset = true;
        for (int i = 0; i < item.size; i++) {
            if (data[item.offset + i] != (byte) 0xff) {
                unset = false;
                break;
            }
        }
        if (unset) {
            return "unset";
        }
        if (item.size == 1) {
            return String.valueOf(data[item.offset] & 0xff);
        }
        return String.valueOf(NumberUtils.makeIntByByte(data[item.offset + 3], data[item.offset + 2],
                data[item.offset + 1], data[item.offset]));
    }

    /**
     * Sets a 1-byte item. With save, it is written to the misc partition at once (only that item,
     * so values written meanwhile by others are kept). Returns false for an unknown name or a
     * 4-byte item, and when saving fails.
     */
    public synchronized boolean setByte(String name, byte value, boolean save) {
        return set(name, 1, new byte[] {value}, save);
    }

    private synchronized boolean setInt(String name, int value, boolean save) {
        return set(name, 4, new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24)}, save);
    }

    private boolean set(String name, int size, byte[] bytes, boolean save) {
        final Item item = findItem(name);
        if (item == null || item.size != size) {
            Log.e(TAG, "set: unknown " + size + "-byte item " + name);
            return false;
        }
        if (mData == null && !loadAll()) {
            mData = newBlock();
        }
        System.arraycopy(bytes, 0, mData, item.offset, size);
        Log.d(TAG, "set " + name + "=" + valueToString(mData, item) + ", save=" + save);
        return !save || writeItem(item, bytes);
    }

    /**
     * Writes one item into the block on the device, laying down a fresh block first when the
     * device has none. The partition must exist: nothing is created.
     */
    private static boolean writeItem(Item item, byte[] bytes) {
        final File device = getDevice();
        if (!device.exists()) {
            Log.e(TAG, "writeItem " + item.name + ": " + device + " not found");
            return false;
        }
        synchronized (sLock) {
            try (RandomAccessFile raf = new RandomAccessFile(device, "rw")) {
                final byte[] magic = new byte[MAGIC.length];
                raf.seek(BLOCK_OFFSET);
                if (read(raf, magic) != MAGIC.length || !hasMagic(magic)) {
                    raf.seek(BLOCK_OFFSET);
                    raf.write(newBlock());
                }
                raf.seek(BLOCK_OFFSET + item.offset);
                raf.write(bytes);
                raf.getFD().sync();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "writeItem " + item.name + " to " + device + " failed: " + e);
            }
        }
        return false;
    }

    /**
     * Writes a 1-byte item to the misc partition.
     */
    public static boolean writeByte(String name, byte value) {
        return new BootConfig().setByte(name, value, true);
    }

    /**
     * Writes a 4-byte item to the misc partition.
     */
    public static boolean writeInt(String name, int value) {
        return new BootConfig().setInt(name, value, true);
    }
}
