/*
 * Lets a layout accept a listener that sees its raw touch events.
 */
package android.car.ui;

import android.view.View;

public interface RawTouchListen
{
    public void setRawTouchListener(View.OnTouchListener aListener);
}
