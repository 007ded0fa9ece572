package android.car.utils;

import android.os.Handler;

import java.util.ArrayList;

/**
 * 回調函數
 *
 */
public class CallbackHelper<T> {

    /**
     * Callback action helper
     *
     */
    public interface CallbackAction<T> {
        void accept(T item);
    }

    /**
     * Callback item
     *
     */
    private class CallbackItem {

        /** callback (can't be null)                */
        final T callback;
        /** message handler (can be null)           */
        final Handler handler;

        /**
         * Constructor
         *
         * @param cb callback
         * @param hdl message handler
         */
        public CallbackItem(T cb, Handler hdl) {
            callback = cb;
            handler = hdl;
        }
    }

    /** default handler     */
    private final Handler mDefaultHandler;
    /** list of callbacks   */
    private final ArrayList<CallbackItem> mCallbackList;

    /**
     * Constructor
     *
     */
    public CallbackHelper() {
        this(null);
    }

    /**
     * Constructor
     *
     * @param hdl Handler to use as default handler
     */
    public CallbackHelper(Handler hdl) {
        // With no default handler, callbacks registered without their own handler run
        // synchronously on the thread that calls callback().
        mDefaultHandler = hdl;
        mCallbackList = new ArrayList<>();
    }

    /**
     * Register callback
     *
     * @param cb callback
     * @param msgHandler message handler
     * @return true if added
     */
    public boolean registerCallback(final T cb, Handler msgHandler) {
        // Null callbacks are never stored, so the dispatch loop can invoke items without checks.
        if (null == cb) {
            return false;
        }

        synchronized (mCallbackList) {
            // Matching is by identity. Registering the same instance twice returns false and keeps
            // the first handler, while an equal but distinct object is added.
            CallbackItem existing = findListener(cb);
            if (null == existing) {
                return mCallbackList.add(new CallbackItem(cb, msgHandler));
            } else {
                return false;
            }
        }
    }

    /**
     * Unregister callback
     *
     * @param cb callback
     * @return true if removed
     */
    public boolean unregisterCallback(final T cb) {
        if (null == cb) {
            return false;
        }

        synchronized (mCallbackList) {
            CallbackItem existing = findListener(cb);
            if (null != existing) {
                return mCallbackList.remove(existing);
            } else {
                return false;
            }
        }
    }

    /**
     * Find callback
     *
     * @param cb callback
     * @return matching item, or null if not registered
     */
    private CallbackItem findListener(T cb) {
        // Callers must hold the mCallbackList lock.
        for (CallbackItem item : mCallbackList) {
            if (item.callback == cb) {
                return item;
            }
        }

        return null;
    }

    /**
     * Obtain number of callbacks in list.
     *
     * @return number of items in list
     */
    public int size() {
        return mCallbackList.size();
    }

    /**
     * Empty callback list
     *
     * @return boolean
     */
    public boolean isEmpty() {
        return mCallbackList.isEmpty();
    }

    /**
     * Get a callback (as type specified in class)
     *
     * @param index index
     * @return callback (or null if index out of bounds)
     */
    public T getAt(int index) {
        synchronized (mCallbackList) {
            return ((index < 0) || (index >= this.size()))
                    ? null : mCallbackList.get(index).callback;
        }
    }

    /**
     * Implements the callback action, where
     * the action will be handled by the
     * callbacks registered.
     *
     * @param action callback action
     */
    public void callback(CallbackAction<T> action) {
        synchronized (mCallbackList) {
            for (CallbackItem item : new ArrayList<>(mCallbackList)) {
                if (null != item.handler) {
                    // A callback's own handler takes precedence over the default handler. A posted
                    // call captures the callback now and still runs if the callback is
                    // unregistered before the handler processes it.
                    item.handler.post(() -> action.accept(item.callback));
                } else if (null == mDefaultHandler) {
                    action.accept(item.callback);
                } else {
                    mDefaultHandler.post(() -> action.accept(item.callback));
                }
            }
        }
    }
}
