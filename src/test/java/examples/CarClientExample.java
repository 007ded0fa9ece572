package examples;

import android.car.app.ModeStateHelper;
import android.car.base.CarBaseCallback;
import android.car.base.CarBaseManager2;
import android.car.ui.SeekBar;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A client app of the car service, written with the client library android.car.*: it registers a
 * CarBaseCallback, reads the current source and a data value, follows them through callbacks, and
 * shows an android.car.ui control (a vertical SeekBar) in its layout.
 */
public class CarClientExample extends CarBaseCallback {
    public final CarBaseManager2 car;
    public final ModeStateHelper modes;
    public int source;
    public int key = -1, keyAction = -1;

    public CarClientExample(Context context) {
        car = new CarBaseManager2(context);
        modes = new ModeStateHelper(car);
        modes.init(); // reads the current values through car.getDataManager()
        source = car.getCurrentSource();
        // the keys ModeStateHelper follows, and the service's main callbacks (source, keys, ...)
        String[] keys = ModeStateHelper.getFilterKeys();
        String[] filter = new String[keys.length + 1];
        System.arraycopy(keys, 0, filter, 0, keys.length);
        filter[keys.length] = "callback.main.";
        car.registerCallback("example", filter, this);
    }

    /** A data value, read when asked: the power state (1 on, 0 off). */
    public int power() {
        return car.getDataManager().getInt("state.main.power", -1);
    }

    @Override
    public void onDataChange(String key, Object value) {
        modes.onDataChange(key, value);
    }

    @Override
    protected void onSourceChange(int appTo, int appFrom, String launchedFrom) {
        source = appTo;
    }

    @Override
    protected void onCarKey(int action, int key) {
        this.key = key;
        this.keyAction = action;
    }

    public void close() {
        car.unregisterCallback(this);
    }

    /** The client's screen: a label over a vertical android.car.ui.SeekBar. */
    public static LinearLayout makeLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(context);
        label.setText("Volume");
        layout.addView(label);
        SeekBar bar = new SeekBar(context);
        bar.setIsHorizontal(false);
        bar.setMax(40);
        bar.setFocusable(true);
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 300));
        return layout;
    }
}
