/*
 * Declares ID3 selection calls for directory, file, title, play type, play index, play time, iPod
 * index, encoding and DVD region, plus video channel switching and video touch events.
 */
package android.car.server.mcu.sender

interface VideoSender {
    // ID3-选择目录
    fun selectId3Dir(index: Int)

    // ID3-选择文件
    fun selectId3File(index: Int)

    // ID3-选择标题
    fun selectId3Title(index: Int)

    // ID3-选择播放类型
    fun selectId3PlayType(type: Int)

    // ID3-选择播放序号
    fun selectId3PlayIndex(index: Int)

    // ID3-设置播放时间
    fun setId3PlayTime(time: Int)

    // ID3-选择iPod序号
    fun selectId3IPodIndex(index: Int)

    // ID3-编码格式选择
    fun setId3Encoding(index: Int)

    // ID3-DVD区域码选择
    fun setId3DvdAreaCode(code: Int)

    // 请求切换视频通道
    fun requestSwitchVideoChannel(channel: Int)

    // 发送视频触摸事件
    fun sendVideoTouch(type: Int, x: Int, y: Int)
}
