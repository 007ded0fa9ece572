/*
 * Confirmation screen for a reboot: it stores the arm_state extra from the launching intent, and
 * the confirm button calls startReboot with that value and then closes the screen, while cancel
 * only closes it. startReboot sends three events in order, then two seconds later starts the
 * system reboot action without a confirmation prompt.
 */
package android.car.server.activity

import android.app.Activity
import android.car.server.R
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.main.Global
import android.car.server.utils.SystemHelper
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

class RebootActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reboot)
        // Set to -1 when the extra is missing; startReboot maps -1 to 1.
        mArmState = intent.getIntExtra("arm_state", -1)

        findViewById<View>(R.id.btn_sure)!!.setOnClickListener(onClickListener)
        findViewById<View>(R.id.btn_cancel)!!.setOnClickListener(onClickListener)
    }

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val id = v.id
            when (id) {
                R.id.btn_sure -> {
                    startReboot(mArmState)
                    this@RebootActivity.finish()
                    return
                }
                R.id.btn_cancel -> this@RebootActivity.finish()
                else -> {
                }
            }
        }
    }

    companion object {
        /**
         * Stored in the companion object, so the confirm button sends the value from the most
         * recently created screen.
         */
        var mArmState = -1

        @JvmStatic
        fun startReboot(armState: Int) {
            // Example: armState -1 (no extra) sends 1; armState 3 is sent unchanged.
            val armStateToSend = if (armState == -1) 1 else armState
            // 通知MCU端模式值
            EventHub.sendEvent(EventCode.EVENT_NOTIFY_MCU_ARM_STATE, armStateToSend, 0)
            // 设置心跳
            EventHub.sendEvent(EventCode.EVENT_SET_HEART_BEAT, 0, 0)
            // 通知硬件重启
            EventHub.sendEvent(EventCode.EVENT_REBOOT, 0, 0)
            // 延迟一段时间后，使软件重启
            Handler().postDelayed({
                // Posted to the calling thread's Looper after 2000 ms, so the three events are
                // sent first; Handler() needs a Looper on the calling thread.
                val intent = Intent("android.intent.action.REBOOT")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false)
                SystemHelper.startActivity(Global.context, intent)
            }, 2000)
        }
    }
}
