package android.car.common;

interface ICallback {
    int onCallback(String what, in Bundle arguments);
    oneway void onCallbackOneway(String what, in Bundle arguments);
}
