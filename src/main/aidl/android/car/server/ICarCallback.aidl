package android.car.server;

interface ICarCallback {
    int onCarCallbackSync(String action, int what, int windowIndex, String reason, in Bundle args, int callId);
    oneway void onCarCallbackOneway(String action, int what, int windowIndex, String reason, in Bundle args, int callId);
}
