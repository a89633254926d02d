/*
 * Three phase codes as integer constants: 0, 1 and 2.
 */
package io.renbeza.client.meta.dispatch

public object Phases {
    public const val PHASE_0: Int = 0
    public const val PHASE_1: Int = 1
    public const val PHASE_2: Int = 2
}
