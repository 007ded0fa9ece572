/*
 * Contract for a DSP backend: create and destroy hooks, an int-returning request dispatcher and a
 * diagnostic dump.
 */
package android.car.server.dsp

import android.os.Bundle
import java.io.FileDescriptor
import java.io.PrintWriter

interface DspManager {

    fun onCreate()

    fun onDestroy()

    fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int

    fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?)
}
