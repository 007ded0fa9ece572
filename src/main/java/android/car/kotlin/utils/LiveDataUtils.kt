/*
 * Wraps MutableLiveData so that getValue never returns null and falls back to a default given at
 * construction. Unless that check is turned off, the base class ignores setValue calls that repeat
 * the stored value. Two subclasses add toggle and offset helpers for Boolean and Int, each with a
 * main-thread set form and a post form.
 */
package android.car.kotlin.utils

import android.os.Looper

import androidx.lifecycle.MutableLiveData

object LiveDataUtils {
    /**
     * 如果没有赋值，则默认值是[defValue]对象
     * @param value LiveData的初始值
     * @param defValue 默认值，当LiveData没有实际值（null）时返回
     * @param onlySetWhenChange 当LiveData为修改不等的值时才会赋值
     */
    open class NoNullMutableLiveData<T>(
        value: T, private val defValue: T,
        private var onlySetWhenChange: Boolean = true
    ) : MutableLiveData<T>() {
        init {
            // LiveData's setValue must run on the main thread, so other threads post the initial
            // value, and until it is delivered getValue returns defValue.
            if (Looper.getMainLooper().isCurrentThread) {
                setValue(value)
            } else {
                postValue(value)
            }
        }

        /**
         * Only the stored value can be null; a null passed to setValue is stored and read back as
         * defValue.
         */
        override fun getValue(): T = super.getValue() ?: defValue

        override fun setValue(value: T?) {
            // The comparison uses equals against the raw stored value, so with onlySetWhenChange a
            // repeated value does not notify observers.
            if (!onlySetWhenChange || super.getValue() != value)
                super.setValue(value)
        }

        fun defaultValue() = defValue
    }

    /**
     * 没有实际值（null）时返回[defValue]
     * @param value 初始值
     * @param defValue 没有实际值（null）时返回的默认值
     */
    open class BooleanLiveData(
        value: Boolean = false,
        defValue: Boolean = false,
        onlySetWhenChange: Boolean = true
    ) : NoNullMutableLiveData<Boolean>(value, defValue, onlySetWhenChange) {
        fun switchValue() {
            // Reads through the defaulting getValue, so a null stored value toggles starting from
            // defValue.
            setValue(!getValue())
        }

        fun postSwitchValue() {
            // The new value comes from the value current at call time, so two posts before
            // delivery both read the same value and post the same result.
            postValue(!getValue())
        }
    }

    /**
     * 没有实际值（null）时返回[defValue]
     * @param value 初始值
     * @param defValue 没有实际值（null）时返回的默认值
     */
    open class IntLiveData(
        value: Int = 0,
        defValue: Int = 0,
        onlySetWhenChange: Boolean = true
    ) : NoNullMutableLiveData<Int>(value, defValue, onlySetWhenChange) {
        fun offsetValue(offset: Int) {
            // offset may be negative; Int addition wraps on overflow.
            setValue(getValue() + offset)
        }

        fun postOffsetValue(offset: Int) {
            postValue(getValue() + offset)
        }
    }
}
