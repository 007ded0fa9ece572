/*
 * Reads a boot logo bitmap, either from a partition laid out as a head plus a table of logo
 * records, or, when its magic name is absent, from any image BitmapFactory can decode. Each public
 * overload ends up in the RandomAccessFile one, which checks the first 8 bytes. For the table
 * layout, decodeLogoPart fills the head and record fields, and readLogo turns one record's payload
 * into an ARGB_8888 bitmap. Those fields live only for one call and are cleared in its finally
 * block, so one instance must not serve two threads at once.
 */
package android.car.platform.rk;

import android.car.define.DeviceDefine;
import android.car.utils.NumberUtils;
import android.car.utils.ZlibUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
  启动LOGO分区格式解析
 */
public class RkLogoHelper {
    private static final String TAG = "RkLogoHelper";

    /**
     * Resolved once, at class initialisation, from the device definition's boot logo path.
     */
    protected static final File LOGO_PART = new File(DeviceDefine.getDevice().getBootLogoDevicePath());

    public final Bitmap readLogoFromLogoPart(int logoWidth, int logoHeight) {
        return readLogoFromFile(LOGO_PART, logoWidth, logoHeight);
    }

    /**
     * Returns null for a null or missing file and for any IOException while opening or reading;
     * the file is opened read-only.
     */
    public final Bitmap readLogoFromFile(File logoPart, int logoWidth, int logoHeight) {
        if (logoPart == null || !logoPart.exists()) {
            return null;
        }

        try (RandomAccessFile raf = new RandomAccessFile(logoPart, "r")) {
            return readLogoFromFile(raf, logoWidth, logoHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty path gives null without touching the file system.
     */
    public final Bitmap readLogoFromFile(String logoPartPath, int logoWidth, int logoHeight) {
        if (logoPartPath == null || logoPartPath.isEmpty()) {
            return null;
        }
        return readLogoFromFile(new File(logoPartPath), logoWidth, logoHeight);
    }

    /**
     * The passed file is always closed and the parsed state cleared on exit, even on success, so
     * callers must not reuse it. Not final, so a subclass may replace the parsing while keeping
     * the other overloads.
     */
    public Bitmap readLogoFromFile(RandomAccessFile raf, int logoWidth, int logoHeight) {
        if (raf == null) {
            return null;
        }

        try {
            byte[] bytes = new byte[8];
            raf.read(bytes);
            // Chooses between the table layout and a plain image file by comparing the first 8
            // bytes, ignoring case, with the head's magic name.
            if (new String(NumberUtils.cstringBytesToJstringBytes(bytes, 0, 8))
                    .equalsIgnoreCase(LogoPartHead.PART_NAME_ZQ_LOGO)) {
                // Rewinds because decodeLogoPart reads the head from offset 0.
                raf.seek(0L);
                decodeLogoPart(raf);
                for (LogoInfo current : mLogoInfos) { // 按宽高匹配logo，找不到则取第一个
                    if (logoWidth == current.width && logoHeight == current.height) {
                        return readLogo(raf, current, mLogoPartHead);
                    }
                }
                return readLogo(raf, mLogoInfos[0], mLogoPartHead);
            } else { // 未知格式则尝试用bitmapFactory
                raf.seek(0L);
                // Rewinds so BitmapFactory sees the whole file; it gives null when the bytes are
                // not a decodable image.
                return BitmapFactory.decodeFileDescriptor(raf.getFD());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                raf.close();
            } catch (IOException e) {
            }

            // Clears the head and records so nothing parsed from this file carries into the next
            // call.
            reset();
        }
        return null;
    }

    protected static final byte BYTE_ZERO = 0x00;

    private LogoPartHead mLogoPartHead;
    private LogoInfo[] mLogoInfos;

    /**
     * Head layout in its 32 bytes: 0-7 name, 8-9 version, 10-11 logo count, 12-15 data offset; the
     * remaining bytes are skipped. Each multi-byte field is handed to NumberUtils in reversed
     * order behind zero padding, so it is taken low byte first. The 32-byte records follow the
     * head directly and are read in file order into mLogoInfos.
     */
    private void decodeLogoPart(RandomAccessFile raf) throws IOException {
        // read head
        byte[] bytes = new byte[LogoPartHead.SIZE];
        raf.read(bytes);
        mLogoPartHead = new LogoPartHead(
                new String(NumberUtils.cstringBytesToJstringBytes(bytes, 0, 8)),
                NumberUtils.makeIntByByte(BYTE_ZERO, BYTE_ZERO, bytes[8 + 1], bytes[8 + 0]),
                NumberUtils.makeIntByByte(BYTE_ZERO, BYTE_ZERO, bytes[8 + 3], bytes[8 + 2]),
                NumberUtils.makeLongByByte(BYTE_ZERO, BYTE_ZERO, BYTE_ZERO, BYTE_ZERO,
                        bytes[8 + 7], bytes[8 + 6], bytes[8 + 5], bytes[8 + 4]));
        Log.d(TAG, mLogoPartHead.toString());

        // logo info records follow the head
        bytes = new byte[LogoInfo.SIZE];

        // decode logo header
        mLogoInfos = new LogoInfo[mLogoPartHead.logoCount];
        LogoInfo current;
        for (int i = 0; i < mLogoInfos.length; i++) {
            raf.read(bytes);
            // Record layout: byte 0 type, 1 id, 2 format, 3 format flag, 4-5 width, 6-7 height,
            // 8-11 data offset, 12-15 data size, 16-19 uncompressed size, 20-27 name; single bytes
            // are masked with 0xff so values above 127 stay positive.
            current = new LogoInfo(
                    0xff & bytes[1], 0xff & bytes[0], 0xff & bytes[2], 0xff & bytes[3],
                    NumberUtils.makeIntByByte(BYTE_ZERO, BYTE_ZERO, bytes[4 + 1], bytes[4 + 0]),
                    NumberUtils.makeIntByByte(BYTE_ZERO, BYTE_ZERO, bytes[4 + 3], bytes[4 + 2]),
                    NumberUtils.makeLongByByte(BYTE_ZERO, BYTE_ZERO, BYTE_ZERO, BYTE_ZERO,
                            bytes[8 + 3], bytes[8 + 2], bytes[8 + 1], bytes[8 + 0]),
                    NumberUtils.makeLongByByte(BYTE_ZERO, BYTE_ZERO, BYTE_ZERO, BYTE_ZERO,
                            bytes[8 + 7], bytes[8 + 6], bytes[8 + 5], bytes[8 + 4]),
                    NumberUtils.makeLongByByte(BYTE_ZERO, BYTE_ZERO, BYTE_ZERO, BYTE_ZERO,
                            bytes[8 + 11], bytes[8 + 10], bytes[8 + 9], bytes[8 + 8]),
                    new String(NumberUtils.cstringBytesToJstringBytes(bytes, 8 + 12, 8)));
            mLogoInfos[i] = current;
            Log.d(TAG, current.toString());
        }
    }

    /**
     * The payload starts at the record's offset plus the head's offset, e.g. 4096 + 64 = 4160
     * bytes into the file; dataSize is cast to int.
     */
    private Bitmap readLogo(RandomAccessFile raf, LogoInfo logoInfo, LogoPartHead logoPartHead) throws IOException {
        byte[] logoBytes = new byte[(int) logoInfo.dataSize];
        raf.seek(logoInfo.dataOffset + logoPartHead.dataOffset);
        raf.read(logoBytes);

        // Only FORMAT_ZLIB_888 is inflated; any other format is read as raw 3-byte pixels.
        if (logoInfo.format == LogoInfo.FORMAT_ZLIB_888) {
            logoBytes = ZlibUtils.decompressData(logoBytes);
        }

        // The buffer must hold at least width*height*3 bytes: pixel k starts at byte 3k, so in an
        // 800x480 logo the last pixel starts at byte 1151997.
        int index, length = logoInfo.width * logoInfo.height;
        int[] logoIntArray = new int[length];
        for (int k = 0; k < length; k++) {
            index = k * 3;
            // Alpha is forced to 0xff and the three bytes are passed last first, so byte index+2
            // lands in the red slot and byte index in the blue slot.
            logoIntArray[k] = NumberUtils.makeIntByByte((byte) 0xff, logoBytes[index + 2],
                    logoBytes[index + 1], logoBytes[index + 0]);
        }

        return Bitmap.createBitmap(logoIntArray, logoInfo.width, logoInfo.height,
                Bitmap.Config.ARGB_8888);
    }

    private void reset() {
        mLogoPartHead = null;
        mLogoInfos = null;
    }

    private static final class LogoPartHead {
        static final int SIZE = 32;
        static final String PART_NAME_ZQ_LOGO = "!ZQLOGO";

        final String partName;
        final int version;
        final int logoCount;
        final long dataOffset;

        LogoPartHead(String partName, int version, int logoCount, long dataOffset) {
            this.partName = partName;
            this.version = version;
            this.logoCount = logoCount;
            this.dataOffset = dataOffset;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LogoPartHead{");
            sb.append("partName='").append(partName).append('\'');
            sb.append(", version=").append(version);
            sb.append(", logoCount=").append(logoCount);
            sb.append(", dataOffset=").append(dataOffset);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Width and height are used for matching, format chooses decompression, and dataOffset is
     * relative to the head's dataOffset.
     */
    private static final class LogoInfo {
        static final int SIZE = 32;
        static final int FORMAT_BMP_888 = 0;
        static final int FORMAT_ZLIB_888 = 1;
        static final int TYPE_UNKNOWN = 0;
        static final int TYPE_BOOTLOGO = 1;
        static final int TYPE_BACKCAR = 2;

        final int id;
        final int type;
        final int format;
        final int formatFlag;
        final int width;
        final int height;
        final long dataOffset;
        final long dataSize;
        final long uncompressedDataSize;
        final String name;

        LogoInfo(int id, int type, int format, int formatFlag, int width, int height, long dataOffset,
                 long dataSize, long uncompressedDataSize, String name) {
            this.id = id;
            this.type = type;
            this.format = format;
            this.formatFlag = formatFlag;
            this.width = width;
            this.height = height;
            this.dataOffset = dataOffset;
            this.dataSize = dataSize;
            this.uncompressedDataSize = uncompressedDataSize;
            this.name = name;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LogoInfo{");
            sb.append("id=").append(id);
            sb.append(", type=").append(type);
            sb.append(", format=").append(format);
            sb.append(", formatFlag=").append(formatFlag);
            sb.append(", width=").append(width);
            sb.append(", height=").append(height);
            sb.append(", dataOffset=").append(dataOffset);
            sb.append(", dataSize=").append(dataSize);
            sb.append(", uncompressedDataSize=").append(uncompressedDataSize);
            sb.append(", name='").append(name).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
