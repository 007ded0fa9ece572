package android.car.server.mcu

import android.car.utils.ByteArrayBuffer
import android.car.utils.NumberUtils

internal object McuCmdParse {
    const val MCU_CMD_HEAD: Byte = 0xAA.toByte() // -86 or 170
    const val MCU_CMD_TAIL: Byte = 0x55 // 85

    private const val MCU_CMD_MIN_SIZE = 6
    private const val MCU_CMD_MAX_SIZE = 4096

    /**
     * Cmd format:<br></br>
     * [AA] [Length] [Data...] [sum (from length to last data byte)] [55]
     *
     * @param cmdBuffer the cmd buffer
     * @return the command if found
     */
    fun popCmd(cmdBuffer: ByteArrayBuffer): ByteArray? {
        val len = cmdBuffer.position()
        // Fewer than six bytes cannot hold a frame, so the buffer is left as it is until more data
        // arrives.
        if (len < MCU_CMD_MIN_SIZE) {
            return null
        }
        val buf = cmdBuffer.array()

        val start = 0
        val end = len

        val cmdRange = intArrayOf(0, 0) /* start, end */
        if (!findValidCmd(buf, start, end, cmdRange)) {
            if (len >= MCU_CMD_MAX_SIZE) {
                // Make buffer size to zero(but array length not change),
                // To prevent unexpected incomplete data always exist,
                // the buffer is full(so can't put data), and can't read cmd.
                cmdBuffer.reset()
            }
            return null
        }

        // The returned frame keeps its head, checksum and tail. The checksum is not verified here;
        // checkCmdChecksum does that.
        val result = buf.copyOfRange(cmdRange[0], cmdRange[1])

        // AA ============================ 55
        // ^         整条命令(整体)          ^
        // | 无效数据 |   有效命令   | 无效数据 |
        // 0        index0        index1     arr.len

        // erase the buffer from 0(begin of buffer) to index1-1 (end of valid command)
        cmdBuffer.erase(cmdRange[1])

        return result
    }

    /**
     * Find valid command.
     *
     * @param buf          The cmd buffer
     * @param start        The cmd start index in the buffer
     * @param end          The cmd end index in the buffer
     * @param cmdPosReturn Receives the start and end index of the valid cmd
     * @return boolean true if has valid cmd, otherwise false
     */
    private fun findValidCmd(buf: ByteArray, start: Int, end: Int, cmdPosReturn: IntArray): Boolean {
        var indexStart = start
        while (indexStart != -1 && indexStart < end) {
            indexStart = NumberUtils.byteArrayFind(buf, indexStart, end, MCU_CMD_HEAD)
            if (indexStart != -1) {
                val cmdLen = getValidCmdLength(buf, indexStart, end)
                if (cmdLen != 0) {
                    cmdPosReturn[0] = indexStart
                    cmdPosReturn[1] = indexStart + cmdLen
                    return true
                }
                // After a stray 0xAA or a partial frame, the scan moves on one byte, so a later
                // real head is still found.
                indexStart += 1
            }
        }
        return false
    }

    /**
     * Get length of the valid command.
     *
     * @param buf   The cmd buffer
     * @param start The cmd start index in the buffer
     * @param end   The cmd end index in the buffer
     * @return int the valid command length, zero if not a valid command
     */
    private fun getValidCmdLength(buf: ByteArray, start: Int, end: Int): Int {
        if (end - start < MCU_CMD_MIN_SIZE) {
            return 0
        }
        if (buf[start] != MCU_CMD_HEAD) {
            return 0
        }
        // [sign][len][data..]
        val len = buf[start + 1].toUByte().toInt() + 3 // AA length .... 55
        // A frame that has not been fully received yet yields 0.
        if (end - start < len) {
            return 0
        }
        if (buf[start + len - 1] != MCU_CMD_TAIL) {
            return 0
        }
        return len
    }

    @JvmStatic
    fun checkCmdChecksum(cmd: ByteArray): Boolean {
        if (cmd.size < MCU_CMD_MIN_SIZE) {
            return false
        }
        return checkCmdChecksum(cmd, 0, cmd.size)
    }

    private fun checkCmdChecksum(cmd: ByteArray, start: Int, end: Int): Boolean {
        if (start < 0 || end - start < MCU_CMD_MIN_SIZE || cmd.size < end) {
            return false
        }
        // For AA 03 10 01 14 55, the sum covers indices 1 to 3 (03+10+01 = 0x14) and must equal
        // byte 4. The head and tail are left out.
        val tmpEnd = end - 2
        val sum = checksumRange(cmd, start + 1, tmpEnd) // else first is 0xAA((byte)-86)
        return sum == cmd[tmpEnd]
    }

    @JvmStatic
    fun checkCmdLen(cmd: ByteArray): Boolean {
        if (cmd.size < MCU_CMD_MIN_SIZE) {
            return false
        }
        // This is true only when the length byte agrees with the array size.
        val len = cmd[1].toUByte().toInt() + 3 // AA length .... 55
        return (len == cmd.size)
    }

    @JvmStatic
    fun checksumRange(arr: ByteArray, begin: Int, end: Int): Byte {
        var sum = 0
        // end is exclusive, and the sum wraps modulo 256. For example, 0xF0 + 0x20 gives 0x10.
        for (i in begin until end) {
            sum = sum + arr[i].toUByte().toInt()
        }
        return (sum and 0xFF).toByte()
    }
}
