/*
 * Queries and configures Linux input devices under /dev/input through ioctl calls made by
 * IoctlHelper. Request codes are built from the kernel _IOC layout quoted in the comments.
 * getDeviceName, getBits and getAbsInfo pass byte buffers for the driver to fill, then decode them
 * into a string, set bit positions and AbsInfo records. The two path lookups try each /dev/input
 * entry through getDeviceName(String), which opens, queries and closes its own descriptor, and
 * return the first entry whose name matches. setTouchMode instead opens a proc file and sends a
 * 4-byte mode with a write-direction request.
 */
package android.car.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.ByteOrder;

public class InputIoctl {
    static final String TAG = InputIoctl.class.getSimpleName();
    static final boolean DEBUG = true;

    public static final String INPUT_DIR = "/dev/input/";

    /**
     * The direction argument 2 is the read direction in the _IOC formula below, so len is the
     * largest number of bytes the driver may copy into the caller's buffer.
     */
    public static final int EVIOC_GETNAME(int len) {
        // #define EVIOCGNAME(len)		_IOC(_IOC_READ, 'E', 0x06, len)
        // #define _IOC(dir,type,nr,size) (((dir) << 30) | ((size) << 16) | ((type) << 8) | (nr))
        return IoctlHelper.IOC(2, 'E', 0x06, len);
    }

    /**
     * One request per event type: ev is added to 0x20. The buffer that comes back holds one bit
     * per code of that type, so getBits with EV_ABS asks which ABS_* axes the device reports.
     */
    public static final int EVIOC_GBIT(int ev, int len) {
        // #define EVIOCGBIT(ev,len)	_IOC(_IOC_READ, 'E', 0x20 + (ev), len)
        return IoctlHelper.IOC(2, 'E', 0x20 + ev, len);
    }

    public static final int EVIOC_GABS(int abs) {
        //#define EVIOCGABS(abs)		_IOR('E', 0x40 + (abs), struct input_absinfo)
        // struct input_absinfo {
        //      __s32		value;			4
        //      __s32		minimum;		4
        //      __s32		maximum;		4
        //      __s32		fuzz;			4
        //      __s32		flat;			4
        //      __s32		resolution;		4
        //};									24
        return IoctlHelper.IOC(2, 'E', 0x40 + abs, ABS_INFO_SIZE);
    }

    /**
     * Six 4-byte signed fields, matching the struct layout quoted in EVIOC_GABS. getAbsInfo reads
     * them at offsets 0, 4, 8, 12, 16 and 20.
     */
    public static final int ABS_INFO_SIZE = 4 * 6;//sizeof(input_absinfo)

    // cmds
    public static final int EV_SYN			= 0x00;
    /**
     * Event type numbers. These are the ev argument to EVIOC_GBIT and getBits.
     */
    public static final int EV_KEY			= 0x01;
    public static final int EV_REL			= 0x02;
    public static final int EV_ABS			= 0x03;
    public static final int EV_MSC			= 0x04;
    public static final int EV_SW			= 0x05;
    public static final int EV_LED			= 0x11;
    public static final int EV_SND			= 0x12;
    public static final int EV_REP			= 0x14;
    public static final int EV_FF			= 0x15;
    public static final int EV_PWR			= 0x16;
    public static final int EV_FF_STATUS	= 0x17;
    public static final int EV_MAX			= 0x1f;

    public static final int SYN_REPORT      =   0;
    public static final int SYN_MT_REPORT   =   2;

    // values
    public static final int TOUCH_UP    = 0;
    public static final int TOUCH_DOWN  = 1;

    // keys
    public static final int BTN_TOUCH           = 0x14a;

    // abs
    public static final int ABS_X               =   0;
    public static final int ABS_Y               =   1;

    public static final int ABS_MT_TOUCH_MAJOR  =   0x30;
    public static final int ABS_MT_TOUCH_MINOR  =   0x31;

    public static final int ABS_MT_WIDTH_MAJOR  =   0x32;
    public static final int ABS_MT_WIDTH_MINOR  =   0x33;

    public static final int ABS_MT_ORIENTATION  =   0x34;
    public static final int ABS_MT_POSITION_X   =   0x35;
    public static final int ABS_MT_POSITION_Y   =   0x36;
    public static final int ABS_MT_TOOL_TYPE    =   0x37;

    public static final int ABS_MT_BLOB_ID      =   0x38;
    public static final int ABS_MT_TRACKING_ID  =   0x39;

    /**
     * Decoded copy of one input_absinfo reply. id is not part of the kernel struct; getAbsInfo
     * sets it to the axis code it queried.
     */
    static public class AbsInfo {
        public int id;
        public int value;
        public int min;
        public int max;
        public int fuzz;
        public int flat;
        public int resolution;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AbsInfo{");
            sb.append("id=").append(id);
            sb.append(", value=").append(value);
            sb.append(", min=").append(min);
            sb.append(", max=").append(max);
            sb.append(", fuzz=").append(fuzz);
            sb.append(", flat=").append(flat);
            sb.append(", resolution=").append(resolution);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Only 79 of the 80 bytes are offered to the driver, so a terminating zero always has room. A
     * positive result is treated as the length including that terminator and is cut by one: a
     * reply of 10 gives a 9-character name. Zero or a negative result gives null.
     */
    public static final String getDeviceName(int fd) {
        final byte[] nameBuff = new byte[80];
        final int total = 80 - 1;
        int res = IoctlHelper.ioctl(fd, EVIOC_GETNAME(total), nameBuff);
        if (res > 0) {
            return new String(nameBuff, 0, res - 1);
        }
        return null;
    }

    /**
     * Returns null when the open fails or anything throws. The finally block closes the descriptor
     * whenever open returned one, including after an exception in the query.
     */
    public static final String getDeviceName(String deviceFile) {
        int fd = -1;
        try {
            // open read-only
            fd = IoctlHelper.open(deviceFile, 0);
            if (fd < 0) {
                return null;
            }
            return getDeviceName(fd);
        } catch (Exception e) {

        } finally {
            if (fd >=0 ) {
                IoctlHelper.close(fd);
            }
        }
        return null;
    }

    /**
     * The buffer starts at 16 bytes and grows by 16 whenever the driver fills it completely. A
     * short or negative reply ends the loop with 0, and a negative reply walks no bytes.
     */
    public static final int getBits(int fd, int ev) {
        // grow the buffer until the driver returns less than it can hold
        int bitLen = 16;
        while (true) {
            byte[] bits = new byte[bitLen];
            int res = IoctlHelper.ioctl(fd, EVIOC_GBIT(ev, bitLen), bits);
            if (res < bitLen) {
                if (DEBUG) {
                    Log.d(TAG, "getBits res=" + res + ", bits=" + NumberUtils.byteArrayToHexString(bits, " "));
                }
                for (int j = 0; j < res; j ++) {
                    for (int k = 0; k < 8; k ++) {
                        if ((bits[j] & (1 << k)) != 0) {
                            // Byte j, bit k is code j*8+k. For example, bit 5 of byte 6 is 53
                            // (0x35), which is ABS_MT_POSITION_X.
                            int id = j * 8 + k;
                            if (ev == EV_ABS) {
                                AbsInfo abs  = getAbsInfo(fd, id);
                                Log.e(TAG, "Abs:" + abs);
                            }
                        }
                    }
                }
                return 0;
            }
            bitLen += 16;
        }
    }

    /**
     * makeIntByByte puts its first argument in the top byte, so here buff[off] becomes the most
     * significant byte.
     */
    public static final int getIntFromBuff_LE(byte[] buff, int off){
        return NumberUtils.makeIntByByte(buff[off], buff[off+1], buff[off+2], buff[off+3]);
    }

    /**
     * buff[off] becomes the least significant byte: bytes {0x01,0,0,0} give 1.
     */
    public static final int getIntFromBuff_BE(byte[] buff, int off){
        return NumberUtils.makeIntByByte(buff[off+3], buff[off+2], buff[off+1], buff[off]);
    }

    public static final AbsInfo getAbsInfo(int fd, int id){
        byte[] buff = new byte[ABS_INFO_SIZE];
        int res = IoctlHelper.ioctl(fd, EVIOC_GABS(id), buff);
        if (res >= 0) {
            Log.d(TAG, "getAbsInfo: id=" + id + "(0x" + Integer.toHexString(id) + "), ret=" + res);
            AbsInfo absInfo = new AbsInfo();
            absInfo.id = id;
            // Each field is read with buff[off] as the low byte. A negative ioctl result skips
            // decoding and returns null.
            absInfo.value = getIntFromBuff_BE(buff, 0);
            absInfo.min = getIntFromBuff_BE(buff, 4);
            absInfo.max = getIntFromBuff_BE(buff, 8);
            absInfo.fuzz = getIntFromBuff_BE(buff, 12);
            absInfo.flat = getIntFromBuff_BE(buff, 16);

            absInfo.resolution = getIntFromBuff_BE(buff, 20);
            return absInfo;
        }

        return null;
    }

    static final String GT9XX_PATH = "/proc/gt9xx_config";

    /**
     * Write-direction request code, number 1, with a payload size of one int (4 bytes).
     */
    public static final int GT9XX_IOC_SET_MODE = IoctlHelper.IOW('E', 1, Integer.BYTES);

    // touch mode
    public static final int TOUCH_MODE_NORMAL = 1;
    public static final int TOUCH_MODE_STUDY = 2;

    /**
     * The mode is written as a little-endian 4-byte int. The result is true when the ioctl
     * succeeds (returns 0 or more). A failed open leaves res at -1, so it yields false.
     */
    public static boolean setTouchMode(int mode) {
        int res = -1;
        // open read-write
        int fd = IoctlHelper.open(GT9XX_PATH, 2);
        if (fd >= 0) {
            ByteBufferWrapper byteBufferWrapper = ByteBufferWrapper.allocate(4);
            byteBufferWrapper.order(ByteOrder.LITTLE_ENDIAN);
            byteBufferWrapper.putInt(mode);
            byteBufferWrapper.flip();
            res = IoctlHelper.ioctl(fd, GT9XX_IOC_SET_MODE, byteBufferWrapper.toBytes());
            // The descriptor is closed before the result is checked, so a failed ioctl still
            // releases it.
            IoctlHelper.close(fd);
        } else {
            Log.e(TAG, "setTouchMode fail! open device error!!!");
        }
        return res >= 0;
    }

    /**
     * Returns the first entry whose reported name is exactly touch_study. File.listFiles gives no
     * guaranteed order and returns null for an unreadable directory; the resulting exception is
     * caught here, and null comes back.
     */
    public static String getTouchStudyDevicePath() {
        try {
            File file = new File(INPUT_DIR);
            for (File tFile : file.listFiles()) {
                String name = getDeviceName(tFile.getAbsolutePath());
                Log.e(TAG, "getDeviceName:" + tFile.getName() + "=" + name);
                if (TextUtils.equals("touch_study", name)) {
                    return tFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same scan as getTouchStudyDevicePath, matching the name goodix-ts. Entries that cannot be
     * opened report null and never match.
     */
    public static String getTouchInputDevicePath() {
        try {
            File file = new File(INPUT_DIR);
            for (File tFile : file.listFiles()) {
                String name = getDeviceName(tFile.getAbsolutePath());
                Log.e(TAG, "getDeviceName:" + tFile.getName() + "=" + name);
                if (TextUtils.equals("goodix-ts", name)) {
                    return tFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
