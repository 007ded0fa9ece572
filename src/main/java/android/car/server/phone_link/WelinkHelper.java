/*
 * Holds two broadcast action names, one to show and one to hide WENET.
 */
package android.car.server.phone_link;

public class WelinkHelper {

    public static final String ACTION_WENET_SHOW = "com.wedrive.android.action.WENET_SHOW";
    public static final String ACTION_WENET_HIDE = "com.wedrive.android.action.WENET_HIDE";

}
