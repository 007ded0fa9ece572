/*
 * Static helpers for raw bytes and numbers: searching and comparing byte ranges, hex and binary
 * text, single-bit and bit-field access, packing and splitting ints, shorts and longs, range
 * checks and clamping, lenient string parsing, and trimming zero-terminated byte strings. Every
 * method is independent and keeps no state besides the constant lookup tables. The bit-field
 * methods index BITS_MASK, and the string converters index the hex and nibble tables with values
 * masked to 0–15.
 */
package android.car.utils;

import android.text.TextUtils;

@SuppressWarnings("unused")
public class NumberUtils {
    final static char[] HEX_UPPER_CHAR_TABLE = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    final static char[] HEX_LOWER_CHAR_TABLE = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


    final static String[] BINARY_STRING_TABLE = {
            "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};

    /**
     * Flags for the four-argument isInRange. Neither bit set means both ends are inclusive. Either
     * bit makes that end exclusive.
     */
    public static int RANGE_FLAG_LEFT_OPEN = (1 << 0);
    public static int RANGE_FLAG_RIGHT_OPEN = (1 << 1);
    public static int RANGE_FLAG_LEFT_RIGHT_OPEN = (RANGE_FLAG_LEFT_OPEN | RANGE_FLAG_RIGHT_OPEN);

    /**
     * Entry n has the low n bits set, for n from 0 to 32. The last entry, 0xffffffff, is -1 as an
     * int and keeps every bit.
     */
    final static int BITS_MASK[] = {
            0x0,        0x1,        0x03,       0x07,
            0x0f,       0x1f,       0x3f,       0x7f,
            0xff,       0x1ff,      0x3ff,      0x7ff,
            0xfff,      0x1fff,     0x3fff,     0x7fff,
            0xffff,     0x1ffff,    0x3ffff,    0x7ffff,
            0xfffff,    0x1fffff,   0x3fffff,   0x7fffff,
            0xffffff,   0x1ffffff,  0x3ffffff,  0x7ffffff,
            0xfffffff,  0x1fffffff, 0x3fffffff, 0x7fffffff,
            0xffffffff};

    /**
     * len is an end index, not a count: the scan covers offset up to len-1. Offset 2 with len 5
     * checks indexes 2, 3 and 4. Returns -1 when the byte is absent, and also when offset is at or
     * past len.
     */
    public static int byteArrayFind(final byte[] buffer, int offset, final int len, final byte target) throws IllegalArgumentException {
        if (null == buffer || offset < 0 || len <= 0 || buffer.length < len) {
            throw new IllegalArgumentException("ByteArrayFind: array arg error !!");
        }
        for (int i = offset; i < len; i ++) {
            if (buffer[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param buffer   hay_stack buffer
     * @param offset
     * @param len
     * @param target  need_to_find buffer
     * @param tarOffset
     * @param tarLen
     * @return return (-1) not found, or return found buffer position
     */
    public static int byteArrayFind(final byte[] buffer, int offset, final int len, final byte[] target, final int tarOffset, final int tarLen) throws IllegalArgumentException {
        // As in the single-byte version, len is an end index in buffer. tarLen is likewise an end
        // index in target, so the pattern is target[tarOffset..tarLen-1].
        if (offset < 0 || tarOffset < 0 || len < 0 || tarLen < 0) {
            throw new IllegalArgumentException("ByteArrayFind: array size or offset < 0 !!");
        }

        if (buffer.length < len || target.length < tarLen) {
            throw new IllegalArgumentException("ByteArrayFind: array size out of range!");
        }

        // Pattern length. For example, tarOffset 1 and tarLen 3 give fLen 2. An empty pattern
        // matches at offset at once.
        final int fLen = tarLen - tarOffset;

        if (fLen == 0) {
            return offset;
        }

        // The last start tried is len-fLen, so the whole pattern stays inside the end index. With
        // len 10 and fLen 2, starts run up to 8.
        for (int i = offset; i < len - fLen + 1; i++) {
            if (0 == byteArrayCompare(buffer, i, target, tarOffset, fLen)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the signed difference of the first unequal bytes, or 0 if all len pairs match or len
     * is 0 or less. Bytes compare as signed values, so 0x80 (-128) sorts below 0x7F.
     */
    public static int byteArrayCompare(final byte[] buffer1, final int off1, final byte[] buffer2, final int off2, final int len) {
        int d;

        for (int i = 0; i < len; i ++) {
            d = buffer1[off1 + i] - buffer2[off2 + i];
            if (d != 0) {
                return d;
            }
        }

        return 0;
    }

    public static String byteToHexString(byte data, boolean isUpper){
        // Masking after the shift removes sign extension, so byte -1 gives H=15 and L=15, printed
        // as FF.
        final int H = (data >> 4) & 0xf;
        final int L = data & 0xf;
        if (isUpper) {
            return new String(new char[] {HEX_UPPER_CHAR_TABLE[H], HEX_UPPER_CHAR_TABLE[L]});
        }
        return new String(new char[] {HEX_LOWER_CHAR_TABLE[H], HEX_LOWER_CHAR_TABLE[L]});
    }

    /**
     * Output is always uppercase, with split between bytes but not at either end: {0x0A, 0xFF}
     * with " " gives "0A FF". A zero length gives an empty string, and a range past the array end
     * throws.
     */
    public static String byteArrayToHexString(byte[] data, int offset, int len, String split){
        if (data == null || offset < 0 || len < 0 || offset + len > data.length) {
            throw new IllegalArgumentException("ByteArrayToHexString arg error!");
        }

        if (len == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder(len * 4);
        builder.append(byteToHexString(data[offset], true));
        for (int i = 1; i < len; i ++) {
            builder.append(split).append(byteToHexString(data[offset + i], true));
        }

        return builder.toString();
    }

    public static String byteArrayToHexString(byte[] data, String split){
        return  byteArrayToHexString(data, 0, data.length, split);
    }

    public static String byteToBinaryString (byte b) {
        // Two 4-bit lookups: 0xA5 gives "1010" then "0101".
        return BINARY_STRING_TABLE[(b >> 4 ) & 0x0f] + BINARY_STRING_TABLE[b & 0x0f];
    }

    /**
     * Same checks and joining as byteArrayToHexString, with 8 binary digits per byte.
     */
    public static String byteArrayToBinaryString(byte[] data, int offset, int len, String split) {
        if (data == null || offset < 0 || len < 0 || offset + len > data.length) {
            throw new IllegalArgumentException("ByteArrayToHexString arg error!");
        }

        if (len == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder(len * 4);
        builder.append(byteToBinaryString(data[offset]));
        for (int i = 1; i < len; i ++) {
            builder.append(split).append(byteToBinaryString(data[offset + i]));
        }

        return builder.toString();
    }

    public static String byteArrayToBinaryString(byte[] data, String split){
        return byteArrayToBinaryString(data, 0, data.length, split);
    }

    /**
     * True only when the bit is set. byte and short arguments are sign-extended to int first, so
     * for a negative value the bits above 7 (or 15) also test as set.
     */
    public static boolean testBit(byte val, int bit){
        final int mask = (1 << bit);
        return (val & mask) == mask;
    }

    public static boolean testBit(int val, int bit){
        final int mask = (1 << bit);
        return (val & mask) == mask;
    }

    public static boolean testBit(short val,  int bit){
        final int mask = (1 << bit);
        return (val & mask) == mask;
    }

    public static boolean testBit(long val,int bit){
        // The 1L shift keeps bits 32 to 63 testable. The int overloads shift an int, whose shift
        // distance the language takes modulo 32.
        final long mask = (1L << bit);
        return (val & mask) == mask;
    }

    public static int setBit(int val, int bit){
        return val | (1 << bit);
    }

    public static int clearBit(int val, int bit){
        return val & (~(1 << bit));
    }

    public static int getLowWord(int val){
        return val & 0xffff;
    }

    public static int getHighWord(int val){
        // The mask after the arithmetic shift keeps the result in 0..65535 even for a negative
        // val: -1 gives 0xFFFF.
        return (val >> 16) & 0xffff;
    }

//  ------------------------------------------------------------------------------------

    public static int getLowShort(int val){
        return val & 0xffff;
    }

    public static int getHighShort(int val){
        return (val >> 16) & 0xffff;
    }

    public static int getByteValue(final int v, int index) {
        // Index 0 is the least significant byte: 0x12345678 with index 1 gives 0x56.
        return (v >> (8 * index)) & 0xff;
    }

    public static int getByteValue(final long v, int index) {
        return (int) ((v >> (8 * index)) & 0xff);
    }

    public static int getLowInt(long val){
        return (int)val;
    }

    public static int getHighInt(long val){
        // Shifts down the top 32 bits and casts. getLowInt keeps the bottom 32 bits.
        return (int)(val>>32);
    }

    //  ------------------------------------------------------------------------------------

    public static int makeIntByByte(byte byte0, byte byte1, byte byte2, byte byte3){
        // byte0 becomes the most significant byte: 0x12, 0x34, 0x56, 0x78 give 0x12345678. Each &
        // 0xff stops a negative byte from sign-extending over the higher bytes.
        return (byte0 & 0xff) << 24 | (byte1 & 0xff) << 16 |(byte2 & 0xff) << 8 | (byte3 & 0xff);
    }

    /**
     * Each int is cast to byte first, so only its low 8 bits count: 0x1FF acts as 0xFF.
     */
    public static int makeIntByByte(int byte0, int byte1, int byte2, int byte3) {
        return makeIntByByte((byte) byte0, (byte) byte1, (byte) byte2, (byte) byte3);
    }

    public static int makeIntByShort(int h, int l){
        return (h & 0xffff) << 16 | (l & 0xffff);
    }

    public static int makeIntByShort(short h, short l){
        return (h & 0xffff) << 16 | (l & 0xffff);
    }

    public static long makeLongByInt(int h, int l) {
        // Both halves are masked as longs, so a negative l does not fill the upper 32 bits with
        // ones.
        return ((long) h & 0xffffffffL ) << 32 | ( (long) l & 0xffffffffL );
    }

    public static long makeLongByShort(short short0, short short1, short short2, short short3) {
        return ((long) (short0 & 0xffff) << 48) | ((long) (short1 & 0xffff) << 32) | ((long) (short2 & 0xffff) << 16) | ((long) (short3 & 0xffff));
    }

    public static long makeLongByByte(byte byte0, byte byte1, byte byte2, byte byte3,
                                 byte byte4, byte byte5, byte byte6, byte byte7){
        return ((long) (byte0 & 0xff) << 56) | ((long)(byte1 & 0xff) << 48) | ((long)(byte2 & 0xff) << 40) | ((long)(byte3 & 0xff) << 32)
                | ((long)(byte4 & 0xff) << 24) | ((long)(byte5 & 0xff) << 16) | ((long)(byte6 & 0xff) << 8) | ((long)(byte7 & 0xff));
    }

    public static short makeShort(int h, int l) {
        // The cast gives a signed result: h=0x80, l=0x00 gives -32768. makeShortAsInt returns the
        // same 16 bits as 32768.
        return (short) (((h & 0xff) << 8) | (l & 0xff));
    }

    public static short makeShort(byte h, byte l) {
        return (short) (((h & 0xff) << 8) | (l & 0xff));
    }

    public static int makeShortAsInt(byte h, byte l) {
        return ((h & 0xff) << 8) | (l & 0xff);
    }

    public static int makeShortAsInt(int h, int l) {
        return ((h & 0xff) << 8) | ((l) & 0xff);
    }

    /**
     * Each int gives one byte, its low 8 bits: {0x1AA, 2} becomes {0xAA, 0x02}.
     */
    public static byte[] intArrayToByteArray(int[] data) {
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) data[i];
        }
        return result;
    }
//  ------------------------------------------------------------------------------------

    public static boolean isInRange(byte val, byte min, byte max){
        return val >= min && val <=max;
    }

    public static boolean isInRange(char val, char min, char max){
        return val >= min && val <=max;
    }

    public static boolean isInRange(int val, int min, int max){
        return val >= min && val <=max;
    }

    public static boolean isInRange(float val, float min, float max){
        return val >= min && val <=max;
    }

    public static boolean isInRange(long val, long min, long max){
        return val >= min && val <=max;
    }

    /**
     * 判断是否在范围之内
     * @param val
     * @param min
     * @param max
     * @param flag 范围的开闭区间  默认闭区间
     * @return
     */
    public static boolean isInRange(int val, int min, int max, int flag){
        // Each open flag turns its comparison strict. With min 0, max 5 and RANGE_FLAG_RIGHT_OPEN,
        // 5 is out and 0 is in. Unlike fixRange, reversed bounds are not swapped, so min > max
        // always gives false.
        return (((flag & RANGE_FLAG_LEFT_OPEN) == RANGE_FLAG_LEFT_OPEN) ? val > min : val >= min)
                && (((flag & RANGE_FLAG_RIGHT_OPEN) == RANGE_FLAG_RIGHT_OPEN) ? val < max : val <= max);
    }

    public static boolean isInRange(float val, float min, float max, int flag){
        return (((flag & RANGE_FLAG_LEFT_OPEN) == RANGE_FLAG_LEFT_OPEN) ? val > min : val >= min)
                && (((flag & RANGE_FLAG_RIGHT_OPEN) == RANGE_FLAG_RIGHT_OPEN) ? val < max : val <= max);
    }

    public static boolean isInRange(byte val, byte min, byte max, int flag){
        return (((flag & RANGE_FLAG_LEFT_OPEN) == RANGE_FLAG_LEFT_OPEN) ? val > min : val >= min)
                && (((flag & RANGE_FLAG_RIGHT_OPEN) == RANGE_FLAG_RIGHT_OPEN) ? val < max : val <= max);
    }

    public static boolean isInRange(char val, char min, char max, int flag){
        return (((flag & RANGE_FLAG_LEFT_OPEN) == RANGE_FLAG_LEFT_OPEN) ? val > min : val >= min)
                && (((flag & RANGE_FLAG_RIGHT_OPEN) == RANGE_FLAG_RIGHT_OPEN) ? val < max : val <= max);
    }

    public static boolean isInRange(long val, long min, long max, int flag){
        return (((flag & RANGE_FLAG_LEFT_OPEN) == RANGE_FLAG_LEFT_OPEN) ? val > min : val >= min)
                && (((flag & RANGE_FLAG_RIGHT_OPEN) == RANGE_FLAG_RIGHT_OPEN) ? val < max : val <= max);
    }

//  ------------------------------------------------------------------------------------

    public static byte fixRange(byte val, byte min, byte max) {
        // Reversed bounds are swapped first, so fixRange(15, 10, 0) returns 10 and fixRange(-3,
        // 10, 0) returns 0.
        final byte a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

    public static char fixRange(char val, char min, char max) {
        final char a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

    public static double fixRange(double val, double min, double max) {
        final double a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        // A NaN val fails both comparisons and is returned unchanged. The float version behaves
        // the same.
        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

    public static float fixRange (float val, float min, float max) {
        final float a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

    public static int fixRange (int val, int min, int max) {
        final int a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

    public static long fixRange (long val, long min, long max) {
        final long a, b;
        if (min > max) {
            a = max;
            b = min;
        } else {
            a = min;
            b = max;
        }

        if (val < a) {
            return a;

        } else if (val > b) {
            return b;
        }
        return val;
    }

//  ------------------------------------------------------------------------------------
    public static int getBitsValue(int val, int bit, int count) {
        // count must index BITS_MASK, so 0 to 32 is allowed. The field starts at bit: val 0xABCD,
        // bit 4, count 8 gives 0xBC.
        if (count < 0 || count >= BITS_MASK.length) {
            throw new IllegalArgumentException("count must be 0~32");
        }

        return (val >> bit) & BITS_MASK[count];
    }

    public static int getBitsValue(byte val, int bit, int count) {
        if (count < 0 || count >= BITS_MASK.length) {
            throw new IllegalArgumentException("count must be 0~32");
        }

        // The byte is sign-extended before the shift, so bits above bit 7 of a negative value read
        // as ones.
        return (int) ((val >> bit) & BITS_MASK[count]);
    }

    public static int  setBitsValue(int val, int bit, int count, int setValue) {
        if (count < 0 || count >= BITS_MASK.length) {
            throw new IllegalArgumentException("count must be 0~32");
        }

        // Clears count bits at position bit, then ORs in the low count bits of setValue. val 0xFF,
        // bit 4, count 2, setValue 1: 0xFF & ~0x30 = 0xCF, then | 0x10 = 0xDF.
        return (val & (~(BITS_MASK[count] << bit))) | ((BITS_MASK[count] & setValue) << bit);
    }
//  ------------------------------------------------------------------------------------
    public static boolean parseBoolean(String param, boolean defVal) {
        // One-character values accept only 0/n/N and 1/y/Y. Longer values accept yes/true/on and
        // no/false/off in any case. Null, empty and any other text return defVal.
        if (param != null) {
            if (param.length() == 1) {
                final char ch = param.charAt(0);
                if (ch == '0' || ch == 'n' || ch == 'N') {
                    return false;
                }

                if (ch == '1' || ch == 'y' || ch == 'Y') {
                    return true;
                }

            } else if (param.length() > 1) {
                if ("yes".equalsIgnoreCase(param) || "true".equalsIgnoreCase(param) || "on".equalsIgnoreCase(param)) {
                    return true;
                }

                if ("no".equalsIgnoreCase(param) || "false".equalsIgnoreCase(param) || "off".equalsIgnoreCase(param)) {
                    return false;
                }
            }
        }

        return defVal;
    }

    public static int parseInt(String param, int defVal) {
        try {
            // Null, empty or unparsable text (including out-of-range numbers) returns defVal
            // instead of throwing.
            return TextUtils.isEmpty(param) ? defVal : Integer.parseInt(param);
        } catch (Exception e) {
        }

        return defVal;
    }

    public static int parseInt(String param, final int radix, int defVal) {
        try {
            return TextUtils.isEmpty(param) ? defVal : Integer.parseInt(param, radix);

        } catch (Exception e) {
        }

        return defVal;
    }

    public static int integerDecode(String nm, int defVal) {
        try {
            // Integer.decode also accepts 0x, 0X or # for hex and a leading 0 for octal, so "010"
            // gives 8.
            return TextUtils.isEmpty(nm) ? defVal : Integer.decode(nm);
        } catch (Exception e){
        }
        return defVal;
    }

    public static int[] parseIntList(String numList, String split){
        // Returns null, not an empty array, when either string is empty or null.
        if (TextUtils.isEmpty(split) || TextUtils.isEmpty(numList)) {
            return null;
        }

        // String.split treats split as a regular expression and drops trailing empty pieces.
        // Pieces that fail to decode become 0: "1,0x10,abc" split on "," gives {1, 16, 0}.
        final String [] list = numList.split(split);
        int[] res = new int[list.length];
        for (int i = 0; i < list.length; i ++) {
            res[i] = integerDecode(list[i], 0);
        }
        return res;
    }

    public static byte[] cstringBytesToJstringBytes(byte[] bytes, int offset, int len) {
        // OR-ing the two values is negative if either one is, so one test rejects a negative
        // offset or length.
        if ((offset | len) < 0 || bytes.length < offset + len) {
            throw new ArrayIndexOutOfBoundsException();
        }

        int i = 0;
        // Counts bytes up to the first zero, or to the end of the range if there is none:
        // {'a','b',0,'c'} with offset 0 and len 4 yields {'a','b'}.
        for (int j = offset; j <= offset + len - 1; j++) {
            if (bytes[j] == 0) {
                break;
            }
            ++i;
        }

        final byte[] result = new byte[i];
        System.arraycopy(bytes, offset, result, 0,i);

        return result;
    }

}
