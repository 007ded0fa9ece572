parcelable android.os.Bundle;
parcelable android.content.Intent;
parcelable android.view.KeyEvent;
interface android.car.server.video_in.IVideoInCallback;
