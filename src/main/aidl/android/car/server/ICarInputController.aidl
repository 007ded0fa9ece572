package android.car.server;

interface ICarInputController {
    int interceptKeyBeforeQueueing(in KeyEvent event, int policyFlags, boolean isScreenOn);
    long interceptKeyBeforeDispatching(in KeyEvent event, int policyFlags);
}
