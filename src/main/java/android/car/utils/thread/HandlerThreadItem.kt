/*
 * Bundles one HandlerThread with its Handler and Looper, creating the thread lazily so that the
 * first read of handler or looper starts it.
 */
package android.car.utils.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

class HandlerThreadItem(name: String, priority: Int = Process.THREAD_PRIORITY_DEFAULT) {
    companion object {
        private fun make(name: String, priority: Int): HandlerThread {
            val thread = HandlerThread(name, priority)
            thread.start()
            return thread
        }
    }

    // The thread is created and started on first access.
    val thread by lazy { make(name, priority) }

    /**
     * thread.looper blocks until the started thread has prepared its Looper.
     */
    val handler by lazy { Handler(thread.looper) }

    /**
     * Throws if the thread has quit, since getLooper then returns null.
     */
    val looper: Looper
        get() = thread.looper!!
}
