/*
 * Full-screen power-off screen that the Back key cannot close. Each instance adds itself to a
 * static list in onCreate and removes itself in onDestroy, so finishAllActivity can close every
 * open instance from elsewhere in the process. Every access to the list is synchronized on the
 * list itself.
 */
package android.car.server.activity

import android.app.Activity
import android.car.server.R
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

class PowerOffActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate...")
        // Added before super.onCreate, so the instance is already tracked before its layout is
        // set.
        addActivity(this)
        super.onCreate(savedInstanceState)

        // The transparent status bar needs API 21; on older versions the default bar is kept.
        if (Build.VERSION.SDK_INT >= 21) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        setContentView(R.layout.activity_power_off)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy...")
        super.onDestroy()
        removeActivity(this)
    }

    override fun onResume() {
        Log.d(TAG, "onResume...")
        super.onResume()
    }

    override fun onPause() {
        Log.d(TAG, "onPause...")
        super.onPause()
    }

    override fun onBackPressed() {
        // 屏蔽返回键
    }

    companion object {
        private val TAG = PowerOffActivity::class.simpleName

        /**
         * Holds the live instances; addActivity never adds the same instance twice.
         */
        private val sInstanceList = ArrayList<PowerOffActivity>()

        private fun addActivity(activity: PowerOffActivity) {
            synchronized(sInstanceList) {
                if (!sInstanceList.contains(activity)) {
                    sInstanceList.add(activity)
                }
            }
        }

        private fun removeActivity(activity: PowerOffActivity) {
            synchronized(sInstanceList) {
                if (sInstanceList.contains(activity)) {
                    sInstanceList.remove(activity)
                }
            }
        }

        fun finishAllActivity() {
            synchronized(sInstanceList) {
                // finish only requests closing, and removal happens later in onDestroy, so the
                // list is not changed while this loop holds the lock.
                for (activity in sInstanceList) {
                    try {
                        activity.finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
