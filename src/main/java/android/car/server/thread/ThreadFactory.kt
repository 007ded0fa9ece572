/*
 * Hands out named worker threads, each with its own Looper and Handler, plus a Handler on the main
 * looper. Each ThreadItem is built on the first call to its getter and kept for the life of the
 * process. Its HandlerThread is made through HandlerThreadHelper and started on first use of its
 * thread, handler or looper, so callers need no setup call.
 */
package android.car.server.thread

import android.car.server.utils.HandlerThreadHelper
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object ThreadFactory {

    /**
     * JvmName renames this getter on the JVM so it does not clash with getBackground(). The other
     * lazy fields do the same.
     */
    @get:JvmName("lazyBackground")
    private val background: ThreadItem by lazy {
        ThreadItem("Background")
    }

    @get:JvmName("lazyDataManagerSave")
    private val dataManagerSave: ThreadItem by lazy {
        ThreadItem("DataManagerSave")
    }

    @get:JvmName("lazyUiHandler")
    private val uiHandler: Handler by lazy {
        Handler(uiLooper)
    }

    @get:JvmName("lazyMainMisc")
    private val mainMisc: ThreadItem by lazy {
        ThreadItem("MainMisc")
    }

    @get:JvmName("lazyAudioManager")
    private val audioManager: ThreadItem by lazy {
        ThreadItem("AudioManager")
    }

    /**
     * Starts the thread before returning it, so its looper can be obtained at once.
     */
    private fun make(name: String): HandlerThread {
        return HandlerThreadHelper.makeHandlerThread(name).also {
            it.start()
        }
    }

    val uiLooper: Looper
        get() = Looper.getMainLooper()

    class ThreadItem(name: String) {
        @get:JvmName("lazyThread")
        private val thread: HandlerThread by lazy {
            make(name)
        }
        @get:JvmName("lazyHandler")
        private val handler: Handler by lazy {
            Handler(thread.looper)
        }

        // HandlerThread.getLooper waits until the started thread has prepared its Looper, so the
        // !! fails only if that thread has already ended.
        val looper: Looper
            get() = thread.looper!!

        fun getHandler(): Handler {
            return handler
        }

        fun getThread(): HandlerThread {
            return thread
        }
    }

    fun getBackground(): ThreadItem {
        return background
    }

    fun getDataManagerSave(): ThreadItem {
        return dataManagerSave
    }

    fun getMainMisc(): ThreadItem {
        return mainMisc
    }

    fun getAudioManager(): ThreadItem {
        return audioManager
    }

    fun getUiHandler(): Handler {
        return uiHandler
    }

}
