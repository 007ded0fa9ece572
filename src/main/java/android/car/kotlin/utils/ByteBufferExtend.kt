package android.car.kotlin.utils

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays

object ByteBufferExtend {

    /**
     * 获取[ByteBuffer]的一位字节数据
     * @param this [ByteBuffer] : 源数据缓存
     * @return [Byte] : 字节数据
     * @exception BufferUnderflowException 如果没有剩余元素，抛出异常
     */
    fun ByteBuffer.getByte(): Byte = get()

    /**
     * 获取[ByteBuffer]的一位字节数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Byte] : 默认值，没有足够元素时返回这个默认值
     * @return [Byte] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getByte(def: Byte): Byte {
        // The overloads that take def check remaining() before reading. A short buffer returns def
        // and leaves position unchanged instead of throwing BufferUnderflowException.
        return if (remaining() >= 1)
            get()
        else
            def
    }

    /**
     * 获取[ByteBuffer]的一位字节数据并转为无符号整型
     * @param this [ByteBuffer] : 源数据缓存
     * @return [Int] : 无符号整型数据
     * @exception BufferUnderflowException 如果没有剩余元素，抛出异常
     */
    fun ByteBuffer.getByteAsInt(): Int {
        // Masking with 0xFF reads the byte as unsigned, so 0xF0 gives 240, not -16.
        return get().toInt() and 0xFF
    }

    /**
     * 获取[ByteBuffer]的一位字节数据并转为无符号整型
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Int] : 默认值，没有足够元素时返回这个默认值
     * @return [Int] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getByteAsInt(def: Int): Int {
        return if (remaining() >= 1)
            get().toInt() and 0xFF
        else
            def
    }

    /**
     * 获取[ByteBuffer]的一位字节数据并转为布尔型返回，非0为true，0为false
     * @param this [ByteBuffer] : 源数据缓存
     * @return [Boolean] : 布尔值
     * @exception BufferUnderflowException 如果没有剩余元素，抛出异常
     */
    fun ByteBuffer.getByteAsBoolean(): Boolean {
        return getByteAsInt() != 0
    }

    /**
     * 获取[ByteBuffer]的一位字节数据并转为布尔型返回，非0为true，0为false
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Boolean] : 默认值，没有足够元素时返回这个默认值
     * @return [Boolean] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getByteAsBoolean(def: Boolean): Boolean {
        // def is passed as 1 or 0, so on an empty buffer the same != 0 test turns it back into
        // def.
        return getByteAsInt(if (def) 1 else 0) != 0
    }

    /**
     * 获取[ByteBuffer]的int数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Int] : 默认值，没有足够元素时返回这个默认值
     * @return [Int] : 如果没有可读元素，返回[def]
     *
     * Not named getInt: a call by that name would go to the buffer's own getInt(index).
     */
    fun ByteBuffer.getIntOrDefault(def: Int): Int {
        return if (remaining() >= 4)
            // This uses the buffer's own byte order and needs 4 bytes; with 3 remaining it returns
            // def and consumes nothing.
            getInt()
        else
            def
    }

    /**
     * 获取[ByteBuffer]的一位short数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Short] : 默认值，没有足够元素时返回这个默认值
     * @return [Short] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getShort(def: Short): Short {
        return if (remaining() >= 2)
            getShort()
        else
            def
    }

    /**
     * 获取[ByteBuffer]的一位short数据
     * @param this [ByteBuffer] : 源数据缓存
     * @return [Int] : Short数据
     * @exception BufferUnderflowException 如果没有剩余元素，抛出异常
     */
    fun ByteBuffer.getShortAsInt(): Int {
        // Masking with 0xffff reads the short as unsigned, so 0xFFFE gives 65534, not -2.
        return getShort().toInt() and 0xffff
    }

    /**
     * 获取[ByteBuffer]的一位short数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Int] : 默认值，没有足够元素时返回这个默认值
     * @return [Int] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getShortAsInt(def: Int): Int {
        return if (remaining() >= 2)
            getShort().toInt() and 0xffff
        else
            def
    }

    /**
     * 获取[ByteBuffer]的Double数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Double] : 默认值，没有足够元素时返回这个默认值
     * @return [Double] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getDouble(def: Double): Double {
        return if (remaining() >= 8)
            getDouble()
        else
            def
    }

    /**
     * 获取[ByteBuffer]的Float数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Float] : 默认值，没有足够元素时返回这个默认值
     * @return [Float] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getFloat(def: Float): Float {
        return if (remaining() >= 4)
            getFloat()
        else
            def
    }

    /**
     * 获取[ByteBuffer]的Long数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [Long] : 默认值，没有足够元素时返回这个默认值
     * @return [Long] : 如果没有可读元素，返回[def]
     */
    fun ByteBuffer.getLong(def: Long): Long {
        return if (remaining() >= 8)
            getLong()
        else
            def
    }

    /**
     * 从[ByteBuffer]中复制连续的数据到[dst]
     * @param this [ByteBuffer] : 源数据缓存
     * @param dst [ByteArray] : 存放复制数据的缓存
     * @param dstOffset [Int] : dst的偏移，从这个位置开始写入
     * @param byteCount [Int] : 复制的数据长度
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.getByteArray(
        dst: ByteArray, dstOffset: Int, byteCount: Int
    ): ByteBuffer {
        get(dst, dstOffset, byteCount)
        // This returns the receiver so calls can be chained. get throws BufferUnderflowException
        // when fewer than byteCount bytes remain.
        return this
    }

    /**
     * 获取[ByteBuffer]的连续内存，不够[byteCount]时抛出异常
     * @param this [ByteBuffer] : 源数据缓存
     * @param byteCount [Int] : 复制的数据长度
     * @return [ByteArray] : 连续的内存
     */
    fun ByteBuffer.getByteArray(byteCount: Int): ByteArray {
        // Both checks run before allocating or reading, so a bad count fails without moving
        // position.
        if (byteCount < 0) throw IllegalArgumentException("byteCount can not less than 0")
        if (byteCount > remaining()) throw BufferUnderflowException()
        val target = ByteArray(byteCount)
        get(target)
        return target
    }

    /**
     * 获取[ByteBuffer]全部剩余缓存并解码为字符串
     * @param this [ByteBuffer] : 源数据缓存
     * @param charset [Charset?] : 字符集，如果不传此参数则使用UTF-8
     * @return [String?] : 构造出来的字符串
     */
    @JvmOverloads
    fun ByteBuffer.getString(charset: Charset? = null)
            = getStringImpl(-1, charset, null, true)

    /**
     * 获取[ByteBuffer]中指定长度[length]的字符串
     * @param this [ByteBuffer] : 源数据缓存
     * @param length [Int] : 字符串的长度，如果传[-1]则会自动获取剩余长度
     * @param charset [Charset?] : 字符集，如果不传此参数则使用UTF-8
     * @return [String?] : 构造出来的字符串
     */
    @JvmOverloads
    fun ByteBuffer.getString(length: Int, charset: Charset? = null)
            = getStringImpl(length, charset, null, true)

    /**
     * 获取[ByteBuffer]全部剩余缓存并以UTF-8解码为字符串
     * @param this [ByteBuffer] : 源数据缓存
     * @param def [String?] : 默认值，没有足够元素时返回这个默认值
     * @return [String?] : 构造出来的字符串
     */
    @JvmOverloads
    fun ByteBuffer.getString(
        def: String?,
    ) = getStringImpl(-1, null, def, false)

    /**
     * 获取[ByteBuffer]中指定长度[length]的字符串，以UTF-8解码
     * @param this [ByteBuffer] : 源数据缓存
     * @param length [Int] : 字符串的长度，如果传[-1]则会自动获取剩余长度
     * @param def [String?] : 默认值，没有足够元素时返回这个默认值
     * @return [String?] : 构造出来的字符串
     */
    @JvmOverloads
    fun ByteBuffer.getString(
        length: Int,
        def: String?,
    ) = getStringImpl(length, null, def, false)

    /**
     * 获取[ByteBuffer]中指定长度[length]的字符串
     * @param this [ByteBuffer] : 源数据缓存
     * @param length [Int] : 字符串的长度，如果传[-1]则会自动获取剩余长度
     * @param charset [Charset?] : 字符集，如果为null则使用UTF-8
     * @param def [String?] : 默认值，没有足够元素时返回这个默认值
     * @return [String?] : 构造出来的字符串
     */
    @JvmOverloads
    fun ByteBuffer.getString(
        length: Int,
        charset: Charset?,
        def: String?
    ) = getStringImpl(length, charset, def, false)

    /**
     * A negative len means read everything that remains. throwed chooses what a short buffer does:
     * throw, or return def. Overloads without def throw, and overloads with def return it.
     */
    private fun ByteBuffer.getStringImpl(
        len: Int,
        charset: Charset?,
        def: String?,
        throwed: Boolean
    ): String? {
        // With len -1 and an empty buffer, length is 0 and the result is an empty string, not def.
        val length = if (len < 0) remaining() else len
        if (length > remaining())
            if (throwed) throw BufferUnderflowException() else return def
        val tmp = ByteArray(length)
        get(tmp)
        // Kotlin's String(ByteArray) decodes as UTF-8, which makes a null charset mean UTF-8.
        return charset?.let { String(tmp, 0, length, it) } ?: String(tmp)
    }

    /**
     * 往[ByteBuffer]里写入一位字节数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param value [Int] : 要写入的数据 [value.toByte()]
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.putByte(value: Int): ByteBuffer {
        // Only the low 8 bits are kept, so 300 is written as 0x2C (44).
        return put(value.toByte())
    }

    /**
     * 往[ByteBuffer]里写入一位字节数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param value [Byte] : 要写入的数据
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.putByte(value: Byte): ByteBuffer {
        return put(value)
    }

    /**
     * 往[ByteBuffer]里写入一组字节数据
     * @param this [ByteBuffer] : 源数据缓存
     * @param src [ByteArray] : 要写入数据的数组
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.putByteArray(src: ByteArray): ByteBuffer {
        return put(src)
    }

    /**
     * 往[ByteBuffer]里写入一个字符串，使用UTF-8编码
     * @param this [ByteBuffer] : 源数据缓存
     * @param str [String] : 要写入的字符串
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.putString(str: String): ByteBuffer {
        // No length prefix or terminator is written, so a reader must learn the byte count some
        // other way. Multi-byte UTF-8 characters make it larger than str.length.
        return putByteArray(str.toByteArray())
    }

    /**
     * 往[ByteBuffer]里写入一个字符串
     * @param this [ByteBuffer] : 源数据缓存
     * @param str [String] : 要写入的字符串
     * @param charset [Charset] : 字符集
     * @return [ByteBuffer] : 源数据缓存
     */
    fun ByteBuffer.putString(str: String, charset: Charset): ByteBuffer {
        return putByteArray(str.toByteArray(charset))
    }

    /**
     * 将[ByteBuffer]的剩余可读内存转成[ByteArray]
     */
    fun ByteBuffer.toBytes(): ByteArray {
        // This needs an accessible backing array. Direct and read-only buffers throw here.
        val backing = array()
        // arrayOffset is added so a slice copies from its own window. For example, offset 4,
        // position 2 and remaining 3 copy backing[6..9). position itself does not move.
        val start = arrayOffset() + position()
        return Arrays.copyOfRange(backing, start, start + remaining())
    }
}
