/*
 * Compares the current thread's ID with an expected one. On a mismatch, the second method only
 * prints a stack trace and does not throw.
 */
package android.car.server.utils

class ThreadHelper {
    fun checkThread(threadId: Long): Boolean {
        val current = Thread.currentThread()
        return current.id == threadId
    }

    fun checkThreadAndPrintException(threadId: Long) {
        val current = Thread.currentThread()
        if (current.id != threadId) {
            val ex = RuntimeException("Code need run in Thread[" + threadId + "], now in Thread[" + current.id + "]")
            ex.printStackTrace()
        }
    }
}
