package android.car.utils;

import android.net.Uri;

public class UriUtils {

    /**
     * Appends each segment to the base path, encoded as one path segment. With base
     * "content://car_data/" and "data.set.a", the result is "content://car_data/data.set.a".
     */
    public static Uri makeUri(Uri base, String... segments) {
        final Uri.Builder builder = base.buildUpon();
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }
}
