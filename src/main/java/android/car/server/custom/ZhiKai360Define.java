/*
 * Holds the command, argument and mode strings for a keep-awake request to the car service, and
 * builds that request as a broadcast.
 */
package android.car.server.custom;

import android.content.Context;
import android.content.Intent;

public class ZhiKai360Define {
    public static final String CMD_KEEP_AWAKE = "cmd_keep_awake";
    public static final String ARG_MODE = "mode";
    public static final String MODE_AWAKE = "awake";
    public static final String MODE_SLEEP = "sleep";
    public static final String EXT_CMD_SET_360_POWER_OFF = "set_360_power_off";
    public static final String EXT_CMD_SET_360_POWER_ON = "set_360_power_on";
    private static final String CAR_SERVICE_PKG = "android.car.server";

    private void sendKeepAwake(Context context, String mode, String extCmd) {
        Intent intent = new Intent("android.car.action.CMD_TO_CAR_SERVICE");
        // setPackage limits delivery to receivers in the android.car.server package.
        intent.setPackage(CAR_SERVICE_PKG);
        // The "__cmd" extra names the command, and the mode and "__ext_cmd" extras carry its
        // arguments.
        intent.putExtra("__cmd", ZhiKai360Define.CMD_KEEP_AWAKE);
        intent.putExtra(ZhiKai360Define.ARG_MODE, mode);
        intent.putExtra("__ext_cmd", extCmd);
        context.sendBroadcast(intent);
    }
}
