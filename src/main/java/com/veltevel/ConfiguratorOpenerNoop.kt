/*
 * Does nothing when invoked. ConfiguratorOpener passes it as `openConfiguratorStep`.
 */
package com.veltevel

object ConfiguratorOpenerNoop : () -> Unit {
    override fun invoke(): Unit {
    }
}
