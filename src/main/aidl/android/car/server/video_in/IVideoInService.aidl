package android.car.server.video_in;

interface IVideoInService {
    boolean registerCallback(String callerName, IVideoInCallback callback);
    boolean unregisterCallback(IVideoInCallback callback);
    void openVideo(int appId, String videoParams);
    void closeVideo(int appId);
    void startVideo();
    void stopVideo();
    void setIntParam(String key, int value);
    int getIntParam(String key);
    void setStringParam(String key, String param);
    String getStringParam(String key);
    void setBundleParam(String key, in Bundle bundleParams);
    Bundle getBundleParam(String key);
}
