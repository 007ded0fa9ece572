package android.car.utils;

public class StringUtils {

    /**
     * Joins the parts with separator between them, never before the first or after the last. No
     * parts give "", and a null part is written as "null".
     */
    public static String join(String separator, String... parts) {
        if (parts.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            sb.append(separator).append(parts[i]);
        }
        return sb.toString();
    }
}
