package android.car.config;

import android.car.utils.FileUtils;
import android.util.Log;

import java.io.File;

/**
 * Read-only access to the car configuration that the car service's DataManager keeps on disk, for
 * code that runs outside the service. Each "data." key is one file named after the key: factory
 * keys ("data.factory.") under /data/acme_factory/factory_set, the others under /data/car_set, with
 * the shipped defaults in /system/acme/factory_set and /system/acme/car_set. A saved value shadows
 * the default, as in DataManager. DataManager makes these files world-readable.
 */
public class CarCfg {
    private static final String TAG = "CarCfg";

    private static final String[] PERSIST_DIR_LIST = {"/data/car_set", "/system/acme/car_set"};
    private static final String[] FACTORY_DIR_LIST = {"/data/acme_factory/factory_set",
            "/system/acme/factory_set"};

    private static File getLoadFile(String key) {
        final String[] dirList = key.startsWith("data.factory.") ? FACTORY_DIR_LIST : PERSIST_DIR_LIST;
        for (String dir : dirList) {
            final File file = new File(dir, key);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The stored text of a STRING item, as DataManager writes it (raw, not JSON-quoted). def when
     * the key is null, contains a path separator, has no file, or the file cannot be read.
     */
    public static String getString(String key, String def) {
        if (key == null || key.indexOf(File.separatorChar) >= 0) {
            return def;
        }
        final File file = getLoadFile(key);
        if (file == null) {
            return def;
        }
        try {
            return FileUtils.readTextFile(file, 0, null);
        } catch (Exception e) {
            Log.e(TAG, "getString " + key + " failed: " + e);
        }
        return def;
    }
}
