/*
 * Lets other processes read and write DataManager values through call() with SET, GET, GETALL and
 * DUMP methods; the row-based methods are stubs. On creation it sets up the Global context,
 * registers an observer on DataManager and broadcasts that the provider exists. The observer turns
 * changes to whitelisted keys into content notifications on CONTENT_URI plus the key. Values
 * travel in Bundles under the "_value" key, written with the Bundle type that DataManager derives
 * from the value.
 */
package android.car.server.provider

import android.car.base.CarDataManager.DataItem
import android.car.base.CarDataManager.DataType
import android.car.server.data.DataManager
import android.car.server.data.DataManager.IDataObserver
import android.car.server.main.Global
import android.car.server.utils.SystemHelper
import android.car.utils.UriUtils
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log

/**
 * Exposes car data through [call]; row based operations are not supported.
 */
class CarDataProvider : ContentProvider() {
    /**
     * Runs at construction, before onCreate, so getInstance can return a provider whose onCreate
     * has not run yet.
     */
    init {
        Log.e(TAG, "CarDataProvider...")
        mInstance = this
    }

    /**
     * Non-null only while registered with DataManager; the null check in onDataManagerCreate and
     * the reset in shutdown keep it to at most one registration.
     */
    private var mDataObserver: IDataObserver? = null

    override fun onCreate(): Boolean {
        Log.e(TAG, "onCreate... @ApplicationContext=${context?.applicationContext}")
        // init Global context
        Global.initContext(context!!.applicationContext)
        // Registers nothing and sends no broadcast if DataManager has no instance yet; since the
        // method is public, it can be called again later.
        onDataManagerCreate()
        return true
    }

    override fun shutdown() {
        super.shutdown()
        Log.e(TAG, "shutdown called...")
        // remove data-observer
        val dm = DataManager.instance
        if (dm != null && mDataObserver != null) {
            dm.removeDataObserver(mDataObserver!!)
            // Cleared so a later onDataManagerCreate can register again.
            mDataObserver = null
        }
    }

    fun onDataManagerCreate() {
        Log.e(TAG, "onDataManagerCreate...")
        val dm = DataManager.instance
        if (dm != null && mDataObserver == null) {
            mDataObserver = MyDataObserver()
            dm.addDataObserver(
                "data_provider",
                mDataObserver!!,
                null,
                1
            )
            notifyProviderCreated()
        }
    }

    /**
     * we send broadcast action [.ACTION_CAR_DATA_PROVIDER_CREATED]
     */
    private fun notifyProviderCreated() {
        val intent = Intent(ACTION_CAR_DATA_PROVIDER_CREATED)
        // Only receivers registered at runtime get this broadcast; manifest receivers do not.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
        SystemHelper.sendBroadcast(context, intent)
    }

    override fun query(
        uri: Uri,
        strings: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    /**
     * Returns the item type for every URI, whatever its path.
     */
    override fun getType(uri: Uri): String? {
        return CONTENT_ITEM_TYPE
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    /**
     * A null key or an empty method gives null, as does any unknown method. For example, SET with
     * a "_value" extra that DataManager accepts returns OK_RETURN, a Bundle with "_value" set to
     * "true". SET with no extras, or a rejected value, returns null. GETALL and DUMP ignore the
     * key, but it must still be non-null.
     */
    override fun call(method: String, key: String?, extras: Bundle?): Bundle? {
        val key = key ?: return null
        if (TextUtils.isEmpty(method)) {
            return null
        }
        return when (method) {
            CALL_METHOD_SET -> {
                if (extras != null && putValue(key, extras[ARG_VALUE])) {
                    OK_RETURN
                } else {
                    null
                }
            }
            CALL_METHOD_GET -> {
                val type = if (extras != null) {
                    // A missing "_type" extra is read as 0 and passed to DataType.fromInt.
                    DataType.fromInt(extras.getInt(ARG_TYPE, 0))
                } else {
                    DataType.NULL
                }
                // Never null here, so GET gives a Bundle even for unknown keys.
                lookupValue(key, type)
            }
            CALL_METHOD_GETALL -> getAllKeyValue()
            CALL_METHOD_DUMP -> {
                dump()
                OK_RETURN
            }
            else -> null
        }
    }

    private fun dump() {
        val dm = DataManager.instance
        dm?.dump()
    }

    private fun putValue(key: String, value: Any?): Boolean {
        val dm = DataManager.instance
        // Gives false when DataManager has no instance.
        return dm?.setValueNoType(
            key, value,
            1, "provider"
        ) ?: false
    }

    private fun deleteValue(key: String): Boolean {
        return false
    }

    private fun deleteAllValue(): Boolean {
        return false
    }

    /**
     * A missing DataManager or unknown key yields NULL_VALUE, a Bundle whose "_value" is null.
     * Callers can tell this apart from the plain null that call() returns for bad arguments.
     */
    private fun lookupValue(key: String, type: DataType): Bundle? {
        var value: Bundle? = null
        val dm = DataManager.instance
        if (DEBUG) {
            Log.d(
                TAG, "lookupValue dmIsNull=" + (dm == null)
                        + ", key=" + key
                        + ", type=" + type
                        + ", callerUid=" + Binder.getCallingUid()
                        + ", callerPid=" + Binder.getCallingPid()
            )
        }
        if (dm != null) {
            val item = dm.getDataItem(key, type)
            if (item != null) {
                value = forPair(key, item.value)
            }
        }
        return value ?: NULL_VALUE
    }

    private fun getAllKeyValue(): Bundle {
        val bundle = Bundle()
        val all: MutableList<DataItem> = ArrayList<DataItem>()
        val dm = DataManager.instance
        if (dm != null) {
            // Collects the items matched by the "*" prefix into the list. Each one is then written
            // under its own key with its stored type; an empty Bundle comes back when there is no
            // DataManager.
            dm.matchByPrefix(all, "*")
            for (item in all) {
                DataManager.setValueToBundle(bundle, item!!.type, item.key, item.value)
            }
        }
        return bundle
    }

    private fun sendNotify() {
        context?.contentResolver?.notifyChange(CONTENT_URI, null)
    }

    private fun sendNotify(key: String) {
        // Each key gets its own child URI, so observers can listen to one key or to the whole base
        // URI.
        context?.contentResolver?.notifyChange(UriUtils.makeUri(CONTENT_URI, key), null)
    }

    private inner class MyDataObserver : IDataObserver {
        override fun onDataChange(key: String, value: Any?, reason: String?, flags: Int) {
            // Changes to keys outside NotifyWhiteList are dropped, with no notification.
            if (NotifyWhiteList.isInWhiteList(key)) {
                if (DEBUG) {
                    Log.e(TAG, "onDataChange: key=$key")
                }
                sendNotify(key)
            }
        }
    }

    companion object {
        private const val TAG = "Car-DataProvider"
        /**
         * Read once when the class loads, so changing the property needs a process restart.
         */
        private val DEBUG = SystemProperties.getBoolean("persist.car.car_provider_debug", false)

        const val CONTENT_DIR_TYPE = "vnd.android.cursor.dir/car_data"
        const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/car_data"
        const val CALL_METHOD_SET = "SET"
        const val CALL_METHOD_GET = "GET"
        const val CALL_METHOD_GETALL = "GETALL"
        const val CALL_METHOD_DUMP = "DUMP"
        private const val ARG_TYPE = "_type"
        private const val ARG_VALUE = "_value"
        private const val AUTHORITY = "car_data"
        private const val ACTION_CAR_DATA_PROVIDER_CREATED =
            "android.car.action.CAR_DATA_PROVIDER_CREATED";

        /**
         * Content URI base.
         */
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/")

        /**
         * empty value.
         */
        val NULL_VALUE = forPair(ARG_VALUE, null)
        /**
         * NULL_VALUE and OK_RETURN are single shared Bundles, returned to every caller.
         */
        val OK_RETURN = forPair(ARG_VALUE, "true")
        private var mInstance: CarDataProvider? = null

        @JvmStatic
        fun getInstance(): CarDataProvider? {
            return mInstance
        }

        private fun forPair(key: String, value: Any?): Bundle {
            // The capacity is 1 because the Bundle holds only the one pair; the derived type picks
            // the Bundle put method that matches the value.
            val bundle = Bundle(1)
            val type = DataManager.getObjectType(value)
            DataManager.setValueToBundle(bundle, type, key, value)
            return bundle
        }
    }
}
