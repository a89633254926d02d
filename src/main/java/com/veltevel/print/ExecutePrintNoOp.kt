/*
 * Supplies a reusable no-argument callback whose invocation does nothing.
 */
package com.veltevel.print

internal object ExecutePrintNoOp : () -> Unit {
    override fun invoke() {}
}
