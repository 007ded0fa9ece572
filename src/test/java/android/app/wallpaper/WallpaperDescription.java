/*
 * Host part: a stand-in for the platform class android.app.wallpaper.WallpaperDescription (SDK 36), which the
 * SDK 35 android-all jar lacks while Robolectric 4.18's ShadowWallpaperManager declares fields of
 * that type: without it, getSystemService(WALLPAPER_SERVICE) fails with NoClassDefFoundError on the
 * host. Only the member that shadow calls is given.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    private final SparseArray<Rect> mCropHints = new SparseArray<>();

    public SparseArray<Rect> getCropHints() {
        return mCropHints;
    }
}
