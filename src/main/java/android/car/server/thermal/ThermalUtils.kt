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
            var fw: FileReader? = FileReader(path)
            val bw = BufferedReader(fw)
            temp = bw.use { it.readLine() } ?: ""
            bw.close()
            fw!!.close()
        } catch (e: IOException) {
            Log.e(TAG, "IO Exception")
            e.printStackTrace()
        }
        return temp
    }

    @JvmStatic
    fun writeNode(path: String, value: String) {
        try {
            val osw: FileWriter? = FileWriter(path, false)
            osw!!.use {
                it.write(value)
                it.flush()
            }
            osw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
