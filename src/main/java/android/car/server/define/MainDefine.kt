/*
 * Two timing values: the heart beat period and the ARM-ok send timeout.
 */
package android.car.server.define

object MainDefine{
    const val HEART_BEAT_TIME = 1100
    const val ARM_OK_SEND_TIMEOUT = 2000
}
