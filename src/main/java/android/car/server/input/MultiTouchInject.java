/*
 * Builds touchscreen MotionEvents for up to ten pointers from single per-pointer updates.
 * mPointers keeps one reused state per id, and mActivePointers keeps the pointers currently down
 * in the order they went down. addTouchEvent updates the state, picks the action with the
 * pointer's index in that list, and has createMotionEvent pack every active pointer into one
 * event. A pointer is removed from the list only after its up event has been built.
 */
package android.car.server.input;

import android.car.server.config.DebugConfig;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MultiTouchInject {
    static final String TAG = "Car-MultiTouchInject";

    /**
     * Valid ids run from 0 to 9 and index both mPointers and the shared id and coordinate arrays.
     */
    private static final int MAX_TOUCH_COUNT = 10;
    private int[] mPointerIds = new int[MAX_TOUCH_COUNT];
    private MotionEvent.PointerCoords[] mPointerCoords = new MotionEvent.PointerCoords[MAX_TOUCH_COUNT];
    private long mMultiTouchDownTime = 0;

    private PointerState[] mPointers = new PointerState[MAX_TOUCH_COUNT];
    /**
     * Membership uses object identity, since PointerState does not override equals.
     */
    private ArrayList<PointerState> mActivePointers = new ArrayList<>();

    static class PointerState {
        public boolean valid;
        public int id;
        public int action;
        public int x;
        public int y;

        public PointerState() {

        }

        public void clear() {
            valid = false;
            id = -1;
            action = -1;
            x = 0;
            y = 0;
        }
    }

    public MultiTouchInject() {
        for (int index = 0; index < MAX_TOUCH_COUNT; index++) {
            mPointerCoords[index] = new MotionEvent.PointerCoords();
            mPointers[index] = new PointerState();
        }
    }

    private int getMultiAction(int id, int action) {
        int multiAction;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                multiAction = makeMtAction(id, MotionEvent.ACTION_POINTER_DOWN);
                break;
            case MotionEvent.ACTION_UP:
                multiAction = makeMtAction(id, MotionEvent.ACTION_POINTER_UP);
                break;
            case MotionEvent.ACTION_MOVE:
                multiAction = MotionEvent.ACTION_MOVE;
                break;
            default:
                // Any other action, such as a cancel, maps to -1.
                multiAction = -1;
                break;
        }
        return multiAction;
    }

    /**
     * Puts the pointer index into the pointer-index bits. For index 1 and ACTION_POINTER_DOWN (5):
     * (1 << 8) & 0xff00 | 5 = 0x105.
     */
    private int makeMtAction(int id, int actionMasked) {
        return (id << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                & MotionEvent.ACTION_POINTER_INDEX_MASK
                | actionMasked;
    }

    private void stateToCoords(PointerState pointer, MotionEvent.PointerCoords coords) {
        coords.clear();
        coords.x = pointer.x;
        coords.y = pointer.y;
        coords.pressure = 1.0f;
        coords.size = 1.0f;
    }

    public MotionEvent addTouchEvent(int id, int action, int x, int y) {
        // Returns null for an id outside 0..9 without changing any state.
        if (id < 0 || id >= MAX_TOUCH_COUNT) {
            return null;
        }
        long downTime = 0;
        long eventTime = SystemClock.uptimeMillis();
        PointerState pointer = mPointers[id];
        // A move to the same position a pointer already holds yields null, so duplicate moves
        // produce no event.
        if (pointer.id == id && pointer.action == action && action == MotionEvent.ACTION_MOVE &&
                pointer.x == x && pointer.y == y) {
            return null;
        }
        pointer.valid = true;
        pointer.id = id;
        pointer.action = action;
        pointer.x = x;
        pointer.y = y;

        // Only a down with no active pointers starts a new gesture time; every later event,
        // including a move with nothing down, reuses the stored time.
        if (mActivePointers.size() == 0 && action == MotionEvent.ACTION_DOWN) {
            // first pointer down event
            downTime = eventTime;
            mMultiTouchDownTime = downTime;
        } else {
            downTime = mMultiTouchDownTime;
        }
        if (!mActivePointers.contains(pointer)) {
            mActivePointers.add(pointer);
        }

        int pointCount = mActivePointers.size();
        // The pointer-index bits take the pointer's index in the event, which follows
        // mActivePointers, not its id.
        int mtAction = getMultiAction(mActivePointers.indexOf(pointer), action);
        int finalAction = mtAction;
        // A lone pointer sends the plain action instead of a pointer action: always when its id is
        // 0, and on down or up for any id.
        if (pointCount == 1 && id == 0) {
            finalAction = action;
        } else if (pointCount == 1
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {
            finalAction = action;
        }

        if (DebugConfig.MCU_DEBUG) {
            Log.e(TAG, "addTouchEvent count="+ pointCount + ", id=" + id +
                    ", x=" + x + "  y=" + y + ", action=" + MotionEvent.actionToString(action) +
                    ", mtAction=" + MotionEvent.actionToString(mtAction) +
                    ", finalAction=" + MotionEvent.actionToString(finalAction));
        }

        // The event is built before the pointer is cleared, so a lifted pointer still appears in
        // its own up event.
        MotionEvent ev = createMotionEvent(finalAction, downTime, eventTime);
        if (action == MotionEvent.ACTION_UP) {
            pointer.clear();
            if (mActivePointers.contains(pointer)) {
                mActivePointers.remove(pointer);
            }
        }
        return ev;
    }

    private MotionEvent createMotionEvent(int action, long downTime, long eventTime) {
        // The ids and coordinates are written into arrays that are reused on every call, filled in
        // the order of mActivePointers.
        int pointerCount = mActivePointers.size();
        for (int index = 0; index < pointerCount; index++) {
            PointerState pointer = mActivePointers.get(index);
            if (pointer.valid && pointer.id >= 0 && pointer.id < MAX_TOUCH_COUNT) {
                mPointerIds[index] = pointer.id;
                stateToCoords(pointer, mPointerCoords[index]);
            }
        }
        // Pressure and size are fixed at 1.0 for every pointer, and the source is the touchscreen.
        return MotionEvent.obtain(downTime, eventTime, action, pointerCount, mPointerIds, mPointerCoords, 1, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
