/*
 * Reads a list of package names from a text file, one per line, and sends a BOOT_COMPLETED
 * broadcast addressed to each listed package. The list is parsed into a static cache on first use
 * and reused on later calls.
 */
package android.car.server.app;

import android.car.server.utils.SystemHelper;
import android.car.utils.FileUtils;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AutoStartAppHelper {
    private static final String SLEEP_WAKEUP_PACKAGE_LIST = "/system/ziqi/sleep_wakeup_package";
    /**
     * Filled on first use and kept for the process; if the file is missing or yields nothing, it
     * stays empty and the file is read again on the next call.
     */
    private static final ArrayList<String> PACKAGE_LIST = new ArrayList<>();

    public static void autoStartOtherApp(Context context) {
        try {
            if (PACKAGE_LIST.isEmpty()) {
                parseSleepWakeupPackageList(SLEEP_WAKEUP_PACKAGE_LIST, PACKAGE_LIST);
            }
            for (String pkg : PACKAGE_LIST) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.BOOT_COMPLETED");
                intent.setPackage(pkg);
                // Also reaches packages in the stopped state, which would otherwise not receive
                // the broadcast.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                SystemHelper.sendBroadcast(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseSleepWakeupPackageList(String filepath, ArrayList<String> packageList) {
        File file = new File(filepath);
        if (file.exists()) {
            try {
                String lines = FileUtils.readTextFile(file, 0, null);
                if (lines != null) {
                    // Each line is trimmed, which also drops a carriage return left before the
                    // newline.
                    String[] packages = lines.split("\\n");
                    for (String pkg : packages) {
                        packageList.add(pkg.trim());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
