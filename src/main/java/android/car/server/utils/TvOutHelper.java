/*
 * Forwards TV-out enable, offset and scale requests to the CH7026 nested class, but only when its
 * left and top nodes existed at class load. CH7026 keeps UI values centred on zero and converts
 * them through ValueTranslate objects into node values centred on a midpoint. writeNodeValue
 * persists each converted value to BootConfig and then writes it to the node. getNodeValue reads a
 * node back and converts it to the UI range. Offsets are stored as ints, scales as one byte.
 */
package android.car.server.utils;

import android.car.utils.BootConfig;
import android.car.utils.FileUtils;
import android.car.utils.NumberUtils;
import android.util.Log;

import java.io.File;

public class TvOutHelper {
    private static final String TAG = TvOutHelper.class.getSimpleName();
    /**
     * Only controls whether the two node helpers print their caught exceptions.
     */
    private static boolean DEBUG = false;
    
    
    /**
     * Evaluated once during class initialisation; nodes that appear later are not noticed.
     */
    private static boolean HAS_CH7026 = CH7026.hasCH7026();
    
    /**
     * One-way conversion applied between UI values and node values.
     */
    interface ValueTranslate {
        public int translate(int value);
    }
    
    
    /**
     * Each forwarder is a no-op without the chip; the scale setters do not check hasScaler first.
     */
    public static void setTvOutEnable(boolean enabled){
        if (HAS_CH7026 )
            CH7026.setTvOutEnable(enabled);
    }
    public static void setXOffset(int value){
        if (HAS_CH7026 )
            CH7026.setXOffset(value);
    }
    public static void setYOffset(int value){
        if (HAS_CH7026 )
            CH7026.setYOffset(value);
    }
    
    public static void setXScale(int value){
        if (HAS_CH7026 )
            CH7026.setXScale(value);
    }
    
    public static void setYScale(int value){
        if (HAS_CH7026 )
            CH7026.setYScale(value);
    }
    
    
    
    /**
     * Order is translate, persist, then write the node. If the node write fails, BootConfig
     * already holds the new value and false is returned. Scale values are masked to one byte,
     * which fits the 1..253 range.
     */
    private static boolean writeNodeValue(String node, String bootConfigKey, int value,
            ValueTranslate translator, boolean isOffset) {
        try {
            int writeValue = translator.translate(value);
            Log.d(TAG, "writeNodeValue node=" + node + ", show=" + value + ", actual=" + writeValue);
            if (isOffset) {
                BootConfig.writeInt(bootConfigKey, writeValue);
            } else {
                BootConfig.writeByte(bootConfigKey, (byte) (writeValue & 0xff));
            }
            FileUtils.stringToFile(node, String.valueOf(writeValue));
            return true;
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns 0 for a missing, unreadable or non-numeric node; 0 is also the centred UI value, so
     * a failed read looks like the centre. trim drops a trailing newline.
     */
    private static int getNodeValue(String node, ValueTranslate translator) {
        try {
            File fp = new File(node);
            if (fp.exists()) {
                int value = Integer.parseInt(FileUtils.readTextFile(fp, 20, null).trim());
                return translator.translate(value);
            }
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
        return 0;
    }    
    
    /**
     * TvOut chip ch7026
     */
    public static class CH7026 {
        
        private static final String CH7026_PATH = "/sys/ziqi/ch7026/";
        private static final String CH7026_LEFT_NODE = CH7026_PATH + "left";
        private static final String CH7026_TOP_NODE = CH7026_PATH + "top";
        private static final String CH7026_BCSH_NODE = CH7026_PATH + "bcsh";
        private static final String CH7026_X_SCALER_NODE = CH7026_PATH + "x_scaler";
        private static final String CH7026_Y_SCALER_NODE = CH7026_PATH + "y_scaler";
        
        /** tv output enable node */
        private static final String CH7026_ENABLE_NODE = CH7026_PATH + "enable";
        
        
        /**
         * Offset node values run 0..4096 around 2048, but the UI range of -250..250 only reaches
         * 1798..2298.
         */
        public static final int OFFSET_ACTUAL_VALUE_MAX = 4096;

        public static final int OFFSET_ACTUAL_VALUE_MIN = 0;
        public static final int OFFSET_CENTER_VALUE = 2048;

        public static final int OFFSET_SHOW_VALUE_MAX = 250;
        public static final int OFFSET_SHOW_VALUE_MIN = -250;

        /**
         * The UI range -126..126 maps exactly onto the node range 1..253 around 127.
         */
        public static final int SCALE_ACTUAL_VALUE_MAX = 253;
        public static final int SCALE_ACTUAL_VALUE_MIN = 1;
        public static final int SCALE_CENTER_VALUE = 127;

        public static final int SCALE_SHOW_VALUE_MAX = 126;
        public static final int SCALE_SHOW_VALUE_MIN = -126;
        
        /**
         * Bounds the input with fixRange using the UI limits, then adds the centre: -10 becomes
         * 2038.
         */
        private static final ValueTranslate sOffsetShowToActual = new ValueTranslate() {
            @Override
            public int translate(int value) {
                value = NumberUtils.fixRange(value, OFFSET_SHOW_VALUE_MIN, OFFSET_SHOW_VALUE_MAX);
                return value + OFFSET_CENTER_VALUE;
            }
        };

        /**
         * Subtracts the centre after bounding, so 2100 reads as 52; a node value outside
         * 1798..2298 gives a result beyond the UI limits.
         */
        private static final ValueTranslate sOffsetActualToShow = new ValueTranslate() {
            @Override
            public int translate(int value) {
                value = NumberUtils.fixRange(value, OFFSET_ACTUAL_VALUE_MIN, OFFSET_ACTUAL_VALUE_MAX);
                return value - OFFSET_CENTER_VALUE;
            }
        };

        /**
         * For example, 0 becomes 127 and -126 becomes 1.
         */
        private static final ValueTranslate sScaleShowToActual = new ValueTranslate() {
            @Override
            public int translate(int value) {
                value = NumberUtils.fixRange(value, SCALE_SHOW_VALUE_MIN, SCALE_SHOW_VALUE_MAX);
                return value + SCALE_CENTER_VALUE;
            }
        };

        private static final ValueTranslate sScaleActualToShow = new ValueTranslate() {
            @Override
            public int translate(int value) {
                value = NumberUtils.fixRange(value, SCALE_ACTUAL_VALUE_MIN, SCALE_ACTUAL_VALUE_MAX);
                return value - SCALE_CENTER_VALUE;
            }
        };

        /**
         * Both the left and top nodes must exist. The scaler and bcsh nodes are checked only by
         * their own methods.
         */
        public static boolean hasCH7026() {
            File fps[] = new File[] {
                  new File(CH7026_LEFT_NODE) 
                , new File(CH7026_TOP_NODE) 
            };
            for(File fp: fps){
                if (!fp.exists()){
                    return false;
                }    
            }
            return true;
        }
        
        
        public static boolean hasScaler(){
            File fps[] = new File[] {
                    new File(CH7026_X_SCALER_NODE) 
                  , new File(CH7026_Y_SCALER_NODE) 
              };
              for(File fp: fps){
                  if (!fp.exists()){
                      return false;
                  }    
              }
              return true;
        }
        
        /**
         * Exposes the bcsh path for callers; nothing in this class writes it.
         */
        public static String getBcshNode(){
            return CH7026_BCSH_NODE;
        }
        
        public static boolean hasBcsh(){
            File fp = new File(CH7026_BCSH_NODE) ;
              if (!fp.exists()){
                  return false;
             }    
            return true;
        }

        /**
         * Unlike offsets and scales, the enable state is not persisted to BootConfig. A write
         * failure is printed and swallowed.
         */
        public static void setTvOutEnable(boolean enabled) {
            try {
                FileUtils.stringToFile(CH7026_ENABLE_NODE, enabled ? "1" : "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static int getXOffset() {
            return getNodeValue(CH7026_LEFT_NODE, sOffsetActualToShow);
        }

        public static void setXOffset(int value) {
            // Persisted under tvout_left. The boolean result of writeNodeValue is dropped here and
            // in the other setters.
            writeNodeValue(CH7026_LEFT_NODE, "tvout_left", value, sOffsetShowToActual, true);
        }

        public static int getYOffset() {
            return getNodeValue(CH7026_TOP_NODE, sOffsetActualToShow);
        }


        public static void setYOffset(int value) {
            writeNodeValue(CH7026_TOP_NODE, "tvout_top", value, sOffsetShowToActual, true);
        }

        public static int getXScaleValue() {
            return getNodeValue(CH7026_X_SCALER_NODE, sScaleActualToShow);
        }
        
        public static int getYScaleValue() {
            return getNodeValue(CH7026_Y_SCALER_NODE, sScaleActualToShow);
        }

        public static void setXScale(int value) {
            writeNodeValue(CH7026_X_SCALER_NODE, "tvout_x_scaler", value, sScaleShowToActual, false);
        }

        public static void setYScale(int value) {
            writeNodeValue(CH7026_Y_SCALER_NODE, "tvout_y_scaler", value, sScaleShowToActual, false);
        }

    }
    
    

}
