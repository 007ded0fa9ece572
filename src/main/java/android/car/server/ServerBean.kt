/*
 * Lifecycle contract: create, destroy, and dump state to a writer.
 */
package android.car.server

import java.io.FileDescriptor
import java.io.PrintWriter

interface ServerBean {
    fun onCreate()

    fun onDestroy()

    fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?)
}
