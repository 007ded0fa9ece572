/*
 * Empty EventListener that ignores every event. Subclasses override onEvent and register with
 * EventHub.
 */
package android.car.server.eventhub;

/**
 * 需要处理各种事件的类需要实现该类
 */

public class EventReceiver implements EventHub.EventListener {

    @Override
    public void onEvent(EventHub.Event event) {

    }
}
