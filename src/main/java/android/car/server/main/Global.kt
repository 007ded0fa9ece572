/*
 * Holds one app Context set by initContext; reading context before that call throws
 * NullPointerException.
 */
package android.car.server.main

import android.content.Context

object Global {
    private var _context: Context? = null

    @JvmStatic
    fun initContext(c: Context) {
        _context = c
    }

    @JvmStatic
    val context: Context
        get() = _context!!
}
