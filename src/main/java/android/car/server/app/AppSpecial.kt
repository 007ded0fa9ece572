/*
 * Tracks wheel mode and notifies the MCU through AppManager only on actual transitions, so
 * repeated enter or exit calls send nothing.
 */
package android.car.server.app

class AppSpecial(private val mAppManager: AppManager) {

    private var isInWheel = false

    fun enterWheel() {
        if (!isInWheel) {
            isInWheel = true
            mAppManager.notifyMcuEnterWheel()
        }
    }

    fun exitWheel() {
        if (isInWheel) {
            isInWheel = false
            mAppManager.notifyMcuExitWheel()
        }
    }
}
