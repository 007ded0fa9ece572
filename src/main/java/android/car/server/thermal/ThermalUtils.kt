/*
 * Small helpers for reading and writing text files. readNode returns the first line, or "" when
 * the file is empty or reading fails. writeNode replaces the file's contents. Both print IO errors
 * and never throw them to the caller.
 */
package android.car.server.thermal

import android.util.Log
import java.io.BufferedReader
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import kotlin.jvm.JvmStatic

object ThermalUtils {

    private const val TAG = "ThermalUtils"

    @JvmStatic
    fun readNode(path: String): String {
        var temp = ""
        try {
            val fileReader = FileReader(path)
            val reader = BufferedReader(fileReader)
            // `use` closes the reader, and the null that readLine returns at end of file becomes
            // "".
            temp = reader.use { it.readLine() } ?: ""
        } catch (e: IOException) {
            Log.e(TAG, "IO Exception")
            e.printStackTrace()
        }
        return temp
    }

    @JvmStatic
    fun writeNode(path: String, value: String) {
        try {
            // Append is false, so each write replaces the file's old contents.
            val osw = FileWriter(path, false)
            osw.use {
                it.write(value)
                it.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
