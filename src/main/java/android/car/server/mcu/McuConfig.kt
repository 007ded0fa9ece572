/*
 * Holds three feature flags that are fixed at construction, all defaulting to true.
 */
package android.car.server.mcu

class McuConfig(val hasArmOk: Boolean = true, val hasSleep: Boolean = true, val hasHeartBeat: Boolean = true)
