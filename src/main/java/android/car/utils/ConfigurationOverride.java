package android.car.utils;

import android.content.res.Configuration;
import android.os.SystemProperties;

/**
 * This class handles Configuration overrides
 *
 */
public class ConfigurationOverride {

    /**
     * Force font scale to 1 and density to the system lcd density
     *
     * @param conf Configuration to fix
     */
    public static void fixScale(Configuration conf) {
        conf.fontScale = 1f;
        // 240 is used only when the ro.sf.lcd_density property is unset or unparsable.
        conf.densityDpi = SystemProperties.getInt("ro.sf.lcd_density", 240);
    }

    /**
     * Force night mode bits of uiMode
     *
     * @param conf Configuration to fix
     * @param nightMode one of the uiMode constants
     */
    public static void setNightMode(Configuration conf, int nightMode) {
        // Clearing the night bits first keeps the type bits and lets a new value replace an
        // earlier one; nightMode must contain only night bits.
        conf.uiMode = (conf.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
        conf.uiMode = conf.uiMode | nightMode;
    }
}
