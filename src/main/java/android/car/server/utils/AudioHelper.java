/*
 * Static wrapper over AudioManager for the music stream: it reads and sets the volume, steps it,
 * mutes and unmutes, and requests audio focus. init must run before any other call, since every
 * method goes through the shared sAudioManager. Volume and mute calls can add custom flag bits to
 * the request, and hasMcuSetVolumeFlag tests one of them on a flags value. The setters, adjusters
 * and focus request catch exceptions and print them; the getters do not.
 */
package android.car.server.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class AudioHelper {
    static final String TAG = "Car-AudioHelper";
    /**
     * Custom flag bits: 1<<7 is 128, 1<<13 is 8192 and 1<<14 is 16384.
     */
    static final int FLAG_CAR_SERVICE_SET = 1 << 7;
    static final int FLAG_CAR_SERVICE_SET_EX = 1 << 13;
    static final int FLAG_CAR_MCU_SET_VOLUME = 1<<14;
    static AudioManager sAudioManager;
    /**
     * Every method without a stream argument acts on this stream.
     */
    static final int STREAM = AudioManager.STREAM_MUSIC;

    public static void init(Context context) {
        sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getVolume() {
        return sAudioManager.getStreamVolume(STREAM);
    }

    public static int getMaxVolume() {
        return sAudioManager.getStreamMaxVolume(STREAM);
    }

    /**
     * Example: ui true and mcuSetVolume true give FLAG_SHOW_UI | 16384.
     */
    public static void setVolume(int volume, boolean ui, boolean mcuSetVolume) {
        int flags = (ui ? AudioManager.FLAG_SHOW_UI : 0);
        if (mcuSetVolume) {
            flags |= AudioHelper.FLAG_CAR_MCU_SET_VOLUME;
        }
        setVolume(volume, flags);
    }

    public static void setVolume(int volume, int flag) {
        try {
            sAudioManager.setStreamVolume(STREAM, volume, flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void adjustVolume(int direction, int flag) {
        try {
            sAudioManager.adjustStreamVolume(STREAM, direction, flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void adjustVolumeUp(int flag) {
        adjustVolume(AudioManager.ADJUST_RAISE, flag);
    }

    public static void adjustVolumeDown(int flag) {
        adjustVolume(AudioManager.ADJUST_LOWER, flag);
    }

    public static void adjustVolumeSame(int flag) {
        adjustVolume(AudioManager.ADJUST_SAME, flag);
    }

    public static boolean isMute() {
        return sAudioManager.isStreamMute(STREAM);
    }

    public static void setMute(boolean isMute, boolean ui, boolean mcuSetvolume) {
        int flags = (ui ? AudioManager.FLAG_SHOW_UI : 0);
        // Does nothing when the stream is already in the requested state, so no flags or UI are
        // sent for a no-op.
        if (isMute() != isMute) {
            if (mcuSetvolume) {
                flags |= FLAG_CAR_MCU_SET_VOLUME;
            }
            try {
                // From API 23, mute goes through adjustStreamVolume with the 8192 flag added;
                // older releases use setStreamMute with the flags plus 128 packed into the stream
                // argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sAudioManager.adjustStreamVolume(STREAM, isMute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, flags | FLAG_CAR_SERVICE_SET_EX);
                } else {
                    // Flags are packed into the high byte of the stream type
                    final int val = ((flags | FLAG_CAR_SERVICE_SET) << 24) | STREAM;
                    sAudioManager.setStreamMute(val, isMute);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void toggleMute(boolean ui) {
        // Always toggles without the MCU flag.
        setMute(!isMute(), ui, false);
    }

    public static boolean isStreamMute(int streamType) {
        return sAudioManager.isStreamMute(streamType);
    }

    public static void setStreamMute(int stream, boolean isMute, boolean ui) {
        if (isStreamMute(stream) != isMute) {
            // Unlike setMute, this always adds 128 and always uses the packed form, whatever the
            // API level.
            int flags = FLAG_CAR_SERVICE_SET;
            if (ui) {
                flags |= AudioManager.FLAG_SHOW_UI;
            }
            try {
                // Flags are packed into the high byte of the stream type
                final int val = (flags << 24) | stream;
                // The flags occupy bits 24 and up, with 128 landing on bit 31, so the stream value
                // must fit in the low 24 bits.
                sAudioManager.setStreamMute(val, isMute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int stream, int duration) {
        try {
            // On any exception the request reports AUDIOFOCUS_REQUEST_FAILED instead of throwing.
            return sAudioManager.requestAudioFocus(l, stream, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    public static int requestMusicStreamAudioFocusGain(AudioManager.OnAudioFocusChangeListener l) {
        return requestAudioFocus(l, STREAM, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static boolean hasMcuSetVolumeFlag(int flags) {
        // True when bit 14 is set; for example, flags from setVolume(v, false, true) contain 16384
        // and return true.
        return (flags & AudioHelper.FLAG_CAR_MCU_SET_VOLUME) != 0;
    }
}
