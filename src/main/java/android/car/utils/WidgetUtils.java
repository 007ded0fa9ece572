package android.car.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WidgetUtils {

    /**
     * Gives every Button in the tree under root (root included) the click and long-click
     * listeners. Other views are left as they are.
     */
    public static void setButtonsClickListener(View root, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener) {
        if (root instanceof Button) {
            root.setOnClickListener(clickListener);
            root.setOnLongClickListener(longClickListener);
        }
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setButtonsClickListener(group.getChildAt(i), clickListener, longClickListener);
            }
        }
    }
}
