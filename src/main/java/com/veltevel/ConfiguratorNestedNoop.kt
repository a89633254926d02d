/*
 * Callable object that ignores every invocation and returns Unit.
 */
package com.veltevel

object ConfiguratorNestedNoop : () -> Unit {
    override fun invoke(): Unit {
    }
}
