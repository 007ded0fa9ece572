/*
 * Declares a matching enter and exit pair, each taking a sync id and an audio channel.
 */
package android.car.server.mcu.sender

interface ModeSyncSender {
    // 进入同步应用
    fun enterSyncApp(syncId: Int, audioChannel: Int)

    // 退出同步应用
    fun exitSyncApp(syncId: Int, audioChannel: Int)
}
