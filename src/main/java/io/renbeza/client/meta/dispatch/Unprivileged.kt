/*
 * A capability filter of size 0 that accepts no capabilities.
 */
package io.renbeza.client.meta.dispatch

object Unprivileged : CapabilityFilter {

    override val size = 0

    override fun accepts(capabilities: RenbezaCapabilities) = false

    override fun toString() = "!privilege"

}
