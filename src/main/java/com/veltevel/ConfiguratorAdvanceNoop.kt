/*
 * Callable object that ignores every invocation and returns Unit.
 */
package com.veltevel

object ConfiguratorAdvanceNoop : () -> Unit {
    override fun invoke(): Unit {
    }
}
