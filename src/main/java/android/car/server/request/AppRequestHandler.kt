/*
 * Turns app enter and exit requests into EventSender calls, passing the app id and optional reason
 * from the request Bundle, with AppManager.APP_START_AppRequest as the source.
 */
package android.car.server.request

import android.car.server.app.AppManager
import android.car.server.eventhub.EventSender
import android.os.Bundle

class AppRequestHandler : RequestManager.ReqHandler {

    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.app.enter_app" -> {
                data?.let {
                    val appId = it.getInt("app_id")
                    enterApp(appId, it.getString("reason"))
                }
                // Returns 1 whenever the request name matches, even when data is null and no event
                // is sent; a missing "app_id" is read as 0, and unmatched names fall through to 0.
                return 1
            }
            "request.app.exit_app" -> {
                data?.let {
                    val appId = it.getInt("app_id")
                    exitApp(appId, it.getString("reason"))
                }
                return 1
            }
        }
        return 0
    }

    private fun enterApp(appId: Int, reason: String?) {
        EventSender.sendEnterApp(appId, AppManager.APP_START_AppRequest, reason)
    }

    private fun exitApp(appId: Int, reason: String?) {
        EventSender.sendExitApp(appId, AppManager.APP_START_AppRequest, reason)
    }
}
