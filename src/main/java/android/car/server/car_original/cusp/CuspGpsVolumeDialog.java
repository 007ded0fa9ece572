/*
 * Shows a pop-up with a slider for a GPS volume from 1 to 20, then hides it again after a few
 * seconds without input. The volume is read from DataManager at construction and sent to the MCU
 * command sender at once. Each user change is stored in DataManager, sent to the MCU and updates
 * the label. Show and hide requests go through mHandler messages, so a new show clears any pending
 * show or hide and starts a fresh 3000 ms hide timer, and dragging the slider holds the dialog
 * open until the touch ends.
 */
package android.car.server.car_original.cusp;

import android.app.AlertDialog;
import android.car.server.CarServiceMain;
import android.car.server.R;
import android.car.server.data.DataManager;
import android.car.server.mcu.sender.OriginalSender;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public class CuspGpsVolumeDialog {
    private static final int MSG_EVENT_DIALOG_SHOW = 200;
    private static final int MSG_EVENT_DIALOG_HIDE = 201;
    private static final int DEFAULT_SHOW_TIME = 3000;

    private Context mContext;
    private View mView;
    private AlertDialog mGpsDialog;
    private Window mWindow;
    private AlertDialog.Builder mBuilder;
    private TextView mVolumeValueTv;
    private DataManager mDataManager;
    private OriginalSender mOriginalSender;
    /**
     * The current volume in the range 1 to 20; it starts as the stored value, or 1 if none is
     * stored.
     */
    private int mLastVolume;

    public CuspGpsVolumeDialog(Context context) {
        mContext = context;
        mDataManager = DataManager.getInstance();
        mOriginalSender = CarServiceMain.getMcuCore().getCmdSender();
        mLastVolume = mDataManager.getInt("data.car_original.gps_volume", 1);
        // Field initializers such as mSeekBarChangeListener and mHandler run before this
        // constructor body, so initDialog can use them.
        initDialog();
    }

    private void initDialog() {
        mBuilder = new AlertDialog.Builder(mContext, R.style.CuspGpsDialogStyle);
        mView = LayoutInflater.from(mContext).inflate(R.layout.cusp_car_gps_volume_dialog,
                null);
        SeekBar seekBar = (SeekBar) mView.findViewById(R.id.seekbar);
        mVolumeValueTv = (TextView) mView.findViewById(R.id.volume_value_tv);
        // [1, 20] but progress must be [0, 19]
        seekBar.setMax(19);
        // Maps volume to slider position by subtracting one; for example a stored volume of 7 puts
        // the slider at 6.
        seekBar.setProgress(mLastVolume - 1);
        seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Sends the stored volume to the MCU while the dialog is built, before the user has
        // touched the slider.
        mOriginalSender.setCuspOriginalGpsVolume(mLastVolume);
        mGpsDialog = mBuilder.create();
        mGpsDialog.setView(mView);
        mVolumeValueTv.setText(String.valueOf(mLastVolume));
        mWindow = mGpsDialog.getWindow();
        if (mWindow != null) {
            // Uses a system alert window type, since the dialog is built from a Context that may
            // not be an activity.
            mWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mGpsDialog.setCanceledOnTouchOutside(true);
        mGpsDialog.setOnDismissListener(mDismissListener);
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        // Maps slider position back to volume; for example position 19 gives 20.
                        // Only user moves are handled, so setProgress during setup stores or sends
                        // nothing.
                        mLastVolume = progress + 1;
                        mVolumeValueTv.setText(String.valueOf(mLastVolume));
                        mDataManager.setInt("data.car_original.gps_volume",
                                mLastVolume, 0, DataManager.VALUE_REASON_CLIENT);
                        mOriginalSender.setCuspOriginalGpsVolume(mLastVolume);
                        // Cancels the pending auto-hide while the user drags, so the dialog stays
                        // up until the touch ends.
                        mHandler.removeMessages(MSG_EVENT_DIALOG_HIDE);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Restarts the 3000 ms hide timer once the finger is lifted.
                    mHandler.sendEmptyMessageDelayed(MSG_EVENT_DIALOG_HIDE, DEFAULT_SHOW_TIME);
                }
            };

    public void sendShowEvent() {
        // Clears queued messages first, so repeated show requests leave at most one show and one
        // hide queued, with the hide 3000 ms after the latest request.
        mHandler.removeMessages(MSG_EVENT_DIALOG_SHOW);
        mHandler.removeMessages(MSG_EVENT_DIALOG_HIDE);
        mHandler.sendEmptyMessage(MSG_EVENT_DIALOG_SHOW);
        mHandler.sendEmptyMessageDelayed(MSG_EVENT_DIALOG_HIDE, DEFAULT_SHOW_TIME);
    }

    private DialogInterface.OnDismissListener mDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Also covers a dismiss by touching outside, so no stale hide message is left
                    // queued.
                    mHandler.removeMessages(MSG_EVENT_DIALOG_HIDE);
                }
            };

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs this dialog, and every show and hide runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EVENT_DIALOG_SHOW:
                    showGpsDialog();
                    break;
                case MSG_EVENT_DIALOG_HIDE:
                    hideGpsDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private void showGpsDialog() {
        if (mGpsDialog != null) {
            mGpsDialog.show();
            // Runs after show() so mView is already placed in the dialog window when its layout
            // params are read and changed.
            setDialogParams();
        }
    }

    private void hideGpsDialog() {
        mGpsDialog.dismiss();
        mHandler.removeMessages(MSG_EVENT_DIALOG_HIDE);
    }

    private void setDialogParams() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindow.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;

        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        // Makes the dialog half the full display width; for example a 1280 pixel wide display
        // gives 640.
        layoutParams.width = displayWidth / 2 ;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mView.setLayoutParams(layoutParams);
    }
}
