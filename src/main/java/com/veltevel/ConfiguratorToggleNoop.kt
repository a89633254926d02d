/*
 * Does nothing when invoked. ConfiguratorToggle passes it as `openConfiguratorStep`.
 */
package com.veltevel

object ConfiguratorToggleNoop : () -> Unit {
    override fun invoke(): Unit {
    }
}
