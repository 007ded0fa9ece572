/*
 * Holds the ARM protocol version numbers and formats any main/sub pair as "main.sub".
 */
package android.car.server.mcu

import java.util.Locale

import kotlin.jvm.JvmStatic

object ProtocolVersion {

    const val ARM_PROTOCOL_TYPE = 0
    const val ARM_PROTOCOL_MAIN = 1
    const val ARM_PROTOCOL_SUB = 1

    @JvmStatic
    val armProtocolVersionString: String
        get() = formatProtocolString(ARM_PROTOCOL_MAIN, ARM_PROTOCOL_SUB)

    /**
     * Locale.ROOT keeps plain ASCII digits whatever the device locale; for example, (1, 1) gives
     * "1.1".
     */
    @JvmStatic
    fun formatProtocolString(main: Int, sub: Int): String =
        String.format(Locale.ROOT, "%d.%d", main, sub)
}
