package io.renbeza.client.meta.dispatch

interface CapabilityFilter {

    /**
     * Defaults to a single filter.
     */
    val size: Int get() = 1

    /**
     * Default ignores both arguments and returns this filter.
     */
    fun filter(left: Boolean, recursive: Boolean = false): CapabilityFilter {
        return this
    }

    fun accepts(capabilities: RenbezaCapabilities): Boolean

}

/** A privilege expression is a capability filter. */
typealias PrivilegeExpression = CapabilityFilter
