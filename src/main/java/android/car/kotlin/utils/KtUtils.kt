/*
 * Provides hex formatting and bit operations as extensions on Byte, Short, Int and Long. Each
 * returns a new value and leaves the receiver unchanged. The hex functions turn each nibble into a
 * character through a 16-entry table. getBits masks through BITS_MASK, whose entry n keeps the low
 * n bits.
 */
package android.car.kotlin.utils

object KtUtils {

    /**
     * Entry n has its low n bits set, for n from 0 to 32; entry 32 is written as -1 because
     * 0xFFFFFFFF is a Long literal in Kotlin.
     */
    private val BITS_MASK = intArrayOf(
        0x0, 0x1, 0x3, 0x7, 0x0F, 0x1f, 0x3f, 0x7f, 0xff,
        0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff, 0xffff,
        0x1ffff, 0x3ffff, 0x7ffff, 0xfffff, 0x1fffff, 0x3fffff, 0x7fffff, 0xffffff,
        0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff, 0x1fffffff, 0x3fffffff, 0x7fffffff, -1
    )

    private val HEX_UPPER_CHAR_TABLE = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    )
    private val HEX_LOWER_CHAR_TABLE = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    )

    fun Byte.toHexString(upperCase: Boolean = true): String {
        // Masking after the shift drops sign extension, so byte -1 gives nibbles 15 and 15 and
        // formats as FF.
        val highNibble = (toInt() shr 4) and 0xf // 16进制占4位
        val lowNibble = (toInt()) and 0xf
        val array = CharArray(2)
        if (upperCase) {
            array[0] = HEX_UPPER_CHAR_TABLE[highNibble]
            array[1] = HEX_UPPER_CHAR_TABLE[lowNibble]
        } else {
            array[0] = HEX_LOWER_CHAR_TABLE[highNibble]
            array[1] = HEX_LOWER_CHAR_TABLE[lowNibble]
        }
        return String(array)
    }

    fun ByteArray.toHexString(split: String = " ", upperCase: Boolean = true): String {
        if (isEmpty()) return ""
        // Capacity allows two digits plus two separator characters per byte; a longer separator
        // only makes the builder grow.
        val builder = StringBuilder(size * 4)
        // Writing the first byte before the loop puts the separator only between bytes, e.g. 0x01,
        // 0xAB gives "01 AB".
        builder.append(this[0].toHexString(upperCase))
        for (i in 1 until size) {
            builder.append(split)
            builder.append(this[i].toHexString(upperCase))
        }
        return builder.toString()
    }

    fun Int.getBits(startPos: Int, bitCount: Int): Int {
        // bitCount indexes BITS_MASK, so it must be 0 to 32 inclusive; startPos is not checked,
        // and Int shr uses only its low five bits.
        if (bitCount < 0 || bitCount >= BITS_MASK.size)
            throw IllegalArgumentException("count must be 0~32")
        // shr is arithmetic, so with bitCount 32 a negative value stays negative; e.g.
        // 0xABCD.getBits(4, 8) shifts to 0xABC and masks to 0xBC.
        return (this shr startPos) and BITS_MASK[bitCount]
    }

    fun Byte.getBits(startPos: Int, bitCount: Int): Byte {
        if (bitCount < 0 || bitCount >= BITS_MASK.size)
            throw IllegalArgumentException("count must be 0~32")
        // The byte is sign-extended first, so ones shift in from a negative byte: -128 with
        // startPos 4 and bitCount 8 gives 0xF8, which is -8 as a Byte.
        return (((toInt() shr startPos) and BITS_MASK[bitCount]).toByte())
    }

    /**
     * Clears the mask bits and then ORs in value, so bits of value outside mask are set as well;
     * e.g. 0x0F.setBits(0x30, 0xF0) gives 0x3F.
     */
    fun Int.setBits(value: Int, mask: Int = value): Int {
        return (this and mask.inv()) or value
    }

    fun Byte.setBits(value: Byte, mask: Byte = value): Byte {
        return (((toInt() and mask.toInt().inv()) or value.toInt()).toByte())
    }

    /**
     * pos counts bytes from the least significant, e.g. 0x12345678.byte_(1) is 0x56.
     */
    fun Int.byte_(pos: Int): Byte {
        return ((this shr (pos * 8)) and 0xFF).toByte()
    }

    fun Byte.clearBit(pos: Int): Byte {
        return ((this.toInt() and ((1 shl pos).inv())) and 0xFF).toByte()
    }

    fun Int.clearBit(pos: Int): Int {
        return (this and ((1 shl pos).inv()))
    }

    fun Long.clearBit(pos: Int): Long {
        return (this and ((1L shl pos).inv()))
    }

    fun Short.clearBit(pos: Int): Short {
        return (((this.toInt() and ((1 shl pos).inv())) and 0xFFFF).toShort())
    }

    fun Byte.clearBits(mask: Byte): Byte {
        return (((this.toInt() and mask.toInt().inv())).toByte())
    }

    fun Int.clearBits(mask: Int): Int {
        return (this and mask.inv())
    }

    fun Byte.getBit(pos: Int): Byte {
        // Returns 0 or 1 as a number; testBit makes the same check and returns a Boolean.
        val mask = 1 shl pos
        return (if ((this.toInt() and mask) != mask)
            0
        else
            1).toByte()
    }

    fun Int.getBit(pos: Int): Int {
        val p = 1 shl pos
        return (if ((this and p) != p) 0 else 1)
    }

    fun Byte.setBit(pos: Int, on: Boolean = true): Byte {
        // Works on the sign-extended Int and truncates back, so pos 7 sets the sign bit: 0 with
        // setBit(7) becomes -128.
        return (if (on) toInt() or (1 shl pos) else toInt() and ((1 shl pos).inv())).toByte()
    }

    fun Int.setBit(pos: Int, on: Boolean = true): Int {
        return (if (on) this or (1 shl pos) else this and ((1 shl pos).inv()))
    }

    fun Byte.testBit(pos: Int): Boolean {
        val mask = (1 shl pos)
        return ((this.toInt() and mask) == mask)
    }

    fun Int.testBit(pos: Int): Boolean {
        val p = 1 shl pos
        return ((this and p) == p)
    }

    fun Long.testBit(pos: Int): Boolean {
        // 1L keeps the shift 64-bit so that pos 32..63 reach the upper half; an Int 1 shifted by
        // 32 would wrap back to bit 0.
        val p = 1L shl pos
        return ((this and p) == p)
    }

    fun Short.testBit(pos: Int): Boolean {
        // The receiver is sign-extended, so a negative Short also tests true for pos 16..31.
        val p = 1 shl pos
        return ((toInt() and p) == p)
    }
}
