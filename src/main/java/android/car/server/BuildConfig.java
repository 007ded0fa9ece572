package android.car.server;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "android.car.server";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gm";
    public static final int VERSION_CODE = 21067000;
    public static final String VERSION_NAME = "gm_2021-03-08";
}
