/*
 * Callable object that ignores every invocation and returns Unit.
 */
package com.veltevel

object ConfiguratorStepNoop : () -> Unit {
    override fun invoke(): Unit {
    }
}
