/*
 * Declares a parameterless beep and a key send that takes a key id.
 */
package android.car.server.mcu.sender

interface KeySender {
    // 发送哔哔的声音
    fun beep()

    // 发送按键
    fun sendKey(keyId: Int)
}
