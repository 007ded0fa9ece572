package android.car.video_in;

import android.car.server.video_in.IVideoInCallback;

import java.lang.ref.WeakReference;

/**
 * Subclasses override only the events they need. The service holds mWrapper, which refers to this
 * object weakly, so a registration does not keep it alive.
 */
public abstract class VideoInCallback {
    public void onOpenVideo() {
    }

    public void onCloseVideo() {
    }

    public void onVideoFormat(String format) {
    }

    final IVideoInCallback mWrapper = new WeakVideoInCallbackWrapper(this);

    static class WeakVideoInCallbackWrapper extends IVideoInCallback.Stub {
        private final WeakReference<VideoInCallback> mTarget;

        WeakVideoInCallbackWrapper(VideoInCallback target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void onOpenVideo() {
            VideoInCallback target = mTarget.get();
            // Once the target has been garbage-collected, calls are ignored.
            if (target != null) {
                target.onOpenVideo();
            }
        }

        @Override
        public void onCloseVideo() {
            VideoInCallback target = mTarget.get();
            if (target != null) {
                target.onCloseVideo();
            }
        }

        @Override
        public void onVideoFormat(String format) {
            VideoInCallback target = mTarget.get();
            if (target != null) {
                target.onVideoFormat(format);
            }
        }
    }
}
