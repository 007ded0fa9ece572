package host;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/**
 * The input events the service injects, as the framework's input dispatcher would receive them
 * (Robolectric's InputManager drops them). Use with {@code @Config(shadows = InjectedInput.class)}.
 */
@Implements(InputManager.class)
public class InjectedInput extends ShadowInputManager {
    public static final List<InputEvent> events = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        events.add(event);
        return true;
    }
}
