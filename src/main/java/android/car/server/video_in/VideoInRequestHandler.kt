/*
 * Routes named requests from the request manager to video and TV command senders taken from the
 * MCU core. dispatchRequest matches the request name and reads integers from the Bundle. It uses
 * "arg_int" for most requests and "type", "point_x" and "point_y" for touch points, then calls a
 * one-line private wrapper that forwards to a sender. A null Bundle makes every request except
 * exit_tv_search do nothing. The result is 1 only for a touch-point request that carried data; all
 * other paths, unknown names included, return 0.
 */
package android.car.server.video_in

import android.car.server.CarServiceMain
import android.car.server.mcu.sender.TvSender
import android.car.server.mcu.sender.VideoSender
import android.car.server.request.RequestManager
import android.os.Bundle

class VideoInRequestHandler: RequestManager.ReqHandler {

    /**
     * Both fields are the same cmdSender object cast to two sender types, read once when the
     * handler is constructed.
     */
    private val mVideoSender = CarServiceMain.getMcuCore().cmdSender as VideoSender
    private val mTvSender = CarServiceMain.getMcuCore().cmdSender as TvSender

    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when(what) {
            "request.video.send_touch_point" -> {
                data?.let {
                    val type = it.getInt("type")
                    val x = it.getInt("point_x")
                    val y = it.getInt("point_y")
                    sendVideoTouch(type, x, y)
                    // This return inside the inline let leaves dispatchRequest itself, skipping
                    // the final return 0.
                    return 1
                }
            }
            "request.video.set_encoding" -> {
                data?.let {
                    // Bundle.getInt yields 0 for a missing key, so a Bundle without "arg_int"
                    // sends encoding 0.
                    val encode = it.getInt("arg_int")
                    setId3Encoding(encode)
                }
            }
            "request.video.select_dir" -> {
                data?.let {
                    val index = it.getInt("arg_int")
                    selectId3Dir(index)
                }
            }
            "request.video.select_file" -> {
                data?.let {
                    val index = it.getInt("arg_int")
                    selectId3File(index)
                }
            }
            "request.video.select_play_type" -> {
                data?.let {
                    val index = it.getInt("arg_int")
                    selectId3PlayType(index)
                }
            }
            "request.video.select_title" -> {
                data?.let {
                    val index = it.getInt("arg_int")
                    selectId3Title(index)
                }
            }
            "request.video.select_play_index" -> {
                data?.let {
                    val index = it.getInt("arg_int")
                    selectId3PlayIndex(index)
                }
            }
            "request.video.select_play_time" -> {
                data?.let {
                    val time = it.getInt("arg_int")
                    setId3PlayTime(time)
                }
            }
            "request.video.exit_tv_search" -> {
                // Needs no arguments, so it runs even when data is null.
                exitTvSearch()
            }
            "request.video.send_tv_has_signal" -> {
                data?.let {
                    // Any nonzero value counts as a signal: 2 gives true, 0 gives false.
                    val hasSignal = it.getInt("arg_int") != 0
                    sendTvHasSignal(hasSignal)
                }
            }
        }
        // Reached by every branch except a touch point with data.
        return 0
    }

    /**
     * Each wrapper below passes its arguments straight to the matching sender method with no
     * checks or range limits.
     */
    private fun sendVideoTouch(type: Int, x: Int, y: Int) = mVideoSender.sendVideoTouch(type, x, y)

    private fun setId3Encoding(encode: Int) = mVideoSender.setId3Encoding(encode)

    private fun selectId3Dir(index: Int) = mVideoSender.selectId3Dir(index)

    private fun selectId3File(index: Int) = mVideoSender.selectId3File(index)

    private fun selectId3PlayType(playType: Int) = mVideoSender.selectId3PlayType(playType)

    private fun selectId3IPodIndex(index: Int) = mVideoSender.selectId3IPodIndex(index)

    private fun selectId3Title(index: Int) = mVideoSender.selectId3Title(index)

    private fun selectId3PlayIndex(index: Int) = mVideoSender.selectId3PlayIndex(index)

    private fun setId3PlayTime(time: Int) = mVideoSender.setId3PlayTime(time)

    /**
     * TV requests go through mTvSender, not mVideoSender.
     */
    private fun exitTvSearch() = mTvSender.exitTvSearch()

    private fun sendTvHasSignal(hasSignal: Boolean) = mTvSender.sendTvHasSignal(hasSignal)

    companion object {
        private val TAG = "Car-${VideoInRequestHandler::class.java.simpleName}"

        // Created on first access; lazy initialisation is synchronized by default, so one instance
        // is shared.
        val instance by lazy {
            VideoInRequestHandler()
        }
    }

}
