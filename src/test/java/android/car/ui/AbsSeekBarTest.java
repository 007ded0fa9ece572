/*
 * Checks where android.car.ui.SeekBar puts its thumb, using plain GradientDrawables of fixed size.
 * Across a horizontal bar the thumb stays centred whatever its height. Along a vertical bar its
 * centre runs from the bottom end of the padded track at progress 0 to the top at the maximum.
 */
package android.car.ui;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J40: the thumb of android.car.ui's seek bars: centred across the bar, and travelling the padded track. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbsSeekBarTest {
    /**
     * setSize gives the drawable an intrinsic width and height, the only size it has in these
     * tests.
     */
    static GradientDrawable box(int w, int h) {
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        return d;
    }

    @Test
    public void thumbsOfAnySizeAreCentredAcrossTheBar() {
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        bar.setProgressDrawable(box(200, 48));
        GradientDrawable small = box(20, 10), big = box(20, 30);
        bar.setThumb(small);
        bar.layout(0, 0, 200, 48);
        int centre = small.getBounds().centerY();
        bar.setThumb(big);
        // The bar is 48 high, so the centre is 48 / 2 = 24; the 30-high thumb set afterwards, with
        // no new layout, lands on the same line.
        assertEquals(24, centre);
        assertEquals(centre, big.getBounds().centerY());
    }

    @Test
    public void verticalThumbTravelsBetweenThePaddings() {
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        bar.setIsHorizontal(false);
        bar.setProgressDrawable(box(48, 200));
        GradientDrawable thumb = box(20, 20);
        bar.setThumb(thumb);
        bar.setPadding(0, 0, 0, 40);
        bar.layout(0, 0, 48, 300);
        bar.setProgress(0);
        // drawn at paddingTop - thumbOffset: the thumb's centre sits on the track's ends
        assertEquals(300 - 40, bar.getPaddingTop() - bar.getThumbOffset() + thumb.getBounds().centerY());
        bar.setProgress(bar.getMax());
        assertEquals(0, bar.getPaddingTop() - bar.getThumbOffset() + thumb.getBounds().centerY());
    }
}
