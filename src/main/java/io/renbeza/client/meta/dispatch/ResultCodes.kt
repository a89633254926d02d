/*
 * Holds integer result-code constants: three modes, 0 to 2, and two flags, 16 and 256.
 */
package io.renbeza.client.meta.dispatch

internal object ResultCodes {
    const val MODE_NONE: Int = 0

    const val MODE_ONE: Int = 1
    const val MODE_TWO: Int = 2

    const val FLAG_A: Int = 16
    const val FLAG_B: Int = 256
}
