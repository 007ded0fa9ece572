/*
 * Keeps a process-wide store of typed values by key, tells registered observers about changes, and
 * mirrors keys starting with "data." into one file per key. Construction only records which file
 * names exist in the writable and system default directories. The first typed get of such a key
 * parses its file into memory, and a set made before that wins over the file. Every setter goes
 * through setValue, which updates the key's DataItemPrivate; onDataChange then tells observers
 * whose filter matches and schedules a debounced write on a separate handler thread. Keys starting
 * with "data.factory." use the factory directories, and removal cancels any pending write, drops
 * the key and deletes its writable file.
 */
package android.car.server.data

import android.car.base.CarDataManager.DataItem
import android.car.base.CarDataManager.DataType
import android.car.server.ServerBean
import android.car.server.config.DebugConfig
import android.car.server.define.GsonHelper
import android.car.server.provider.CarDataProvider
import android.car.server.thread.ThreadFactory
import android.car.utils.FileUtils
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.os.SystemProperties
import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.FileReader
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.nio.CharBuffer
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * Built only through the lazy instance in the companion; overrides onCreate, onDestroy and dump
 * from ServerBean.
 */
class DataManager private constructor() : ServerBean {
    /**
     * One DataItemPrivate per key that has been set or loaded. Items stay in the map and are
     * changed in place, and their identity matters because the save handler matches pending
     * messages by item.
     */
    private val mMap = ConcurrentHashMap<String, DataItemPrivate>(200)
    /**
     * Names of files found at construction that have not yet been read, set or removed; it is read
     * and changed under its own monitor.
     */
    private val mNeedLoadedMap = HashSet<String>(50)
    /**
     * Registered observers, changed under their own monitor; at most one entry per observer.
     */
    private val mDataObservers = ArrayList<DataObserverItem>()
    private val mSaveHandler: Handler

    /**
     * Creates the two writable directories and opens their read and traverse bits to all users,
     * then indexes all four directories.
     */
    init {
        Log.e(TAG, "Constructor...")
        // Saves run on this looper, so the thread calling a setter never writes the file itself.
        mSaveHandler = SaveHandler(ThreadFactory.getDataManagerSave().looper)

        FileUtils.ensureDirCreated(PATH_PERSIST_DIR)
        fixPermission(PATH_PERSIST_DIR)
        FileUtils.ensureDirCreated(PATH_FACTORY_DIR)
        fixPermission(PATH_FACTORY_DIR)

        // The pending set keeps names, not paths, so a name found in several directories is
        // recorded once and the file actually read is chosen later by getLoadFile.
        loadPersistentList(PATH_PERSIST_DIR)
        loadPersistentList(PATH_FACTORY_DIR)
        loadPersistentList(DEFAULT_PATH_PERSIST_DIR)
        loadPersistentList(DEFAULT_PATH_FACTORY_DIR)
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")

        // Nothing is called when getInstance returns null.
        CarDataProvider.getInstance()?.onDataManagerCreate()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
    }

    private fun test() {
        Log.d(TAG, "test oldBd=" + getBundle("set.hello.bundle"))
        val bd = Bundle()
        bd.putInt("HelloInt", 1000)
        bd.putBoolean("HelloBool", true)
        bd.putByte("HelloByte", 100.toByte())
        bd.putShort("HelloShort", 200.toShort())
        bd.putChar("HelloChar", 200.toChar())
        bd.putLong("HelloLong", 11111100L)
        bd.putFloat("HelloFloat", 5454545.54545545f)
        bd.putDouble("HelloDouble", 1.2312312312312312E17)
        bd.putString("HelloString", "heloo  dd d d d d d d d ")

        val array1 = booleanArrayOf(true, true, false, false)
        bd.putBooleanArray("HelloBool[]", array1)

        bd.putIntArray("HelloInt[]", intArrayOf(1, 2, 3, 4))
        bd.putByteArray("HelloByte[]", byteArrayOf(10, 11, 12, 13))
        bd.putFloatArray("HelloFloat[]", floatArrayOf(100.1f, 100.1f, 100.1f, 100.1f))
        bd.putStringArray("HelloString[]", arrayOf("abc", "def", "qq", "android"))

        val bd2 = Bundle(bd)
        bd2.putBundle("HelloBundle", bd)

        setBundle("set.hello.bundle", bd2, 0, "")
        val newBd = getBundle("set.hello.bundle")
        newBd?.isEmpty
        Log.d(TAG, "test newBd=$newBd")

    }

    /**
     * Only args[1] is examined: with no arguments or a single one, all three sections print;
     * otherwise it selects need_loaded, values or observers, and any other word prints an error
     * line.
     */
    override fun dump(fd: FileDescriptor?, writer: PrintWriter?, args: Array<String>?) {
        writer ?: return

        if (args == null || args.size <= 1) {
            dumpObservers(writer)
            writer.println()
            dumpValues(writer)
            writer.println()
            dumpNeedLoaded(writer)
            return
        }

        val type = args[1]

        when {
            "need_loaded" == type -> dumpNeedLoaded(writer)
            "values" == type -> dumpValues(writer)
            "observers" == type -> dumpObservers(writer)
            else -> writer.println("Unknown data_manager types: $type")
        }
    }

    private fun dumpObservers(writer: PrintWriter) {
        writer.println("DATA MANAGER OBSERVERS (dumpsys car data_manager observers)")
        // DUMP: DATA OBSERVERS
        writer.println("  [Observers count=" + mDataObservers.size + "]")
        synchronized(mDataObservers) {
            var i = 0
            for (obs in mDataObservers) {
                writer.println("  [$i] $obs")
                i++
            }
        }
    }

    private fun dumpValues(writer: PrintWriter) {
        writer.println("DATA MANAGER VALUES (dumpsys car data_manager values)")
        // DUMP: DATAS
        writer.println("[Values count=" + mMap.size + "]")
        var i = 0
        // Iterates the ConcurrentHashMap without a lock, so items set or removed during the dump
        // may or may not appear.
        for (data in mMap.values) {
            writer.println("  [$i] ${data.key}=${data.toValueString()}")
            i++
        }
    }

    private fun dumpNeedLoaded(writer: PrintWriter) {
        writer.println("DATA MANAGER NEED LOADED (dumpsys car data_manager need_loaded)")
        // DUMP: NEED LOADED
        writer.println("[Need loaded count=" + mNeedLoadedMap.size + "]")
        synchronized(mNeedLoadedMap) {
            var i = 0
            for (key in mNeedLoadedMap) {
                writer.println("  [$i] $key")
                i++
            }
        }
    }

    /**
     * Records the name of every regular file as a pending key without parsing anything, and makes
     * each file readable by all users. A missing or unreadable directory makes listFiles return
     * null and is skipped.
     */
    private fun loadPersistentList(path: String) {

        val dataDir = File(path)
        val dataList = dataDir.listFiles()
        if (dataList != null && dataList.size > 0) {
            var name: String
            for (data in dataList) {
                if (data != null && data.isFile) {
                    fixPermission(data)
                    name = data.name
                    if ("." != name && ".." != name) {
                        synchronized(mNeedLoadedMap) {
                            mNeedLoadedMap.add(name)
                        }
                        if (DebugConfig.MCU_DEBUG) Log.d(TAG, "loadPersistentList name=$name")
                    }
                }
            }
        }
    }

    /**
     * Adds change detection to DataItem, whose type and value this class reassigns in place.
     */
    class DataItemPrivate(key: String) : DataItem(key) {

        /**
         * Stores the new type and value and returns whether either differed. Values compare with
         * equals, so boxed numbers and strings compare by content while arrays compare by
         * identity: set(INT, 5) on an item holding INT 5 returns false, but a fresh intArrayOf(1)
         * passed twice returns true both times. Two nulls count as equal; null replacing a value,
         * or the reverse, is a change.
         */
        operator fun set(type: DataType, value: Any?): Boolean {
            var changed = false

            if (this.type != type) {
                this.type = type
                changed = true
            }

            if (this.value != null || value != null) {
                if (this.value != null && value != null) {
                    if (this.value != value) {
                        this.value = value
                        changed = true
                    }
                } else {
                    this.value = value
                    changed = true
                }
            }

            return changed
        }

        override fun toString(): String {
            return "{key='" + key + '\''.toString() + ", type=" + type +
                    ", value=" + value + '}'.toString()
        }

        /**
         * Picks the array formatter from the stored type, so the type has to match the value's
         * class; other values use their own toString.
         */
        fun toValueString(): String {

            if (value == null) return "null"

            return when (type) {
                DataType.BOOLEAN_ARRAY -> Arrays.toString((value as BooleanArray?))
                DataType.BYTE_ARRAY -> Arrays.toString((value as ByteArray?))
                DataType.INT_ARRAY -> Arrays.toString((value as IntArray?))
                DataType.LONG_ARRAY -> Arrays.toString((value as LongArray?))
                DataType.FLOAT_ARRAY -> Arrays.toString((value as FloatArray?))
                DataType.DOUBLE_ARRAY -> Arrays.toString((value as DoubleArray?))
                DataType.STRING_ARRAY -> Arrays.toString((value as Array<String?>?))
                else -> value.toString()
            }
        }
    }

    // observers
    /**
     * 数据观察者接收器
     */
    interface IDataObserver {
        /**
         * 数据改变时回调结果
         *
         * @param key    具体的键
         * @param value  与键对应的值
         * @param reason 原因
         * @param flags  附带的各种标识
         */
        fun onDataChange(key: String, value: Any?, reason: String?, flags: Int)
    }

    /**
     * The filter is a var so setDataFilter can replace it while the item stays in the list.
     */
    class DataObserverItem @JvmOverloads constructor(val name: String, val observer: IDataObserver,
                                                     var filter: Array<String>?,
                                                     @Suppress("unused")
                                                     var filterType: Int = FILTER_DEFAULT
    ) {
        fun onDataChange(key: String, value: Any?, reason: String?, extFlags: Int) {
            // FILTER_ALL passes every key. Otherwise a prefix match gives MATCH_PREFIX and a "*"
            // entry gives MATCH_WILDCARD, both above MATCH_NONE. With filter ["data.audio."], key
            // "data.audio.vol" is delivered and "data.radio.band" is not; a null filter delivers
            // nothing.
            if (filterType == FILTER_ALL || DataManager.checkKeyMatch(key, this.filter) > MATCH_NONE) {
                observer.onDataChange(key, value, reason, extFlags)
            }
        }

        override fun toString(): String {
            return "DataObserverItem [name=" + name + ", observer=" + observer +
                    ", filter=" + Arrays.toString(filter) + ", filterType=" + filterType + "]"
        }
    }

    /**
     * Called only with the mDataObservers monitor held; observers are compared with equals.
     */
    private fun containsDataObserverLocked(observer: IDataObserver): Boolean {
        var result = false
        for (obs in mDataObservers) {
            if (observer == obs.observer) {
                result = true
                break
            }
        }
        return result
    }

    private fun getDataObserverItemLocked(observer: IDataObserver): DataObserverItem? {
        var result: DataObserverItem? = null

        for (obs in mDataObservers) {
            if (observer == obs.observer) {
                result = obs
                break
            }
        }

        return result
    }

    private fun removeDataObserverLocked(observer: IDataObserver): Boolean {
        var result = false

        val obs = getDataObserverItemLocked(observer)
        if (obs != null) result = mDataObservers.remove(obs)

        return result
    }

    /**
     * Registering an observer already present returns false and leaves its existing name, filter
     * and filterType unchanged; setDataFilter is the way to change its filter.
     */
    @JvmOverloads
    fun addDataObserver(name: String, observer: IDataObserver, filter: Array<String>?,
                        @Suppress("unused")
                        filterType: Int = FILTER_DEFAULT): Boolean {
        synchronized(mDataObservers) {
            if (containsDataObserverLocked(observer)) return false

            mDataObservers.add(DataObserverItem(name, observer, filter, filterType))
            Log.d(TAG, "addDataObserver count=" + mDataObservers.size + ", name=" + name +
                    ", observer=" + observer)
        }

        return true
    }

    /**
     * Returns false when the observer was never added.
     */
    fun removeDataObserver(observer: IDataObserver): Boolean {
        var result: Boolean
        synchronized(mDataObservers) {
            result = removeDataObserverLocked(observer)
            Log.d(TAG, "removeDataObserver count=" + mDataObservers.size + ", observer=" + observer)
        }

        return result
    }

    /**
     * Null means either that the observer is unknown or that it was registered with a null filter.
     */
    fun getDataFilter(observer: IDataObserver): Array<String>? {
        val result: Array<String>?

        synchronized(mDataObservers) {
            val obs = getDataObserverItemLocked(observer) ?: return null
            result = obs.filter
        }

        return result
    }

    fun setDataFilter(observer: IDataObserver, filter: Array<String>?): Boolean {
        synchronized(mDataObservers) {
            val obs = getDataObserverItemLocked(observer) ?: return false
            obs.filter = filter
        }

        return true
    }

    /**
     * Runs on the setter's thread with the observer monitor held, so callbacks run synchronously
     * in registration order, each passed through its own filter.
     */
    private fun notifyDataChange(key: String, value: Any?, reason: String?, flags: Int) {
        synchronized(mDataObservers) {
            for (obs in mDataObservers) {
                obs.onDataChange(key, value, reason, flags)
            }
        }
    }

    /**
     * Values loaded from a file carry FLAG_LOAD_FROM_FILE and skip both steps, so a load neither
     * reaches observers nor rewrites the file it came from.
     */
    private fun onDataChange(key: String, data: DataItemPrivate, flags: Int, reason: String?) {
        if (!flagHasLoadFromFile(flags)) {
            notifyDataChange(key, data.value, reason, flags)

            // Keys starting with "data." are saved, and with the debug property set every key is,
            // in which case keys outside "data." go to the plain persist directory. Removing the
            // pending message for this item before posting a new one folds sets made within 100 ms
            // into one write, and since the message carries the item itself, the write uses the
            // value current when it runs.
            if (isPersistentKey(key) or DEBUG_SAVE) {
                mSaveHandler.removeMessages(MSG_SAVE_TO_FILE, data)
                mSaveHandler.sendMessageDelayed(
                        mSaveHandler.obtainMessage(MSG_SAVE_TO_FILE, 0, 0, data), 100)
            }
        }
    }

    /**
     * Writes a one-member JSON object whose name is the item's type text and whose value
     * GsonHelper writes for that type; readBundleFromReader turns the name back into a DataType
     * with valueOf. On false the caller returns before any file is opened.
     */
    private fun saveBundleToFileWriter(w: Writer, data: DataItemPrivate): Boolean {
        val writer: JsonWriter

        try {
            writer = JsonWriter(w)

            writer.beginObject()

            writer.name(data.type.toString())

            GsonHelper.writeValue(writer, data.type, data.value)

            writer.endObject()

            Log.e(TAG, "saveBundleToFileWriter write end!!!")
        } catch (e: Exception) {
            return false
        }

        return true
    }

    // mSaveHandler
    private inner class SaveHandler(looper: Looper) : Handler(looper) {

        /**
         * Exceptions from the write are printed and dropped so the looper thread keeps running.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_SAVE_TO_FILE) {
                try {
                    val data = msg.obj as DataItemPrivate
                    saveValueToFile(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Serialises the current value into a string buffer, then writes the buffer to the key file in
     * one go. Strings are stored as raw text, numbers and arrays as Gson JSON, Bundles as a typed
     * JSON object; any other type leaves the buffer empty and the file is truncated to zero bytes.
     * Returns false when the key resolves outside its directory or serialising throws.
     */
    private fun saveValueToFile(data: DataItemPrivate): Boolean {
        try {
            // Factory keys go to the factory directory and every other key to the persist
            // directory.
            val dstDir = if (isFactoryKey(data.key)) PATH_FACTORY_DIR else PATH_PERSIST_DIR
            val f = resolveKeyFile(dstDir, data.key)
            if (f == null) {
                Log.w(TAG, "saveValueToFile invalid key [" + data.key + "]")
                return false
            }
            StringWriter(1024 * 4).use { writer ->

                val gson = Gson()

                when (data.type) {
                    DataType.BUNDLE -> if (!saveBundleToFileWriter(writer, data)) return false

                    // A null string makes this cast throw, and the outer catch returns false with
                    // the file left as it was.
                    DataType.STRING -> writer.write(data.value as String)

                    DataType.INT, DataType.LONG, DataType.FLOAT, DataType.DOUBLE, DataType.BOOLEAN_ARRAY, DataType.BYTE_ARRAY, DataType.INT_ARRAY, DataType.LONG_ARRAY, DataType.FLOAT_ARRAY, DataType.DOUBLE_ARRAY, DataType.STRING_ARRAY -> gson.toJson(data.value, writer)

                    else -> {
                    }
                }

                try {
                    // Opening the stream truncates the file, and sync pushes the bytes to storage
                    // before close. A failure here is only printed; permissions are still fixed
                    // and true is returned.
                    FileOutputStream(f).use { stream ->
                        stream.write(writer.toString().toByteArray())
                        stream.fd.sync()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            fixPermission(f)
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    /**
     * Shared path of every setter and of file loading. Creates the item on first use and returns
     * whether the stored type or value changed, even when notification is suppressed.
     */
    private fun setValue(key: String, type: DataType, value: Any?, flags: Int,
                         reason: String?): Boolean {
        val forceNotify = flags and FLAG_FORCE_NOTIFY == FLAG_FORCE_NOTIFY

        val forceNotNotify = flags and FLAG_FORCE_NOT_NOTIFY == FLAG_FORCE_NOT_NOTIFY

        val changed: Boolean
        var data: DataItemPrivate? = mMap[key]

        if (data == null) {
            data = DataItemPrivate(key)
            mMap[key] = data
        }

        // A value set before any read wins over the file, which is then never parsed for this key.
        synchronized(mNeedLoadedMap) {
            mNeedLoadedMap.remove(key)
        }

        changed = data.set(type, value)

        // Notifies when FLAG_FORCE_NOT_NOTIFY is absent and either the value changed or
        // FLAG_FORCE_NOTIFY is set. With flags 2 and an unchanged value, observers still hear of
        // it and a persistent key is saved again; with flags 6 nothing happens, and since saving
        // is also scheduled from onDataChange, the new value is not written either.
        if (changed && !forceNotNotify || forceNotify && !forceNotNotify) {
            onDataChange(key, data, flags, reason)
        }

        return changed
    }

    /**
     * 写入指定键的值对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 对象可以为null
     */
    fun setValueNoType(key: String, value: Any?, flags: Int, reason: String): Boolean {
        // The type comes from the value's runtime class, so null is stored as NULL and an
        // unrecognised class as UNKNOWN.
        val type = getObjectType(value)
        return setValue(key, type, value, flags, reason)
    }

    /**
     * 写入指定键的字符串对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 字符串对象可以为null
     */
    fun setString(key: String, value: String?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.STRING, value, flags, reason)
    }

    /**
     * 写入指定键的整数对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setInt(key: String, value: Int, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.INT, value, flags, reason)
    }

    /**
     * 写入指定键的长整数对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setLong(key: String, value: Long, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.LONG, value, flags, reason)
    }

    /**
     * 写入指定键的布尔对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setBoolean(key: String, value: Boolean, flags: Int, reason: String): Boolean {
        // Stored as INT 1 or 0; getBoolean and getIntAsBoolean read it back through getInt.
        return setValue(key, DataType.INT, if (value) 1 else 0, flags, reason)
    }

    /**
     * 写入指定键的单精度浮点对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setFloat(key: String, value: Float, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.FLOAT, value, flags, reason)
    }

    /**
     * 写入指定键的双精度浮点对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setDouble(key: String, value: Double, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.DOUBLE, value, flags, reason)
    }

    /**
     * 写入指定键的字符串数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 字符串数组对象可以为null
     */
    fun setStringArray(key: String, value: Array<String>?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.STRING_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的整型数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 整型数组对象可以为null
     */
    fun setIntArray(key: String, value: IntArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.INT_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的字节数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 字节数组对象可以为null
     */
    fun setByteArray(key: String, value: ByteArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.BYTE_ARRAY, value, flags, reason)
    }

    fun setLongArray(key: String, value: LongArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.LONG_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的浮点型数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * 浮点型数组对象可以为null
     */
    fun setFloatArray(key: String, value: FloatArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.FLOAT_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的Double精度浮点型数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setDoubleArray(key: String, value: DoubleArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.DOUBLE_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的布尔型数组对象, 若指定键已经存在, 则原先的值对象会被覆盖
     */
    fun setBooleanArray(key: String, value: BooleanArray?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.BOOLEAN_ARRAY, value, flags, reason)
    }

    /**
     * 写入指定键的Bundle值对象, 若指定键已经存在, 则原先的值对象会被覆盖
     * Bundle值对象可以为null
     */
    fun setBundle(key: String, value: Bundle?, flags: Int, reason: String): Boolean {
        return setValue(key, DataType.BUNDLE, value, flags, reason)
    }

    /**
     * Reads memory only; callers run checkKeyLoad first.
     */
    private fun getValueNoLoad(key: String): Any? {
        val data = mMap[key] ?: return null

        return data.value
    }

    /**
     * Returns the live item from the map, not a new one, so callers see later changes. A typed
     * request first loads a pending key from its file; UNKNOWN skips the load, so a key that is
     * only on disk gives null.
     */
    fun getDataItem(key: String, type: DataType): DataItemPrivate? {
        checkKeyLoad(key, type)

        return mMap[key]
    }

    /**
     * Builds a detached item from the system default file alone, ignoring the in-memory value and
     * any file in the writable directories, and does not put it in the map. Returns null for keys
     * outside "data." or when the default file is missing or does not parse as the given type.
     */
    fun getDefaultValueDataItem(key: String, type: DataType): DataItemPrivate? {
        if (!isPersistentKey(key)) return null

        val obj = loadValueFromFile(key, type, true)
        if (obj != null) {
            val item = DataItemPrivate(key)
            item[type] = obj
            return item
        }

        return null
    }

    /*
     * def: 默认值对象, 当无法根据指定键获取到相应的值对象时, 就会返回该值对象
     */
    private fun <T> getByDef(key: String, def: T, type: DataType): T {
        checkKeyLoad(key, type)

        val value = getValueNoLoad(key)
        if (value != null) {
            return value as T
        }

        return def
    }

    /**
     * Same unchecked cast as getByDef, giving null when nothing is held.
     */
    private fun <T> getByClass(key: String, c: Class<T>, type: DataType): T? {
        checkKeyLoad(key, type)

        val value = getValueNoLoad(key)
        if (value != null) {
            return value as T
        }

        return null
    }

    fun getString(key: String, def: String?): String? {
        return getByDef(key, def, DataType.STRING)
    }

    /**
     * Any nonzero INT reads as true, so a stored 2 gives true; a missing key gives def.
     */
    fun getIntAsBoolean(key: String, def: Boolean): Boolean {
        val value = getInt(key, if (def) 1 else 0)
        return value != 0
    }

    fun getInt(key: String, def: Int): Int {
        return getByDef(key, def, DataType.INT) as Int
    }

    fun getLong(key: String, def: Long): Long {
        return getByDef(key, def, DataType.LONG) as Long
    }

    fun getFloat(key: String, def: Float): Float {
        return getByDef(key, def, DataType.FLOAT) as Float
    }

    fun getDouble(key: String, def: Double): Double {
        return getByDef(key, def, DataType.DOUBLE) as Double
    }

    fun getBoolean(key: String, def: Boolean): Boolean {
        val value = getInt(key, if (def) 1 else 0)
        return value != 0
    }

    // get only
    fun getStringArray(key: String): Array<String>? {
        return getByClass(key, Array<String>::class.java, DataType.STRING_ARRAY)
    }

    // get only
    fun getIntArray(key: String): IntArray? {
        return getByClass(key, IntArray::class.java, DataType.INT_ARRAY)
    }

    // get only
    fun getByteArray(key: String): ByteArray? {
        return getByClass(key, ByteArray::class.java, DataType.BYTE_ARRAY)
    }

    // get only
    fun getLongArray(key: String): LongArray? {
        return getByClass(key, LongArray::class.java, DataType.LONG_ARRAY)
    }

    fun getFloatArray(key: String): FloatArray? {
        return getByClass(key, FloatArray::class.java, DataType.FLOAT_ARRAY)
    }

    // get only
    fun getDoubleArray(key: String): DoubleArray? {
        return getByClass(key, DoubleArray::class.java, DataType.DOUBLE_ARRAY)
    }

    // get only
    fun getBundle(key: String): Bundle? {
        return getByClass(key, Bundle::class.java, DataType.BUNDLE)
    }

    /**
     * Each pending key is loaded from disk at most once. It is removed from the set before
     * reading, so an unreadable or unparsable file is not retried and the key then reads as
     * absent. The caller's type decides how the file is parsed: an untyped get (UNKNOWN or NULL)
     * cannot parse it, so the key stays pending for a typed get.
     */
    private fun checkKeyLoad(key: String, type: DataType) {
        if (type == DataType.UNKNOWN || type == DataType.NULL) return
        synchronized(mNeedLoadedMap) {
            // The file is read while this monitor is held, so sets, removals and loads of any key
            // on other threads wait for it.
            if (mNeedLoadedMap.remove(key)) {
                val obj = loadValueFromFile(key, type, false)
                if (obj != null) {
                    // FLAG_LOAD_FROM_FILE stops setValue from notifying or saving. setValue takes
                    // this monitor again, which Java monitors allow on the same thread.
                    setValue(key, type, obj, FLAG_LOAD_FROM_FILE, VALUE_REASON_PROVIDER)
                }
            }
        }
    }

    private fun typeWarning(key: String, gotValue: Any?, className: String, defaultValue: Any?, e: ClassCastException) {
        Log.w(TAG, "Key " + key + " expected " + className
                + " but value was a " + gotValue?.javaClass?.name + ".  The default value "
                + defaultValue + " was returned.")
        Log.w(TAG, "Attempt to cast generated internal exception:", e)
    }

    private fun typeWarning(key: String, gotValue: Any, className: String, e: ClassCastException) {
        typeWarning(key, gotValue, className, "<null>", e)
    }

    /**
     * Looks at memory only: a key that exists only as a pending file gives false until a typed get
     * loads it.
     */
    fun hasName(key: String): Boolean {
        return mMap.containsKey(key)
    }

    /**
     * Logs every item at verbose level; the monitor on mMap is shared only with the two remove
     * methods that also take it.
     */
    fun dump() {
        synchronized(mMap) {
            Log.v(TAG, "dump:")
            for (data in mMap.values) {
                Log.v(TAG, data.toString())
            }
        }
    }

    private fun putAllDataToBundle(data: Bundle, keySet: Set<String>): Int {
        var result: Int

        result = 0
        for (key in keySet) {
            val item = getDataItem(key, DataType.UNKNOWN)
            if (item != null) {
                setValueToBundle(data, item.type, key, item.value)
                result++
            }
        }
        return result
    }

    /**
     * Appends a new DataItem for each key held in memory, without loading pending files, and
     * returns how many were added.
     */
    private fun getAllDataItem(data: MutableList<DataItem>, keySet: Set<String>): Int {
        var result: Int

        result = 0
        for (key in keySet) {
            val item = getDataItem(key, DataType.UNKNOWN)
            if (item != null) {
                data.add(DataItem(item.key, item.type, item.value))
                result++
            }
        }
        return result
    }

    /**
     * A null prefix returns 0 without touching the list, while an empty prefix matches every key
     * held in memory.
     */
    fun matchByPrefix(matchData: MutableList<DataItem>?, matchKeyPrefix: String?): Int {
        return matchByFilter(matchData, if (matchKeyPrefix == null) null else arrayOf(matchKeyPrefix))
    }

    /**
     * Only keys already in memory are considered; keys still pending on disk are left out. Filter
     * entries are tried in order, so with ["data.", "*"] key "data.x" matches as a prefix but key
     * "car.y" hits the wildcard, which clears the list and refills it with every key. Returns 0
     * when the list or filter is null or the filter is empty.
     */
    fun matchByFilter(matchData: MutableList<DataItem>?, filter: Array<String>?): Int {
        if (matchData != null && filter != null && filter.size > 0) {
            var result = 0
            val keySet = mMap.keys

            for (key in keySet) {
                val matchResult = checkKeyMatch(key, filter)
                if (matchResult == MATCH_PREFIX) {
                    val item = getDataItem(key, DataType.UNKNOWN)
                    if (item != null) {
                        matchData.add(DataItem(item.key, item.type, item.value))
                        result++
                    }
                } else if (matchResult == MATCH_WILDCARD) {
                    matchData.clear()
                    result = getAllDataItem(matchData, keySet)
                    break
                }
            }

            return result
        }

        return 0
    }

    @Suppress("unused")
    fun getValueByFilter(data: Bundle, filter: Array<String>?): Int {
        val matchData = ArrayList<DataItem>()
        val result = matchByFilter(matchData, filter)
        val itemArray = matchData.toTypedArray()
        // The list goes in as a Parcelable array under "data_list"; the match count is returned.
        data.putParcelableArray("data_list", itemArray)
        return result
    }

    @Suppress("unused")
    fun getValueByPrefix(data: Bundle, matchKeyPrefix: String?): Int {
        val matchData = ArrayList<DataItem>()
        val result = matchByFilter(matchData, if (matchKeyPrefix == null) null else arrayOf(matchKeyPrefix))
        val itemArray = matchData.toTypedArray()
        data.putParcelableArray("data_list", itemArray)
        return result
    }

    /**
     * Removes the queued save first so a write still waiting cannot recreate the file after it is
     * deleted, then drops the key from memory and the pending set and deletes its writable file.
     * Observers are not told. Files in the system default directories stay, so after the next
     * construction the key is pending again and a typed get returns the default.
     */
    fun removeValue(key: String) {
        val item = mMap[key]

        if (item != null && isPersistentKey(key)) {
            // remove message before 100ms
            mSaveHandler.removeMessages(MSG_SAVE_TO_FILE, item)
        }

        mMap.remove(key)
        synchronized(mNeedLoadedMap) {
            mNeedLoadedMap.remove(key)
        }

        removePersistentValue(key)
    }

    /**
     * Non-"data." keys and keys resolving outside the directory are skipped, and failures to
     * delete are ignored.
     */
    private fun removePersistentValue(key: String?) {
        if (key == null) {
            return
        }

        if (!isPersistentKey(key)) {
            return
        }

        val dstDir = if (isFactoryKey(key)) PATH_FACTORY_DIR else PATH_PERSIST_DIR
        val f = resolveKeyFile(dstDir, key) ?: return
        try {
            if (f.exists()) f.delete()
        } catch (e: Exception) {
        }
    }

    /**
     * Removes every in-memory key matching the filter and returns how many. When an entry yields
     * the wildcard, it removes everything and returns the size the map had when the call began.
     * Entries are not checked for emptiness, so [""] removes every key one at a time.
     * ConcurrentHashMap lets removal run while its key view is being iterated.
     */
    fun removeValueByFilter(filter: Array<String>?): Int {
        if (filter != null && filter.size > 0) {
            synchronized(mMap) {
                var result = 0
                val originCount = mMap.size
                val keySet = mMap.keys

                for (key in keySet) {
                    val matchResult = checkKeyMatch(key, filter)
                    when (matchResult) {
                        MATCH_PREFIX -> {
                            removeValue(key)
                            result++
                        }
                        MATCH_WILDCARD -> {
                            removeAllValue()
                            return originCount
                        }
                        else -> {
                        }
                    }
                }
                return result
            }
        }
        return 0
    }

    fun removeValueByPrefix(matchKeyPrefix: String?): Int {
        // An empty prefix returns 0 here, while "*" removes everything.
        if (matchKeyPrefix != null && matchKeyPrefix.isNotEmpty()) {
            synchronized(mMap) {
                var result = 0
                val originCount = mMap.size
                val keySet = mMap.keys

                for (key in keySet) {
                    val matchResult = checkKeyMatch(key, matchKeyPrefix)
                    when (matchResult) {
                        MATCH_PREFIX -> {
                            removeValue(key)
                            result++
                        }
                        MATCH_WILDCARD -> {
                            removeAllValue()
                            return originCount
                        }
                        else -> {
                        }
                    }
                }
                return result
            }
        }
        return 0
    }

    /**
     * Each key goes through removeValue, so its queued save is cancelled and its writable file
     * deleted.
     */
    private fun removeAllValue() {
        for (key in mMap.keys) {
            removeValue(key)
        }
    }

    companion object {
        private const val TAG = "Car-DataManager"

        const val TYPE_SEP = '@'
        const val TYPE_SEP_STR = "@"

        /**
         * Observers accept any result above MATCH_NONE; the match and remove methods treat
         * MATCH_PREFIX and MATCH_WILDCARD differently.
         */
        const val MATCH_NONE = 0

        /*
            @key[0]=*
            */
        const val MATCH_WILDCARD = 2
        const val WILDCARD_CHAR = '*'
        const val WILDCARD_STRING = "*"
        /*
            @key[-1]=@key[0]+WILDCARD_STRING
             */
        const val MATCH_PREFIX = 1

        // client set
        const val FLAG_FROM_CLIENT = 1

        // force notify
        const val FLAG_FORCE_NOTIFY = 1 shl 1

        // force not notify notify
        const val FLAG_FORCE_NOT_NOTIFY = 1 shl 2

        // client flag
        const val VALUE_REASON_CLIENT = "client"

        // system flag
        private const val VALUE_REASON_PROVIDER = "provider"
        const val VALUE_REASON_MCU_INIT = "mcu.init"
        const val VALUE_REASON_MCU_USER = "mcu.user"
        const val VALUE_REASON_MCU = "mcu"
        const val VALUE_REASON_BT = "bt"

        /**
         * Set only by checkKeyLoad here, but onDataChange tests only the bit, so any flags value
         * containing 8 also skips notification and saving.
         */
        private const val FLAG_LOAD_FROM_FILE = 1 shl 3

        // save to file
        private const val MSG_SAVE_TO_FILE = 1
        /**
         * Saves and deletions touch only the two /data directories; files in the /system
         * directories are read and have their permissions adjusted, but are never rewritten or
         * deleted by this code.
         */
        private const val PATH_PERSIST_DIR = "/data/car_set"
        private const val PATH_FACTORY_DIR = "/data/acme_factory/factory_set"
        private const val DEFAULT_PATH_PERSIST_DIR = "/system/acme/car_set"
        private const val DEFAULT_PATH_FACTORY_DIR = "/system/acme/factory_set"
        /**
         * Search order for loading: the writable directory comes first, so a saved value overrides
         * the default.
         */
        private val PERSIST_DIR_LIST = arrayOf(PATH_PERSIST_DIR, DEFAULT_PATH_PERSIST_DIR)
        private val FACTORY_DIR_LIST = arrayOf(PATH_FACTORY_DIR, DEFAULT_PATH_FACTORY_DIR)

        /**
         * Read once when the class is initialised; later changes to the property have no effect in
         * the running process.
         */
        private val DEBUG_SAVE = SystemProperties.getBoolean("persist.car.debug_dm_save", false)

        const val FILTER_DEFAULT = 0
        const val FILTER_ALL = 0x1

        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses build a single
         * instance.
         */
        private val instanceLazy = lazy {
            DataManager()
        }

        /**
         * 是否为持久化检测
         *
         * @param key 键
         * @return 若为持久化属性则返回true, 否则为false
         */
        private fun isPersistentKey(key: String?): Boolean {
            // A key starting with "data.factory." is both persistent and factory; a key without
            // the dot, such as "data", is neither.
            return key != null && key.startsWith("data.")
        }

        private fun isFactoryKey(key: String?): Boolean {
            return key != null && key.startsWith("data.factory.")
        }

        private fun fixPermission(path: String) {
            val file = File(path)
            fixPermission(file)
        }

        /**
         * Canonicalises both paths, resolving ".." and symbolic links, and accepts the file only
         * if it lies strictly inside the directory. With dir /data/car_set, key "data.vol" gives
         * /data/car_set/data.vol, while "../x" gives /data/x and an empty key gives the directory
         * itself, and both of those return null; I/O errors also return null.
         */
        private fun resolveKeyFile(dir: String, key: String): File? {
            return try {
                val base = File(dir).canonicalFile
                val file = File(base, key).canonicalFile
                if (file.path.startsWith(base.path + File.separator)) file else null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Sets the read bit for all users, and for directories the execute bit so they can be
         * traversed; write bits are left alone and missing paths are ignored.
         */
        private fun fixPermission(file: File?) {
            if (file == null || !file.exists()) {
                return
            }
            file.setReadable(true, false)
            if (file.isDirectory) {
                file.setExecutable(true, false)
            }
        }

        @JvmStatic
        val instance: DataManager
            get() = instanceLazy.value

        /**
         * 比对检测
         *
         * @param key 键
         * @param matchKey 匹配键或匹配语句
         * @return 匹配结果: MATCH_NONE, MATCH_PREFIX 或 MATCH_WILDCARD
         */
        private fun checkKeyMatch(key: String, matchKey: String?): Int {
            return if (matchKey == null) MATCH_NONE
            else if (matchKey == WILDCARD_STRING) MATCH_WILDCARD
            else if (key.startsWith(matchKey)) MATCH_PREFIX
            else MATCH_NONE
        }

        /**
         * 比对键值, 检测键值是否以匹配列表中的某个前缀开头, 或匹配列表中含有通配符
         *
         * @param key 键
         * @param matchKeys 匹配键数组或匹配语句数组
         * @return 第一个不为MATCH_NONE的匹配结果, 否则返回MATCH_NONE
         */
        @JvmStatic
        fun checkKeyMatch(key: String, matchKeys: Array<String>?): Int {
            if (matchKeys == null) return MATCH_NONE
            for (matchKey in matchKeys) {
                val result = checkKeyMatch(key, matchKey)
                if (result != MATCH_NONE) return result
            }

            return MATCH_NONE
        }

        /**
         * Expects the object written by saveBundleToFileWriter. The first member whose name parses
         * as a DataType decides how GsonHelper reads the value, which is returned at once; parse
         * errors are printed and give null.
         */
        private fun readBundleFromReader(r: FileReader): Any? {
            val reader: JsonReader

            try {
                reader = JsonReader(r)

                reader.beginObject()
                while (reader.hasNext()) {
                    val typeName = reader.nextName()

                    try {
                        val type = DataType.valueOf(typeName)
                        return GsonHelper.readValue(reader, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                reader.endObject()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Returns the first existing file for the key's group in search order, skipping
         * directories the key would resolve outside of.
         */
        private fun getLoadFile(key: String): File? {
            val dirList = if (isFactoryKey(key)) FACTORY_DIR_LIST else PERSIST_DIR_LIST
            for (dir in dirList) {
                val file = resolveKeyFile(dir, key) ?: continue
                if (file.exists()) {
                    return file
                }
            }
            return null
        }

        /**
         * Looks only in the system default directory, so values saved at run time are ignored.
         */
        private fun getDefaultValueLoadFile(key: String): File? {
            val dir = if (isFactoryKey(key)) DEFAULT_PATH_FACTORY_DIR else DEFAULT_PATH_PERSIST_DIR
            val file = resolveKeyFile(dir, key) ?: return null
            if (file.exists()) return file
            return null
        }

        /**
         * Reads the whole file in 64-character chunks: after each read, position() is the number
         * of chars placed in the buffer, and clear() resets it for the next read. An empty file
         * gives "", not null, so an empty string survives a save and load; a read error gives
         * null.
         */
        private fun readStringFromFileReader(fr: FileReader): String? {
            val tmpArray = CharBuffer.allocate(64)

            try {
                val sb = StringBuilder(64)
                while (fr.read(tmpArray) > 0) {
                    sb.append(tmpArray.array(), 0, tmpArray.position())
                    tmpArray.clear()
                }
                return sb.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * getDefault selects the system default file only; otherwise the first existing file in
         * search order is used. The requested type picks the parser, and a type with no case here
         * or any parse or I/O error gives null; the returns inside use still close the reader.
         */
        private fun loadValueFromFile(key: String?, type: DataType, getDefault: Boolean): Any? {
            if (key == null) return null
            val f = if (getDefault) getDefaultValueLoadFile(key) else getLoadFile(key)
            if (f == null) {
                Log.w(TAG, "loadValueFromFile getLoadFile [" + key + "] fail!")
                return null
            }
            try {
                FileReader(f).use { fr ->
                    val gson = Gson()
                    when (type) {
                        DataType.INT -> return gson.fromJson(fr as Reader?, Int::class.java)

                        DataType.LONG -> return gson.fromJson(fr as Reader?, Long::class.java)

                        DataType.FLOAT -> return gson.fromJson(fr as Reader?, Float::class.java)

                        DataType.DOUBLE -> return gson.fromJson(fr as Reader?, Double::class.java)

                        DataType.STRING -> return readStringFromFileReader(fr)

                        DataType.BUNDLE -> return readBundleFromReader(fr)

                        DataType.BOOLEAN_ARRAY -> return gson.fromJson(fr as Reader?, BooleanArray::class.java)

                        DataType.BYTE_ARRAY -> return gson.fromJson(fr as Reader?, ByteArray::class.java)

                        DataType.INT_ARRAY -> return gson.fromJson(fr as Reader?, IntArray::class.java)

                        DataType.LONG_ARRAY -> return gson.fromJson(fr as Reader?, LongArray::class.java)

                        DataType.FLOAT_ARRAY -> return gson.fromJson(fr as Reader?, FloatArray::class.java)

                        DataType.DOUBLE_ARRAY -> return gson.fromJson(fr as Reader?, DoubleArray::class.java)

                        DataType.STRING_ARRAY -> return gson.fromJson(fr as Reader?, Array<String>::class.java)

                        else -> {
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Bundle is tested before Parcelable because a Bundle is also Parcelable. Object arrays
         * are classified by their runtime array class, so a String[] is STRING_ARRAY while an
         * Object[] holding strings is UNKNOWN, as is any class not listed, such as a boxed
         * Boolean.
         */
        @JvmStatic
        fun getObjectType(obj: Any?): DataType {
            var type = DataType.UNKNOWN

            when (obj) {
                null -> type = DataType.NULL

                is Int -> type = DataType.INT

                is Long -> type = DataType.LONG

                is Float -> type = DataType.FLOAT

                is Double -> type = DataType.DOUBLE

                is String -> type = DataType.STRING

                is Bundle -> type = DataType.BUNDLE

                is Parcelable -> type = DataType.PARCELABLE

                is BooleanArray -> type = DataType.BOOLEAN_ARRAY

                is ByteArray -> type = DataType.BYTE_ARRAY

                is IntArray -> type = DataType.INT_ARRAY

                is LongArray -> type = DataType.LONG_ARRAY

                is FloatArray -> type = DataType.FLOAT_ARRAY

                is DoubleArray -> type = DataType.DOUBLE_ARRAY

                else -> if (obj is Array<*> && Array<String>::class.java.isInstance(obj)) {
                    type = DataType.STRING_ARRAY
                } else if (obj is Array<*> && Array<Parcelable>::class.java.isInstance(obj)) {
                    type = DataType.PARCELABLE_ARRAY
                }
            }
            return type
        }

        // static put value
        @JvmStatic
        fun setValueToBundle(bd: Bundle, type: DataType?, key: String?, value: Any?) {
            if (type == null) return
            try {
                when (type) {
                    DataType.INT -> bd.putInt(key, (value as Int))

                    DataType.LONG -> bd.putLong(key, (value as Long))

                    DataType.FLOAT -> bd.putFloat(key, (value as Float))

                    DataType.DOUBLE -> bd.putDouble(key, (value as Double))

                    DataType.STRING -> bd.putString(key, value as String)

                    DataType.BUNDLE -> bd.putBundle(key, value as Bundle)

                    DataType.PARCELABLE -> bd.putParcelable(key, value as Parcelable)

                    DataType.BOOLEAN_ARRAY -> bd.putBooleanArray(key, value as BooleanArray)

                    DataType.BYTE_ARRAY -> bd.putByteArray(key, value as ByteArray)

                    DataType.CHAR_ARRAY -> bd.putCharArray(key, value as CharArray)

                    DataType.SHORT_ARRAY -> bd.putShortArray(key, value as ShortArray)

                    DataType.INT_ARRAY -> bd.putIntArray(key, value as IntArray)

                    DataType.LONG_ARRAY -> bd.putLongArray(key, value as LongArray)

                    DataType.FLOAT_ARRAY -> bd.putFloatArray(key, value as FloatArray)

                    DataType.DOUBLE_ARRAY -> bd.putDoubleArray(key, value as DoubleArray)

                    DataType.STRING_ARRAY -> bd.putStringArray(key, value as Array<String>)

                    DataType.PARCELABLE_ARRAY -> bd.putParcelableArray(key, value as Array<Parcelable>)

                    DataType.UNKNOWN -> bd.putString(key, value.toString())
                    else -> {
                    }
                }
            } catch (e: ClassCastException) {
                e.printStackTrace()
            }

        }

        @SuppressWarnings("unused")
        @JvmStatic
        fun flagHasFromClient(flags: Int): Boolean {
            return flags and FLAG_FROM_CLIENT == FLAG_FROM_CLIENT
        }

        /**
         * Tests bit 8 alone: flags 9 gives 9 and 8 equal to 8, so the result is true.
         */
        fun flagHasLoadFromFile(flags: Int): Boolean {
            return flags and FLAG_LOAD_FROM_FILE == FLAG_LOAD_FROM_FILE
        }

        /**
         * system update for native car config
         * @param key config key
         */
        @JvmStatic
        fun onCarCfgNativeChanged(@Suppress("UNUSED_PARAMETER") key : String) {
        }
    }


}
