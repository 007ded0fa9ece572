package android.car.server.power;

/**
 * Converts between linear screen brightness (the setting value, min..max) and the perceptual
 * "gamma" slider scale 0..GAMMA_SPACE_MAX that Android's brightness slider uses since P. The curve
 * is the Hybrid Log-Gamma transfer function: a square-root segment for the low end and a log
 * segment above it, with linear values normalised to 0..12.
 */
public class BrightnessUtils {

    public static final int GAMMA_SPACE_MAX = 1023;

    // Hybrid Log-Gamma constants
    private static final float R = 0.5f;
    private static final float A = 0.17883277f;
    private static final float B = 0.28466892f;
    private static final float C = 0.55991073f;

    /**
     * Linear brightness val in min..max to slider position 0..GAMMA_SPACE_MAX. For example, with
     * min 0 and max 255, 255 gives 1023 and 0 gives 0.
     */
    public static int convertLinearToGamma(int val, int min, int max) {
        // HLG works on linear values normalised to 0..12.
        final float normalizedVal = norm(min, max, val) * 12;
        final float ret;
        if (normalizedVal <= 1f) {
            ret = (float) Math.sqrt(normalizedVal) * R;
        } else {
            ret = A * (float) Math.log(normalizedVal - B) + C;
        }
        return Math.round(lerp(0, GAMMA_SPACE_MAX, ret));
    }

    /**
     * Slider position val in 0..GAMMA_SPACE_MAX back to linear brightness in min..max; the
     * inverse of convertLinearToGamma.
     */
    public static int convertGammaToLinear(int val, int min, int max) {
        final float normalizedVal = norm(0, GAMMA_SPACE_MAX, val);
        final float ret;
        if (normalizedVal <= R) {
            final float v = normalizedVal / R;
            ret = v * v;
        } else {
            ret = (float) Math.exp((normalizedVal - C) / A) + B;
        }
        return Math.round(lerp(min, max, ret / 12));
    }

    private static float norm(float start, float stop, float value) {
        return (value - start) / (stop - start);
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }
}
