/*
 * Sound-state codes: not yet known, silent, navigation sound, or other sound.
 */
package android.car.server.audio

object AudioDefine {
    const val GPS_SOUND_STATE_NOT_INIT = -1
    const val GPS_SOUND_STATE_NONE = 0
    const val GPS_SOUND_STATE_GPS = 1
    const val GPS_SOUND_STATE_OTHER = 2
}
