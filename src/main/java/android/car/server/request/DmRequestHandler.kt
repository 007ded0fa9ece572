/*
 * Serves data-manager requests by reading a key, type or filter from the request Bundle, calling
 * the shared DataManager instance, and writing any result back into that same Bundle. The read
 * branches clear the Bundle before filling it, so the caller reads the reply from the object it
 * passed in, and they all end at the final return 0. The prefix and filter reads return whatever
 * count DataManager gives. The set and remove branches return a status instead of filling the
 * Bundle, and a null Bundle or an unmatched name yields 0.
 */
package android.car.server.request

import android.car.base.CarDataManager
import android.car.server.data.DataManager
import android.os.Bundle

class DmRequestHandler : RequestManager.ReqHandler {
    private val mDataManager = DataManager.instance
    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.dm.get_data_item" -> {
                data?.let {
                    // The !! throws when "key" is absent; a missing "type" falls back to 0 before
                    // DataType.fromInt converts it.
                    val key = it.getString("key")!!
                    val type = CarDataManager.DataType.fromInt(it.getInt("type", 0))
                    val dataItem = getGlobalDataItem(key, type)
                    // Clearing first drops every input entry, so the reply holds only "data_item",
                    // which is null when DataManager has no item for the key.
                    it.clear()
                    it.putParcelable("data_item", dataItem)
                }
            }
            "request.dm.get_default_value" -> {
                data?.let {
                    val key = it.getString("key")!!
                    val type = CarDataManager.DataType.fromInt(
                        it.getInt(
                            "type",
                            0
                        )
                    )
                    val dataItem = getDefaultValueDataItem(key, type)
                    it.clear()
                    // The key is written back so the reply names what was asked; when there is no
                    // default item, "key" is the only entry and "value" is absent.
                    it.putString("key", key)
                    dataItem?.let { item ->
                        DataManager.setValueToBundle(it, item.type, "value", item.value)
                    }
                }
            }
            "request.dm.get_value" -> {
                data?.let {
                    val key = it.getString("key")!!
                    val type = CarDataManager.DataType.fromInt(
                        it.getInt(
                            "type",
                            0
                        )
                    )
                    // Same reply shape as get_default_value, but it reads the current global item
                    // instead of its default.
                    val dataItem = getGlobalDataItem(key, type)
                    it.clear()
                    it.putString("key", key)
                    dataItem?.let { item ->
                        DataManager.setValueToBundle(it, item.type, "value", item.value)
                    }
                }
            }
            "request.dm.get_value_by_prefix" -> {
                data?.let {
                    // The prefix must be read before clear() removes it; it may be null and is
                    // passed on unchanged, and DataManager fills the emptied Bundle.
                    val key = it.getString("arg_string")
                    it.clear()
                    return getGlobalValueByPrefix(it, key)
                }
            }
            "request.dm.get_value_by_filter" -> {
                data?.let {
                    val keys = it.getStringArray("key_filter")
                    it.clear()
                    return getGlobalValueByFilter(it, keys)
                }
            }
            "request.dm.set_value" -> {
                data?.let {
                    val key = it.getString("key")!!
                    // Bundle.get keeps the value untyped, so setValueNoType receives whatever type
                    // the client stored; the flag is 1 when "arg_flag" is missing.
                    val value = it.get("value")
                    val flag = it.getInt("arg_flag", 1)
                    // The Boolean from setValueNoType maps to 1 on true and 0 on false.
                    return if (setGlobalValue(key, value, flag)) {
                        1
                    } else {
                        0
                    }
                }
            }
            "request.dm.remove_value" -> {
                data?.let {
                    val key = it.getString("key")!!
                    return removeGlobalValue(key)
                }
            }
            "request.dm.remove_value_by_prefix" -> {
                data?.let {
                    val key = it.getString("arg_string")!!
                    return removeGlobalValueByPrefix(key)
                }
            }
            "request.dm.remove_value_by_filter" -> {
                data?.let {
                    // The filter array may be null; unlike the filter read, this branch leaves the
                    // Bundle unchanged.
                    val keys = it.getStringArray("key_filter")
                    return removeGlobalValueByFilter(keys)
                }
            }
        }
        return 0
    }

    private fun getGlobalDataItem(
        key: String,
        type: CarDataManager.DataType
    ): CarDataManager.DataItem? {
        return mDataManager.getDataItem(key, type)
    }

    private fun getDefaultValueDataItem(
        key: String,
        type: CarDataManager.DataType
    ): CarDataManager.DataItem? {
        return mDataManager.getDefaultValueDataItem(key, type)
    }

    private fun setGlobalValue(key: String, value: Any?, flag: Int): Boolean {
        // Tags every client write with VALUE_REASON_CLIENT.
        return mDataManager.setValueNoType(key, value, flag, DataManager.VALUE_REASON_CLIENT)
    }

    private fun getGlobalValueByPrefix(data: Bundle, prefix: String?): Int {
        return mDataManager.getValueByPrefix(data, prefix)
    }

    private fun getGlobalValueByFilter(data: Bundle, keys: Array<String>?): Int {
        return mDataManager.getValueByFilter(data, keys)
    }

    /**
     * Reports 1 regardless of outcome, because removeValue's result is not used.
     */
    private fun removeGlobalValue(key: String): Int {
        mDataManager.removeValue(key)
        return 1
    }

    private fun removeGlobalValueByPrefix(prefix: String): Int {
        return mDataManager.removeValueByPrefix(prefix)
    }

    private fun removeGlobalValueByFilter(keys: Array<String>?): Int {
        return mDataManager.removeValueByFilter(keys)
    }
}
