package android.car.server;

parcelable ActivityChangedInfo {
    String packageName;
    String processName;
    String activity;
    String reason;
    int pid;
    int taskId;
    boolean isHomeActivity;
}
