/*
 * Routes events from any thread to registered listeners on one dedicated handler thread. sendEvent
 * and its overloads wrap their arguments in an Event and post it to sHandler, using the EventCode
 * ordinal as the message what. EventHandler then calls notifyListener, which calls each registered
 * listener in registration order while holding the sListenerList lock. The static initializer
 * starts the threads and builds the handlers when the class loads, so sending works without
 * onCreate. removeEvent drops queued events by the same ordinal, and the deprecated sendEventSync
 * calls listeners directly on the caller's thread.
 */
package android.car.server.eventhub;

import android.car.server.ServerBean;
import android.car.server.config.DebugConfig;
import android.car.server.utils.HandlerThreadHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 事件中心
 * 仅在一个线程下执行各个事件处理
 */

public class EventHub implements ServerBean {
    private static final String TAG = "Car-EventHub";

    /**
     * All hub state is static. This instance only lets the hub take part in the ServerBean
     * lifecycle and in dump.
     */
    private static final EventHub sInstance = new EventHub();

    // 事件监听者列表
    private static final ArrayList<EventListener> sListenerList = new ArrayList<>();

    // Hub处理thread
    private static final HandlerThread sEventHubThread =
            HandlerThreadHelper.makeHandlerThread("CarEventHub");
    // Hub处理Handler
    private static final Handler sHandler;

    // 检查线程
    private static final HandlerThread sCheckThread =
            HandlerThreadHelper.makeHandlerThread("CarEventHubChecker");
    // 检查handler
    private static final Handler sCheckHandler;

    static {
        // Each thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not alive and a Handler cannot be built without a looper.
        sEventHubThread.start();
        sHandler = new EventHandler(sEventHubThread.getLooper());
        sCheckThread.start();
        sCheckHandler = new CheckHandler(sCheckThread.getLooper());
    }

    public static EventHub getInstance() {
        return sInstance;
    }

    private EventHub() {

    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy...");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Writes a count line and then one indented line per listener, for example "Listener
        // Size=2" followed by "  [0]: class=..." and "  [1]: class=...". Holding the lock keeps
        // the count and the lines consistent.
        synchronized (sListenerList) {
            writer.format("Listener Size=%d\n", sListenerList.size());

            int index = 0;
            for (EventListener l : sListenerList) {
                writer.format("  [%d]: class=%s\n", index++, l.getClass().getName());
            }
        }
    }

    /**
     * 注册一个事件监听器
     * @param l 监听器
     */
    public static void registerEventListener(EventListener l) {
        synchronized (sListenerList) {
            Log.d(TAG, "registerEventListener l=" + l.getClass().getName());
            // Duplicates are judged by equals, so registering the same listener twice leaves one
            // entry, and it is notified once per event.
            if (!sListenerList.contains(l)) {
                sListenerList.add(l);
            }
        }
    }

    /**
     * 主动注销一个监听器
     * 注意：不注销也没关系
     * @param l 监听器
     */
    public static void unregisterEventListener(EventListener l) {
        synchronized (sListenerList) {
            // Removing a listener that is not in the list does nothing. The list is read at
            // dispatch time, so queued events that have not yet been delivered will not reach a
            // removed listener.
            sListenerList.remove(l);
        }
    }

    private static void notifyListener(Event event) {
        // sendEvent already rejects null with a warning, so this guard matters for the
        // sendEventSync path.
        if (event == null) {
            return;
        }
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "notifyListener: event=" + event);
        }
        synchronized (sListenerList) {
            // 目前处理唯一在一个线程执行，这里不用copy了
            for (EventListener l : sListenerList) {
                // Each listener call is isolated: an exception from one listener is printed and
                // the loop goes on, so later listeners still get the event.
                try {
                    l.onEvent(event);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 向额中心发送一个事件
     * @param event 事件体
     */
    public static void sendEvent(Event event) {
        // An event without a code is refused because the code's ordinal becomes the message what,
        // which removeEvent needs in order to find the message.
        if (event == null || event.what == null) {
            Log.w(TAG, "sendEvent fail! event=null or event.what=null");
            return;
        }
        // Returns at once. Listeners run later on the hub thread in queue order, so events sent
        // from one thread reach listeners in the order they were sent.
        sHandler.obtainMessage(event.what.ordinal(), event).sendToTarget();
    }

    public static void sendEvent(EventCode what, int arg1, int arg2, Object obj) {
        sendEvent(Event.obtain(what, arg1, arg2, obj));
    }

    public static void sendEvent(EventCode what, int arg1, int arg2) {
        sendEvent(Event.obtain(what, arg1, arg2));
    }

    public static void sendEvent(EventCode what) {
        sendEvent(Event.obtain(what));
    }

    public static void sendEventOneObject(EventCode what, Object object) {
        sendEvent(Event.obtain(what, object));
    }

    /**
     * 发送一个事件，直接得到监听器通知
     * 只有在事件保证你只在一个线程触发时使用
     * @param event 事件体
     */
    @Deprecated
    public static void sendEventSync(Event event) {
        // Listeners run on the caller's thread, outside the hub thread's ordering, and this call
        // blocks until every listener has returned.
        notifyListener(event);
    }

    /**
     * 发送一个事件，直接得到监听器通知
     * 只有在事件保证你只在一个线程触发时使用
     * @param event 事件码
     */
    @Deprecated
    public static void sendEventSync(EventCode event) {
        EventHub.sendEventSync(EventHub.Event.obtain(event));
    }

    /**
     * 移除某个事件
     * @param code 事件类型
     */
    public static void removeEvent(EventCode code) {
        if (code != null) {
            // Removes every queued event with this code, whatever its args. An event already being
            // delivered, and events sent afterwards, are not affected.
            sHandler.removeMessages(code.ordinal());
        }
    }

    /**
     * 事件报文
     */
    public static class Event {
        /**
         * a flag for this event, you can put some message here
         */
        public Object from;

        // 保留字段，请将额外数据封装到obj
        public EventCode what;
        public int arg1;
        public int arg2;

        public Object obj;

        /**
         * Fields that no constructor sets keep Java defaults: arg1 and arg2 are 0, and obj and
         * from are null.
         */
        public Event(EventCode what) {
            this.what = what;
        }

        public Event(EventCode what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        public Event(EventCode what, int arg1, int arg2) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        public Event(EventCode what, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
        }

        /**
         * Each obtain builds a new Event. Nothing is pooled or reused, so a listener may keep the
         * reference.
         */
        public static Event obtain(EventCode what) {
            return new Event(what);
        }

        public static Event obtain(EventCode what, Object obj) {
            return new Event(what, obj);
        }

        public static Event obtain(EventCode what, int arg1, int arg2) {
            return new Event(what, arg1, arg2);
        }

        public static Event obtain(EventCode what, int arg1, int arg2, Object obj) {
            return new Event(what, arg1, arg2, obj);
        }

        @Override
        public String toString() {
            return "Event{" +
                    "what=" + what +
                    ", arg1=" + arg1 +
                    ", arg2=" + arg2 +
                    ", obj=" + obj +
                    '}';
        }
    }

    /**
     * 事件监听者
     */
    public interface EventListener {
        void onEvent(Event event);
    }

    /**
     * 事件处理Handler
     */
    static class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // sendEvent always puts the Event in obj, so this check only skips messages that
            // reached the handler some other way. msg.what is not used for dispatch.
            if (msg.obj != null) {
                notifyListener((Event)msg.obj);
            }
        }
    }

    static class CheckHandler extends Handler {
        public CheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
